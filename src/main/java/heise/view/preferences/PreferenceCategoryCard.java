/*
 * Wraps an inflated column in a card. Child views declared inside the card in XML end up in that
 * column, below the title, instead of stacking directly in the card. The title text comes from the
 * same attribute set the settings rows use.
 */
package heise.view.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.heise.ct.magazin.R;

/** A card with a group of settings below a title (attribute prefTitle). */
public class PreferenceCategoryCard extends CardView {

    private final LinearLayout content;

    public PreferenceCategoryCard(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_pref_category, this, false);
        // Calls super.addView directly, because the overridden addView would now try to add the
        // column to itself.
        super.addView(content, -1, content.getLayoutParams());

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceItem);
        ((TextView) content.findViewById(R.id.view_pref_category_title)).setText(a.getString(R.styleable.PreferenceItem_prefTitle));
        a.recycle();

        final float elevation = getResources().getDimension(R.dimen.default_card_view_elevation);
        setRadius(getResources().getDimension(R.dimen.default_card_view_corner_radius));
        setCardElevation(elevation);
        setMaxCardElevation(elevation);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children arrive after the constructor has created the content column.
        if (content == null) {
            super.addView(child, index, params);
        } else {
            content.addView(child, index, params);
        }
    }
}
