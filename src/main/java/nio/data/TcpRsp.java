package nio.data;

import java.io.Serializable;

/**
 * Reply with a command number and an optional string payload. Tests read the command as a status,
 * such as 2 for accepted or 101 for a failed decrypt.
 */
public class TcpRsp implements Serializable {
    private static final long serialVersionUID = 6301772463160924437L;

    private int cmd;
    private String data;

    public TcpRsp(int cmd, String data) {
        this.cmd = cmd;
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
