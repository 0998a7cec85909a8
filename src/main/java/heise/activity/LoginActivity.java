/*
 * Signs a user in by trading email and password for a bookmark token. login checks both fields and
 * disables the button, then fetches the token on a background thread and hands the outcome to
 * onLoginResult on the UI thread. A missing token re-enables the form and shows a failure text. A
 * token stores the account and token, reloads issues, syncs bookmarks and posts OnLogin before the
 * screen closes. Because the button stays disabled until a failure, only one request per screen
 * runs at a time.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.model.json.wrapper.BookmarkTokenWrapper;
import heise.remoting.WebService;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.utils.Preferences;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;
import timber.log.Timber;

/** Sign-in: the credentials are stored only once the backend has given a bookmark token for them. */
public class LoginActivity extends BasicActivity {

    private EditText email;
    private EditText password;
    private Button button;
    private TextView message;

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.screen_sign_in);

        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        button = findViewById(R.id.login_button);
        message = findViewById(R.id.login_message);
        button.setOnClickListener(v -> login());
    }

    /**
     * Both field errors are set before returning, so an empty email and an empty password are
     * flagged together. The email is trimmed, but the password is kept exactly as typed.
     */
    private void login() {
        final String user = email.getText().toString().trim();
        final String pass = password.getText().toString();
        if (TextUtils.isEmpty(user)) email.setError(getString(R.string.screen_field_required));
        if (TextUtils.isEmpty(pass)) password.setError(getString(R.string.screen_field_required));
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) return;

        button.setEnabled(false);
        message.setText(R.string.screen_sign_in_progress);
        // The network call runs off the main thread. A thrown IOException, an unsuccessful
        // response and a response without a body all end as a null token.
        new Thread(() -> {
            String token = null;
            try {
                Response<BookmarkTokenWrapper> response = WebService.getInstance(application).getBookmarkToken(user, pass);
                if (response.isSuccessful() && response.body() != null) token = response.body().getToken();
            } catch (IOException e) {
                Timber.w("Sign-in failed: %s", e.getMessage());
            }
            final String bookmarkToken = token;
            // The values are captured in finals so the UI-thread callback gets this attempt's
            // credentials even if the fields are edited meanwhile.
            runOnUiThread(() -> onLoginResult(user, pass, bookmarkToken));
        }).start();
    }

    /**
     * Runs on the UI thread and does nothing once the activity is finishing, so nothing is stored
     * after the user has left. A null or empty token counts as a failed sign-in.
     */
    private void onLoginResult(String user, String pass, String token) {
        if (isFinishing()) return;
        if (TextUtils.isEmpty(token)) {
            button.setEnabled(true);
            message.setText(R.string.screen_sign_in_failure);
            return;
        }
        // Credentials and token are stored first, so the issue reload, the bookmark sync and the
        // OnLogin receivers all run with the new account in place.
        Preferences preferences = Preferences.getInstance(this);
        preferences.setAccount(user, pass);
        preferences.setBookmarkToken(token);
        // Issues with the account's tokens; the kiosk reloads itself on OnLogin.
        ContentManager.getInstance(this).loadIssues(true);
        BookmarkManager.getInstance(this).sync();
        EventBus.getDefault().post(new Event.OnLogin(true));
        finish();
    }
}
