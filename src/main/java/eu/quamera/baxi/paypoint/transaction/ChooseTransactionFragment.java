/*
 * Shows the terminal's start screen: purchase and refund buttons lead to amount entry, and a
 * bottom group summarizes the last transaction held by the shared OperationInfoManager singleton.
 * The two entry buttons are wired once in onCreateView. The summary text and the receipt and
 * reverse buttons are rebuilt on every onResume, so they reflect a transaction finished on another
 * screen. Reversing starts a new operation through BaxiOperationController, rewrites the stored
 * transaction as a REVERSE entry, and then moves to the wait screen.
 */
package eu.quamera.baxi.paypoint.transaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.controller.BaxiOperationController;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.paypoint.common.persistence.TransactionInfo;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;
import eu.quamera.baxi.paypoint.common.ui.UiUtil;

public class ChooseTransactionFragment extends PayPointFragment {

    public static ChooseTransactionFragment newInstance() {
        return new ChooseTransactionFragment();
    }

    private PayPointApplication application;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so the reverse listener can later pass the operator id to the controller.
        this.application = (PayPointApplication) getActivity().getApplication();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_choose_transaction, container, false);
        setupPurchaseAction(rootView);
        setupRefundAction(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three setup calls run only when a transaction is stored. Otherwise only the group is
        // hidden, and the text and listeners from an earlier resume stay in place behind it.
        if (setupTransactionSummary()) {
            setupLastTransactionInfo();
            setupShowReceiptAction();
            setupReverseAction();
        }

    }

    private void setupPurchaseAction(final View rootView) {
        final Button purchase = rootView.findViewById(R.id.button_purchase);
        purchase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // navContract comes from PayPointFragment. Purchase and refund share one amount
                // screen and differ only by the operation passed.
                ChooseTransactionFragment.this.navContract
                        .showTransactionAmountFragment(ITUOperation.PURCHASE);
            }
        });
    }

    private void setupRefundAction(final View rootView) {
        final Button refund = rootView.findViewById(R.id.button_refund);
        refund.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                ChooseTransactionFragment.this.navContract
                        .showTransactionAmountFragment(ITUOperation.REFUND);
            }
        });
    }

    /**
     * @return true if there is a last transaction to summarize
     */
    private boolean setupTransactionSummary() {
        final View transactionGroup = getView().findViewById(R.id.transaction_bottom_group);
        final TransactionInfo transactionInfo = OperationInfoManager.getInstance()
                .getTransactionInfo();
        // INVISIBLE keeps the group's space in the layout, so the entry buttons do not shift when
        // a summary appears.
        if (!transactionInfo.hasOperationData()) {
            transactionGroup.setVisibility(View.INVISIBLE);
            return false;
        }
        transactionGroup.setVisibility(View.VISIBLE);
        return true;
    }

    private void setupReverseAction() {
        final Button reverse = getView().findViewById(R.id.reverse_transaction);
        final OperationInfoManager infoManager = OperationInfoManager.getInstance();
        final TransactionInfo info = infoManager.getTransactionInfo();
        // Reverse is offered only for a stored, successful transaction that is not itself a
        // reverse, so a reversal cannot be reversed again.
        if (info.hasOperationData() && !ITUOperation.REVERSE.equals(info.getOperationType())
                && info.isSuccessful()) {
            reverse.setEnabled(true);
            reverse.setVisibility(View.VISIBLE);
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final BaxiOperationController controller = new BaxiOperationController();
                    // The amount is read before clearing, then written back with the REVERSE type.
                    // This lets the summary and receipt after the wait screen describe the
                    // reversal with the original amount.
                    final String amount = info.getAmount();
                    infoManager.clearTransactionInfo();
                    info.setAmount(amount);
                    info.setOperationType(ITUOperation.REVERSE);
                    // Separators are stripped before sending, so a displayed "12.50" is passed as
                    // "1250".
                    controller.transferAmount(ITUOperation.REVERSE,
                            ChooseTransactionFragment.this.application.getOperatorId(),
                            amount.replaceAll("[.,]", ""));
                    ChooseTransactionFragment.this.navContract
                            .showWaitForITUResponseFragment(ITUOperation.REVERSE);
                }
            });
        } else {
            reverse.setEnabled(false);
            reverse.setVisibility(View.INVISIBLE);
        }
    }

    private void setupShowReceiptAction() {
        final Button showReceipt = getView().findViewById(R.id.show_receipt);
        final TransactionInfo transactionInfo = OperationInfoManager.getInstance()
                .getTransactionInfo();
        if (transactionInfo.hasOperationData()) {
            showReceipt.setEnabled(true);
            showReceipt.setVisibility(View.VISIBLE);
            showReceipt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The operation type is looked up again at click time rather than taken from
                    // the captured info, so it follows any change made since this resume.
                    ChooseTransactionFragment.this.navContract.showDisplayPrintTextFragment(
                            OperationInfoManager.getInstance().getTransactionInfo()
                                    .getOperationType());
                }
            });
        } else {
            showReceipt.setEnabled(false);
            showReceipt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return display name of the last transaction's type, or an empty string
     */
    private String getTransactionName() {
        final TransactionInfo transactionInfo = OperationInfoManager.getInstance()
                .getTransactionInfo();
        // Stays empty when nothing is stored or the type has no case below, and then the summary
        // shows a blank type name.
        String value = "";
        if (transactionInfo.hasOperationData()) {
            final ITUOperation operationType = transactionInfo.getOperationType();
            switch (operationType) {
                case PURCHASE:
                    value = getString(R.string.str_transaction_type_purchase);
                    break;
                case REFUND:
                    value = getString(R.string.str_transaction_type_refund);
                    break;
                case REVERSE:
                    value = getString(R.string.str_transaction_type_reverse);
                    break;
                default:
                    // empty string
            }
        }
        return value;
    }

    private void setupLastTransactionInfo() {
        final TextView lastTransaction = getView().findViewById(R.id.last_transaction);
        final TransactionInfo transactionInfo = OperationInfoManager.getInstance()
                .getTransactionInfo();

        if (transactionInfo.hasOperationData()) {
            final StringBuilder builder = new StringBuilder();
            // Builds the label, the type name, and then in parentheses the amount with an optional
            // currency, the timestamp and the status text from UiUtil, separated by " - ". An
            // empty currency adds nothing after the amount, and a currency "EUR" is appended as
            // "EUR ".
            builder.append(getResources().getString(R.string.last_transaction)).append(" ")
                    .append(getTransactionName()).append(" ").append("(")
                    .append(getString(R.string.str_amount)).append(" ")
                    .append(transactionInfo.getAmount())
                    .append(transactionInfo.getCurrency().isEmpty() ? "" : transactionInfo.getCurrency() + " ").append(" - ")
                    .append(getString(R.string.str_timestamp)).append(" ")
                    .append(transactionInfo.getTimeStamp()).append(" - ")
                    .append(UiUtil.getOperationStatus(getActivity(),transactionInfo.getOperationType())).append(")");
            // setText accepts the builder as a CharSequence. When no data is stored this line is
            // skipped, and the view keeps its earlier text.
            lastTransaction.setText(builder);
        }
    }
}
