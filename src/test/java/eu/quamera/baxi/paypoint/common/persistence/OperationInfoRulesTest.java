/*
 * Unit tests of the stored operation data. They check how TransactionInfo takes a currency from
 * its receipt, when it counts as holding operation data, and what clearData resets. They also
 * check which container OperationInfoManager returns for each operation type. A helper builds a
 * complete TransactionInfo with one chosen field left out, so each required field can be tested on
 * its own.
 */
package eu.quamera.baxi.paypoint.common.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.enums.OperationStatus;

import org.junit.Test;

import java.util.Date;

/**
 * What the result screens read from the stored operation data: the receipt's currency, whether an
 * operation left data, and which container an operation uses.
 */
public class OperationInfoRulesTest {

    /** Transaction data with every field but the one numbered skip (0 amount .. 3 time stamp). */
    private static TransactionInfo info(int skip) {
        // skip -1 leaves nothing out, while 0 to 3 drop the amount, type, receipt or time stamp in
        // that order.
        TransactionInfo info = new TransactionInfo();
        info.setAmount(skip == 0 ? null : "12.50");
        info.setOperationType(skip == 1 ? null : ITUOperation.PURCHASE);
        info.setReceipt(skip == 2 ? null : "PURCHASE\nEUR     12.50\nAPPROVED");
        // When skipped, the time stamp is never set, instead of being set to null.
        if (skip != 3) {
            info.setTimeStamp(new Date());
        }
        return info;
    }

    /**
     * Only amount and receipt are filled in, the two inputs the currency is expected to come from.
     */
    private static String currency(String amount, String receipt) {
        TransactionInfo info = new TransactionInfo();
        info.setAmount(amount);
        info.setReceipt(receipt);
        return info.getCurrency();
    }

    @Test
    public void currencyComesFromTheReceiptLineWithTheSameAmount() {
        // The code in front of a receipt amount equal to the stored one is taken, and "3,00"
        // counts as 3.00. A receipt with no matching amount gives an empty string.
        assertEquals("EUR", currency("12.50", "PURCHASE\nEUR     12.50\nAPPROVED"));
        assertEquals("SEK", currency("3.00", "REFUND\nSEK    3,00"));
        assertEquals("", currency("3.00", "PURCHASE\nEUR     12.50"));
        // This uses the same amount and code as the first case but three spaces instead of five
        // before the amount, and the expected result is empty, so the line's layout counts, not
        // only its digits.
        assertEquals("", currency("12.50", "PURCHASE\nEUR   12.50"));
    }

    @Test
    public void operationDataNeedsAmountTypeReceiptAndTimeStampAndIsCleared() {
        TransactionInfo full = info(-1);
        assertTrue(full.hasOperationData());
        // Each of the four fields is needed on its own: leaving out any one of them makes
        // hasOperationData false.
        for (int skip = 0; skip < 4; skip++) {
            assertFalse("without field " + skip, info(skip).hasOperationData());
        }
        // A status is set first so the test can show that clearData resets it along with the
        // amount and receipt.
        full.setStatus(OperationStatus.SUCCESS);
        full.clearData();
        assertFalse(full.hasOperationData());
        assertNull(full.getAmount());
        assertNull(full.getReceipt());
        assertNull(full.getStatus());
    }

    @Test
    public void financialOperationsUseTheTransactionDataAndTheRestTheAdminData() {
        OperationInfoManager manager = OperationInfoManager.getInstance();
        for (ITUOperation op : ITUOperation.values()) {
            // Only these three operations should get the transaction container, and every other
            // enum value, as well as null, should get the admin one.
            boolean financial = op == ITUOperation.PURCHASE || op == ITUOperation.REFUND || op == ITUOperation.REVERSE;
            // assertSame compares identity, so the manager must hand back its own container
            // objects, and the operation's name labels any failing case.
            assertSame(op.name(), financial ? manager.getTransactionInfo() : manager.getAdminInfo(), manager.getOperationInfo(op));
        }
        assertSame(manager.getAdminInfo(), manager.getOperationInfo(null));
    }
}
