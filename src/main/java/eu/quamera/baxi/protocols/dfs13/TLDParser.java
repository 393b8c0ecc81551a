package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * This class is used for parsing TLD fields:
 * 		- parsing the fields from the Send Data sent from the ITU to the Baxi Switch 
 * 		- parsing the ASCII fields from a host system to the Baxi Switch
 * 
 */
public class TLDParser {
	// Constants for data buffers, lengths and types

	/** TLD record separator */
	public static final byte RS = 0x1E;

	/** TLD unit separator */
	public static final byte US = 0x1F;

	/** Max length of a data field. */
	public static final int TLD_FIELD_MAX_LENGTH = 1000;

	/** Min length of a data field. */
	public static final int TLD_FIELD_MIN_LENGTH = 10;

	/** Max number of characters in TLD data. */
	public static final int MAX_LENGTH_TLD_DATA = 10000;

	/** Test info tag */
	public static byte[] TLD_TAG_TEST_INFO = {0x31, 0x30, 0x30, 0x30};

	/** Status info tag */
	public static byte[] TLD_TAG_STATUS_INFO = {0x31, 0x30, 0x30, 0x31};
	
	/** TerminalID tag */
	public static byte[] TLD_TAG_TERMINAL_ID = {0x31, 0x30, 0x30, 0x32};
	
	/** SiteID tag */
	public static byte[] TLD_TAG_SITE_ID = {0x31, 0x30, 0x30, 0x33};
	
	/** Terminal software version tag */
	public static byte[] TLD_TAG_TERMINAL_VERSION = {0x31, 0x30, 0x30, 0x34};
	
	/** SWC (Switch) software version tag */
	public static byte[] TLD_TAG_SWC_VERSION = {0x31, 0x30, 0x30, 0x35};
	
	/** ITU_serial_number tag */
	public static byte[] TLD_TAG_ITU_SERIAL_NO = {0x31, 0x30, 0x31, 0x30};
	
	/** Encrypted card number tag */
	public static byte[] TLD_TAG_ENC_CARD_NO = {0x33, 0x30, 0x30, 0x37};
	
	/** Encrypted card number and issuer_code */
	public static byte[] TLD_TAG_ENC_CARD_NO_AND_ISSUER = {0x33, 0x30, 0x30, 0x38};
	
	/** Last operation data header tag */
	public static byte[] TLD_TAG_REPORTS_DATA_HEADER = {0x34, 0x30, 0x30, 0x30};
	
	/** Reconciliation amounts tag */
	public static byte[] TLD_TAG_RECONC_AMOUNTS = {0x34, 0x30, 0x30, 0x31};
	
	/** X report tag */
	public static byte[] TLD_TAG_X_REPORT_AMOUNTS = {0x34, 0x30, 0x30, 0x32};
	
	/** Z report tag */
	public static byte[] TLD_TAG_Z_REPORT_AMOUNTS = {0x34, 0x30, 0x30, 0x33};
	
	/** Info Field tag */
	public static byte[] TLD_TAG_INFO_FIELD =  {0x34, 0x30, 0x30, 0x34};
	
	/** Last topup code data */
	public static byte[] TLD_TAG_TOPUP_CODE_DATA = {0x34, 0x30, 0x30, 0x35};
	
	/** Results from Terminal Reboot tag */
	public static byte[] TLD_TAG_TERMINAL_REBOOT = {0x31, 0x30, 0x31, 0x36};
	
	public enum enType
	{ NOT_SET, REQUEST, RESPONSE, COMMAND, STATUS, INFO };


