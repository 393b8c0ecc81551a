/*
 * Stand-in for OnNumPadClickListener of the outside number pad library (cat.xojan.numpad), which
 * no package registry serves.
 */
package cat.xojan.numpad;

/**
 * Told which key of a {@link NumPadView} was pressed.
 */
public interface OnNumPadClickListener {
    void onPadClicked(NumPadButton button);
}
