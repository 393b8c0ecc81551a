package eu.quamera.baxi.paypoint.transaction;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cat.xojan.numpad.NumPadButton;
import cat.xojan.numpad.NumPadView;
import cat.xojan.numpad.OnNumPadClickListener;

import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.controller.BaxiOperationController;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.paypoint.common.persistence.TransactionInfo;
import eu.quamera.baxi.paypoint.common.ui.AlertUIUtil;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;
import eu.quamera.baxi.paypoint.common.util.PayPointUtilities;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Screen for entering a transaction amount for the selected operation type.
 * 
 */
public class TransactionAmountFragment extends PayPointFragment {

	private static final String ARG_OPERATION_TYPE = "operation_type";

	private static final String LOG_TAG = TransactionAmountFragment.class.getName();

	private TextView amountDisplay;

	private PayPointApplication application;
	private ITUOperation ituOperation;
	/**
	 * Entered amount as a digit string in minor units. "0" means nothing entered. "1250" displays
	 * as "12.50".
	 */
	private String currentAmount = "0";

	/**
	 * Constructs a new transaction amount fragment for the given operation type.
	 * 
	 * @param type
	 *            {@link ITUOperation} Operation type
	 * @return New {@linkplain TransactionAmountFragment}
	 */
	public static TransactionAmountFragment newInstance(final ITUOperation type)
	{
		final TransactionAmountFragment f = new TransactionAmountFragment();
		// With a null type no arguments are set, and ituOperation stays null.
		if (type != null) {
			final Bundle args = new Bundle();
			args.putSerializable(ARG_OPERATION_TYPE, type);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.application = (PayPointApplication) getActivity().getApplication();
		if (getArguments() != null) {
			this.ituOperation = (ITUOperation) getArguments().get(ARG_OPERATION_TYPE);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_transaction_amount, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.amountDisplay = getView().findViewById(R.id.transaction_amount_value);
		setupNumberPad();
		this.refreshAmountDisplay();
		// Clears the last transaction on each resume, so coming back to this screen discards the
		// previous summary.
		OperationInfoManager.getInstance().clearTransactionInfo();
	}

	private void refreshAmountDisplay() {
		// new BigDecimal("") would throw. The pad listener never stores an empty string, so this
		// only guards other callers.
		if (this.currentAmount.isEmpty()) {
			return;
		}

		final BigDecimal bigAmount = new BigDecimal(this.currentAmount);
		final BigDecimal oneHundred = new BigDecimal(100);

		// For an integer string, dividing by 100 is exact with at most two decimals, so HALF_UP
		// never rounds. setScale pads the value, e.g. "5" becomes "0.05" and "0" becomes "0.00".
		this.amountDisplay.setText(bigAmount.divide(oneHundred).setScale(2, RoundingMode.HALF_UP)
				.toString());
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Set up number pad
	 */
	private void setupNumberPad() {
		// The pad is looked up in the activity's views, not in this fragment's layout.
		final NumPadView numPadView = getActivity().findViewById(R.id.number_pad);
		numPadView.setNumberPadClickListener(new OnNumPadClickListener() {
			@Override
			public void onPadClicked(final NumPadButton button) {
				String amount = TransactionAmountFragment.this.currentAmount;
				switch (button.name()) {
					case "CUSTOM_BUTTON_2":
						/*CUSTOM_BUTTON_2 represents enter button that launches do transaction.*/
						doTransaction();
						break;
					default:
						amount = PayPointUtilities.processNumpadButtonPress(amount, button.name());
						break;
				}
				// A cleared entry becomes "0", so the display shows 0.00 and parsing succeeds.
				amount = amount.isEmpty() ? "0" : amount;
				TransactionAmountFragment.this.currentAmount = amount;

				refreshAmountDisplay();
			}
		});
	}

	/**
	 * Performs the transaction via the Baxi operation controller.
	 */
	private void doTransaction() {
		// The amount comes from the displayed text, not currentAmount, so it already has two
		// decimals, e.g. "12.50".
		final String value = this.amountDisplay.getText().toString();
		if (this.validateAmount(value)) {
			final BaxiOperationController controller = new BaxiOperationController();
			// The transfer is started before the amount and type are stored in the transaction
			// info.
			controller.transferAmount(this.ituOperation, this.application.getOperatorId(),
					value.replaceAll("[.,]", ""));
			final TransactionInfo transactionInfo = OperationInfoManager.getInstance()
					.getTransactionInfo();
			transactionInfo.setAmount(value);
			transactionInfo.setOperationType(this.ituOperation);
			this.navContract.showWaitForITUResponseFragment(this.ituOperation);
		}
	}

	/**
	 * Verify that amount is not empty and has two digits after the decimal separator.
	 * 
	 * @param value
	 *            The entered amount
	 * @return true if correct format
	 */
	private boolean validateAmount(final String value) {

		// "12.50" splits into "12" and "50". A value without a separator gives one part and is
		// rejected. A zero amount such as "0.00", shown when no digit was entered, counts as empty.
		final String[] arr = value.split("[.,]");
		if (value.replaceAll("[.,0]", "").isEmpty()) {
			AlertUIUtil.showInfoDialog(getActivity(),
					getString(R.string.str_alert_info_standard_title),
					getString(R.string.str_amount_empty));
		}
		else if ((arr.length < 2) || (arr[1].length() != 2)) {
			AlertUIUtil.showInfoDialog(getActivity(),
					getString(R.string.str_alert_info_standard_title),
					getString(R.string.str_amount_invalid));
		}
		else {
			return true;
		}

		return false;
	}
}
