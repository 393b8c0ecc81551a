/*
 * Shows the receipt stored for one kind of operation. newInstance puts the operation into the
 * fragment's arguments, and onCreateView reads it back. It then looks up that kind's info in the
 * shared OperationInfoManager and shows its receipt, or a fallback text, in the print_text view.
 */
package eu.quamera.baxi.paypoint.ituresponse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;

/**
 * Shows the stored receipt (the terminal's print text) of the last operation of a kind:
 * the last transaction for financial operations, the last admin operation otherwise.
 */
public class DisplayPrintTextFragment extends PayPointFragment {

    private static final String ARG_OPERATION_TYPE = "operation_type";

    public static DisplayPrintTextFragment newInstance(ITUOperation operation) {
        DisplayPrintTextFragment fragment = new DisplayPrintTextFragment();
        // The operation travels in the arguments rather than in a field because Android restores
        // arguments when it recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable(ARG_OPERATION_TYPE, operation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_print_text, container, false);
        ITUOperation operation = (ITUOperation) getArguments().getSerializable(ARG_OPERATION_TYPE);
        // Read once, when the view is built; a receipt stored later appears only when the view is
        // created again.
        String receipt = OperationInfoManager.getInstance().getOperationInfo(operation).getReceipt();
        ((TextView) view.findViewById(R.id.print_text))
                .setText(receipt != null ? receipt : getString(R.string.str_no_receipt));
        return view;
    }
}
