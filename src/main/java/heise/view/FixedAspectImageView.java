package heise.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** Image view with the aspect of an issue cover: height 4/3 of the width (width 3/4 of a given height when free). */
public class FixedAspectImageView extends AppCompatImageView {

    private static final float ASPECT = 4f / 3f;

    public FixedAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(Math.round(height / ASPECT), height);
        } else {
            final int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * ASPECT));
        }
    }
}
