package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * A control message between BAXI threads: HostSM reports host failures to the controller with it,
 * and the controller asks HostSM to drop the host connection.
 */
public class ControlCommand extends Message {

    public enum EnCommand {
        HOST_SEND_FAIL(1),
        HOST_CONNECT_FAILED(2),
        HOST_NO_RESPONSE(3),
        HOST_DISCONNECT_REQ(4);

        private final int value;

        EnCommand(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final EnCommand ctrlCmd;

    public ControlCommand(EnCommand ctrlCmd, UsrMsgType usrMsgType) {
        super(Type.CONTROL_COMMAND, usrMsgType);
        this.ctrlCmd = ctrlCmd;
    }

    public EnCommand getctrlCmd() {
        return ctrlCmd;
    }
}
