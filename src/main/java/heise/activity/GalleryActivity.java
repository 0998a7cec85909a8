package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import de.heise.ct.magazin.R;

import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;

import java.util.ArrayList;
import java.util.List;

/** Pictures of an article, swiped one by one, with their captions. */
public class GalleryActivity extends BasicActivity {

    private static final String EXTRA_FILENAMES = "filenames";
    private static final String EXTRA_CAPTIONS = "captions";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_TITLE = "title";

    /** @param filenames absolute file URIs of the pictures */
    public static Intent createIntent(Context context, List<String> filenames, List<String> captions, int initialPosition,
                                      String title, Issue issue, Container container, Article article) {
        return new Intent(context, GalleryActivity.class)
                .putStringArrayListExtra(EXTRA_FILENAMES, new ArrayList<>(filenames))
                .putStringArrayListExtra(EXTRA_CAPTIONS, new ArrayList<>(captions))
                .putExtra(EXTRA_POSITION, initialPosition)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        initActionBar(findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setActionBarTitle(title != null ? title : "");

        final List<String> filenames = getIntent().getStringArrayListExtra(EXTRA_FILENAMES);
        final List<String> captions = getIntent().getStringArrayListExtra(EXTRA_CAPTIONS);
        final TextView caption = findViewById(R.id.gallery_caption);
        ViewPager2 pager = findViewById(R.id.gallery_pager);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Glide.with(GalleryActivity.this).load(filenames.get(position)).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return filenames.size();
            }
        });
        ViewPager2.OnPageChangeCallback showCaption = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                caption.setText(position < captions.size() ? captions.get(position) : "");
            }
        };
        int start = getIntent().getIntExtra(EXTRA_POSITION, 0);
        pager.setCurrentItem(start, false);
        showCaption.onPageSelected(start);
        pager.registerOnPageChangeCallback(showCaption);
    }
}
