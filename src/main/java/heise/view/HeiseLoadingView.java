/*
 * Overlay that shows a progress bar and message while loading, or an error text with a retry
 * button. A Lock counts loading requests. Its zero/non-zero crossings arrive in onLock and
 * onUnlock, which show or hide the view and pass the crossing on to an optional outside listener.
 * Errors make the view visible without touching the count.
 */
package heise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.heise.ct.magazin.R;

import heise.utils.Lock;

/** Covers the content while the loading count (setLoading true/false) is above zero. */
public class HeiseLoadingView extends FrameLayout implements Lock.OnLockChangedListener {

    /**
     * Counts overlapping setLoading(true) calls, so the view hides only after the same number of
     * setLoading(false) calls.
     */
    private final Lock lock = new Lock();
    private final ProgressBar progress;
    private final TextView message;
    private final TextView error;
    private final Button retry;

    private Lock.OnLockChangedListener lockListener;

    public HeiseLoadingView(Context context) {
        this(context, null);
    }

    public HeiseLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_loading, this);
        progress = findViewById(R.id.view_loading_progress);
        message = findViewById(R.id.view_loading_message);
        error = findViewById(R.id.view_loading_error);
        retry = findViewById(R.id.view_loading_retry);

        setBackgroundColor(ContextCompat.getColor(context, R.color.view_loading_background));
        // Keeps taps from reaching the content below while it is covered.
        setClickable(true);
        // Starts hidden. Only onLock and setLoadingError make it visible.
        setVisibility(GONE);
        lock.setOnLockChangedListener(this);
    }

    public void setIndeterminate(boolean indeterminate) {
        progress.setIndeterminate(indeterminate);
    }

    public void setLoadingMessage(String text) {
        message.setText(text);
    }

    public void setProgress(int value) {
        // Clamped to 0..100, so 130 shows 100 and -5 shows 0.
        progress.setProgress(Math.max(0, Math.min(100, value)));
    }

    public void setLoadingError(String text, View.OnClickListener retryListener) {
        showError(true);
        error.setText(text);
        // A retry tap switches back to progress and message before the caller's listener runs. It
        // neither hides the view nor changes the loading count.
        retry.setOnClickListener(v -> {
            showError(false);
            if (retryListener != null) retryListener.onClick(v);
        });
        // An error while the count is zero still shows the overlay. It stays up until a later lock
        // and unlock cycle reaches onUnlock.
        setVisibility(VISIBLE);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            // Each new load request clears an earlier error, even when the count was already above
            // zero.
            showError(false);
            lock.increase();
        } else {
            // Extra false calls at zero change nothing, so unbalanced calls cannot push the count
            // below zero.
            lock.decrease();
        }
    }

    public boolean isLoading() {
        return lock.isLocked();
    }

    public void setOnLoadingLockChangedListener(Lock.OnLockChangedListener listener) {
        lockListener = listener;
    }

    @Override
    public void onLock() {
        setVisibility(VISIBLE);
        if (lockListener != null) lockListener.onLock();
    }

    @Override
    public void onUnlock() {
        // Resets to the progress layout so that the next show does not open on a stale error.
        showError(false);
        setVisibility(GONE);
        if (lockListener != null) lockListener.onUnlock();
    }

    private void showError(boolean show) {
        // Progress and message are visible exactly when error and retry are hidden.
        progress.setVisibility(show ? GONE : VISIBLE);
        message.setVisibility(show ? GONE : VISIBLE);
        error.setVisibility(show ? VISIBLE : GONE);
        retry.setVisibility(show ? VISIBLE : GONE);
    }
}
