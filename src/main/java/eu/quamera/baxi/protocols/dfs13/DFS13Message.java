package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;

/**
 * A message of the terminal link (see DFS13Frame). Built from a GuiCommand it is a request for the
 * terminal: administration commands (including the injected admin cancel) become 'A', SendData
 * commands 'S'. Subclasses hold other messages.
 */
public class DFS13Message extends Message {

    protected GuiCommand _GuiCmd;
    /** Message id: the payload's first byte. */
    protected byte _cmd;

    public DFS13Message(Message.Type type) {
        super(type);
    }

    public DFS13Message(GuiCommand guiCmd) {
        super(Message.Type.DFS_13_FRAME);
        _GuiCmd = guiCmd;
        switch (guiCmd.getCmd()) {
            case GUICMD_ADMINISTRATION:
            case GUICMD_INJECTED_ADMIN_CANCEL:
                _cmd = DFS13Frame.ADMINISTRATION;
                break;
            case GUICMD_SENDDATA:
                _cmd = DFS13Frame.SEND_DATA;
                break;
            default:
                _cmd = 0;
                break;
        }
    }

    /**
     * The payload to frame (without the length), or null when the command has no terminal
     * message (GUICMD_INVALID). A SendData command's data already holds code, flags and data.
     */
    public byte[] getByteArray() {
        if (_cmd == DFS13Frame.ADMINISTRATION) {
            return DFS13Frame.payload(_cmd, DFS13Frame.LAYOUT_ADMINISTRATION,
                    DFS13Frame.adminCode(_GuiCmd.getAdminCode()), _GuiCmd.getOperID(), _GuiCmd.getData());
        }
        if (_cmd == DFS13Frame.SEND_DATA) {
            return DFS13Frame.payload(_cmd, DFS13Frame.LAYOUT_TEXT, _GuiCmd.getData());
        }
        return null;
    }
}
