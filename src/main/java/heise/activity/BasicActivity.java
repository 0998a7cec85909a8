package heise.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/** Base of every screen: holds the application; on the EventBus from onCreate to onDestroy. */
public class BasicActivity extends AppCompatActivity {

    protected HeiseApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (HeiseApplication) getApplication();
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // The class has no @Subscribe method.
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /** Sets the toolbar as action bar with an up button that goes back. */
    protected void initActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setActionBarTitle(int title) {
        getSupportActionBar().setTitle(title);
    }

    protected void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Fills the list of layout activity_list with two-line rows; the empty text shows for no rows. */
    protected ListView showList(List<String> titles, List<String> texts) {
        ListView list = findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_2, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(texts.get(position));
                return view;
            }
        });
        findViewById(R.id.list_empty).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
        return list;
    }
}
