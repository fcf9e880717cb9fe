/*
 * Builds a vertical column of text rows from an OptionList and adds it to the given container,
 * with the selected row in yellow and the rest in white. Tapping a row passes its OptionItem to
 * the listener, if one is set, and then empties the whole container, so the container should hold
 * nothing else the caller wants to keep.
 */
package options;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows an OptionList as rows in a container; a tapped row is reported and the list closes. */
public class OptionDialog {

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionItem item);
    }

    /**
     * May stay null, in which case a tap only closes the list.
     */
    private OnOptionSelectedListener listener;

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void show(final ViewGroup container, OptionList list) {
        LinearLayout rows = new LinearLayout(container.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // Translucent black with alpha 0xAA, so whatever lies under the container shows through.
        rows.setBackgroundColor(0xAA000000);
        for (int i = 0; i < list.items.size(); i++) {
            final OptionItem item = list.items.get(i);
            TextView row = new TextView(container.getContext());
            // 12 dp converted to pixels, e.g. density 3 gives 36 px on every side.
            int padding = (int) (12 * container.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setText(item.label);
            // the selected one is marked
            row.setSelected(i == list.selectedIndex);
            row.setTextColor(i == list.selectedIndex ? Color.YELLOW : Color.WHITE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(item);
                    }
                    // Removes every child of the container, not only this list.
                    container.removeAllViews();
                }
            });
            rows.addView(row);
        }
        // Each call adds another column, so calling show twice before any tap stacks two lists in
        // the container.
        container.addView(rows);
    }
}
