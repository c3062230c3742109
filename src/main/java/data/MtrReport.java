/*
 * Serializable bean pairing a destination with an mtr run time and the path of a stored report;
 * storePath plays the same role as the output file that MtrExecutor.execute writes to.
 */
package data;

import java.io.Serializable;

public class MtrReport implements Serializable {
    /**
     * A fixed ID keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = -259608079760788711L;
    private long mtrTime;
    private String dst;
    private String storePath;

    public MtrReport() {
    }

    public MtrReport(long mtrTime, String dst, String storePath) {
        this.mtrTime = mtrTime;
        this.dst = dst;
        this.storePath = storePath;
    }

    public long getMtrTime() {
        return mtrTime;
    }

    public void setMtrTime(long mtrTime) {
        this.mtrTime = mtrTime;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public String getStorePath() {
        return storePath;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }
}
