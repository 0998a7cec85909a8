package heise.view.preferences;

import android.content.Context;
import android.util.AttributeSet;

/** A settings row with a title and summary only; its owner handles the taps. */
public class TextOnlyPreferenceItem extends BasePreferenceItem {

    public TextOnlyPreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
