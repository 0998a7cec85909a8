package heise.model.json;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import heise.content.ContentManager;
import heise.content.DatabaseManager;
import heise.utils.ModelPrinter;
import heise.utils.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue implements Parcelable {
    /**
     * These values are stored per issue through DatabaseManager, so changing them changes how
     * saved view modes are read back.
     */
    public static final int VIEW_MODE_HTML = 0;
    public static final int VIEW_MODE_PDF = 1;

    /**
     * PDF state uses only NOTHING and COMPLETE, while metadata, HTML and video also use PARTIALLY.
     */
    public enum LoadingState {
        NOTHING,
        PARTIALLY,
        COMPLETE,
    }

    public interface LoadingStateCalculationCallback {
        void loadingStateReady(Issue issue, LoadingState loadingState);
    }

    private String aboToken;
    private String evt;
    private int numPages;
    private String numIssue;
    private String title;
    private String longTitle;
    private String cover;
    private int dvdDownloadForm;
    private int videoSize180p;
    private int videoSize270p;
    private int videoSize360p;
    private int videoSize720p;
    private int free;
    private int size;
    private int sizeLowRes;
    private String highlightLink;
    private String highlightText;
    private List<Highlight> highlights;
    private int html5;
    private int htmlSize;
    private int htmlSizeLowRes;
    private String id;
    private int year;
    private int withDataMedia;
    private int withIso;
    private String pdfFile;
    private int pdfSize;
    private String productId;
    private int special;
    private int startPage;
    private String shareTweet;
    private String shareUrl;
    private String price;

    private LoadingState loadingStateMetadata;
    private LoadingState loadingStateHtml;
    private LoadingState loadingStatePdf;
    private LoadingState loadingStateVideo;
    private boolean isLoadingStateValid;

    @SuppressWarnings("WeakerAccess")
    public Issue() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read onto the wrong value.
     */
    protected Issue(Parcel in) {
        this.aboToken = in.readString();
        this.evt = in.readString();
        this.numPages = in.readInt();
        this.numIssue = in.readString();
        this.title = in.readString();
        this.longTitle = in.readString();
        this.cover = in.readString();
        this.dvdDownloadForm = in.readInt();
        this.videoSize180p = in.readInt();
        this.videoSize270p = in.readInt();
        this.videoSize360p = in.readInt();
        this.videoSize720p = in.readInt();
        this.free = in.readInt();
        this.size = in.readInt();
        this.sizeLowRes = in.readInt();
        this.highlightLink = in.readString();
        this.highlightText = in.readString();
        // A flag byte comes before the list so that null survives the round trip, since 0x00 means
        // null and 0x01 means a list follows. An empty list comes back as an empty list, not null.
        if (in.readByte() == 0x01) {
            this.highlights = new ArrayList<>();
            in.readList(this.highlights, Highlight.class.getClassLoader());
        } else {
            this.highlights = null;
        }
        this.html5 = in.readInt();
        this.htmlSize = in.readInt();
        this.htmlSizeLowRes = in.readInt();
        this.id = in.readString();
        this.year = in.readInt();
        this.withDataMedia = in.readInt();
        this.withIso = in.readInt();
        this.pdfFile = in.readString();
        this.pdfSize = in.readInt();
        this.productId = in.readString();
        this.special = in.readInt();
        this.startPage = in.readInt();
        this.shareTweet = in.readString();
        this.shareUrl = in.readString();
        // Price is parcelled even though JSON ignores it. The loading-state fields and
        // isLoadingStateValid are not parcelled, so an unparcelled copy starts with null states
        // and must run updateStates again.
        this.price = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aboToken);
        dest.writeString(evt);
        dest.writeInt(numPages);
        dest.writeString(numIssue);
        dest.writeString(title);
        dest.writeString(longTitle);
        dest.writeString(cover);
        dest.writeInt(dvdDownloadForm);
        dest.writeInt(videoSize180p);
        dest.writeInt(videoSize270p);
        dest.writeInt(videoSize360p);
        dest.writeInt(videoSize720p);
        dest.writeInt(free);
        dest.writeInt(size);
        dest.writeInt(sizeLowRes);
        dest.writeString(highlightLink);
        dest.writeString(highlightText);
        // The flag byte must match the check in the Parcel constructor.
        if (highlights == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(highlights);

        }
        dest.writeInt(html5);
        dest.writeInt(htmlSize);
        dest.writeInt(htmlSizeLowRes);
        dest.writeString(id);
        dest.writeInt(year);
        dest.writeInt(withDataMedia);
        dest.writeInt(withIso);
        dest.writeString(pdfFile);
        dest.writeInt(pdfSize);
        dest.writeString(productId);
        dest.writeInt(special);
        dest.writeInt(startPage);
        dest.writeString(shareTweet);
        dest.writeString(shareUrl);
        dest.writeString(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    /**
     * Gets the ABO token that was once used for the issue. Can be
     * empty, so be warned.
     * @return The abo token attached to this issue to be used for downloads
     */
    @JsonProperty("abo_token")
    @Deprecated
    public String getAboToken() {
        return aboToken;
    }

    /**
     * Sets the ABO token of this issue
     * @param aboToken The abo token
     */
    @JsonProperty("abo_token")
    public void setAboToken(String aboToken) {
        this.aboToken = aboToken;
    }

    @JsonProperty("app_evt")
    public String getEvt() {
        return evt;
    }

    @JsonProperty("app_evt")
    public void setEvt(String evt) {
        this.evt = evt;
    }

    /**
     * Contains the number of pages in the issue unit
     * @return Number of pages
     */
    @JsonProperty("anzahl_seiten")
    public int getNumPages() {
        return numPages;
    }

    @JsonProperty("anzahl_seiten")
    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /**
     * Contains the issue number
     * @return Issue number
     */
    @JsonProperty("ausgabe")
    public String getNumIssue() {
        return numIssue;
    }

    @JsonProperty("ausgabe")
    public void setNumIssue(String numIssue) {
        this.numIssue = numIssue;
    }

    /**
     * Contains a short version of the issue title
     * @return Short title
     */
    @JsonProperty("beschreibung")
    public String getTitle() {
        return title;
    }

    @JsonProperty("beschreibung")
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * If it exists, contains a long version of the issue title
     * @return May be empty, or a long version of the issue title
     */
    @JsonProperty("beschreibung_lang")
    public String getLongTitle() {
        return longTitle;
    }

    @JsonProperty("beschreibung_lang")
    public void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    /**
     * Contains the cover image file name
     * @return Cover file name
     */
    @JsonProperty("deckblatt")
    public String getCover() {
        return cover;
    }

    @JsonProperty("deckblatt")
    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * If this is 1, a DVD download form exists for this issue
     * @return Did a download form exist for this issue?
     */
    @JsonProperty("dvd_dl_formular")
    protected int getDvdDownloadForm() {
        return dvdDownloadForm;
    }

    @JsonProperty("dvd_dl_formular")
    protected void setDvdDownloadForm(int dvdDownloadForm) {
        this.dvdDownloadForm = dvdDownloadForm;
    }

    /**
     * Contains the total video size in 180 pixel resolution
     * @return Video size (when there are multiple video files, the total size)
     */
    @JsonProperty("gesamt_groesse_180p")
    public int getVideoSize180p() {
        return videoSize180p;
    }

    @JsonProperty("gesamt_groesse_180p")
    public void setVideoSize180p(int videoSize180p) {
        this.videoSize180p = videoSize180p;
    }

    /**
     * Contains the total video size in 270 pixel resolution
     * @return Video size (when there are multiple video files, the total size)
     */
    @JsonProperty("gesamt_groesse_270p")
    public int getVideoSize270p() {
        return videoSize270p;
    }

    @JsonProperty("gesamt_groesse_270p")
    public void setVideoSize270p(int videoSize270p) {
        this.videoSize270p = videoSize270p;
    }

    /**
     * Contains the total video size in 360 pixel resolution
     * @return Video size (when there are multiple video files, the total size)
     */
    @JsonProperty("gesamt_groesse_360p")
    public int getVideoSize360p() {
        return videoSize360p;
    }

    @JsonProperty("gesamt_groesse_360p")
    public void setVideoSize360p(int videoSize360p) {
        this.videoSize360p = videoSize360p;
    }

    /**
     * Contains the total video size in 720 pixel resolution
     * @return Video size (when there are multiple video files, the total size)
     */
    @JsonProperty("gesamt_groesse_720p")
    public int getVideoSize720p() {
        return videoSize720p;
    }

    @JsonProperty("gesamt_groesse_720p")
    public void setVideoSize720p(int videoSize720p) {
        this.videoSize720p = videoSize720p;
    }

    /**
     * Is this a free issue? Integer because the JSON type is integer.
     * @return 1 if can be downloaded for free
     */
    @JsonProperty("gratis")
    protected int getFree() {
        return free;
    }

    @JsonProperty("gratis")
    protected void setFree(int free) {
        this.free = free;
    }

    /**
     * Contains the total file size
     * @return File size
     */
    @JsonProperty("groesse")
    public int getSize() {
        return size;
    }

    @JsonProperty("groesse")
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Contains the total low-res file size
     * @return File size
     */
    @JsonProperty("groesse_lowres")
    public int getSizeLowRes() {
        return sizeLowRes;
    }

    @JsonProperty("groesse_lowres")
    public void setSizeLowRes(int sizeLowRes) {
        this.sizeLowRes = sizeLowRes;
    }

    /**
     * Contains the highlight link of the issue
     * @return URL or empty
     */
    @JsonProperty("highlight_link")
    public String getHighlightLink() {
        return highlightLink;
    }

    @JsonProperty("highlight_link")
    public void setHighlightLink(String highlightLink) {
        this.highlightLink = highlightLink;
    }

    /**
     * Contains the highlight text of the issue
     * @return text or empty
     */
    @JsonProperty("highlight_text")
    public String getHighlightText() {
        return highlightText;
    }

    @JsonProperty("highlight_text")
    public void setHighlightText(String highlightText) {
        this.highlightText = highlightText;
    }

    /**
     * Contains list of all highlights included in the issue
     * @return List with items
     */
    @JsonProperty("highlights")
    public List<Highlight> getHighlights() {
        return highlights;
    }

    @JsonProperty("highlights")
    public void setHighlights(List<Highlight> highlights) {
        this.highlights = highlights;
    }

    /**
     * If this is 1, this issue has an HTML5 version
     * @return 1 if HTML5 version exists
     */
    @JsonProperty("html5")
    protected int getHtml5() {
        return html5;
    }

    @JsonProperty("html5")
    protected void setHtml5(int html5) {
        this.html5 = html5;
    }

    /**
     * Contains the size of the HTML data in bytes
     * @return File size or 0 if there is no HTML
     */
    @JsonProperty("html_groesse")
    public int getHtmlSize() {
        return htmlSize;
    }

    @JsonProperty("html_groesse")
    public void setHtmlSize(int htmlSize) {
        this.htmlSize = htmlSize;
    }

    /**
     * Contains the size of low-res HTML data in bytes
     * @return File size or 0 if there is no HTML lowres
     */
    @JsonProperty("html_groesse_lowres")
    public int getHtmlSizeLowRes() {
        return htmlSizeLowRes;
    }

    @JsonProperty("html_groesse_lowres")
    public void setHtmlSizeLowRes(int htmlSizeLowRes) {
        this.htmlSizeLowRes = htmlSizeLowRes;
    }

    /**
     * Contains the server-side issue ID
     * @return Issue ID
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Contains the year this issue was published
     * @return Year
     */
    @JsonProperty("jahr")
    public int getYear() {
        return year;
    }

    @JsonProperty("jahr")
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * If this is 1, the heft has data media / software
     * @return 1 if heft has software included
     */
    @JsonProperty("mit_datentraeger")
    public int getWithDataMedia() {
        return withDataMedia;
    }

    @JsonProperty("mit_datentraeger")
    public void setWithDataMedia(int withDataMedia) {
        this.withDataMedia = withDataMedia;
    }

    /**
     * If this is 1, the heft has an ISO image to download
     * @return 1 if there is an ISO image
     */
    @JsonProperty("mit_iso")
    public int getWithIso() {
        return withIso;
    }

    @JsonProperty("mit_iso")
    public void setWithIso(int withIso) {
        this.withIso = withIso;
    }

    /**
     * Contains the encoded URL to the PDF
     * @return Contains the encoded URL to the PDF
     */
    @JsonProperty("pdf_crypted")
    public String getPdfFile() {
        return pdfFile;
    }

    @JsonProperty("pdf_crypted")
    public void setPdfFile(String pdfFile) {
        this.pdfFile = pdfFile;
    }

    /**
     * Contains the size of the PDF
     * @return Size of PDF
     */
    @JsonProperty("pdf_groesse")
    public int getPdfSize() {
        return pdfSize;
    }

    @JsonProperty("pdf_groesse")
    public void setPdfSize(int pdfSize) {
        this.pdfSize = pdfSize;
    }

    /**
     * Contains the product ID of the issue unit
     * @return Product ID
     */
    @JsonProperty("produkt_id")
    public String getProductId() {
        return productId;
    }

    @JsonProperty("produkt_id")
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * If this is 1, this is a Sonderheft.
     * @return 1 if the heft is a Sonderheft
     */
    @JsonProperty("sonderheft")
    protected int getSpecial() {
        return special;
    }

    @JsonProperty("sonderheft")
    public void setSpecial(int special) {
        this.special = special;
    }

    /**
     * Contains the start page for the PDF file
     * @return Start page
     */
    @JsonProperty("startseite")
    public int getStartPage() {
        return startPage;
    }

    @JsonProperty("startseite")
    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    /**
     * Contains the URL to share the heft on twitter
     * @return Url or empty
     */
    @JsonProperty("teilen_tweet")
    public String getShareTweet() {
        return shareTweet;
    }

    @JsonProperty("teilen_tweet")
    public void setShareTweet(String shareTweet) {
        this.shareTweet = shareTweet;
    }

    /**
     * Contains the url to share the issue
     * @return Url or empty
     */
    @JsonProperty("teilen_url")
    public String getShareUrl() {
        return shareUrl;
    }

    @JsonProperty("teilen_url")
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Not from JSON, but local to provide access to most recent known price.
     * @return Most recent price, or empty string
     */
    @JsonIgnore
    public String getPrice() {
        // Never returns null. A null or empty stored price both come back as "".
        return TextUtils.isEmpty(price) ? "" : price;
    }

    /**
     * Not from JSON, but local to store price. May be empty.
     * @param price Price
     */
    @JsonIgnore
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Does this issue unit have a valid abo token?
     * @return True if issue is purchased or downloaded with abo token
     */
    @JsonIgnore
    public boolean hasToken() {
        // Unlike hasVerifiedToken, this also accepts a token saved locally in the database, so it
        // may read storage.
        return !TextUtils.isEmpty(getToken());
    }
    /**
     * Does this issue unit have an abo token set on the object itself?
     * @return True if the issue's own abo token is not empty
     */
    @JsonIgnore
    public boolean hasVerifiedToken() {
        return !TextUtils.isEmpty(aboToken);
    }

    /**
     * Returns the abo token of this issue, or the locally saved one if the issue has none.
     * @return Abo token of this issue or the locally saved abo token
     */
    @JsonIgnore
    public String getToken() {
        // An empty token on the issue counts as missing, and the locally stored token is used
        // instead.
        if (TextUtils.isEmpty(aboToken)) {
            return DatabaseManager.getInstance(null).getToken(this);
        } else {
            return aboToken;
        }
    }

    /**
     * Is there an ISO image available for download?
     * @return True if ISO image is available for download.
     */
    @JsonIgnore
    public boolean hasIsoImage() {
        // Only the value 1 counts as true. Any other integer from the JSON means false. The same
        // holds for isFree, isSpecial and isHtml5.
        return withIso == 1;
    }

    /**
     * Is this a free issue?
     * @return True if this heft is a free heft
     */
    @JsonIgnore
    public boolean isFree() {
        return free == 1;
    }

    /**
     * @return True if the issue may be downloaded and read: it has a token or is free
     */
    @JsonIgnore
    public boolean isAccessible() {
        return hasToken() || isFree();
    }

    /**
     * This heft is a Sonderheft.
     * @return True if it is a Sonderheft
     */
    @JsonIgnore
    public boolean isSpecial() {
        return special == 1;
    }

    /**
     * Is there an HTML5 version of this issue?
     * @return True if HTML5 is available
     */
    @JsonIgnore
    public boolean isHtml5() {
        return html5 == 1;
    }

    /**
     * Gets the long version of the title or computes a long title from the short one
     * @return The long title
     */
    @JsonIgnore
    public String getFailsafeLongTitle() {
        if (TextUtils.isEmpty(longTitle)) {
            // Here title must be non-null, otherwise this throws. A title that already starts with
            // the prefix is returned unchanged, so the prefix is never doubled. For example
            // "5/2016" becomes "Technology Review 5/2016".
            if (title.startsWith("Technology Review")) {
                return title;
            } else {
                return "Technology Review " + title;
            }
        } else {
            return longTitle;
        }
    }

    /**
     * Checks the JSON to "know" if the issue has any videos attached. Does not check
     * the existence of the files.
     * @return True if videos are declared to be attached
     */
    public boolean hasVideos() {
        return getVideoSize() > 0;
    }

    /**
     * Retrieves the size of videos attached to the issue in the preferred quality.
     * @return Size of videos, otherwise zero
     */
    @JsonIgnore
    public int getVideoSize() {
        // Both "1" and any other value select 720p and only "2" selects 360p. The 180p and 270p
        // sizes are never used here. Because of this, hasVideos also depends on the user's quality
        // preference.
        switch(Preferences.getInstance(null).getVideoQuality()) {
            case "1": return getVideoSize720p();
            case "2": return getVideoSize360p();
            default: return getVideoSize720p();
        }
    }

    /**
     * Nicely formatted title for notification messages
     * @return String to display in message
     */
    @JsonIgnore
    public String getNotificationTitle() {
        return !TextUtils.isEmpty(getLongTitle()) ? getLongTitle() : getTitle();
    }

    /**
     * Updates the state of cached data for the issue to catch changes in state of cached data. This has to
     * happen in a background thread and the callback is informed in the UI thread so that GUI functions
     * can be called.
     * @param callback Callback informed when the loading state is ready
     */
    @JsonIgnore
    public void updateStates(Context context, LoadingStateCalculationCallback callback) {
        // A valid cached state answers at once, on the caller's thread, without touching storage.
        // Only the recomputing path delivers on the main thread.
        if (isLoadingStateValid) {
            Timber.d("Loading state for issue %s is still valid", getId());
            if (callback != null) {
                callback.loadingStateReady(Issue.this, getLoadingState());
            }
            return;
        }

        // Runs on a new worker thread and writes the state fields from there. Callers read them
        // only once the callback fires.
        Runnable getStatesRunnable = () -> {
            final ContentManager contentManager = ContentManager.getInstance(context);
            final Preferences preferences = Preferences.getInstance();
            if (contentManager.isIssueMetaLoaded(this)) {
                // HTML counts toward metadata completeness only when the user wants HTML and the
                // issue has an HTML5 version. PDF counts whenever the user wants it, or when no
                // HTML5 version exists and PDF is the only format. isIssueDownloadComplete uses
                // the same two rules.
                final boolean downloadHtml = preferences.downloadHtml() && isHtml5();
                final boolean downloadPdf = preferences.downloadPdf() || !isHtml5();
                if (contentManager.isIssueMetadataComplete(Issue.this, downloadHtml, downloadPdf)) {
                    loadingStateMetadata = LoadingState.COMPLETE;
                } else {
                    loadingStateMetadata = LoadingState.PARTIALLY;
                }
            } else {
                loadingStateMetadata = LoadingState.NOTHING;
            }
            try {
                // When no metadata then everything from other content fragments doesn't exist as well
                if (loadingStateMetadata == LoadingState.NOTHING) {
                    loadingStateHtml = LoadingState.NOTHING;
                    loadingStatePdf = LoadingState.NOTHING;
                    loadingStateVideo = LoadingState.NOTHING;
                } else {
                    final IssueMeta meta = contentManager.getIssueMeta(Issue.this);
                    // Metadata was reported as present, so a null meta here is treated as an error
                    // and handled by the catch below.
                    Preconditions.checkNotNull(meta);
                    if (contentManager.isIssueHtmlComplete(Issue.this, meta)) {
                        loadingStateHtml = LoadingState.COMPLETE;
                    } else if (contentManager.isIssueHtmlPartiallyLoaded(Issue.this)) {
                        loadingStateHtml = LoadingState.PARTIALLY;
                    } else {
                        loadingStateHtml = LoadingState.NOTHING;
                    }

                    // PDF has no partial state; anything short of complete is NOTHING.
                    if (contentManager.isIssuePdfComplete(Issue.this)) {
                        loadingStatePdf = LoadingState.COMPLETE;
                    } else {
                        loadingStatePdf = LoadingState.NOTHING;
                    }

                    if (contentManager.isIssueVideoComplete(Issue.this, meta)) {
                        loadingStateVideo = LoadingState.COMPLETE;
                    } else if (contentManager.isIssueVideoPartiallyLoaded(Issue.this)) {
                        loadingStateVideo = LoadingState.PARTIALLY;
                    } else {
                        loadingStateVideo = LoadingState.NOTHING;
                    }
                }
                Timber.d("Loading states for issue %s: metadata: %s, html: %s, pdf: %s, video: %s",
                        getId(),
                        Issue.this.loadingStateMetadata,
                        Issue.this.loadingStateHtml,
                        Issue.this.loadingStatePdf,
                        Issue.this.loadingStateVideo);
                Timber.d("Updated loading state for issue %s - %s", getId(), getLoadingState());
                // The state is marked valid only after every part was computed without an
                // exception. A failed run leaves it invalid, so the next call recomputes.
                isLoadingStateValid = true;
            } catch (Exception e) {
                // On failure the metadata state keeps its computed value and the content states
                // drop to NOTHING. The callback still fires with that result.
                e.printStackTrace();
                loadingStateHtml = LoadingState.NOTHING;
                loadingStatePdf = LoadingState.NOTHING;
                loadingStateVideo = LoadingState.NOTHING;
            }
            // Call UI callback for change
            if (callback != null) {
                // Posted to the main looper so the callback may touch views.
                new Handler(Looper.getMainLooper()).post(() -> callback.loadingStateReady(Issue.this, getLoadingState()));
            }
        };
        new Thread(getStatesRunnable).start();
    }

    /**
     * Forces the next updateStates call to recompute instead of returning the cached result.
     */
    public void invalidateLoadingState() {
        isLoadingStateValid = false;
    }

    /**
     * Checks if under the current preferences all data is downloaded
     * @return True if the entire accessible data is on the device
     */
    @JsonIgnore
    public boolean isIssueDownloadComplete() {
        final Preferences preferences = Preferences.getInstance(null);
        // Collecting the states into a set reduces "all equal" to a size check. Metadata is always
        // included, and each content state only when the preferences and the issue make it
        // relevant. Example: {COMPLETE, PARTIALLY} has size 2, so the result is false.
        final HashSet<LoadingState> states = Sets.newHashSet();
        states.add(loadingStateMetadata);
        if (preferences.downloadHtml() && isHtml5()) {
            states.add(loadingStateHtml);
        }
        if (preferences.downloadPdf() || !isHtml5()) {
            states.add(loadingStatePdf);
        }
        if (preferences.downloadVideo() && hasVideos()) {
            states.add(loadingStateVideo);
        }
        // Before updateStates has run the states are null, so the set never holds only COMPLETE
        // and the result is false.
        return (states.size() == 1) && states.contains(LoadingState.COMPLETE);
    }

    @JsonIgnore
    public boolean isOnlyMetadataDownloaded() {
        // Metadata is left out, so this is also true when nothing at all is on the device.
        final HashSet<LoadingState> states = Sets.newHashSet();
        states.add(loadingStateHtml);
        states.add(loadingStatePdf);
        states.add(loadingStateVideo);
        return (states.size() == 1) && states.contains(LoadingState.NOTHING);
    }

    @JsonIgnore
    public boolean isNothingDownloaded() {
        final HashSet<LoadingState> states = Sets.newHashSet();
        states.add(loadingStateHtml);
        states.add(loadingStatePdf);
        states.add(loadingStateVideo);
        states.add(loadingStateMetadata);
        return (states.size() == 1) && states.contains(LoadingState.NOTHING);
    }

    /**
     * Calculates, based on preferences, whether or not the entire issue data is downloaded.
     * @return Loading state
     */
    @JsonIgnore
    public LoadingState getLoadingState() {
        // The order matters: completeness is checked first. Anything neither complete nor free of
        // content counts as PARTIALLY, including an issue whose states are still null because
        // updateStates has not run.
        if (isIssueDownloadComplete()) {
            return LoadingState.COMPLETE;
        } else if (this.isOnlyMetadataDownloaded()) {
            return LoadingState.NOTHING;
        } else {
            return LoadingState.PARTIALLY;
        }
    }

    /**
     * Returns the loading state of metadata, as computed by {@link #updateStates(Context, LoadingStateCalculationCallback)}
     * @return NOTHING if not loaded at all; PARTIALLY if partly loaded; COMPLETE if all data is available
     */
    @JsonIgnore
    public LoadingState getLoadingStateMetadata() {
        return loadingStateMetadata;
    }

    /**
     * Returns the loading state of HTML data, as computed by {@link #updateStates(Context, LoadingStateCalculationCallback)}
     * @return NOTHING if not loaded at all; PARTIALLY if partly loaded; COMPLETE if all data is available
     */
    @JsonIgnore
    public LoadingState getLoadingStateHtml() {
        return loadingStateHtml;
    }

    /**
     * Returns the loading state of PDF data, as computed by {@link #updateStates(Context, LoadingStateCalculationCallback)}
     * @return NOTHING if not loaded at all; COMPLETE if all data is available
     */
    @JsonIgnore
    public LoadingState getLoadingStatePdf() {
        return loadingStatePdf;
    }

    /**
     * Returns the loading state of video data, as computed by {@link #updateStates(Context, LoadingStateCalculationCallback)}
     * @return NOTHING if not loaded at all; PARTIALLY if partly loaded; COMPLETE if all data is available
     */
    @JsonIgnore
    public LoadingState getLoadingStateVideo() {
        return loadingStateVideo;
    }

    /**
     * Takes the filename of the PDF on the server and returns /home/xyz.pdf as xyz.pdf
     * @return the cleaned PDF file name referenced on the server
     */
    @JsonIgnore
    public String getCleanedPdfFilename() {
        // String.split takes a regex, so the separator is quoted to match a literal slash. A name
        // without a slash is returned whole. Trailing empty parts are dropped, so "a/b/" yields
        // "b". The PDF file must be non-null.
        final String[] split = getPdfFile().split(Pattern.quote("/"));
        return split[split.length - 1];
    }

    /**
     * Clears the view mode for this issue and returns to original
     */
    @JsonIgnore
    public void clearViewMode() {
        DatabaseManager.getInstance(null).setViewMode(this, null);
    }

    /**
     * Sets the view mode of the issue
     * @param selectedViewMode HTML or PDF
     */
    @JsonIgnore
    public void setViewMode(int selectedViewMode) {
        // An issue without an HTML5 version is always stored as PDF, whatever mode was requested.
        DatabaseManager.getInstance(null).setViewMode(this, isHtml5() ? selectedViewMode : VIEW_MODE_PDF);
    }

    /**
     * Gets the current view mode
     * @return HTML or PDF, depending
     */
    @JsonIgnore
    public int getViewMode() {
        final Integer viewModeFlag = DatabaseManager.getInstance(null).getViewMode(this);
        // With nothing stored for this issue, the view mode falls back to HTML only if the user
        // downloads HTML and the issue has HTML5, and to PDF otherwise.
        if (viewModeFlag == null) {
            return Preferences.getInstance().downloadHtml() && isHtml5() ? VIEW_MODE_HTML : VIEW_MODE_PDF;
        }

        return viewModeFlag;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            Issue issue = (Issue) o;
            // Identity is the pair of abo token and id. The same id with and without a token gives
            // two unequal issues.
            return Objects.equal(aboToken, issue.aboToken) && Objects.equal(id, issue.id);
        }
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // Must use the same fields as equals. Changing aboToken or id on an issue held in a
        // hash-based collection leaves it in the wrong bucket.
        return Objects.hashCode(aboToken, id);
    }
}
