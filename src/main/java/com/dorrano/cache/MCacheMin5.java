/*
 * Extends MCache with an extra int tpmin and folds it into equality, hashing and the string form.
 */
package com.dorrano.cache;

public class MCacheMin5 extends MCache {
    private int tpmin;
    public MCacheMin5(){
        super();
    }
    public MCacheMin5(String projectId,long tpday, int tpmin, String event, long cnt, long sum) {
    	super(projectId,tpday , event, cnt, sum);
        this.tpmin=tpmin;

    }
    public int getTpmin() {
        return tpmin;
    }
    public void setTpmin(int tpmin) {
        this.tpmin = tpmin;
    }
    
    /**
     * Combines the parent hash with tpmin: a parent hash of 7 and tpmin 3 give 31 × 7 + 3 = 220.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + tpmin;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The parent fields must match first; this exact-class check then makes the cast below
		// safe and keeps an MCacheMin5 from equalling an object of any other class.
		if (getClass() != obj.getClass())
			return false;
		MCacheMin5 other = (MCacheMin5) obj;
		if (tpmin != other.tpmin)
			return false;
		return true;
	}
	
	@Override
    public String toString() {
    	return "MCacheMin5 [tpmin=" + tpmin + ", projectId=" + projectId + ", tpday=" + tpday + ", event=" + event
    			+ ", cnt=" + cnt + ", sum=" + sum + "]";
    }
}
