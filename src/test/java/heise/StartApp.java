/*
 * Runs a single test that builds and starts the main activity, then spins the main looper in 50 ms
 * steps for a fixed time of real time. The time is 15 seconds unless the start.seconds system
 * property sets another. It then walks the visible view tree printing each non-empty text and
 * draws the decor view into a PNG file. It asserts nothing; its output is the printed text and the
 * image.
 */
package heise;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import heise.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, against the backend stand-in (README: mvn -B test -Dtest=StartApp):
 * opens the launcher, lets it run, prints the text on screen and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + server.getBase());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // For example, -Dstart.seconds=30 gives 30000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads time to run, since idleFor only advances the
            // looper's clock.
            Thread.sleep(50);
        }
        View root = controller.get().getWindow().getDecorView();
        System.out.println("--- on screen ---");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // Creates the target directory if missing; each run overwrites the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, since isShown is false when the view or any
        // ancestor is not visible. Texts print depth-first in child order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
