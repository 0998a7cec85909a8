/*
 * Builds the shared settings row from an inflated layout. The constructor reads the key, title and
 * summary from XML attributes once, pads the row with the default margins and gives it the theme's
 * selectable background for touch feedback. Subclasses use the key and title, and call setSummary
 * and getPreferences to show and store their value.
 */
package heise.view.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.utils.Preferences;

/** A settings row with title, optional summary and its preference key (attributes prefKey, prefTitle, prefSummary). */
abstract class BasePreferenceItem extends LinearLayout {

    protected final String key;
    protected final TextView title;
    private final TextView summary;

    BasePreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_pref_item, this);
        title = findViewById(R.id.view_pref_title);
        summary = findViewById(R.id.view_pref_summary);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceItem);
        // May be null when the attribute is missing; subclasses pass it to Preferences as it is.
        key = a.getString(R.styleable.PreferenceItem_prefKey);
        title.setText(a.getString(R.styleable.PreferenceItem_prefTitle));
        setSummary(a.getString(R.styleable.PreferenceItem_prefSummary));
        // The values are copied out before the TypedArray is recycled, which it needs once reading
        // is done.
        a.recycle();

        final int horizontal = getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin);
        final int vertical = getResources().getDimensionPixelSize(R.dimen.default_vertical_margin);
        setPadding(horizontal, vertical, horizontal, vertical);
        final TypedValue background = new TypedValue();
        // Resolves the theme attribute to a resource id; with resolveRefs true the id points at
        // the drawable itself rather than at another attribute.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        setBackgroundResource(background.resourceId);
    }

    protected void setSummary(CharSequence text) {
        summary.setText(text);
        // A null or empty summary hides the line instead of leaving an empty gap below the title.
        summary.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Looked up on each call; no reference is kept in the view.
     */
    protected Preferences getPreferences() {
        return Preferences.getInstance(getContext());
    }
}
