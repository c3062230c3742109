/*
 * Request body naming one destination whose recorded ping samples are wanted, with an optional
 * start time that bounds them. CommandsTest sends it as JSON with command 71.
 */
package nio.custom;

import java.io.Serializable;

public class RealTimePingReq implements Serializable {
    private static final long serialVersionUID = 4619328907124486771L;

    private String dst;
    /**
     * Null asks for every stored sample.
     */
    private Long startTime;

    public String getDst() {
        return dst;
    }
    public void setDst(String dst) {
        this.dst = dst;
    }
    public Long getStartTime() {
        return startTime;
    }
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
