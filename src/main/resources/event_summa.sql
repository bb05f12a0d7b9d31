-- Tables read by com.dorrano.cache.mysql.MysqlMCacheOperator.
CREATE TABLE IF NOT EXISTS event_summa_day_sg (
  project_id VARCHAR(64) NOT NULL,
  tpday BIGINT NOT NULL,
  event VARCHAR(255) NOT NULL,
  cnt BIGINT NOT NULL DEFAULT 0,
  sum BIGINT NOT NULL DEFAULT 0,
  step INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS event_summa_minute5_sg (
  project_id VARCHAR(64) NOT NULL,
  tpday BIGINT NOT NULL,
  tpmin INT NOT NULL,
  event VARCHAR(255) NOT NULL,
  cnt BIGINT NOT NULL DEFAULT 0,
  sum BIGINT NOT NULL DEFAULT 0,
  step INT NOT NULL DEFAULT 0
);
