package eu.quamera.baxi.paypoint.ituresponse;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import eu.quamera.baxi.client.TransactionEventArgs;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.baxievents.BaxiEvent;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventType;
import eu.quamera.baxi.paypoint.common.EventBusProvider;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.enums.OperationStatus;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfo;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;

import java.util.Date;

/**
 * "Please wait" screen shown while the terminal runs an operation. It shows the terminal's display
 * texts, keeps its print text as the operation's receipt, and on the result (local mode or last
 * financial result) or an error stores status and time stamp and moves on to the result screen.
 */
public class WaitForITUResponseFragment extends PayPointFragment {

    private static final String LOG_TAG = WaitForITUResponseFragment.class.getName();
    private static final String ARG_OPERATION_TYPE = "operation_type";

    /**
     * Bound to the main thread, which creates the fragment. Bus events arrive on the terminal
     * link's threads, so view updates and navigation are posted through it.
     */
    private Handler mainThreadHandler = new Handler();

    private ITUOperation operation;
    private TextView displayText;
    /**
     * The latest display text, given to the result screen as the short outcome text.
     */
    private String lastDisplayText = "";
    /**
     * The thread inside bus register(). Otto hands the producer's latest event (the previous
     * operation's, possibly its result) to a new subscriber during register; it is ignored.
     */
    private volatile Thread registeringThread;
    /**
     * Set by the first result or error, so a later one does not end the operation again.
     */
    private boolean finished;

    public static WaitForITUResponseFragment newInstance(ITUOperation operation) {
        WaitForITUResponseFragment fragment = new WaitForITUResponseFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_OPERATION_TYPE, operation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operation = (ITUOperation) getArguments().getSerializable(ARG_OPERATION_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_for_itu_response, container, false);
        displayText = view.findViewById(R.id.terminal_display_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        registeringThread = Thread.currentThread();
        EventBusProvider.getAppBus().register(this);
        registeringThread = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getAppBus().unregister(this);
    }

    @Subscribe
    public synchronized void onBaxiEvent(final BaxiEvent event) {
        if (Thread.currentThread() == registeringThread || finished) {
            return;
        }

        if (BaxiEventType.DISPLAY.equals(event.type)) {
            lastDisplayText = event.message;
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayText.setText(event.message);
                }
            });
        } else if (BaxiEventType.PRINT.equals(event.type)) {
            OperationInfoManager.getInstance().getOperationInfo(operation).setReceipt(event.message);
        } else if (BaxiEventType.LM.equals(event.type) || BaxiEventType.LAST_FIN_RES.equals(event.type)) {
            int result = ((TransactionEventArgs) event.eventArgs).getResult();
            finish(result, lastDisplayText, event.message);
        } else if (BaxiEventType.ERROR.equals(event.type)) {
            Log.e(LOG_TAG, operation.getOperation() + " error: " + event.message);
            finish(OperationStatus.FAILED.getStatus(),
                    String.format(getString(R.string.str_error_description), event.message), "");
        }
    }

    /**
     * Stores the result's status and time stamp in the operation's info and shows the result
     * screen.
     *
     * @param result  an OperationStatus value; any other value stores no status
     * @param text    short outcome text shown under the status
     * @param content details of the outcome
     */
    private void finish(final int result, final String text, final String content) {
        finished = true;
        OperationInfo info = OperationInfoManager.getInstance().getOperationInfo(operation);
        OperationStatus status = null;
        for (OperationStatus candidate : OperationStatus.values()) {
            if (candidate.getStatus() == result) {
                status = candidate;
            }
        }
        info.setStatus(status);
        info.setTimeStamp(new Date());

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                navContract.showOperationResultFragment(operation, result, text, content);
            }
        });
    }
}
