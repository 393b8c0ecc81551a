/*
 * Kinds of events carried by BaxiEvent, each with a readable label from getName; the label differs
 * from Enum.name(), e.g. CONNECTED has label "Baxi Connected".
 */
package eu.quamera.baxi.paypoint.baxievents;

public enum BaxiEventType {
	DISPLAY("DisplayText"),
	LM("LocalMode"),
	PRINT("PrintText"),
	ERROR("Error"),
	CONNECTED("Baxi Connected"),
	DISCONNECTED("Baxi Disconnected"),
	TLD_RECEIVED("TldReceived"),
	TERMINAL_READY("TerminalReady"),
	STD_RSP("StdRspReceived"),
	BARCODE_READER("BarcodeReader"),
	JSON_RECEIVED("JSONReceived"),
	LAST_FIN_RES("LastFinancialResult"),
	OPTIONAL_DATA("OptionalData"),
	CARD_INFO_ALL("CardInfoAll"),
	CARD("Card"),
	/**
	 * BaxiEventListener never sets this or the two types below; it posts only the fifteen above.
	 */
	METHOD_REJECTED("Method Rejected"),
	PROPERTIES("Baxi Properties"),
	SET_PROPERTIES_ACKNOWLEDGEMENT("Set Baxi Properties acknowledgement");

	private String name;

	private BaxiEventType(String name){
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
