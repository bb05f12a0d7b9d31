#!/usr/bin/env bash
# Installs (when missing) and starts the servers the library and its tests use, on loopback:
# two Redis shards on 127.0.0.1:6379 and :6380, and MariaDB on 127.0.0.1:3306 with the database,
# user and schema of src/main/resources. Run as root; running it again does no harm.
set -eu
cd "$(dirname "$0")/.."
res=src/main/resources

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server >/dev/null
fi

for port in 6379 6380; do
  if ! redis-cli -h 127.0.0.1 -p "$port" ping >/dev/null 2>&1; then
    mkdir -p "/tmp/redis-$port"
    redis-server --bind 127.0.0.1 --port "$port" --dir "/tmp/redis-$port" --save '' \
      --daemonize yes --logfile "/tmp/redis-$port/redis.log"
  fi
done

if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null
fi

prop() { sed -n "s/^$1=//p" "$res/dm_service_mysql.properties"; }
db=$(prop dbname); user=$(prop user); password=$(prop password)
mysql <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost', '$user'@'127.0.0.1';
SQL
mysql "$db" < "$res/event_summa.sql"

for port in 6379 6380; do
  for _ in $(seq 50); do redis-cli -h 127.0.0.1 -p "$port" ping >/dev/null 2>&1 && break; sleep 0.1; done
  redis-cli -h 127.0.0.1 -p "$port" ping >/dev/null
done
echo "services: redis 127.0.0.1:6379, 127.0.0.1:6380 and mariadb 127.0.0.1:3306 are up"
