package options;

/** One choice of an OptionList: the value it sets and the label it shows. */
public class OptionItem {

    private final String value;
    final String label;

    public OptionItem(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }
}
