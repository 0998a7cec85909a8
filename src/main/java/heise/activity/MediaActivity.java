/*
 * Plays media in a VideoView. createIntent turns a video into a URI, preferring a downloaded file
 * and otherwise using the stream URL for the chosen quality. The second createIntent takes a ready
 * URI string, for example an audio file. onCreate plays whatever URI the intent carries, with a
 * media controller. Any playback error shows a toast and closes the screen.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.Video;
import heise.utils.Preferences;

import java.io.File;

/** Plays a video of an issue (the downloaded file, else its stream in the chosen quality) or an audio file. */
public class MediaActivity extends BasicActivity {

    private static final String EXTRA_URI = "uri";

    public static Intent createIntent(Context context, Video video, Issue issue, Container container, Article article) {
        // A found file wins over streaming. With no file, the 360p URL is used only when the
        // quality preference equals VIDEO_QUALITY_360P, and the 720p URL in every other case.
        File file = ContentManager.getInstance(context).tryFindFile(URIUtils.getVideoFilename(issue, video));
        String url = Preferences.VIDEO_QUALITY_360P.equals(Preferences.getInstance(context).getVideoQuality())
                ? video.getUrl360p() : video.getUrl720p();
        return createIntent(context, file != null ? Uri.fromFile(file).toString() : url, issue, container, article);
    }

    /** @param filename absolute URI of the file */
    public static Intent createIntent(Context context, String filename, Issue issue, Container container, Article article) {
        return new Intent(context, MediaActivity.class).putExtra(EXTRA_URI, filename);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        VideoView video = findViewById(R.id.media_video);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        // Returning true marks the error as handled, so the player's own error dialog is not
        // shown; the toast and finish take its place.
        video.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, R.string.screen_media_error, Toast.LENGTH_LONG).show();
            finish();
            return true;
        });
        // The controller is shown once the media is prepared, so its controls are visible when
        // playback begins.
        video.setOnPreparedListener(player -> controller.show());
        video.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URI)));
        video.start();
    }
}
