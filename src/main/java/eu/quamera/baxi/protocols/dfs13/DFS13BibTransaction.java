/*
 * Builds the outgoing DFS13 frame for a Bib transaction from the GuiCommand's bibData string and
 * amount. getByteArray reads the first bibData char to pick a subtype. It then calls getOperID and
 * the getInfo helpers to cut fixed-width fields out of bibData into instance fields. Finally it
 * copies those fields, an 11-digit zero-padded amount and any separator bytes into an array sized
 * for that subtype. Each case must call the helpers before its copies, since the copies read the
 * fields the helpers set, and every call overwrites them. Each returned array starts with the
 * command byte followed by the subtype char.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

/**
 * The string fields hold the bibData fields cut for the current call. They are not cleared between
 * calls, so a case must call every helper whose field it reads; kid is set only by subtype '7'.
 */
public class DFS13BibTransaction extends DFS13Message {
    
    /**
     * These lengths are counted in bibData chars. INFO_1_LEN also sets the width of the padded
     * amount string.
     */
    private static final int INFO_1_LEN = 11;
    private static final int INFO_2_LEN = 11;
    private static final int INFO_3_LEN = 11;
    private static final int INFO_5_LEN = 4;
    /**
     * INFO_4_LEN is used only for the 25-char kid field of subtype '7'; subtype '2' cuts its
     * 6-char info4 with literal offsets instead.
     */
    private static final int INFO_4_LEN = 25;
    private static final int INFO_6_LEN = 6;
    
    private String operID;
    private String info1;
    private String info2;
    private String info3;
    private String info5;
    private String info6;
    private String kid;

    /**
     * The GuiCommand supplies both bibData and the amount that getByteArray reads later; it is
     * stored in the inherited _GuiCmd field.
     */
    public DFS13BibTransaction(GuiCommand guiCmd) {
        super(Message.Type.DFS_13_FRAME);
        _GuiCmd = guiCmd;
        // 0xAA becomes byte 0 of every frame that getByteArray builds.
        _cmd = (byte) 0xAA;
    }

