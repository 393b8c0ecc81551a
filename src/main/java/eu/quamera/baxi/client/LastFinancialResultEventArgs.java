package eu.quamera.baxi.client;

/**
 * Result of the last financial transaction, sent by the terminal on request (administration
 * "latest transaction result").
 */
public class LastFinancialResultEventArgs extends TransactionEventArgs {
    public LastFinancialResultEventArgs(Object source) {
        super(source);
    }
}
