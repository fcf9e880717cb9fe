package options;

import java.util.List;

/** The choices an OptionDialog shows, and which of them is selected now. */
public class OptionList {

    final List<OptionItem> items;
    final int selectedIndex;

    public OptionList(List<OptionItem> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }
}
