/*
 * Drives sign-in, sign-out, credential storage and the feedback form under Robolectric. startKiosk
 * builds MainActivity and fills the shared controller and main fields, so it has to run before
 * drawer, owned or signIn, which all read main. drawer fires a navigation menu action by id and
 * idles the main looper; signIn uses it to reach LoginActivity, built from the intent MainActivity
 * started, then fills both fields and clicks. The credential test reads the default
 * SharedPreferences directly through raw to compare what Preferences writes with what its getters
 * return.
 */
package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void startKiosk() {
        // setup() runs create, start and resume. The two waits make the kiosk lists filled before
        // owned() counts them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitForStart();
        waitFor("the kiosk", app()::isInitialized);
    }

    private void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(id, 0);
        // Idling runs the work the menu action posted, so the started activity or the new screen
        // exists before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int owned() {
        RecyclerView list = main.findViewById(R.id.kiosk_owned_list);
        // -1 means the owned list is not in the current layout, for example while another screen
        // is shown. A wait comparing against a count then keeps polling instead of failing on a
        // null view.
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    private LoginActivity signIn(String email, String pass) {
        drawer(R.id.login);
        // getNextStartedActivity returns the intent the drawer's login action started, so
        // LoginActivity is built exactly as the app launched it.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(pass);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static SharedPreferences raw() {
        // The app's default preference file, read here to see the stored form of a value rather
        // than the decoded one Preferences returns.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void signInShowsOwnedIssuesAndSignOutHidesThem() {
        startKiosk();
        // only the free issue is owned without an account
        assertEquals(1, owned());
        LoginActivity login = signIn("reader@example.org", "secret");
        // The sign-in screen finishes only after a successful sign-in, so isFinishing marks that
        // the account was accepted.
        waitFor("the sign-in", login::isFinishing);
        // the subscription covers the three normal issues (one of them free), not the special one
        waitFor("the owned row", () -> owned() == 3);
        Preferences prefs = Preferences.getInstance();
        assertTrue(prefs.hasAccount());
        assertFalse(prefs.getBookmarkToken().isEmpty());
        // After a pause/resume cycle, the drawer's login entry must be titled as sign-out because
        // an account is now stored.
        controller.pause().resume();
        assertEquals(main.getString(R.string.screen_sign_out),
                ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().findItem(R.id.login).getTitle().toString());

        // signing out while the owned issues are listed refills that list too
        main.navigate(R.id.issues, heise.fragment.IssuesFragment.createBundle(2));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.findViewById(R.id.issues_grid);
        assertEquals(3, grid.getAdapter().getItemCount());
        // With an account stored, the same drawer entry signs out. hasAccount is already false
        // right after the idle, before the grid refreshes.
        drawer(R.id.login);
        assertFalse(prefs.hasAccount());
        waitFor("only the free issue listed", () -> grid.getAdapter().getItemCount() == 1);
        // Back returns to the kiosk, whose owned row must also shrink back to the single free
        // issue.
        main.onBackPressed();
        waitFor("only the free issue owned", () -> owned() == 1);
    }

    @Test
    public void wrongPasswordAndEmptyFieldStoreNothing() {
        startKiosk();
        LoginActivity login = signIn("reader@example.org", "wrong");
        String failure = login.getString(R.string.screen_sign_in_failure);
        TextView message = login.findViewById(R.id.login_message);
        waitFor("the failure", () -> failure.equals(message.getText().toString()));
        // A failed sign-in keeps the screen open and stores neither the account nor a bookmark
        // token; the token reads as an empty string, not null.
        assertFalse(login.isFinishing());
        assertFalse(Preferences.getInstance().hasAccount());
        assertEquals("", Preferences.getInstance().getBookmarkToken());

        // The message is cleared first, so the last assertion shows that the empty-password click
        // is refused locally with a field error and never reaches the sign-in request.
        message.setText("");
        ((EditText) login.findViewById(R.id.login_password)).setText("");
        login.findViewById(R.id.login_button).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertEquals("", message.getText().toString());
    }

    @Test
    public void credentialsAreStoredEncryptedAndOldOnesRecovered() throws Exception {
        Preferences prefs = Preferences.getInstance(app());
        prefs.setAccount("reader@example.org", "secret");
        // Neither value is stored in plain form under its key, yet both getters return the plain
        // values.
        assertNotEquals("reader@example.org", raw().getString(Preferences.USERNAME, ""));
        assertNotEquals("secret", raw().getString(Preferences.PASSWORD, ""));
        assertEquals("reader@example.org", prefs.getUsername());
        assertEquals("secret", prefs.getPassword());

        // Keys derived with another salt and 100 iterations give a ciphertext Preferences cannot
        // decrypt. The username then reads as empty and no account is reported, rather than an
        // exception being thrown.
        AesCbcWithIntegrity.SecretKeys other = AesCbcWithIntegrity.generateKeyFromPassword("5vGF-E/m", "other".getBytes(), 100);
        raw().edit().putString(Preferences.USERNAME, AesCbcWithIntegrity.encrypt("x@example.org", other).toString()).commit();
        assertEquals("", prefs.getUsername());
        assertFalse(prefs.hasAccount());

        raw().edit().clear().commit();
        // Leaves only a separate preference file with the keys user, pass and isObscured, to check
        // that a fresh Preferences takes these values over.
        app().getSharedPreferences("de.heise.android.ct.magazin_prefs.user", 0).edit()
                .putString("user", "old@example.org").putString("pass", "pw").putBoolean("isObscured", false).commit();
        // Clearing the static singleton makes the next getInstance build a new Preferences and run
        // its start-up reading again. Afterwards the old password is readable through the getter
        // and stored encrypted in the default file.
        java.lang.reflect.Field instance = Preferences.class.getDeclaredField("heisePreferences");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = Preferences.getInstance(app());
        assertEquals("old@example.org", prefs.getUsername());
        assertEquals("pw", prefs.getPassword());
        assertNotEquals("pw", raw().getString(Preferences.PASSWORD, ""));
    }

    @Test
    public void feedbackIsSentAndRefusedWhenAFieldIsEmpty() {
        // Prefills name and email with an empty message, so the form opens filled in except for
        // the message.
        Preferences.getInstance(app()).setFeedbackData("Ann", "ann@example.org", "");
        startKiosk();
        drawer(R.id.feedback);
        EditText name = main.findViewById(R.id.feedback_name);
        EditText message = main.findViewById(R.id.feedback_message);
        TextView status = main.findViewById(R.id.feedback_status);
        assertEquals("Ann", name.getText().toString());
        assertEquals("ann@example.org", ((EditText) main.findViewById(R.id.feedback_email)).getText().toString());

        main.findViewById(R.id.feedback_send).performClick();
        // An empty message gets a field error and nothing reaches the server.
        assertNotNull(message.getError());
        assertTrue(server.feedback.isEmpty());

        message.setText("Nice app");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.feedback_send).performClick();
        String success = main.getString(R.string.screen_feedback_success);
        waitFor("the feedback", () -> success.equals(status.getText().toString()));
        assertEquals(1, server.feedback.size());
        assertEquals("Nice app", server.feedback.get(0).get("message"));
        // The sender field must include the email address taken from the form.
        assertTrue(server.feedback.get(0).get("sender").contains("ann@example.org"));

        // Makes the server answer the feedback request with status 500. The status shows the
        // failure text and the server's count stays at one.
        server.fail("feedback", 500);
        message.setText("Again");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.feedback_send).performClick();
        String failure = main.getString(R.string.screen_feedback_failure);
        waitFor("the failure", () -> failure.equals(status.getText().toString()));
        assertEquals(1, server.feedback.size());
    }
}
