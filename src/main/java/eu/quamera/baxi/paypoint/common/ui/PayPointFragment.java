package eu.quamera.baxi.paypoint.common.ui;

import android.app.Activity;
import android.app.Fragment;

/**
 * Base of every PayPoint screen. The host activity must implement {@link PayPointNavContract}.
 */
public abstract class PayPointFragment extends Fragment {

    /**
     * The host activity, set when the fragment is attached.
     */
    protected PayPointNavContract navContract;

    /**
     * Overridden in the Activity form because it is called on every API level: from API 23 the
     * default onAttach(Context) calls it with the host activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navContract = (PayPointNavContract) activity;
    }
}
