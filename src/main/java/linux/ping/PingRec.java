/*
 * Holds one ping tick: seq is the executor's running count, now is the wall-clock time of the read
 * in ms, and time is the delay in ms or a negative code from PingExecutor.record.
 */
package linux.ping;

public class PingRec {
    private int seq;
    private long now;
    private double time;

    public PingRec(int seq, long now, double time) {
        this.seq = seq;
        this.now = now;
        this.time = time;
    }

    @Override
    public String toString(){
        return seq + " : " +time + "  [" + now+"]";
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getNow() {
        return now;
    }

    public void setNow(long now) {
        this.now = now;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }
}
