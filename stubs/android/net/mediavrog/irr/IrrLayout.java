// Stand-in for the rating-request library's IrrLayout (not served): asks whether the user likes the app, then offers rating or feedback.
package net.mediavrog.irr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IrrLayout extends FrameLayout {

    public interface OnUserActionListener {
        void onRate(Context context);

        void onFeedback(Context context);
    }

    private static final int STEP_ASK = 0, STEP_RATE = 1, STEP_FEEDBACK = 2;
    private static final String[] QUESTIONS = {"Do you like the app?", "Rate the app?", "Send feedback?"};
    private static final String[] POSITIVE = {"Yes", "Rate", "Feedback"};
    private static final String[] NEGATIVE = {"No", "Later", "Later"};

    private final TextView question;
    private final Button positive;
    private final Button negative;
    private OnUserActionListener listener;
    private int step;

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(padding, padding, padding, padding);

        question = new TextView(context);
        question.setGravity(Gravity.CENTER);
        box.addView(question);

        LinearLayout buttons = new LinearLayout(context);
        negative = new Button(context);
        positive = new Button(context);
        buttons.addView(negative);
        buttons.addView(positive);
        box.addView(buttons);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        positive.setOnClickListener(v -> onAnswer(true));
        negative.setOnClickListener(v -> onAnswer(false));
        show(STEP_ASK);
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        this.listener = listener;
    }

    private void onAnswer(boolean yes) {
        if (step == STEP_ASK) {
            show(yes ? STEP_RATE : STEP_FEEDBACK);
            return;
        }
        setVisibility(GONE);
        if (yes && listener != null) {
            if (step == STEP_RATE) {
                listener.onRate(getContext());
            } else {
                listener.onFeedback(getContext());
            }
        }
    }

    private void show(int step) {
        this.step = step;
        question.setText(QUESTIONS[step]);
        positive.setText(POSITIVE[step]);
        negative.setText(NEGATIVE[step]);
    }
}
