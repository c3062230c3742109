package nio.custom;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable reply holding two parallel lists, one of timestamps and one of ping times, where
 * index i of each describes the same sample.
 */
public class RealTimePingRsp implements Serializable{
    private static final long serialVersionUID = -2367269324678528835L;
    
    private ArrayList<Long> now=new ArrayList<Long>();
    private ArrayList<Double> time=new ArrayList<Double>();
    
    public RealTimePingRsp() {}

    /**
     * Stores the given list references directly rather than copying them.
     */
    public RealTimePingRsp(ArrayList<Long> now, ArrayList<Double> time) {
        super();
        this.now = now;
        this.time = time;
    }
    
    /**
     * Inserting at index 0 keeps the newest sample first: after push(1, 5.0) then push(2, 7.0),
     * now is [2, 1] and time is [7.0, 5.0].
     */
    public void push(long now, double time) {
        this.now.add(0,now);
        this.time.add(0,time);
    }
    
    public ArrayList<Long> getNow() {
        return now;
    }
    public void setNow(ArrayList<Long> now) {
        this.now = now;
    }
    public ArrayList<Double> getTime() {
        return time;
    }
    public void setTime(ArrayList<Double> time) {
        this.time = time;
    }
}
