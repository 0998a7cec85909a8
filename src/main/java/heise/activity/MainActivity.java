/*
 * Hosts the main screen: a navigation drawer swaps kiosk, issue list and feedback fragments into
 * one container, while settings and sign-in open other activities. A status overlay covers the
 * screen while the application is not initialized. It shows progress, or the Initializer's error
 * and a retry button once initialization has failed. showStatus is called from onCreate, from a
 * posted callback, from onResume and from the OnAppInitialized event, so each path ends in the
 * same view state. The shown drawer item is kept in current and survives recreation through the
 * saved state.
 */
package heise.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.fragment.FeedbackFragment;
import heise.fragment.IssuesFragment;
import heise.fragment.KioskFragment;
import heise.utils.Event;
import heise.utils.Initializer;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** The launcher: a drawer over kiosk, issue lists and feedback form, covered by a progress view until initialized. */
public class MainActivity extends BasicActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key under which current survives recreation of the activity.
     */
    private static final String STATE_CURRENT = "current";

    private DrawerLayout drawer;
    private NavigationView navigation;
    private View status;
    private View progress;
    private TextView error;
    private View retry;
    /**
     * Id of the drawer item now shown. 0 means no fragment has been placed yet, which is the only
     * case in which showStatus places the kiosk itself.
     */
    private int current;
    /**
     * Sticky failure flag: it is set by the event or by finding the Initializer finished without
     * initialization, and only the retry button clears it.
     */
    private boolean failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.main_drawer);
        navigation = findViewById(R.id.main_navigation);
        status = findViewById(R.id.main_status);
        progress = findViewById(R.id.main_progress);
        error = findViewById(R.id.main_error);
        retry = findViewById(R.id.main_retry);

        navigation.setNavigationItemSelectedListener(this);
        retry.setOnClickListener(v -> {
            // Taps are ignored while the current task is still pending or running, so two
            // initializations never overlap. The reset instance replaces the old one before it
            // executes.
            if (Initializer.getInstance(this).getStatus() != AsyncTask.Status.FINISHED) return;
            failed = false;
            Initializer.resetInstance(this).execute();
            showStatus();
        });

        // The kiosk waits for initialization (showStatus): the Initializer would count its loads' events.
        if (savedInstanceState != null) current = savedInstanceState.getInt(STATE_CURRENT, R.id.kiosk);
        showStatus();
        // A start that failed just before this screen registered is seen once its task is over.
        status.post(this::showStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStatus();
        // Sign-in happens in its own screen, so the entry is updated when coming back.
        navigation.getMenu().findItem(R.id.login)
                .setTitle(Preferences.getInstance(this).hasAccount() ? R.string.screen_sign_out : R.string.screen_sign_in);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT, current);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        failed = !event.isSuccess();
        showStatus();
    }

    /** Progress while initializing, its error with a retry once it failed, the kiosk once initialized. */
    private void showStatus() {
        // The |= keeps an earlier failure. A finished Initializer while the application is still
        // uninitialized also counts as a failure, which catches an OnAppInitialized event that was
        // posted before this screen subscribed.
        failed |= !application.isInitialized() && Initializer.getInstance(this).getFullStatus() == AsyncTask.Status.FINISHED;
        status.setVisibility(application.isInitialized() ? View.GONE : View.VISIBLE);
        progress.setVisibility(failed ? View.GONE : View.VISIBLE);
        error.setVisibility(failed ? View.VISIBLE : View.GONE);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) error.setText(Initializer.getInstance(this).getErrorMessage());
        // The kiosk is placed only when nothing is shown yet and initialization is done. The
        // isStateSaved check avoids committing a transaction after the state was saved, which the
        // fragment manager rejects with an exception.
        if (current == 0 && application.isInitialized() && !getSupportFragmentManager().isStateSaved()) navigate(R.id.kiosk, null);
    }

    /** Shows kiosk, issue list (args from IssuesFragment.createBundle) or feedback; opens settings; signs in or out. */
    public void navigate(int id, Bundle args) {
        // The drawer closes for every choice, including those that start another activity or sign
        // out.
        drawer.closeDrawers();
        if (id == R.id.settings) {
            startActivity(PreferenceActivity.createIntent(this));
            return;
        }
        if (id == R.id.login) {
            if (Preferences.getInstance(this).hasAccount()) signOut();
            else startActivity(LoginActivity.createIntent(this));
            return;
        }
        // Any id other than issues or feedback falls back to the kiosk, and current then records
        // the kiosk id. For example, navigate(R.id.kiosk, null) shows a KioskFragment and sets
        // current to R.id.kiosk, which keeps back handling and the checked item consistent.
        Fragment fragment = id == R.id.issues ? new IssuesFragment()
                : id == R.id.feedback ? new FeedbackFragment()
                : KioskFragment.newInstance();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        current = fragment instanceof KioskFragment ? R.id.kiosk : id;
        navigation.setCheckedItem(current);
    }

    /**
     * The drawer entry is relabelled at once because onResume does not run on sign-out. Issues are
     * reloaded without the account, and the bookmark token is blanked rather than removed.
     */
    private void signOut() {
        Preferences preferences = Preferences.getInstance(this);
        preferences.resetAccount();
        preferences.setBookmarkToken("");
        navigation.getMenu().findItem(R.id.login).setTitle(R.string.screen_sign_in);
        ContentManager.getInstance(this).loadIssues(false);
        // The kiosk reloads on OnLogin, now without the account.
        EventBus.getDefault().post(new Event.OnLogin(true));
    }

    /** The fragments' toolbar becomes the action bar; its home button opens the drawer. */
    public void setDrawerToolbar(Toolbar toolbar, int title) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because a toolbar has just been installed as the
        // action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setTitle(title);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        navigate(item.getItemId(), null);
        // Returning false leaves the selection highlight to navigate, which already set the
        // checked item; settings and sign-in therefore never stay checked.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns to the kiosk from any other fragment. It
        // leaves the activity only from the kiosk or before any fragment was placed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (current != R.id.kiosk && current != 0) {
            navigate(R.id.kiosk, null);
        } else {
            super.onBackPressed();
        }
    }
}
