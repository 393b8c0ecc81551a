/*
 * Turns callbacks from the BAXI EF listener interface into BaxiEvent objects posted on the
 * application's Otto bus. Every callback writes a message, a BaxiEventType and an argument object
 * into three shared fields, then posts the snapshot built by produceBaxiEvent, so those fields
 * always describe the latest posted event. Transaction results go through getLMText, which can
 * post an extra OPTIONAL_DATA event before the caller posts its own.
 */
package eu.quamera.baxi.paypoint.baxievents;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import eu.quamera.baxi.client.BarcodeReaderEventArgs;
import eu.quamera.baxi.client.BaxiErrorEventArgs;
import eu.quamera.baxi.client.DisplayTextEventArgs;
import eu.quamera.baxi.client.JsonReceivedEventArgs;
import eu.quamera.baxi.client.LastFinancialResultEventArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;
import eu.quamera.baxi.client.PrintTextEventArgs;
import eu.quamera.baxi.client.StdRspReceivedEventArgs;
import eu.quamera.baxi.client.TLDReceivedEventArgs;
import eu.quamera.baxi.client.TerminalReadyEventArgs;
import eu.quamera.baxi.client.TransactionEventArgs;
import eu.quamera.baxi.ef.BaxiEFEventListener;
import eu.quamera.baxi.ef.CardEventArgs;
import eu.quamera.baxi.ef.CardInfoAllArgs;
import eu.quamera.baxi.paypoint.baxievents.arguments.BaxiBarcodeReaderEventArgs;
import eu.quamera.baxi.paypoint.common.EventBusProvider;

import java.io.UnsupportedEncodingException;
import java.util.EventObject;

public class BaxiEventListener implements BaxiEFEventListener {
	/**
	 * Last event state, overwritten by every callback and read by produceBaxiEvent; all three are
	 * null before the first callback.
	 */
	private String currentEventMessage;
	private BaxiEventType currentEventType;
	private EventObject currentEventArgs;

	/**
	 * Taken once from EventBusProvider in the constructor; every post goes to this bus.
	 */
	private Bus appBus;
	private final String newLine = System.getProperty("line.separator");

	public BaxiEventListener() {
		appBus = EventBusProvider.getAppBus();

	}

	/**
	 * Produces a {@link eu.quamera.baxi.paypoint.baxievents.BaxiEvent} from the current event state.
	 *
	 * @return The produced {@link eu.quamera.baxi.paypoint.baxievents.BaxiEvent}.
	 */
	@Produce
	public BaxiEvent produceBaxiEvent() {
		// Builds a new BaxiEvent on each call, holding the values of that moment even after the
		// fields change. Otto calls @Produce methods to give new subscribers the latest value when
		// this object is registered on the bus.
		return new BaxiEvent(currentEventMessage, currentEventType, currentEventArgs);
	}

