package eu.quamera.baxi.client;

/**
 * Result of the transaction that just ended on the terminal (Local Mode).
 */
public class LocalModeEventArgs extends TransactionEventArgs {
    public LocalModeEventArgs(Object source) {
        super(source);
    }
}
