/*
 * Works from two parallel arrays given by initialize: entries shown to the user and values stored
 * under the key. Before initialize both are empty, so taps do nothing and no summary is set. A tap
 * opens a single-choice dialog. A pick stores the value at the same index, updates the summary and
 * notifies the listener.
 */
package heise.view.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

/** A setting with one value out of a list; the summary shows the current entry. */
public class MultipleSelectionPreferenceItem extends BasePreferenceItem {

    public interface OnPreferenceChangedListener {
        void onPreferenceChanged(MultipleSelectionPreferenceItem item, Object newValue);
    }

    private String[] entries = new String[0];
    private String[] values = new String[0];
    private OnPreferenceChangedListener listener;

    public MultipleSelectionPreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showDialog());
    }

    public void initialize(String[] entries, String[] values) {
        this.entries = entries;
        this.values = values;
        final int index = getSelectedIndex();
        // An index of -1 leaves the summary hidden. This happens when there are no values or the
        // stored value is not in the list.
        setSummary(index >= 0 ? entries[index] : null);
    }

    public void setOnPreferenceChangedListener(OnPreferenceChangedListener listener) {
        this.listener = listener;
    }

    /** The stored value's position; without a stored value the first entry, which is the default. */
    private int getSelectedIndex() {
        if (values.length == 0) return -1;
        final String value = getPreferences().getString(key);
        // For example, values a and b with b stored give 1. A stored c gives -1, which opens the
        // dialog with nothing checked.
        return value.isEmpty() ? 0 : Lists.newArrayList(values).indexOf(value);
    }

    private void showDialog() {
        // The click index is used for both arrays, so entries and values are expected to have the
        // same length.
        if (entries.length == 0) return;

        new AlertDialog.Builder(getContext(), R.style.app_Dialog)
                .setTitle(title.getText())
                .setSingleChoiceItems(entries, getSelectedIndex(), (dialog, which) -> {
                    dialog.dismiss();
                    // Stored before the listener runs, so the listener already reads the new value
                    // from preferences.
                    getPreferences().set(key, values[which]);
                    setSummary(entries[which]);
                    if (listener != null) listener.onPreferenceChanged(this, values[which]);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
