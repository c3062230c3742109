/*
 * Serializable summary of one destination's ping samples over one window, ending at now: how many
 * samples there were, how many were lost or answered, and the sum, average, max and min of the
 * answered delays in ms.
 */
package data;

import java.io.Serializable;

public class PingReport implements Serializable {
    private static final long serialVersionUID = -259608079760788731L;
    private String dst;
    private long now;
    private int count;
    private int noMiss;
    private int miss;
    private double sum;
    private double avg;
    private double max;
    private double min;

    public PingReport() {
    }

    public PingReport(String dst) {
        this.dst = dst;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public long getNow() {
        return now;
    }

    public void setNow(long now) {
        this.now = now;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNoMiss() {
        return noMiss;
    }

    public void setNoMiss(int noMiss) {
        this.noMiss = noMiss;
    }

    public int getMiss() {
        return miss;
    }

    public void setMiss(int miss) {
        this.miss = miss;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getAvg() {
        return avg;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }
}
