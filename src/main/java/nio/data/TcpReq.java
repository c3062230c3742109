package nio.data;

import java.io.Serializable;

/**
 * Command number plus string payload, the unit a client sends. The command has no setter, so it is
 * fixed at construction, while the data may be replaced.
 */
public class TcpReq implements Serializable {
    private static final long serialVersionUID = -4825163024978310582L;

    private int cmd;
    private String data;

    public TcpReq(int cmd, String data) {
        this.cmd = cmd;
        this.data = data;
    }

    /**
     * The copy takes the same command and the same data reference.
     */
    public TcpReq(TcpReq req) {
        this(req.cmd, req.data);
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
