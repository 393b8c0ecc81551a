/*
 * Adds an amount string to the administration record; hasOperationData also requires it and
 * clearData also resets it.
 */
package eu.quamera.baxi.paypoint.common.persistence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class that is used to store the receipt, amount and other data resulting from the transaction operations.
 */
public class TransactionInfo extends AdminInfo {

    private static final String LOG_TAG = TransactionInfo.class.getName();

    private String amount;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        // Three letters, four or more spaces, digits, a dot or comma, then two digits: 'EUR
        // 125,50' gives EUR, 125 and 50.
        final String LINE_PATTERN = "([a-zA-Z]{3}) {4,}(\\d+)[.,](\\d{2})";

        String line = super.getReceipt();
        Pattern p = Pattern.compile(LINE_PATTERN);
        Matcher m = p.matcher(line);

        // Only the first match is tried; it is rebuilt with a dot, as 125.50, and must equal
        // getAmount, otherwise the result is empty.
        if (m.find())
            if (String.format("%s.%s", m.group(2), m.group(3)).equals(getAmount()))
                return m.group(1);
        return "";
    }

    @Override
    public boolean hasOperationData() {
        return super.hasOperationData() && amount != null;
    }

    @Override
    public void clearData() {
        super.clearData();
        amount = null;
    }
}
