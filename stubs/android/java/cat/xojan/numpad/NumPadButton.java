/*
 * Stand-in for NumPadButton of the outside number pad library (cat.xojan.numpad), which no
 * package registry serves. The app switches on name(); the label is what NumPadView shows.
 */
package cat.xojan.numpad;

/**
 * The keys of a {@link NumPadView}: ten digits and two custom keys (delete and OK).
 */
public enum NumPadButton {
    NUM_0("0"), NUM_1("1"), NUM_2("2"), NUM_3("3"), NUM_4("4"),
    NUM_5("5"), NUM_6("6"), NUM_7("7"), NUM_8("8"), NUM_9("9"),
    CUSTOM_BUTTON_1("Del"),
    CUSTOM_BUTTON_2("OK");

    private final String label;

    NumPadButton(String label) {
        this.label = label;
    }

    /** The text of the key, also its view tag. */
    public String getLabel() {
        return label;
    }
}
