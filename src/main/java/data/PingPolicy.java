/*
 * Serializable settings for one probe target, with defaults that apply when the no-arg or one-arg
 * constructor is used. PingExecutor's policy constructor copies dstIp, pingInterval, timeout and
 * intf, but none of the mtr or color fields.
 */
package data;

import java.io.Serializable;

public class PingPolicy implements Serializable {
    private static final long serialVersionUID = -259608079760788748L;
    private String dstIp = "www.baidu.com";
    /**
     * Seconds between probes: PingExecutor passes it to ping -i and also multiplies it by 1000 to
     * get its read period in milliseconds.
     */
    private int pingInterval = 3;
    /**
     * Passed to ping -W; PingExecutorV2 also multiplies it by 1000 to offset its reads.
     */
    private double timeout = 1;

    private int mtrInterval = 300;

    private int mtrWhenTimesAvg = 3;

    /**
     * Boxed, so an unset threshold stays null rather than 0.
     */
    private Integer green;
    private Integer yellow;
    private Integer red;

    /**
     * Gateway for the host route that PingExecutor adds when dstIp is a dotted IPv4 address; a
     * null or blank value skips the route add.
     */
    private String intf;

    public PingPolicy() {
    }

    public PingPolicy(String dstIp) {
        this.dstIp = dstIp;
    }

    public PingPolicy(String dstIp, int pingInterval, double timeout) {
        this.dstIp = dstIp;
        this.pingInterval = pingInterval;
        this.timeout = timeout;
    }

    public String getDstIp() {
        return dstIp;
    }

    public void setDstIp(String dst) {
        this.dstIp = dst;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(int interval) {
        this.pingInterval = interval;
    }

    public double getTimeout() {
        return timeout;
    }

    public void setTimeout(double timeout) {
        this.timeout = timeout;
    }

    public static void main(String[] args) {
    }


    public int getMtrInterval() {
        return mtrInterval;
    }

    public void setMtrInterval(int mtrInterval) {
        this.mtrInterval = mtrInterval;
    }

    public int getMtrWhenTimesAvg() {
        return mtrWhenTimesAvg;
    }

    public void setMtrWhenTimesAvg(int mtrWhenTimesAvg) {
        this.mtrWhenTimesAvg = mtrWhenTimesAvg;
    }

    public Integer getGreen() {
        return green;
    }

    public void setGreen(Integer green) {
        this.green = green;
    }

    public Integer getYellow() {
        return yellow;
    }

    public void setYellow(Integer yellow) {
        this.yellow = yellow;
    }

    public Integer getRed() {
        return red;
    }

    public void setRed(Integer red) {
        this.red = red;
    }

    public String getIntf() {
        return intf;
    }

    public void setIntf(String intf) {
        this.intf = intf;
    }

}
