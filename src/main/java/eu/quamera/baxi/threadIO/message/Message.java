package eu.quamera.baxi.threadIO.message;

/**
 * A message passed between BAXI threads through the NetsMessageQueueMap queues. The type tells
 * the receiver which subclass it holds: DATA is a DataReceived, CONTROL_COMMAND a ControlCommand,
 * GUI_COMMAND a GuiCommand, DFS_13_FRAME a DFS13Message; CLOSE is a plain Message asking the
 * receiving thread to end its session.
 */
public class Message {

    public enum Type { DATA, CONTROL_COMMAND, CLOSE, DFS_13_FRAME, GUI_COMMAND }

    /** How a message is to be reported: an error or plain information. */
    public enum UsrMsgType { ERROR, INFO }

    private final Type msgType;
    private final UsrMsgType usrMsgType;

    public Message(Type msgType) {
        this(msgType, UsrMsgType.INFO);
    }

    public Message(Type msgType, UsrMsgType usrMsgType) {
        this.msgType = msgType;
        this.usrMsgType = usrMsgType;
    }

    public Type getMsgType() {
        return msgType;
    }

    public UsrMsgType getUsrMsgType() {
        return usrMsgType;
    }
}
