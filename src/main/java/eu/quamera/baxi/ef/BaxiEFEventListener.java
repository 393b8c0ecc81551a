/*
 * Declares the callbacks through which a BaxiEF controller reports terminal traffic to the app.
 * Each method takes one event-args object, except the two connection callbacks, which take none.
 * Since Android views may only be touched on the main thread, an implementation must post any view
 * work there.
 */
package eu.quamera.baxi.ef;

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

/**
 * Callbacks of a BaxiEF controller. They are called on the controller's own threads, never on the
 * app's main thread.
 */
public interface BaxiEFEventListener {
    void OnStdRspReceived(StdRspReceivedEventArgs e);
    void OnPrintText(PrintTextEventArgs e);
    void OnDisplayText(DisplayTextEventArgs e);
    void OnLocalMode(LocalModeEventArgs e);
    void OnTerminalReady(TerminalReadyEventArgs e);
    void OnJsonReceived(JsonReceivedEventArgs e);
    void OnTLDReceived(TLDReceivedEventArgs e);
    void OnLastFinancialResult(LastFinancialResultEventArgs e);
    void OnBaxiError(BaxiErrorEventArgs e);
    /**
     * Connection changes carry no payload, so the listener learns only that the link came up or
     * went down.
     */
    void OnConnected();
    void OnDisconnected();
    void OnBarcodeReader(BarcodeReaderEventArgs e);
    void OnCardInfoAll(CardInfoAllArgs e);
    void OnCard(CardEventArgs e);
}
