/*
 * Keeps the app's settings and account data in one shared instance built on PreferencesBase's get,
 * set and contains calls. Construction derives AES keys from a fixed password and the stored or
 * newly hashed device id. It then reads the stored settings version: version 0 first copies plain
 * credentials out of a deprecated preferences file, and any version below the current one fills in
 * missing defaults and records the new version. Username and password pass through
 * encryptToPreferences and decryptFromPreferences, while other settings are stored directly.
 * Credential changes are announced on the default EventBus.
 */
package heise.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class Preferences extends PreferencesBase {

    // Raising this reapplies missing default values
    private static final int SETTINGS_VERSION_CURRENT = 192;

    // Deprecated settings
    private static final String DEPRECATED_PREFERENCES_NAME = "de.heise.android.ct.magazin_prefs.user";
    /**
     * Keys of the deprecated preferences file, read only by recoverOldCredentials.
     */
    private static final String DEPRECATED_USERNAME = "user";
    private static final String DEPRECATED_PASSWORD = "pass";
    private static final String DEPRECATED_IS_OBSCURED = "isObscured";

    public static final String TRACKING = "tracking";
    public static final String UDID = "uniqueDeviceId";

    public static final String SETTINGS_VERSION = "settingsVersion";

    public static final String BOOKMARK_TOKEN = "bookmarkToken";
    public static final String BOOKMARK_OLD_TOKEN = "oldBookmarkToken";
    public static final String BOOKMARKS_HAVE_CHANGED = "bookmarksChanged";
    public static final String BOOKMARKS_LAST_SYNC = "bookmarksLastSync";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    public static final String AUTOMATIC_DOWNLOAD = "automaticDownload";
    public static final String AUTOMATIC_LAST_ISSUE = "automaticLastIssue";
    public static final String DOWNLOAD_HTML = "downloadHtml";
    public static final String DOWNLOAD_PDF = "downloadPdf";
    public static final String DOWNLOAD_VIDEO = "downloadVideo";

    public static final String VIDEO_DOWNLOAD_QUALITY = "videoDownloadQuality";
    /**
     * Video quality is kept as one of these strings, not as an int, and setDefaultValues starts it
     * at the 360p value.
     */
    public static final String VIDEO_QUALITY_720P = "1";
    public static final String VIDEO_QUALITY_360P = "2";

    public static final String FONT_SIZE = "fontSize";

    /**
     * Sizes grow in this order and FONT_SIZES lists them smallest first; FONT_SIZE_NORMAL is the
     * default written by setDefaultValues.
     */
    public static final int FONT_SIZE_TINY = 12;
    public static final int FONT_SIZE_SMALL = 14;
    public static final int FONT_SIZE_NORMAL = 16;
    public static final int FONT_SIZE_LARGE = 20;
    public static final int FONT_SIZE_HUGE = 24;
    public static final int[] FONT_SIZES = new int[]{FONT_SIZE_TINY, FONT_SIZE_SMALL, FONT_SIZE_NORMAL, FONT_SIZE_LARGE, FONT_SIZE_HUGE};

    public static final String FEEDBACK_NAME = "feedbackName";
    public static final String FEEDBACK_EMAIL = "feedbackEmail";
    public static final String FEEDBACK_COMMENT = "feedbackComment";
    public static final String FEEDBACK_RECIPIENT = "feedbackRecipient";

    public static final String READING_POSITIONS = "readingPositions";

    public static final String NOTIFICATION_URLS = "notificationUrls";
    public static final String NOTIFICATION_TIMESTAMP = "newsTimestamp";

    public static final String PUSH_PERMISSION_DISMISSED = "pushPermissionDismissed";
    public static final String PUSH_PERMISSION_APP_STARTS = "pushPermissionAppStarts";

    public static final String EXTERNAL_STORAGE = "externalStorage";
    public static final String IS_SUBSCRIBER = "isSubscriber";
    public static final String IS_FIRST_START = "isFirstStart";
    public static final String OLD_DATA_DELETED = "oldDataDeleted";

    private static final String DEBUG_UDID = "e46fa67bf6454fffb5f5ab3f1e4863a5e46fa67b";

    /**
     * Singleton created by getInstance(Context); the no-argument getInstance only reads it.
     */
    protected static Preferences heisePreferences;
    /**
     * Null when key derivation failed, which makes encryptToPreferences and decryptFromPreferences
     * fall back to clear text.
     */
    private AesCbcWithIntegrity.SecretKeys keys;

    /**
     * Throws NullPointerException through Preconditions when no getInstance(Context) call has
     * created the instance yet, so startup code must call that overload first. Unlike that
     * overload, this one is not synchronized.
     */
    public static Preferences getInstance() {
        Preconditions.checkNotNull(heisePreferences);

        return heisePreferences;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context is checked
     * only on that first call and ignored afterwards.
     */
    public static synchronized Preferences getInstance(final Context context) {
        if (heisePreferences == null) {
            Preconditions.checkNotNull(context);
            heisePreferences = new Preferences(context);
        }

        return heisePreferences;
    }

    /**
     * Keys are derived first because recoverOldCredentials encrypts with them; the version-driven
     * migration comes after.
     */
    private Preferences(final Context context) {
        super(context);

        // Key derivation calls getUniqueDeviceId, which writes the UDID on the first run, so later
        // runs derive the same keys from the stored value.
        try {
            // The seed must remain constant as long as at least one user profile is stored on the device.
            // A stored UDID satisfies this condition.
            keys = AesCbcWithIntegrity.generateKeyFromPassword("5vGF-E/m", getUniqueDeviceId(context).getBytes(), 100);
        } catch (GeneralSecurityException e) {
            Timber.w("Failed to generate keys");
            keys = null;
        }

        // A version of 0 means none was ever stored, as in a store that never ran
        // setDefaultValues.
        final int settingsVersion = getInt(SETTINGS_VERSION, 0);

        if (settingsVersion == 0) {
            recoverOldCredentials(context);
        }

        // Example: a stored 150 is below 192, so missing defaults are added and 192 is recorded; a
        // stored 192 skips this step.
        if (settingsVersion < SETTINGS_VERSION_CURRENT) {
            setDefaultValues();
        }
    }

    /**
     * Retrieve credentials stored in the deprecated preferences of older versions
     *
     * @param context
     */
    private void recoverOldCredentials(final Context context) {
        // The deprecated store is a separate SharedPreferences file opened in private mode; it is
        // only read here and never cleared.
        final SharedPreferences sp = context.getSharedPreferences(DEPRECATED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sp.contains(DEPRECATED_USERNAME) && sp.contains(DEPRECATED_PASSWORD)) {
            // Defaults to true, so when the flag is absent the credentials are treated as obscured
            // and are not recovered.
            final boolean isObscured = sp.getBoolean(DEPRECATED_IS_OBSCURED, true);

            if (isObscured) {
                Timber.w("Failed to recover previously obscured credentials");
            } else {
                String username = sp.getString(DEPRECATED_USERNAME, "");
                String password = sp.getString(DEPRECATED_PASSWORD, "");

                // Only a complete pair is migrated; an empty username or password leaves the new
                // keys untouched.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    encryptToPreferences(USERNAME, username);
                    encryptToPreferences(PASSWORD, password);
                }
            }
        } else {
            Timber.d("No previous user preferences available");
        }
    }

    /**
     * Set preferences to their initial default values where they are not set yet,
     * then store the current settings version.
     */
    private void setDefaultValues() {
        // Each call keeps any existing value, so raising the settings version never overwrites a
        // user's choice.
        setIfAbsent(FONT_SIZE, FONT_SIZE_NORMAL);
        setIfAbsent(DOWNLOAD_HTML, true);
        setIfAbsent(DOWNLOAD_PDF, false);
        setIfAbsent(DOWNLOAD_VIDEO, false);
        setIfAbsent(TRACKING, true);
        setIfAbsent(VIDEO_DOWNLOAD_QUALITY, VIDEO_QUALITY_360P);

        set(SETTINGS_VERSION, SETTINGS_VERSION_CURRENT);
    }

    /**
     * Generic so one helper covers int, boolean and String defaults; the value is written only
     * when the key is missing.
     */
    private <T> void setIfAbsent(final String key, final T value) {
        if (!contains(key)) {
            set(key, value);
        }
    }

    /**
     * DOWNLOAD_HTML, DOWNLOAD_PDF and DOWNLOAD_VIDEO receive defaults in setDefaultValues, but
     * AUTOMATIC_DOWNLOAD does not.
     */
    public Boolean downloadHtml() {
        return getBoolean(DOWNLOAD_HTML);
    }

    public Boolean downloadPdf() {
        return getBoolean(DOWNLOAD_PDF);
    }

    public Boolean downloadVideo() {
        return getBoolean(DOWNLOAD_VIDEO);
    }

    public String getVideoQuality() {
        return getString(VIDEO_DOWNLOAD_QUALITY);
    }

    public Boolean isAutomaticDownload() {
        return getBoolean(AUTOMATIC_DOWNLOAD);
    }

    public String getAutomaticLastIssue() {
        return getString(AUTOMATIC_LAST_ISSUE);
    }

    public void setAutomaticLastIssue(final String id) {
        set(AUTOMATIC_LAST_ISSUE, id);
    }

    public int getFontSize() {
        return getInt(FONT_SIZE);
    }

    public void setFontSize(final int fontSize) {
        set(FONT_SIZE, fontSize);
    }

    /**
     * Stores the three feedback fields together; the recipient is set separately through
     * setFeedbackRecipient.
     */
    public void setFeedbackData(final String name, final String email, final String feedback) {
        set(FEEDBACK_NAME, name);
        set(FEEDBACK_EMAIL, email);
        set(FEEDBACK_COMMENT, feedback);
    }

    public String getFeedbackName() {
        return getString(FEEDBACK_NAME);
    }

    public String getFeedbackEmail() {
        return getString(FEEDBACK_EMAIL);
    }

    public String getFeedbackComment() {
        return getString(FEEDBACK_COMMENT);
    }

    public String getFeedbackRecipient() {
        return getString(FEEDBACK_RECIPIENT);
    }

    public void setFeedbackRecipient(final String feedbackRecipient) {
        set(FEEDBACK_RECIPIENT, feedbackRecipient);
    }

    public void setBookmarkToken(final String bookmarkToken) {
        set(BOOKMARK_TOKEN, bookmarkToken);
    }

    public String getBookmarkToken() {
        return getString(BOOKMARK_TOKEN);
    }

    public void setOldBookmarkToken(final String oldBookmarkToken) {
        set(BOOKMARK_OLD_TOKEN, oldBookmarkToken);
    }

    public String getOldBookmarkToken() {
        return getString(BOOKMARK_OLD_TOKEN);
    }

    /**
     * check if the currently logged in user has a different bookmark token than the user that was used previously.
     *
     * @return true if both tokens are set and differ
     */
    public boolean isBookmarkTokenConflicted() {
        final String newBookmarkToken = getString(BOOKMARK_TOKEN);
        final String oldBookmarkToken = getString(BOOKMARK_OLD_TOKEN);

        // Example: old "a" and new "b" give true; old "a" and new "a" give false, as does a null
        // or empty value on either side.
        return !TextUtils.isEmpty(newBookmarkToken) && !TextUtils.isEmpty(oldBookmarkToken) && !oldBookmarkToken.equals(newBookmarkToken);
    }

    /**
     * Goes through hasAccount, which decrypts both credentials on every call.
     */
    public boolean isBookmarkTokenMissing() {
        return hasAccount() && TextUtils.isEmpty(getBookmarkToken());
    }

    public void setBookmarksChanged(boolean haveChanged) {
        set(BOOKMARKS_HAVE_CHANGED, haveChanged);
    }

    public boolean haveBookmarksChanged() {
        return getBoolean(BOOKMARKS_HAVE_CHANGED);
    }

    public void setBookmarksLastSync(long lastSync) {
        set(BOOKMARKS_LAST_SYNC, lastSync);
    }

    /**
     * Returns 0 until a sync time has been stored.
     */
    public long getBookmarksLastSync() {
        return getLong(BOOKMARKS_LAST_SYNC, 0L);
    }

    public void setOldDataDeleted(boolean oldDataDeleted) {
        set(OLD_DATA_DELETED, oldDataDeleted);
    }

    public boolean isOldDataDeleted() {
        return getBoolean(OLD_DATA_DELETED, false);
    }

    public void setSubscriber(boolean isSubscriber) {
        set(IS_SUBSCRIBER, isSubscriber);
    }

    public boolean isSubscriber() {
        return getBoolean(IS_SUBSCRIBER, false);
    }

    public void setFirstStart(boolean isFirstStart) {
        set(IS_FIRST_START, isFirstStart);
    }

    /**
     * Defaults to true, so a store where setFirstStart was never called reports a first start.
     */
    public boolean isFirstStart() {
        return getBoolean(IS_FIRST_START, true);
    }

    public void setReadingPositions(final String readingPositions) {
        set(READING_POSITIONS, readingPositions);
    }

    public String getReadingPositions() {
        return getString(READING_POSITIONS);
    }

    public void setNotificationUrls(final String notificationUrls) {
        set(NOTIFICATION_URLS, notificationUrls);
    }

    public String getNotificationUrls() {
        return getString(NOTIFICATION_URLS);
    }

    /**
     * Both credentials are written before the event is posted, so subscribers calling getUsername
     * or getPassword already see the new values. The event itself carries the plain values.
     */
    public void setAccount(final String user, final String pass) {
        encryptToPreferences(USERNAME, user);
        encryptToPreferences(PASSWORD, pass);

        EventBus.getDefault().post(new Event.OnCredentialsChanged(user, pass));
    }

    /**
     * Stores encrypted empty strings instead of removing the keys; decryptFromPreferences turns
     * them back into empty strings, so hasAccount becomes false.
     */
    public void resetAccount() {
        encryptToPreferences(USERNAME, "");
        encryptToPreferences(PASSWORD, "");

        EventBus.getDefault().post(new Event.OnCredentialsChanged("", ""));
    }

    /**
     * Both credentials must decrypt to non-empty text; a value that fails decryption becomes empty
     * and counts as no account.
     */
    public boolean hasAccount() {
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword());
    }

    public String getUsername() {
        return decryptFromPreferences(USERNAME);
    }

    public String getPassword() {
        return decryptFromPreferences(PASSWORD);
    }

    /**
     * Returns the stored UDID when one exists. Otherwise it hashes ANDROID_ID with MD5, stores the
     * result and returns it, so later calls and key derivation reuse the stored value instead of
     * hashing again.
     */
    public String getUniqueDeviceId(final Context context) {
        if (contains(UDID)) {
            return getString(UDID);
        } else {
            try {
                final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                final MessageDigest digest = MessageDigest.getInstance("MD5");

                digest.update(androidID.getBytes(), 0, androidID.length());

                // The signum 1 makes the digest a positive number, and toString(16) then gives at
                // most 32 hex digits with no leading zeros.
                String hash = new BigInteger(1, digest.digest()).toString(16); // Hexadecimal

                // verlängert hash durch hash-mehrfach-verkettung auf genau 40 Zeichen
                hash = hash + hash;
                // Example: a 32-digit hash doubled gives 64 characters, and the first 40 are kept,
                // which is the whole hash plus its first 8 digits.
                hash = hash.substring(0, 40);

                set(UDID, hash);

                return hash;
            } catch (final NoSuchAlgorithmException e) {
                // Das sollte nie passieren ;-)
                throw new IllegalStateException();
            }
        }
    }

    public void setNotificationTimestamp(final String timestamp) {
        set(NOTIFICATION_TIMESTAMP, timestamp);
    }

    public String getNotificationTimestamp() {
        return getString(NOTIFICATION_TIMESTAMP);
    }

    public boolean isTrackingEnabled() {
        return getBoolean(TRACKING);
    }

    /**
     * Only ever sets the flag to true; no method here clears it.
     */
    public void setPushPermissionDismissed() {
        set(PUSH_PERMISSION_DISMISSED, true);
    }

    public boolean isPushPermissionDismissed() {
        return getBoolean(PUSH_PERMISSION_DISMISSED, false);
    }

    /**
     * Read-then-write increment that starts from 0, so the first call stores 1.
     */
    public void trackAppStart() {
        set(PUSH_PERMISSION_APP_STARTS, getAppStarts() + 1);
    }

    public int getAppStarts() {
        return getInt(PUSH_PERMISSION_APP_STARTS, 0);
    }

    /**
     * Stores the string form of the cipher text, IV and MAC. When keys are missing or encryption
     * throws, the plain value is stored instead, and decryptFromPreferences later returns it
     * unchanged.
     */
    private void encryptToPreferences(final String key, final String value) {
        String encrypted = value;

        if (keys == null) {
            Timber.w("Failed retrieve secret keys - falling back to clear text");
        } else {
            try {
                encrypted = AesCbcWithIntegrity.encrypt(value, keys).toString();
            } catch (final UnsupportedEncodingException | GeneralSecurityException e) {
                Timber.w("Failed to encrypt value - falling back to clear text");
            }
        }

        set(key, encrypted);
    }

    /**
     * Reverses encryptToPreferences; a null or empty stored value yields an empty string.
     */
    private String decryptFromPreferences(final String key) {
        String decrypted = getString(key);

        if (TextUtils.isEmpty(decrypted)) {
            decrypted = "";
        } else if (keys == null) {
            Timber.w("Failed retrieve secret keys - returning clear text");
        } else {
            try {
                final AesCbcWithIntegrity.CipherTextIvMac cipher = new AesCbcWithIntegrity.CipherTextIvMac(decrypted);

                decrypted = AesCbcWithIntegrity.decryptString(cipher, keys);
            } catch (final IllegalArgumentException e) {
                // A value that does not parse as cipher text, such as one stored by the clear-text
                // fallback, is returned unchanged.
                Timber.w("Failed to parse cipher string - returning clear text");
            } catch (final GeneralSecurityException | UnsupportedEncodingException e) {
                Timber.w("Failed to decrypt value");
                // A value that parses but fails the MAC check or decryption, for instance after
                // the keys changed, becomes an empty string.
                decrypted = "";
            }
        }

        return decrypted;
    }
}
