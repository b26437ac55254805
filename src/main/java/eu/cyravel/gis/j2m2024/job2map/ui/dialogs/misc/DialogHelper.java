/*
 * Builds a read-only alert dialog that reports the feature count for one map layer. The layer's
 * legend name and layer name become the title and subtitle. The container's result object is read
 * as a pair of strings that holds the total count and the matched count. The match row and the
 * query row are filled in only when the matched count is not "-1".
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFeatureCountContainer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

public class DialogHelper {

    public static AlertDialog getFeatureCountDialog(Activity activity, JFeatureCountContainer jFeatureCountContainer) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(activity);
        builder.setTitle(jFeatureCountContainer.getjMapLayer().getLegendName());
        builder.setTitleSubtitle(jFeatureCountContainer.getjMapLayer().getLayerName());
        // @formatter:off
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.alertdialog_featurecount, null, false);
        JTextView tv_total = view.findViewById(R.id.tv_total);
        JTextView tv_match = view.findViewById(R.id.tv_match);
        JTextView tv_query = view.findViewById(R.id.tv_query);
        // @formatter:on

        Pair<String, String> pair = (Pair<String, String>) jFeatureCountContainer.getResult().getResultObject();
        tv_total.setText(pair.first);

        // A second value of "-1" means there is no query count, so the match and query views keep
        // the visibility they have in the layout. For example, the pair ("120", "-1") fills in
        // only the total.
        if (!pair.second.equals("-1")) {
            tv_match.setVisibility(View.VISIBLE);
            tv_query.setVisibility(View.VISIBLE);
            tv_match.setText(pair.second);
            tv_query.setText(jFeatureCountContainer.getQuery());
        }

        builder.setView(view);
        // A null listener means the close button only dismisses the dialog.
        builder.setPositiveButton(R.string.b_close, null);
        return builder.create();
    }
}
