/*
 * Keeps a lock count that never goes below zero. The count is changed only under the object's
 * monitor, and all three public mutators route through change. Only crossings between zero and
 * above zero reach the single listener.
 */
package heise.utils;

/** Thread-safe counter: onLock when it leaves zero, onUnlock when it reaches zero; decreases at zero are ignored. */
public class Lock {

    public interface OnLockChangedListener {
        void onLock();

        void onUnlock();
    }

    private int count;
    private OnLockChangedListener listener;

    public synchronized void setOnLockChangedListener(OnLockChangedListener listener) {
        this.listener = listener;
    }

    public synchronized void set(int value) {
        change(value);
    }

    public synchronized void increase() {
        change(count + 1);
    }

    public synchronized void decrease() {
        change(count - 1);
    }

    public synchronized boolean isLocked() {
        return count > 0;
    }

    /**
     * Always runs under the monitor of a public caller. The listener is called while that monitor
     * is held, so a listener that calls back into this lock re-enters on the same thread.
     */
    private void change(int value) {
        boolean wasLocked = count > 0;
        // Negative targets clamp to zero. With the count at 2, set(5) leaves both the old and the
        // new state locked, so no callback fires.
        count = Math.max(value, 0);
        if (listener == null || wasLocked == count > 0) return;
        if (count > 0) listener.onLock();
        else listener.onUnlock();
    }
}
