package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;

public class TamperingProtect {

	// Protect terminal from swapping
	
	private boolean bTidSupervision;     				//If true TID supervision is enabled
	private boolean bPowerCycleCheck;   			  	//If true power cycle is enabled
	private static final String BAXI_LOCKED_STRING = "LOCKED";
	private static final String REJECT_ON_LOCKED_BAXI = "TERMINAL SWAPPED WARNING\nFOLLOW POSSIBLE FRAUD PROCEDURE";
	private static final String REJECT_ON_POWERCYCLE= "POWERCYCLE WARNING\nFOLLOW POSSIBLE FRAUD PROCEDURE";
	private FileAccess fileAccess;
	private Context context; 	

	/**
	 * Each check is enabled only when its argument is exactly 1; any other value disables it.
	 */
	public TamperingProtect(int bTIDSupervision, int bPowercycle, FileAccess fileAccess, Context context) {
		
		this.bTidSupervision = (bTIDSupervision == 1)?true:false; 
		this.bPowerCycleCheck = (bPowercycle == 1)?true:false;
		this.fileAccess = fileAccess;
		this.context = context;
	}
	
	/*
	 * Performs the TID supervision check on startup 
	 * - creates a file with the two arguments if no file
	 * - if file exists then compare. if discrepancy then lock
	 * - else move on
	 */
	public void superviseTID(String strItuSerialNumber, String strSwVersion) {
		
		if(bTidSupervision)
		{
			 if(TidSupervision.isTIDSupervisionFileCreated(context))
			 {
				 // Expects the stored text to hold two ';'-separated fields with the ID first.
				 // With fewer fields, reading index 1 throws ArrayIndexOutOfBoundsException.
				 String [] terminalSupervision = TidSupervision.parseTIDFile(fileAccess, context).split(";");
				 String curTID = terminalSupervision[0];
				 String curSwVersion = terminalSupervision[1];
				 boolean sameTID = curTID.equals(strItuSerialNumber);
				 boolean sameSwVersion = curSwVersion.equals(strSwVersion);
				 
				 // A mismatch in either field locks; this method never unlocks.
				 if(!sameTID || !sameSwVersion)
				 {// Any discrepancy locks Baxi
					 TidSupervision.lockTIDSupervisionFile(fileAccess, context);
				 }
				   
			 }
			 else //No file exists
			 {
				 // The first run only records the values, and nothing is compared until a later
				 // start.
				 TidSupervision.createTIDSupervisionFile(strItuSerialNumber, strSwVersion, fileAccess, context);
			 }
		 }
		
		if(bPowerCycleCheck)
		{
			// No power cycle check is performed here
		}
	}

	public static String getTerminalSupervisionFileName(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + 
                "/terminalid.txt";
	}

	public static String getRejectOnLockedBaxi() {
		return REJECT_ON_LOCKED_BAXI;
	}

	public static String getRejectOnPowercycle() {
		return REJECT_ON_POWERCYCLE;
	}

	public static String getbaxiLockedString() {
		return BAXI_LOCKED_STRING;
	}

	
}
