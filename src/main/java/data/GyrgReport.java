/*
 * Serializable bean carrying a destination string and a color string, with a no-arg constructor,
 * an all-fields constructor and plain accessors.
 */
package data;

import java.io.Serializable;

public class GyrgReport implements Serializable {
    /**
     * A fixed ID keeps serialized instances readable while the field set stays unchanged.
     */
    private static final long serialVersionUID = -259608079760788721L;
    private String dst;
    private String color;

    public GyrgReport() {
    }

    public GyrgReport(String dst, String color) {
        this.dst = dst;
        this.color = color;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
