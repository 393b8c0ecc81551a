package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * A request from the ECR side for the terminal, as the GUI would issue it. DFS13Message turns it
 * into a terminal link frame. Data holds a SendData text (2-char code, 8 flags, data) or an
 * administration's optional data; BibData/BibAmount are read by DFS13BibTransaction.
 */
public class GuiCommand extends Message {

    public enum enCommand {
        GUICMD_SENDDATA,
        GUICMD_ADMINISTRATION,
        GUICMD_INJECTED_ADMIN_CANCEL,
        GUICMD_INVALID
    }

    private enCommand cmd;
    private String operID = "";
    private int adminCode;
    private String data = "";
    private String bibData = "";
    private int bibAmount;

    public GuiCommand(enCommand cmd) {
        super(Type.GUI_COMMAND);
        this.cmd = cmd;
    }

    public enCommand getCmd() { return cmd; }
    public void setCmd(enCommand cmd) { this.cmd = cmd; }

    public String getOperID() { return operID; }
    public void setOperID(String operID) { this.operID = operID; }

    public int getAdminCode() { return adminCode; }
    public void setAdminCode(int adminCode) { this.adminCode = adminCode; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getBibData() { return bibData; }

    public int getBibAmount() { return bibAmount; }
}