	/**
	 * createTldFieldFromReceivedSendData extracts the TLD data from the received SendData Data Message
	 * 
	 * @param sendDataMsg The received SendData message
	 * @param tldField Holds the TLD field from the SendData
	 * @param type Holds the type of TLD field
	 * @return true if a field has been created successfully 
	 */
	public static boolean createTldFieldFromReceivedSendData(DFS13SendDataMessage sendDataMsg, byte[][] tldField, String[] type)
	{
		type[0] = "INFO";
		
		boolean success = false;
		tldField[0] = null;
		
		DFS13SendDataMessage.SendDataCode sdCode = sendDataMsg.getSendDataCode();
		
		// Extract the data part of the send data message
		byte[] sendDataBuf = sendDataMsg.getDataFieldInSendDataBuffer();

		if (sendDataBuf.length <= 0)
			return success;

		success = true;

	 	switch (sdCode) {
	 	
		// Send Data:
		case TLD_TERM_STAT_FROM_ITU_TO_ECR:
			tldField[0] = sendDataBuf;
			type[0]="STATUS";
			break;
			
		case TLD_RESPONSE_FROM_ITU_TO_ECR:
			tldField[0] = sendDataBuf;
			type[0]="RESP";
			break;
		
		case REC_DATA_AMOUNTS:
			buildTLDField(TLD_TAG_RECONC_AMOUNTS, sendDataBuf, tldField);
			break;
		
		case REPORTS_DATA_HEADER:			
			buildTLDField(TLD_TAG_REPORTS_DATA_HEADER, sendDataBuf, tldField);
			break;
			
		case X_REPORT_DATA_AMOUNTS:
			buildTLDField(TLD_TAG_X_REPORT_AMOUNTS, sendDataBuf, tldField);
			break;
			
		case Z_REPORT_DATA_AMOUNTS:
			buildTLDField(TLD_TAG_Z_REPORT_AMOUNTS, sendDataBuf, tldField);
			break;
		
		case TOPUP_DATA_FROM_ITU_TO_ECR:
			buildTLDField(TLD_TAG_TOPUP_CODE_DATA, sendDataBuf, tldField);
			break;
			
		case INFO_FIELD:
			buildTLDField(TLD_TAG_INFO_FIELD, sendDataBuf, tldField);
			break;
			
		case ENCR_CARD_NUM:
			type[0]="RESP";
			buildTLDField(TLD_TAG_ENC_CARD_NO, sendDataBuf, tldField);
			break;

		case ENCR_CARD_NUM_AND_ISSUER_ID:
			type[0]="RESP";
			buildTLDField(TLD_TAG_ENC_CARD_NO_AND_ISSUER, sendDataBuf, tldField);
			break;
			
		default:
			success = false;
		}
		
		return success;
	}
	
	public static enType getTldTypeFromString(String typeString)
	{
		enType type = enType.NOT_SET;
		
		if ("REQ".equals(typeString)) type = enType.REQUEST;
		else if ("RESP".equals(typeString)) type = enType.RESPONSE;
		else if ("CMD".equals(typeString)) type = enType.COMMAND;
		else if ("STATUS".equals(typeString)) type = enType.STATUS;
		else if ("INFO".equals(typeString)) type = enType.INFO;
		
		return type;
	}

	/**
	 * buildTLDField Helper method for createTldFieldFromReceivedSendData that
	 * generates TLD field header
	 * 
	 * @param tag TLD tag
	 * @param data Value corresponding the tag
	 * @param tldField Result TLD field
	 */
	static void buildTLDField(byte[] tag, byte[] data, byte[][] tldField)
	{
		tldField[0] = null;
		
		if(tag.length != 4)
		{
			NetsError.getInstance().fatal("TLDType unexp length");
			return;
		}
			
		String numOfChars = Integer.toString(data.length);
		
		char[] numOfCharsCharArr = {'0', '0', '0','0'};
		int k=0;
		
		// Right-align the decimal length in four characters
		for (int i = 4-numOfChars.length();i<4;i++)
		{
			numOfCharsCharArr[i] = numOfChars.toCharArray()[k];
			k++;
		}
		
		byte[] numOfCharsByteArray = Conversions.charArr2ByteArr(numOfCharsCharArr, numOfCharsCharArr.length);
		
		tldField[0] = new byte[4+1+4+1+data.length+1];
		System.arraycopy(tag, 0, tldField[0], 0, tag.length);
		tldField[0][4] = US;						
		System.arraycopy(numOfCharsByteArray, 0, tldField[0], 4+1, 4);
		tldField[0][4+1+4] = US;
		System.arraycopy(data, 0, tldField[0], 4+1+4+1, data.length);
		tldField[0][tldField[0].length-1] = RS;
	}
	
	/**
	 * Compare if two byte arrays are equal
	 * 
	 * @param a
	 *            The first array to compare
	 * 
	 * @param b
	 *            The second array to compare
	 * 
	 * @return true if the array are equal, otherwise false
	 */
	private static boolean isEqualByteArrays(byte[] a, byte[] b) {

		if (a.length != b.length)
			return false;

		// Check comparable bytes
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				return false;

		return true;

	}
	
	public static boolean isBankModeSendDataTLDRequest(GuiCommand guicommand) {
	
		//Check beginning of the request to see if it is a SendData request, in which case return true
		if (guicommand.getData().length() > 10 && ("1920000000".equals(guicommand.getData().substring(0,10))  || "1<20000000".equals(guicommand.getData().substring(0,10)) ) && 
			(guicommand.getData().charAt(10)=='2' || guicommand.getData().charAt(10)=='3'))
			return true;
	
		return false; 
	}

