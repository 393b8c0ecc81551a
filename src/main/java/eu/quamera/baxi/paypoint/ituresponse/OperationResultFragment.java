package eu.quamera.baxi.paypoint.ituresponse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.quamera.baxi.paypoint.PayPointActivity;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;
import eu.quamera.baxi.paypoint.common.ui.UiUtil;

/**
 * Shows the outcome of an operation, with a button to its receipt and one back to the screen the
 * operation was started from (transactions or administration).
 */
public class OperationResultFragment extends PayPointFragment {

    private static final String ARG_OPERATION_TYPE = "operation_type";
    private static final String ARG_RESULT = "result";
    private static final String ARG_TEXT = "text";
    private static final String ARG_CONTENT = "content";

    /**
     * @param operation the finished operation
     * @param result    an OperationStatus value, shown as its status text
     * @param text      short outcome text, e.g. the terminal's last display text or the error
     * @param content   details of the outcome
     */
    public static OperationResultFragment newInstance(ITUOperation operation, int result, String text, String content) {
        OperationResultFragment fragment = new OperationResultFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_OPERATION_TYPE, operation);
        args.putInt(ARG_RESULT, result);
        args.putString(ARG_TEXT, text);
        args.putString(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operation_result, container, false);
        final ITUOperation operation = (ITUOperation) getArguments().getSerializable(ARG_OPERATION_TYPE);

        ((TextView) view.findViewById(R.id.operation_result_status))
                .setText(UiUtil.getStatusText(getActivity(), getArguments().getInt(ARG_RESULT)));
        ((TextView) view.findViewById(R.id.operation_result_text)).setText(getArguments().getString(ARG_TEXT));
        ((TextView) view.findViewById(R.id.operation_result_content)).setText(getArguments().getString(ARG_CONTENT));

        Button receipt = view.findViewById(R.id.button_show_receipt);
        // Without a print text from the terminal there is no receipt to show
        receipt.setEnabled(OperationInfoManager.getInstance().getOperationInfo(operation).getReceipt() != null);
        receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navContract.showDisplayPrintTextFragment(operation);
            }
        });

        view.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navContract.homeNavigation(OperationInfoManager.isFinancialOperation(operation)
                        ? PayPointActivity.CHOOSE_TRANSACTION_FRAGMENT_TAG
                        : PayPointActivity.ADMINISTRATION_FRAGMENT_TAG);
            }
        });
        return view;
    }
}
