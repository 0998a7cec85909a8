package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.heise.ct.magazin.R;

import heise.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsAndFillsTheKiosk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForStart();
        waitFor("the kiosk", () -> activity.findViewById(R.id.kiosk_normal_list) != null
                && ((RecyclerView) activity.findViewById(R.id.kiosk_normal_list)).getAdapter().getItemCount() > 0);

        assertTrue(app().isInitialized());
        assertEquals(4, app().getIssues().size());
        assertNotNull(app().getKiosk());
        TextView title = activity.findViewById(R.id.kiosk_highlight_title);
        assertEquals(activity.getString(R.string.kiosk_highlight), title.getText().toString());
        // normal issues: 12, 11, 10; the special one has its own row
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.kiosk_normal_list)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.kiosk_special_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kiosk_special_list).getVisibility());
    }
}
