/*
 * A feedback form whose fields are prefilled from preferences. send checks every field, saves the
 * entries, calls the web service on a new thread and posts the result back to the main thread. On
 * success the message and its saved copy are cleared; on failure both are kept.
 */
package heise.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.heise.ct.magazin.R;

import heise.activity.MainActivity;
import heise.remoting.WebService;
import heise.utils.Preferences;

import java.io.IOException;

import timber.log.Timber;

/** Sends name, e-mail address and message to the backend; the entries are kept for the next time. */
public class FeedbackFragment extends Fragment {

    private static final String SUBJECT = "Feedback";

    private EditText name;
    private EditText email;
    private EditText message;
    private View send;
    private TextView status;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        ((MainActivity) requireActivity()).setDrawerToolbar(view.findViewById(R.id.toolbar), R.string.screen_drawer_feedback);

        Preferences preferences = Preferences.getInstance(requireContext());
        name = view.findViewById(R.id.feedback_name);
        email = view.findViewById(R.id.feedback_email);
        message = view.findViewById(R.id.feedback_message);
        send = view.findViewById(R.id.feedback_send);
        status = view.findViewById(R.id.feedback_status);
        name.setText(preferences.getFeedbackName());
        email.setText(preferences.getFeedbackEmail());
        message.setText(preferences.getFeedbackComment());
        send.setOnClickListener(v -> send());
        return view;
    }

    private void send() {
        boolean complete = true;
        // All three fields are checked without stopping at the first, so every empty one shows its
        // error; text that is only whitespace counts as empty.
        for (EditText field : new EditText[]{name, email, message}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.screen_field_required));
                complete = false;
            }
        }
        if (!complete) return;

        final String nameText = name.getText().toString().trim();
        final String emailText = email.getText().toString().trim();
        final String messageText = message.getText().toString().trim();
        // The entries are saved before sending, so they are kept if the request fails or the
        // fragment goes away.
        Preferences.getInstance(requireContext()).setFeedbackData(nameText, emailText, messageText);

        // The thread uses the application context, so the request does not hold on to the
        // fragment's activity.
        final Context context = requireContext().getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Disabled while a request runs so it cannot be sent twice; the posted result enables it
        // again.
        send.setEnabled(false);
        status.setText(R.string.screen_feedback_sending);
        new Thread(() -> {
            boolean success;
            try {
                // The sender is formatted as the name followed by the address in angle brackets. A
                // response without a success code counts as failure, just like an IOException.
                success = WebService.getInstance(context).sendFeedback(SUBJECT, nameText + " <" + emailText + ">", messageText, "").isSuccessful();
            } catch (IOException e) {
                Timber.w("Feedback failed: %s", e.getMessage());
                success = false;
            }
            final boolean sent = success;
            handler.post(() -> {
                // If the view is gone, the result is dropped, and this also skips clearing the
                // saved message.
                if (getView() == null) return;
                send.setEnabled(true);
                status.setText(sent ? R.string.screen_feedback_success : R.string.screen_feedback_failure);
                if (sent) {
                    message.setText("");
                    // Name and address stay saved for the next time; only the message is emptied.
                    Preferences.getInstance(requireContext()).setFeedbackData(nameText, emailText, "");
                }
            });
        }).start();
    }
}
