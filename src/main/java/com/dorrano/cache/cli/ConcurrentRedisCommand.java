/*
 * Base Runnable for the queue workers: it holds the optional path prefix used for per-thread error
 * files and the shared routine that writes a failed job to them.
 */
package com.dorrano.cache.cli;

import com.dorrano.cache.CacheConstants;

import java.io.PrintWriter;

public abstract class ConcurrentRedisCommand implements Runnable {
    protected String exceptionOperationFilePath;

    public String getExceptionOperationFilePath() {
        return exceptionOperationFilePath;
    }

    public ConcurrentRedisCommand() {
    }

    public void setExceptionOperationFilePath(String exceptionOperationFilePath) {
        this.exceptionOperationFilePath = exceptionOperationFilePath;
    }

    public ConcurrentRedisCommand(String exceptionOperationFilePath) {
        this.exceptionOperationFilePath = exceptionOperationFilePath;
    }

    // Writes one failed job per line, fields separated by the control char 1
    protected void recordEexception(PrintWriter pw, RedisJob job) {
        // Writes the operation name, the db number, the key and the value as JSON from
        // DEFAULT_GSON_PLAIN, then char 10 ends the line. The job must have a non-null entry, and
        // the writer is not flushed here.
        pw.write(job.getOperation().name());
        pw.write(CacheConstants.CACHE_SEPERATOR);
        pw.write(job.getDb() + "");
        pw.write(CacheConstants.CACHE_SEPERATOR);
        RedisEntry entry = job.getRedisEntry();
        pw.write(entry.getKey());
        pw.write(CacheConstants.CACHE_SEPERATOR);
        pw.write(CacheConstants.DEFAULT_GSON_PLAIN.toJson(entry.getValue()));
        pw.write(10);
    }
}