	@Override
	public void OnStdRspReceived(StdRspReceivedEventArgs e) {
		// Standard responses carry no text here; subscribers read the details from eventArgs.
		currentEventMessage = "";
		currentEventType = BaxiEventType.STD_RSP;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());

	}

	@Override
	public void OnPrintText(PrintTextEventArgs e) {
		currentEventMessage = e.getPrintText();
		currentEventType = BaxiEventType.PRINT;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());

	}

	@Override
	public void OnDisplayText(DisplayTextEventArgs e) {
		currentEventMessage = e.getDisplayText();
		currentEventType = BaxiEventType.DISPLAY;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnLocalMode(LocalModeEventArgs e) {
		// getLMText runs before this assignment, so any OPTIONAL_DATA event it posts goes out
		// first and its field values are then replaced by the LM ones.
		currentEventMessage = getLMText(e);
		currentEventType = BaxiEventType.LM;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnTerminalReady(TerminalReadyEventArgs e) {
		currentEventMessage = "";
		currentEventType = BaxiEventType.TERMINAL_READY;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());

	}

	@Override
	public void OnJsonReceived( JsonReceivedEventArgs e) {
		currentEventMessage = e.getJsonData();
		currentEventType = BaxiEventType.JSON_RECEIVED;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnTLDReceived(TLDReceivedEventArgs e) {
		// Fallback kept only if the charset name is rejected; UTF-8 is a required Java charset and
		// malformed bytes are replaced rather than thrown, so decoding normally succeeds.
		String tldData = "Encoding not supported";
		try {
            tldData =  new String(e.TldData, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}

		currentEventMessage = tldData;
		currentEventType = BaxiEventType.TLD_RECEIVED;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnLastFinancialResult(LastFinancialResultEventArgs e) {
		// Same summary as local mode, posted as LAST_FIN_RES; the OPTIONAL_DATA side effect of
		// getLMText applies here too.
		currentEventMessage =getLMText(e);
		currentEventType = BaxiEventType.LAST_FIN_RES;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());

	}

	/**
	 * Formats each transaction field on its own line, the first unindented and the rest indented
	 * by three spaces. Besides returning text it overwrites the shared event state and posts
	 * OPTIONAL_DATA when optional data is non-empty, so callers must set their own state after
	 * calling it.
	 */
	private String getLMText(TransactionEventArgs e){
		String resultString = "ResultData: " + e.getResultData() + newLine;
		resultString += "   Result: " + e.getResult() + newLine;
		// Two-digit lowercase hex, e.g. an accumulator update of 10 prints as 0x0a.
		resultString += "   AccumulatorUpdate: 0x" + String.format("%02x", e.getAccumulatorUpdate()) + newLine;
		// Zero-padded to two digits, e.g. issuer id 3 prints as 03.
		resultString += "   IssuerId: " + String.format("%02d", e.getIssuerId()) + newLine;
		resultString += "   CardData: " + e.getTruncatedPan()  + newLine;
		resultString += "   Timestamp: " + e.getTimestamp() + newLine;
		resultString += "   VerificationMethod: " + e.getVerificationMethod() + newLine;
		resultString += "   SessionNumber: " + e.getSessionNumber() + newLine;
		resultString += "   StanAuth: " + e.getStanAuth() + newLine;
		resultString += "   SequenceNumber: " + e.getSequenceNumber() + newLine;
		resultString += "   TotalAmount: " + e.getTotalAmount() + newLine;
		resultString += "   RejectionSource: " + e.getRejectionSource() + newLine;
		resultString += "   RejectionReason: " + e.getRejectionReason() + newLine;
		resultString += "   TipAmount: " + e.getTipAmount() + newLine;
		resultString += "   SurchargeAmount: " + e.getSurchargeAmount() + newLine;
		resultString += "   terminalID: " + e.getTerminalID() + newLine;
		resultString += "   acquirerMerchantID: " + e.getAcquirerMerchantID() + newLine;
		resultString += "   cardIssuerName: " + e.getCardIssuerName() + newLine;
		resultString += "   responseCode: " + e.getResponseCode() + newLine;
		resultString += "   TCC: " + e.getTCC() + newLine;
		resultString += "   AID: " + e.getAID() + newLine;
		resultString += "   TVR: " + e.getTVR() + newLine;
		resultString += "   TSI: " + e.getTSI() + newLine;
		resultString += "   ATC: " + e.getATC() + newLine;
		resultString += "   AED: " + e.getAED() + newLine;
		resultString += "   IAC: " + e.getIAC() + newLine;
		resultString += "   OrganisationNumber: " + e.getOrganisationNumber() + newLine;
		resultString += "   BankAgent : " + e.getBankAgent() + newLine;
		resultString += "   EncryptedPAN : " + e.getEncryptedPAN() + newLine;
		resultString += "   AccountType : " + e.getAccountType() + newLine;
		resultString += "   OptionalData : " + e.getOptionalData() + newLine;
		resultString += "   XZCounter : " + e.getXZCounter() + newLine;
		resultString += "   TransactionType : " + e.getTransactionType() + newLine;

		// Null and empty optional data both skip the extra event; the value still appears in the
		// summary line above.
		if(e.getOptionalData() != null && !e.getOptionalData().isEmpty())		{
			currentEventMessage = e.getOptionalData();
			currentEventType = BaxiEventType.OPTIONAL_DATA;
			currentEventArgs = e;
			appBus.post(produceBaxiEvent());
		}
		return resultString;
	}

	@Override
	public void OnBaxiError(BaxiErrorEventArgs e) {
		currentEventMessage = e.getErrorCode() + " " + e.getErrorString();
		currentEventType = BaxiEventType.ERROR;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnConnected() {
		currentEventMessage = "";
		currentEventType = BaxiEventType.CONNECTED;
		// Connection events have no argument object, so subscribers must not read eventArgs for
		// CONNECTED or DISCONNECTED.
		currentEventArgs = null;
		appBus.post(produceBaxiEvent());
	}


	@Override
	public void OnDisconnected() {
		currentEventMessage = "";
		currentEventType = BaxiEventType.DISCONNECTED;
		currentEventArgs = null;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnBarcodeReader(BarcodeReaderEventArgs e) {
		currentEventMessage = e.getBarcodeText();
		currentEventType = BaxiEventType.BARCODE_READER;
		// Unlike the other callbacks, the SDK argument is not passed on; it is replaced by a
		// BaxiBarcodeReaderEventArgs with this listener as source and the barcode text.
		currentEventArgs = new BaxiBarcodeReaderEventArgs(this,e.getBarcodeText());
		appBus.post(produceBaxiEvent());
	}


	@Override
	public void OnCardInfoAll(CardInfoAllArgs e) {

		// Builds a two-space-indented summary with one card field per line; the raw argument still
		// travels in eventArgs.
		String str = "";
		str += "  VAS: " + e.getVAS() + newLine;
		str += "  Customer id: " + e.getCustomerId() + newLine;
		str += "  Psp Command: " + e.getPspCommand() + newLine;
		str += "  Status Code: " + e.getStatusCode() + newLine;
		str += "  Information Field 1: " + e.getInformationField1() + newLine;
		str += "  Information Field 2: " + e.getInformationField2() + newLine;
		str += "  Psp Vas ID: " + e.getPspVasId() + newLine;
		str += "  Card Validation: " + e.getCardValidation() + newLine;
		str += "  ICC: " + e.getICCGroupId() + newLine;
		str += "  PAN: " + e.getPAN() + newLine;
		str += "  Issuer ID: " + e.getIssuerId() + newLine;
		str += "  Country Code: " + e.getCountryCode() + newLine;
		str += "  Card Restrictions: " + e.getCardRestrictions() + newLine;
		str += "  Card Fee: " + e.getCardFee() + newLine;
		str += "  Track2: " + e.getTrack2() + newLine;
		str += "  TCC: " + e.getTCC() + newLine;
		str += "  Bank Agent: " + e.getBankAgent() + newLine;

		currentEventMessage = str;
		currentEventType = BaxiEventType.CARD_INFO_ALL;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

	@Override
	public void OnCard(CardEventArgs e) {
		String str ="";
		str += "  Issuer ID: " + e.getIssuerID() + newLine;
		// Shows the card status as text followed by its getValue() result in parentheses.
		str += "  Card Status: " + e.getCardStatus() + "(" + e.getCardStatus().getValue() + ")" + newLine;

		currentEventMessage = str;
		currentEventType = BaxiEventType.CARD;
		currentEventArgs = e;
		appBus.post(produceBaxiEvent());
	}

}
