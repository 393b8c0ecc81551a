/*
 * Stand-in for NumPadView of the outside number pad library (cat.xojan.numpad), which no package
 * registry serves: a plain 4x3 grid of Buttons usable from layout XML.
 */
package cat.xojan.numpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Number pad with rows 1 2 3 / 4 5 6 / 7 8 9 / Del 0 OK. Each Button's text and tag are its
 * {@link NumPadButton#getLabel()}; a press is reported to the listener on the UI thread.
 */
public class NumPadView extends LinearLayout {

    private static final NumPadButton[] KEYS = {
            NumPadButton.NUM_1, NumPadButton.NUM_2, NumPadButton.NUM_3,
            NumPadButton.NUM_4, NumPadButton.NUM_5, NumPadButton.NUM_6,
            NumPadButton.NUM_7, NumPadButton.NUM_8, NumPadButton.NUM_9,
            NumPadButton.CUSTOM_BUTTON_1, NumPadButton.NUM_0, NumPadButton.CUSTOM_BUTTON_2};
    private static final int COLUMNS = 3;

    private OnNumPadClickListener listener;

    public NumPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final NumPadButton key = KEYS[i];
            Button button = new Button(context);
            button.setText(key.getLabel());
            button.setTag(key.getLabel());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Presses before a listener is set go nowhere
                    if (listener != null) {
                        listener.onPadClicked(key);
                    }
                }
            });
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Replaces the listener told of every key press. */
    public void setNumberPadClickListener(OnNumPadClickListener listener) {
        this.listener = listener;
    }
}
