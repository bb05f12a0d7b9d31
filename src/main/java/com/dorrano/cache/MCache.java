/*
 * Holds the count and sum recorded for one event of one project on one day, and compares by value:
 * equals and hashCode use the same five fields, so two instances built from the same row match in
 * sets and maps.
 */
package com.dorrano.cache;

/**
 * The count and sum of one event of a project on one day.
 */
public class MCache {
    protected String projectId;
    protected long tpday;
    protected String event;
    protected long cnt;
    protected long sum;

    /**
     * Leaves the strings null and the numbers zero; the null checks in hashCode and equals cover
     * this state.
     */
    public MCache() {
    }

    public MCache(String projectId, long tpday, String event, long cnt, long sum) {
        this.projectId = projectId;
        this.tpday = tpday;
        this.event = event;
        this.cnt = cnt;
        this.sum = sum;
    }

    public String getProjectId() {
        return projectId;
    }

    public long getTpday() {
        return tpday;
    }

    public String getEvent() {
        return event;
    }

    public long getCnt() {
        return cnt;
    }

    public long getSum() {
        return sum;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
        // Folds the 64-bit day into an int by XORing its high and low halves, as Long.hashCode
        // does; cnt and sum below are folded the same way.
        result = prime * result + (int) (tpday ^ (tpday >>> 32));
        result = prime * result + ((event == null) ? 0 : event.hashCode());
        result = prime * result + (int) (cnt ^ (cnt >>> 32));
        result = prime * result + (int) (sum ^ (sum >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MCache other = (MCache) obj;
        return tpday == other.tpday && cnt == other.cnt && sum == other.sum
                && (projectId == null ? other.projectId == null : projectId.equals(other.projectId))
                && (event == null ? other.event == null : event.equals(other.event));
    }
}