	/**
	 * Builds a Gui Cmd SendData from a TLD field.
	 */
	public static GuiCommand buildGuiCmdSendDataFromTLD(enType type, byte[] tldField)
	{
		GuiCommand guiCmdSendData = new GuiCommand(GuiCommand.enCommand.GUICMD_SENDDATA);		

		if (type == enType.REQUEST)			
		{
			
			if (isEqualByteArrays(tldField, TLD_TAG_ENC_CARD_NO))
			{
				guiCmdSendData.setData("0820000000");
			}
			else if (isEqualByteArrays(tldField, TLD_TAG_ENC_CARD_NO_AND_ISSUER))
			{
				guiCmdSendData.setData("0:200000000");
			}
			else
			{
				guiCmdSendData.setData("1920000000" +  //SendData(REQ)
						(new String(new String(Conversions.byteArr2CharArr(tldField, tldField.length)).getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"))));
			}
		}
		else if (type == enType.COMMAND)
		{			
			guiCmdSendData.setData("1<20000000" +  //CmdData - similar to SendData
				(new String(new String(Conversions.byteArr2CharArr(tldField, tldField.length)).getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1")))
						);
		}
		else
		{
			guiCmdSendData.setCmd(GuiCommand.enCommand.GUICMD_INVALID);
		}
		
		return guiCmdSendData;
	}	
	
	/**
	 * Check the validity of the TLD field
	 * 
	 * @param type
	 *            The type of field
	 * 
	 * @param tldField
	 *            The field to check
	 * 
	 * @return True if the field is valid, otherwise false
	 */
	public static boolean validateTldField(enType type, byte[] tldField) {

		boolean validation = true;
		
		// Check field length
		if (tldField.length <= 3 || ((tldField.length != 4)&&(tldField.length < 4+1+4+1+1))) // tld without data:  tag + RS
		{
	       validation = false;
		}

		// Check if tag is valid
		if (validation == true) {
			for (int i = 0; i < 4; i++) {
				if (!isInRange(tldField[i], 0x30, 0x39))
					validation = false;
			}
		}

		if (validation == true) {

			if (tldField.length == 4) {

				// A bare tag is only valid for requests
				if (type != enType.REQUEST)
				{
					validation = false;
				}
			}
			else {

				// Verify US and RS placement
				if(tldField[4] != US || tldField[4+1+4] != US)
					validation = false;
				
				if(tldField[tldField.length-1] != RS)
					validation = false;
				
				// Verify decimal digits in the length field
				if (validation == true) {
					for (int i = 5; i < 5+4; i++) // Length 
						if (!isInRange(tldField[i], '0', '9'))
							validation = false;
				}
	
				// Verify data field
				if (validation == true) {				
					int totalLength;
					
						totalLength = tldField.length-(5+4+1);
						
			            if ((totalLength < 0) || (totalLength > MAX_LENGTH_TLD_DATA)) {
			              validation = false;
					}
				}
			}
		}
		
		return validation;
	}
	
	/**
	 * Read single TLD tag from TLD data and fetch the data related to the tag
	 * 
	 * @param tldData
	 *            The TLD data to read
	 * 
	 * @param offset
	 *            The offset in the TLD data to fetch tag
	 * 
	 * @param bufTag
	 *            Result: The tag itself
	 * 
	 * @param bufData
	 *            Result: The data related to the tag
	 * 
	 * @param retLength
	 *            Result: The length of the data
	 * 
	 * @return True if a tag was read, else false
	 */
	private static boolean getNextTLDTag(byte[] tldData, int[] offset, byte[] bufTag, byte[] bufData, int[] retLength) {

		// Result
		boolean gotNextTag = true;
		
		// Set the result length to default 
		retLength[0] = 0;

		// Verify if end of the data string is reached
		if (offset[0] >= (tldData.length - 4))
			gotNextTag = false;
			
		// Verify if TLD tag contains the first US (Unit Separator) character
		if ((gotNextTag == true) && (tldData[offset[0] + 4] != US))
			gotNextTag = false;

		// Fetch the tag itself ("4000" style constant)
		if (gotNextTag == true) {
			for (int i = 0; i < 4; i++)
				bufTag[i] = tldData[offset[0] + i];

			// Update the offset
			offset[0] += 4 + 1; //4 tag chars + 1 US char 
		}

		// Fetch TLD length string
		String lengthString = "";

		// Decimal length in ASCII characters
		byte[] lengthBytes = new byte[10];
		
		// The length field must be followed by a US char
		if (gotNextTag == true) {
			if (offset[0] + 4 < tldData.length && tldData[offset[0] + 4] == US) {
				for (int i = 0; i < 4; i++)
					lengthBytes[i] = tldData[offset[0] + i];
	
				offset[0] += 4 + 1; //4 data length chars + 1 US char
			}
			else
			{
				gotNextTag = false;
			}
				
			if (gotNextTag)
			{
				try{
					lengthString = new String(new String(Conversions.byteArr2CharArr(lengthBytes, lengthBytes.length)).getBytes(), Charset.forName("ISO_8859_1"));
                	lengthString = lengthString.replaceAll("\\u0000", "");
                	retLength[0] = Integer.parseInt(lengthString);		
	
				}catch(RuntimeException ex)
				{
					gotNextTag = false;
				}
			}
		}

		// Fetch the data related to the tag
		try{
			// The data must be terminated by an RS char
			if(gotNextTag == true && (tldData[offset[0] + retLength[0]]) == RS) {
				for (int i = 0; i < retLength[0]; i++) {
					bufData[i] = tldData[offset[0] + i]; 
				}			
				
				// Move offset to the next tag
				offset[0] += retLength[0] + 1;   //Data length + 1 RS char
			}
			else
				gotNextTag = false;
		}
		catch (ArrayIndexOutOfBoundsException oob)
		{
			gotNextTag = false;
		}
		
		return gotNextTag;

	}
	
	/**
	 * Find the data related to a specific TLD tag
	 * 
	 * @param wantedTag
	 *            The tag which related data is wanted
	 * 
	 * @param tldData
	 *            The TLD data where the tag is located
	 * 
	 * @return The data related to the tag, or NULL if not found
	 */
	public static byte[] getTLDTagData(byte[] wantedTag, byte[] tldData)
	{
		byte[] resultTlvData = null;

		byte[] bufTag = new byte[4];
		byte[] bufData = new byte[1024 * 10];
		int[] offset = new int[1];
		offset[0] = 0;
		int[] lengthCount = new int[1];
		lengthCount[0] = 0;

		while (getNextTLDTag(tldData, offset, bufTag, bufData, lengthCount)) {

			// Verify if the requested tag was found
			boolean equalTag = true;
			for (int i = 0; (i < 4) && (equalTag == true); i++) {
				if (wantedTag[i] != bufTag[i])
					equalTag = false;
			}

			if (equalTag == true) {
				resultTlvData = new byte[lengthCount[0]];

				System.arraycopy(bufData, 0, resultTlvData, 0, lengthCount[0]);
				
				break;
			}
		}
		
		return resultTlvData;
	}
	
	public static String getTLDReadable(byte[] tldField)
	{
		String orgString = new String(new String(Conversions.byteArr2CharArr(tldField, tldField.length)).getBytes(Charset.forName("ISO_8859_1")), Charset.forName("ISO_8859_1"));
					
		byte[] usAsByte = new byte[1];
        usAsByte[0] = TLDParser.US;
        
        byte[] rsAsByte = new byte[1];
        rsAsByte[0] = TLDParser.RS;
        
        try {
            String us = new String(usAsByte, "UTF-8");
            String rs = new String(rsAsByte, "UTF-8"); 

            orgString = orgString.replaceAll(us," ");
            orgString = orgString.replaceAll(rs,"\n");
         } catch (UnsupportedEncodingException e) {
    
         }

        return orgString;
	}
	
	public static TLDDataObject parseDFS13SendDataMessage(DFS13SendDataMessage sendDataMsg)
	{
		byte[][] tldField = new byte[1][1];
		String[] type = new String[1];
		TLDDataObject parsedObject = null;
		
		boolean success = TLDParser.createTldFieldFromReceivedSendData(sendDataMsg, tldField, type);

		if (success)
			parsedObject = new TLDDataObject(tldField[0], type[0]);
		
		return parsedObject;
	}
	

	/**
	 * Parses the TLD data part in SendData message and checks if the Terminal_Reboot field
	 * is present in the TLD data.
	 * 
	 * @param sendDataMessage SendData message received in the HOST interface
	 * 
	 * @return true if the Terminal_Reboot data is available in the Send Data message
	 */
	public static boolean isTerminalReboot(DFS13SendDataMessage sendDataMessage)
	{
		TLDDataObject parsedObject = parseDFS13SendDataMessage(sendDataMessage);
		
		if (parsedObject != null)
			return TLDParser.getTLDTagData(TLDParser.TLD_TAG_TERMINAL_REBOOT, parsedObject.getTldField()) != null;
		else
			return false;
	}

	/**
	 * Check if a value is in the specified range
	 */
	private static boolean isInRange(byte value, int minValue, int maxValue) {

		int byteAsInt = 0xFF & value;

		return (byteAsInt <= maxValue && byteAsInt >= minValue) ? true : false;

	}

}
