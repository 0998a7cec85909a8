package heise.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import heise.model.json.Article;
import heise.model.json.Issue;

import java.util.List;

public final class ShareUtils {

    private ShareUtils() {
    }

    /** A plain-text share of the issue: its title as subject, the article titles and the issue's share URL as text. */
    public static Intent getShareIntent(Context context, Issue issue, List<Article> articles) {
        StringBuilder text = new StringBuilder();
        for (Article article : articles) {
            if (!TextUtils.isEmpty(article.getTitle())) text.append(article.getTitle()).append('\n');
        }
        if (!TextUtils.isEmpty(issue.getShareUrl())) text.append('\n').append(issue.getShareUrl());
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, issue.getFailsafeLongTitle())
                .putExtra(Intent.EXTRA_TEXT, text.toString().trim());
    }
}