    @Override
    public byte[] getByteArray() {
        // temp stays null for an unrecognised subtype char, so the default branch returns null.
        byte temp[] = null;
        
        // Every subtype copies operID into bytes 2 to 7, so it is cut before the switch.
        getOperID();
        // charAt(0) throws StringIndexOutOfBoundsException on an empty bibData; getOperID catches
        // short input, but this line does not.
        char type = _GuiCmd.getBibData().charAt(0);
        switch (type) {
            case '1':
                //AAh, '1', operID, amount, *1, *2, *3, *5, |FS|, *6
                getInfo1();
                // For subtype '1', bibData holds the type at 0, operID at 1-6, info1 at 7-17,
                // info2 at 18-28, info3 at 29-39, info5 at 40-43 and info6 at 44-49.
                getInfo2();
                getInfo3(29);
                getInfo5(40);
                getInfo6(44);
                int pos = 2;
                boolean supportsInfo6 = true;
                // info6 is left out, and the buffer is 6 bytes shorter, when it is six spaces or
                // bibData ends before it.
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                // 61 = 2 + 6 operID + 11 amount + 11 info1 + 10 info2 + 10 info3 + 4 info5 + 1 FS
                // + 6 info6, and 55 is the same without info6.
                temp = new byte[supportsInfo6 ? 61 : 55];
                temp[0] = _cmd;
                temp[1] = (byte) 0x31; //1
                // pos advances by each field's real length, so an operID that came back empty
                // shifts every later field left and leaves the last six bytes zero.
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                String amount = getAmountString(_GuiCmd.getBibAmount());
                amount = new String(amount.getBytes(), Charset.forName("ISO_8859_1"));
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                pos+= info1.length();
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - 1), 0, temp, pos, info2.length() - 1);
                pos += info2.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() - 1), 0, temp, pos, info3.length() - 1);
                pos += info3.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, temp, pos, info5.length());
                pos += info5.length();
                // The 0x1C separator follows info5 even when info6 is left out, so the 55-byte
                // frame ends with it.
                temp[pos++] = (byte) 0x1C; //|FS|
                if (supportsInfo6) {
                    System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                    pos += info6.length();
                }
                break;
            case '2':
                //AAh, '2', operID, amount, *1, *2, *3, *4, dummy, *5, *6
                getInfo1();
                getInfo2();
                getInfo3(29);
                // tInfo4 (chars 40-45) and tDummy (chars 46-51) are cut without a catch, so a
                // bibData shorter than 52 chars throws StringIndexOutOfBoundsException here
                // instead of leaving them empty.
                String tInfo4 = _GuiCmd.getBibData().substring(40, 46);
                String tDummy = _GuiCmd.getBibData().substring(46, 52);
                tInfo4 = new String(tInfo4.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
                tDummy = new String(tDummy.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
                // For subtype '2', info5 and info6 start at 65 and 69; bibData chars 52-64 are not
                // read.
                getInfo5(65);
                getInfo6(69);
                pos = 2;
                supportsInfo6 = true;
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                // 72 = 2 + 6 operID + 11 amount + 10 info1 + 10 info2 + 11 info3 + 6 info4 + 6
                // dummy + 4 info5 + 6 info6, and 66 without info6. This subtype has no FS byte.
                temp = new byte[supportsInfo6 ? 72 : 66];
                temp[0] = _cmd;
                temp[1] = (byte) 0x32; //2
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                // Here info1 and info2 lose their last char while info3 is copied whole, unlike
                // subtype '1', where info1 is whole and info3 is cut.
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length() - 1);
                pos+= info1.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, temp, pos, info2.length() - 1);
                pos += info2.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length()), 0, temp, pos, info3.length());
                pos += info3.length();
                System.arraycopy(Conversions.charArr2ByteArr(tInfo4.toCharArray(), tInfo4.length()), 0, temp, pos, tInfo4.length());
                pos += tInfo4.length();
                System.arraycopy(Conversions.charArr2ByteArr(tDummy.toCharArray(), tDummy.length()), 0, temp, pos, tDummy.length());
                pos += tDummy.length();
                System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, temp, pos, info5.length());
                pos += info5.length();
                if (supportsInfo6) {
                    System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                    pos += info6.length();
                }
                break;
            case 'A':
                pos = 2;
                // 19 = 2 + 6 operID + 11 amount. This subtype reads no bibData field beyond
                // operID.
                temp = new byte[2 + 2 * 6 + 5];
                temp[0] = _cmd;
                temp[1] = (byte) 0x41; //A
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                break;
            case '3':
                getInfo1();
                getInfo2();
                // For subtypes '3', '4' and 'D', info6 sits at 29, right after info2; info3 and
                // info5 are not read.
                getInfo6(29);
                pos = 2;
                // An info1 of eleven spaces is left out entirely, and the frame shrinks by
                // INFO_1_LEN.
                boolean useInfo1 = true;
                if ("           ".equals(info1)) {
                    useInfo1 = false;
                }
                supportsInfo6 = true;
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                // For example, with both info1 and info6 present, len = 2 + 17 + 12 + 11 + 6 = 48;
                // with both left out it is 31.
                int len = 2; //message and command
                len += 6 + 11; //operID and amount
                len += INFO_2_LEN + 1; //info2 and |FS|
                len += useInfo1 ? INFO_1_LEN : 0; //info1
                len += supportsInfo6 ? INFO_6_LEN : 0; //info6
                temp = new byte[len];
                temp[0] = _cmd;
                temp[1] = (byte) 0x33; //3
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                // Unlike subtypes '1' and '2', info2 goes before info1 here and keeps all 11
                // chars.
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, temp, pos, info2.length());
                pos += info2.length();
                if (useInfo1) {
                    System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                    pos += info1.length();
                    temp[pos++] = (byte) 0x1C; //|FS|
                    if (supportsInfo6) {
                        System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                        pos += info6.length();
                    }
                } else {
                    // In this branch FS is written without advancing pos, so info6 goes to pos +
                    // 1. pos is not read after the switch, so its final value does not matter.
                    temp[pos] = (byte) 0x1C;
                    if (supportsInfo6) {
                        System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos + 1, info6.length());
                        pos += info6.length();
                    }
                }
                break;
            case '4':
                getInfo1();
                getInfo2();
                getInfo6(29);
                supportsInfo6 = true;
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                // len is 37 with info6 and 31 without. info1 itself is never copied; only a
                // one-byte flag derived from it is sent.
                len = 2; //message and command
                len += 6 + 11; //operID and amount
                len += 1; //info1 flag
                len += INFO_2_LEN; //info2
                len += supportsInfo6 ? INFO_6_LEN : 0; //info6
                pos = 2;
                temp = new byte[len];
                temp[0] = _cmd;
                temp[1] = (byte) 0x34; //4
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                // The flag is '1' only when info1 is eleven zeros. A blank info1 or any other
                // value gives '0'.
                if ("           ".equals(info1)) {
                    temp[pos++] = (byte) 0x30;
                } else if ("00000000000".equals(info1)) {
                    temp[pos++] = (byte) 0x31;
                } else {
                    temp[pos++] = (byte) 0x30;
                }
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, temp, pos, info2.length());
                pos += info2.length();
                if (supportsInfo6) {
                    System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                    pos += info6.length();
                }
                break;
            case '5':
                // Subtype '5' carries no amount, only operID and an optional info1, so the frame
                // is 8 or 19 bytes.
                getInfo1();
                pos = 2;
                useInfo1 = true;
                if ("           ".equals(info1)) {
                    useInfo1 = false;
                }
                len = 2; //message and command
                len += 6; //operID
                len += useInfo1 ? INFO_1_LEN : 0; //info1
                temp = new byte[len];
                temp[0] = _cmd;
                temp[1] = (byte) 0x35; //5
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                if (useInfo1) {
                    System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                    pos += info1.length();
                }
                break;
            case '7':
                getInfo1();
                getInfo2();
                getInfo3(29);
                // kid is chars 40-64 and is cut without a catch, so a bibData shorter than 65
                // chars throws here. info5 is then read from 65.
                kid = _GuiCmd.getBibData().substring(40, 40 + INFO_4_LEN);
                getInfo5(65);
                pos = 2;
                // 80 = 2 + 6 operID + 11 amount + 11 info1 + 10 info2 + 10 info3 + 4 info5 + 25
                // kid + 1 FS. This subtype never includes info6.
                temp = new byte[80];
                temp[0] = _cmd;
                temp[1] = (byte) 0x37;
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                pos+= info1.length();
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - 1), 0, temp, pos, info2.length() - 1);
                pos += info2.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() - 1), 0, temp, pos, info3.length() - 1);
                pos += info3.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, temp, pos, info5.length());
                pos += info5.length();
                System.arraycopy(Conversions.charArr2ByteArr(kid.toCharArray(), kid.length()), 0, temp, pos, kid.length());
                pos += kid.length();
                // Here the FS byte ends the frame after kid, instead of coming before info6.
                temp[pos++] = (byte) 0x1C; //|FS|
                break;
            case '8':
                getInfo1();
                getInfo2();
                getInfo3(29);
                // Subtype '8' uses the same bibData offsets as '1', but its output order puts
                // info5 directly after info1.
                getInfo5(40);
                getInfo6(44);
                pos = 2;
                supportsInfo6 = true;
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                // 58 = 2 + 6 operID + 11 amount + 11 info1 + 4 info5 + 10 info2 + 8 info3 + 6
                // info6, and 52 without info6.
                temp = new byte[supportsInfo6 ? 58 : 52];
                temp[0] = _cmd;
                temp[1] = (byte) 0x38; //8
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                pos+= info1.length();
                System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, temp, pos, info5.length());
                pos+= info5.length();
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - 1), 0, temp, pos, info2.length() - 1);
                pos += info2.length() - 1;
                System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() - 3), 0, temp, pos, info3.length() - 3);
                pos += info3.length() - 3;
                if (supportsInfo6) {
                    System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                    pos += info6.length();
                }
                break;
            case '9':
                getInfo1();
                // 28 = 2 + 6 operID + 11 amount + 9 info1, because info1's last two chars are
                // dropped.
                temp = new byte[28];
                temp[0] = _cmd;
                temp[1] = (byte) 0x39; //9
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, 2, operID.length());
                pos = operID.length() + 2;
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length() - 2), 0, temp, pos, info1.length() - 2);
                pos+= info1.length() - 2;
                break;
            case '@':
                getInfo1();
                getInfo2();
                // For '@', info5 sits at 29, right after info2, instead of at 40.
                getInfo5(29);
                pos = 2;
                // 44 = 2 + 6 operID + 11 amount + 11 info1 + 4 info5 + 10 info2.
                temp = new byte[44];
                temp[0] = _cmd;
                temp[1] = (byte) 0x40; //@
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                pos+= info1.length();
                System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, temp, pos, info5.length());
                pos+= info5.length();
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - 1), 0, temp, pos, info2.length() - 1);
                pos += info2.length() - 1;
                break;
            case 'B':
            case 'C':
                getInfo1();
                // For 'B' and 'C', info6 is read at 69, the same offset subtype '2' uses.
                getInfo6(69);
                pos = 2;
                supportsInfo6 = true;
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                // len is 36 with info6 and 30 without.
                len = 2; //message and command
                len += 6 + 11; //operID and amount
                len += INFO_1_LEN; //info1
                len += supportsInfo6 ? INFO_6_LEN : 0; //info6
                temp = new byte[len];
                temp[0] = _cmd;
                // Byte 1 is the subtype char itself, so one branch serves both 'B' and 'C'.
                temp[1] = (byte) _GuiCmd.getBibData().charAt(0);
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                pos += info1.length();
                if (supportsInfo6) {
                    System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                    pos += info6.length();
                }
                break;
            // 'D' builds the same layout and length as '3'; the two differ only in byte 1.
            case 'D':
                getInfo1();
                getInfo2();
                getInfo6(29);
                pos = 2;
                useInfo1 = true;
                if ("           ".equals(info1)) {
                    useInfo1 = false;
                }
                supportsInfo6 = true;
                if (info6 == null || "      ".equals(info6)) {
                    supportsInfo6 = false;
                }
                len = 2; //message and command
                len += 6 + 11; //operID and amount
                len += INFO_2_LEN + 1; //info2 and |FS|
                len += useInfo1 ? INFO_1_LEN : 0; //info1
                len += supportsInfo6 ? INFO_6_LEN : 0; //info6
                temp = new byte[len];
                temp[0] = _cmd;
                temp[1] = (byte) 0x44; //D
                System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, temp, pos, operID.length());
                pos += operID.length();
                amount = getAmountString(_GuiCmd.getBibAmount());
                System.arraycopy(Conversions.charArr2ByteArr(amount.toCharArray(), amount.length()), 0, temp, pos, amount.length());
                pos += amount.length();
                System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, temp, pos, info2.length());
                pos += info2.length();
                if (useInfo1) {
                    System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, temp, pos, info1.length());
                    pos += info1.length();
                    temp[pos++] = (byte) 0x1C; //|FS|
                    if (supportsInfo6) {
                        System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos, info6.length());
                        pos += info6.length();
                    }
                } else {
                    temp[pos] = (byte) 0x1C;
                    if (supportsInfo6) {
                        System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, temp, pos + 1, info6.length());
                        pos += info6.length();
                    }
                }
                break;
            default:
                break;
        }
        
        // The array length was fixed by each case before any copying, so it does not depend on how
        // far pos advanced.
        return temp;
    }

    /**
     * operID is bibData chars 1..6. A bibData too short for the range yields "" rather than an
     * exception, and the getInfo methods follow the same rule, except getInfo6, which yields null
     * so that info6 is left out.
     */
    private void getOperID() {
        try {
            operID = _GuiCmd.getBibData().substring(1, 7);
            // Encoding and decoding as ISO-8859-1 keeps one byte per char, which the fixed buffer
            // sizes below rely on.
            operID = new String(operID.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
        } catch (StringIndexOutOfBoundsException e) {
            operID = "";
        }
    }

    /**
     * Left-pads the decimal form of i with zeros to INFO_1_LEN chars. For example, 12345 gives six
     * zeros plus "12345", i.e. "00000012345".
     */
    private String getAmountString(int i) {
        String str = Integer.toString(i);
        // The longest int string, "-2147483648", is exactly 11 chars, so this length is never
        // negative. A negative amount keeps its sign after the zeros, e.g. -42 gives
        // "00000000-42".
        char zeros[] = new char[INFO_1_LEN - str.length()];
        for (int ii = 0; ii < zeros.length; ii++) {
            zeros[ii] = '0';
        }
        return new String(zeros) + i;
    }
    /**
     * info1 is always bibData chars 7-17, whatever the subtype. Too short a bibData yields "".
     */
    private void getInfo1() {
        try {
            info1 = _GuiCmd.getBibData().substring(7, 7 + INFO_1_LEN);
            info1 = new String(info1.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
        } catch (StringIndexOutOfBoundsException e) {
            info1 = "";
        }
    }

    /**
     * info2 is always bibData chars 18-28. Too short a bibData yields "".
     */
    private void getInfo2() {
        try {
            info2 = _GuiCmd.getBibData().substring(18, 18 + INFO_2_LEN);
            info2 = new String(info2.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
        } catch (StringIndexOutOfBoundsException e) {
            info2 = "";
        }
    }

    /**
     * The start of info3 depends on the subtype: '1', '2', '7' and '8' all pass 29.
     */
    private void getInfo3(int offset) {
        try {
            info3 = _GuiCmd.getBibData().substring(offset, offset + INFO_3_LEN);
            info3 = new String(info3.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
        } catch (StringIndexOutOfBoundsException e) {
            info3 = "";
        }
    }

    /**
     * The start of info5 depends on the subtype: 40 for '1' and '8', 65 for '2' and '7', and 29
     * for '@'.
     */
    private void getInfo5(int offset) {
        try {
            info5 = _GuiCmd.getBibData().substring(offset, offset + INFO_5_LEN);
            info5 = new String(info5.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
        } catch (StringIndexOutOfBoundsException e) {
            info5 = "";
        }
    }

    /**
     * The start of info6 depends on the subtype: 29, 44 or 69.
     */
    private void getInfo6(int offset) {
        try {
            info6 = _GuiCmd.getBibData().substring(offset, offset + INFO_6_LEN);
            info6 = new String(info6.getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
        } catch (StringIndexOutOfBoundsException e) {
            // Here null rather than "" is stored. Every caller treats null the same as six spaces
            // and drops info6 from the frame.
            info6 = null;
        }
    }
}
