/*
 * Tests the PDF reader: opening it from the pane's page mode, paging, storing the reading
 * position, the app bar's hide and show, and back handling. It also covers teardown while the
 * document is still opening, redirects when an issue has no token, a PDF that fails to open, and
 * moving via the table of contents. It reuses PaneViewActivityTest's helpers. pdf waits for an
 * adapter and a cleared loading flag. tap sends a down and an up at one point, then idles so the
 * tap and the bar animation run. barBottom idles before reading the bar's bottom edge, where 0
 * means hidden.
 */
package heise.activity;

import static heise.activity.PaneViewActivityTest.ID;
import static heise.activity.PaneViewActivityTest.at;
import static heise.activity.PaneViewActivityTest.items;
import static heise.activity.PaneViewActivityTest.list;
import static heise.activity.PaneViewActivityTest.menu;
import static heise.activity.PaneViewActivityTest.next;
import static heise.activity.PaneViewActivityTest.open;
import static heise.activity.PaneViewActivityTest.pane;
import static heise.activity.PaneViewActivityTest.result;
import static heise.activity.PaneViewActivityTest.signIn;
import static heise.activity.PaneViewActivityTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.view.PdfLayoutView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PdfContentActivityTest extends AppTestBase {

    private static PdfContentActivity pdf(Intent intent) {
        PdfContentActivity pdf = open(PdfContentActivity.class, intent);
        waitFor("the PDF", () -> view(pdf).getAdapter() != null && !pdf.isLoading());
        return pdf;
    }

    private static PdfLayoutView view(PdfContentActivity pdf) {
        return pdf.findViewById(R.id.pdf_view);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Down and up at the same point 50 ms apart count as a tap rather than a drag or a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static int barBottom(PdfContentActivity pdf) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return pdf.findViewById(R.id.appbar).getBottom();
    }

    @Test
    public void opensFromThePanePagesThroughAndReturnsThePage() {
        signIn();
        PaneViewActivity pane = pane(PaneViewActivity.createIntent(app(), ID));
        menu(pane, R.id.pane_view_toolbar, R.id.menu_view_mode);
        waitFor("the pages", () -> items(pane).getAdapter().getItemCount() == 4 && !pane.isLoading());
        swipe(items(pane), 1);
        // Position 1 in page mode is page 2, so the reader opens there. currentPageNumber counts
        // from 1, so position 3 gives page 4.
        items(pane).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent request = next(pane);
        PdfContentActivity pdf = pdf(request);
        assertEquals(4, view(pdf).getAdapter().getItemCount());
        assertEquals(2, pdf.currentPageNumber);
        swipe(view(pdf), 3);
        assertEquals(4, pdf.currentPageNumber);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(pdf);
        // onPause stores the reader's page as the issue's reading position.
        assertEquals(4, app().getReadingPosition(ID));

        // the app bar hides itself, a tap shows it, another hides it; back first shows it, then returns the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, barBottom(pdf));
        tap(view(pdf));
        assertTrue(barBottom(pdf) > 0);
        tap(view(pdf));
        assertEquals(0, barBottom(pdf));
        // With the bar hidden, the first back only shows it and keeps the reader open. The second
        // back finishes it, and the page it returns moves the pane to page 4.
        pdf.onBackPressed();
        assertFalse(pdf.isFinishing());
        assertTrue(barBottom(pdf) > 0);
        pdf.onBackPressed();
        result(pane, request, pdf);
        at(pane, "Page 4");
    }

    @Test
    public void leavingWhileThePdfOpensClosesItAfterTheBackgroundWork() {
        signIn();
        List<Runnable> work = new CopyOnWriteArrayList<>();
        // AsyncTask work is collected instead of run, so the opening stays pending until the
        // activity is destroyed. The test passes if running it afterwards and idling throws
        // nothing.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        ActivityController<PdfContentActivity> pdf = Robolectric.buildActivity(PdfContentActivity.class, PdfContentActivity.createIntent(app(), ID, 1)).setup();
        waitFor("the opening", () -> !work.isEmpty());
        pdf.pause().stop().destroy();
        work.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTokenOrWithWrongPasswordItClosesAndAContentsPickOpensItsPlace() throws Exception {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hviap-tr://showpdfpage?issueid=tr_2026_s1&pageid=2"));
        // The link resolves to the PDF reader for the special issue, which has no token. The
        // reader finishes and starts the pane as a proxy at page 2.
        PdfContentActivity special = open(PdfContentActivity.class, link.setComponent(link.resolveActivity(app().getPackageManager())));
        waitFor("the proxy", special::isFinishing);
        Intent proxy = next(special);
        assertEquals(PaneViewActivity.class.getName(), proxy.getComponent().getClassName());
        assertEquals(2, proxy.getIntExtra("page", 0));
        assertTrue(proxy.getBooleanExtra(PaneViewActivity.EXTRA_IS_PROXY, false));

        // Saves a one-page PDF protected with passwords the reader does not supply, in the
        // download location of an owned issue's PDF. Opening it fails, the reader finishes, and
        // the toast shows the open error formatted with -3.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.protect(new StandardProtectionPolicy("wrong", "wrong", new AccessPermission()));
            document.save(ContentManager.getInstance(app()).getDownloadFile(URIUtils.getPdfFilename(app().getIssue("tr_2026_10"))));
        }
        PdfContentActivity wrong = open(PdfContentActivity.class, PdfContentActivity.createIntent(app(), "tr_2026_10", 1));
        waitFor("the error", wrong::isFinishing);
        assertEquals(wrong.getString(R.string.pdfcontent_open_error, -3), ShadowToast.getTextOfLatestToast());

        PdfContentActivity pdf = pdf(PdfContentActivity.createIntent(app(), ID, 1));
        menu(pdf, R.id.toolbar, R.id.menu_toc);
        Intent request = next(pdf);
        TocActivity toc = open(TocActivity.class, request);
        // Opened at page 1, the table of contents checks row 0. Picking row 2 finishes this reader
        // and starts a new one at page 3.
        assertEquals(0, list(toc, 4).getCheckedItemPosition());
        list(toc, 4).performItemClick(null, 2, 2);
        result(pdf, request, toc);
        assertTrue(pdf.isFinishing());
        Intent page = next(pdf);
        assertEquals(PdfContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra("page", 0));
    }
}
