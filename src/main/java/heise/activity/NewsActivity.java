/*
 * Lists the application's news entries with their title and publication date. A tap opens the
 * entry's link, with campaign parameters added, through Utils.openExternalLink.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.model.json.Link;
import heise.model.json.StreamEntry;
import heise.utils.Utils;

import java.util.List;

/** All news entries; a tap opens the entry's link. */
public class NewsActivity extends BasicActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, NewsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.kiosk_news_title);

        final List<StreamEntry> news = application.getNews();
        // Lists.transform gives views over the same news list, so row positions match the indices
        // used by the click handler. A missing publication date shows as an empty subtitle.
        showList(Lists.transform(news, StreamEntry::getTitle), Lists.transform(news, e -> Strings.nullToEmpty(e.getPublished())))
                .setOnItemClickListener((parent, view, position, id) -> {
                    Link link = news.get(position).getLink();
                    // Entries without a link, or with an empty URL, ignore the tap.
                    if (link != null && !Strings.isNullOrEmpty(link.getUrl())) {
                        Utils.openExternalLink(this, link.getAbsoluteUrlWithCampaign(application));
                    }
                });
    }
}
