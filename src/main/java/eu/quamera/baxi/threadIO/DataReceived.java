package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * Raw bytes passed between the terminal link and the host: the terminal's request on the HOST
 * queue, the host's answer on the DFS_13_CONTROLLER queue.
 */
public class DataReceived extends Message {

    private byte[] data;

    public DataReceived(Type type) {
        super(type);
    }

    public byte[] getdata() {
        return data;
    }

    public void setdata(byte[] data) {
        this.data = data;
    }
}
