/*
 * Shows the stored boolean for its key when built and flips both the box and the stored value on
 * each tap. Box and preference stay equal as long as changes go through onClick.
 */
package heise.view.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import de.heise.ct.magazin.R;

/** A boolean setting a tap toggles and stores; an owner with its own click listener calls {@link #onClick(View)}. */
public class CheckboxPreferenceItem extends BasePreferenceItem implements View.OnClickListener {

    private final CheckBox checkBox;

    public CheckboxPreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkBox = findViewById(R.id.view_pref_checkbox);
        checkBox.setVisibility(VISIBLE);
        checkBox.setChecked(getPreferences().getBoolean(key));
        setOnClickListener(this);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void onClick(View v) {
        final boolean checked = !checkBox.isChecked();
        checkBox.setChecked(checked);
        // Written immediately on each toggle; there is no separate save step.
        getPreferences().set(key, checked);
    }
}
