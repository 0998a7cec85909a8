// Stand-in for the push-service SDK's CleverPush (not served): subscription and topics are kept in SharedPreferences.
package com.cleverpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;

public class CleverPush {

    public interface TopicsDialogListener {
        void onTopicsSaved(Set<String> topics);
    }

    private static final String KEY_SUBSCRIBED = "cleverpush_subscribed";
    private static final String KEY_TOPICS = "cleverpush_topics";
    private static final String[] TOPICS = {"New issues", "News", "Offers"};

    private static CleverPush instance;

    private final Context context;

    private CleverPush(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CleverPush getInstance(Context context) {
        if (instance == null) {
            instance = new CleverPush(context);
        }
        return instance;
    }

    /** Whether the system lets the app post notifications. */
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Only stores a local flag in this stub; the real SDK registers the device with the push
     * service.
     */
    public void subscribe() {
        prefs().edit().putBoolean(KEY_SUBSCRIBED, true).apply();
    }

    public boolean isSubscribed() {
        return prefs().getBoolean(KEY_SUBSCRIBED, false);
    }

    /** A multi-choice list of the topics; OK stores the choice and tells the listener (may be null). */
    public void showTopicsDialog(Context dialogContext, TopicsDialogListener listener, int themeResId) {
        // The topics are a fixed list of three here, where the real SDK takes them from the
        // channel's settings.
        Set<String> stored = prefs().getStringSet(KEY_TOPICS, new HashSet<>());
        boolean[] checked = new boolean[TOPICS.length];
        for (int i = 0; i < TOPICS.length; i++) {
            checked[i] = stored.contains(TOPICS[i]);
        }
        new AlertDialog.Builder(dialogContext, themeResId)
                .setTitle("Topics")
                .setMultiChoiceItems(TOPICS, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Set<String> topics = new HashSet<>();
                    for (int i = 0; i < TOPICS.length; i++) {
                        if (checked[i]) {
                            topics.add(TOPICS[i]);
                        }
                    }
                    prefs().edit().putStringSet(KEY_TOPICS, topics).apply();
                    if (listener != null) {
                        listener.onTopicsSaved(topics);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
