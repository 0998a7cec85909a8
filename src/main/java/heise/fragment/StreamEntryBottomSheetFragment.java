/*
 * Base for fragments that show a news entry in a bottom sheet with its title and two actions: open
 * the link externally, or share it through a chooser. The URL, with campaign parameters, is built
 * once before the sheet is shown. Both actions are disabled when the entry has no link.
 */
package heise.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.heise.ct.magazin.R;

import heise.model.json.Link;
import heise.model.json.StreamEntry;
import heise.utils.Utils;

/** A fragment that offers a news entry in a bottom sheet: open its link or share it. */
public class StreamEntryBottomSheetFragment extends EventBusFragment {

    protected void showBottomSheet(StreamEntry entry) {
        final Link link = entry.getLink();
        // Null when the entry has no link, which disables both buttons below.
        final String url = link != null ? link.getAbsoluteUrlWithCampaign(requireContext()) : null;
        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        // Inflated without a parent, because setContentView on the dialog supplies the container.
        View view = getLayoutInflater().inflate(R.layout.dialog_stream_entry, null);

        ((TextView) view.findViewById(R.id.stream_entry_title)).setText(entry.getTitle());
        View open = view.findViewById(R.id.stream_entry_open);
        View share = view.findViewById(R.id.stream_entry_share);
        open.setEnabled(url != null);
        share.setEnabled(url != null);
        open.setOnClickListener(v -> {
            dialog.dismiss();
            Utils.openExternalLink(requireActivity(), url);
        });
        share.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, entry.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, url);
            // A null title lets the chooser show its default title.
            startActivity(Intent.createChooser(intent, null));
        });

        dialog.setContentView(view);
        dialog.show();
    }
}
