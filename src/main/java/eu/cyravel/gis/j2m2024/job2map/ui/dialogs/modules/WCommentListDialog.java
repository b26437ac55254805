/*
 * Shows a list of comments for one element id and lets the user edit a comment by tapping its card
 * or delete it through its remove area. The id given to getDialog goes into the fragment arguments
 * and reaches the model factory in createModel. Once the model reports elementLoaded as true, the
 * adapter is created and reads rows directly from model.getCommentList(). Edits and deletes change
 * that list or its map objects in place, call the model, then notify the adapter at the row
 * position. On dismiss, an empty list posts a "COMMENTS" fragment result.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.WCommentListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

public class WCommentListDialog extends JDialogFragment {

    // ************ Model ***********
    private WCommentListModel model;

    // ************ Views ****************
    private RecyclerView recyclerView;

    /**
     * The id is stored under the "ID" argument key rather than in a field, so it is still there
     * when the fragment is recreated and createModel reads it back.
     */
    public static WCommentListDialog getDialog(int id) {
        var dialog = new WCommentListDialog();

        var args = new Bundle();
        args.putInt("ID", id);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        this.recyclerView = null;
    }

    @Override
    protected void initViews(View view) {
        // --- prepare RecyclerView
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        initToolbar("Kommentare", null);
        initActionMenu(R.menu.menu_single_add_blue, false);

    }

    @Override
    protected void onWorkspaceLoaded() {
        // data
        model.elementLoaded.observe(this, result -> {
            // Only a true result builds the adapter, because the adapter reads the model's comment
            // list, which must be loaded first; a false result leaves the loading state shown.
            if (result) {
                showLoading(false);
                this.adapter = new CommentAdapter();
                this.recyclerView.setAdapter(this.adapter);

            }
        });
    }

    @Override
    protected void createModel() {
        // The factory gets the id from the arguments, and the provider scoped to this fragment
        // hands back the same model across configuration changes.
        this.model = new ViewModelProvider(this, new WCommentListModel.WCommentListFactory(getArguments().getInt("ID"))).get(WCommentListModel.class);
    }

    // *********** Dialoge ******************
    private void openEditDialog(StringVariantMap s, int position) {

        // --- Create a builder and set a custom layout for it ---
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        View viewInflated = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
        builder.setView(viewInflated);

        final JEditText etText = viewInflated.findViewById(R.id.myEditText);
        etText.setTitel("Kommentar");

        builder.setTitle("Kommentar bearbeiten");
        etText.setText(StringVariantMapHelper.getString(s,"info",""));

        builder.setNegativeButton(R.string.b_cancel, null);

        // A null listener here is replaced in the show listener below, so that the dialog can stay
        // open on empty input instead of closing on any click.
        builder.setPositiveButton(R.string.b_save, null);

        final AlertDialog alertDialog = builder.create();

        // Dialog buttons exist only once the dialog is shown, so the save handler is attached
        // here; dismiss happens only when text was entered.
        alertDialog.setOnShowListener(dialog -> {
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                if (etText.isEmpty()) {
                    JToast.showToast("Bitte Kommentar eingeben", false);
                } else {
                    // The map is changed in place, and it is the same object held in the model
                    // list, so rebinding the row at position shows the new text.
                    StringVariantMapHelper.setString(s, "info", etText.getString());
                    this.model.saveCommentEdit(s);
                    this.adapter.notifyItemChanged(position);
                    alertDialog.dismiss();
                }
            });
        });

        alertDialog.show();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only an empty list sends the empty result bundle under "COMMENTS", before the base class
        // finishes dismissal.
        if(model.getCommentList().size() == 0) {
            this.fragmentManager.setFragmentResult("COMMENTS", new Bundle());
        }
        super.onDismiss(dialog);
    }

    private void openDeleteDialog(StringVariantMap s, int position){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton(R.string.b_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A sync status of 1 counts as synced; a missing key defaults to 0 and is treated
                // as not synced.
                boolean synced = StringVariantMapHelper.getInt(s, "k_sync_status", 0) == 1;
                WCommentListDialog.this.model.deleteComment(StringVariantMapHelper.getString(s, "uuid",""), synced);
                // The local list is shrunk after the model call. For example, with 5 comments,
                // deleting position 1 leaves 4, so the range change below covers positions 1 to 3
                // (count 3).
                model.getCommentList().remove(position);
                adapter.notifyItemRemoved(position);
                // rebind all following items so their click listeners use the shifted positions
                adapter.notifyItemRangeChanged(position, WCommentListDialog.this.model.getCommentList().size() - position);
            }
        });
        builder.setTitle("Kommentar löschen");
        builder.setMessage(StringVariantMapHelper.getString(s, "info",""));
        builder.create().show();
    }

    private CommentAdapter adapter;
    /**
     * Rows have a swipe layout; getSwipeLayoutResourceId tells the library which view id that is,
     * and mItemManger tracks which rows are open.
     */
    private class CommentAdapter extends RecyclerSwipeAdapter<CommentViewHolder> {

        ResourceHelper rs = ResourceHelper.getInstance();

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommentViewHolder(getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, final int position) {
            // The comment and position are captured by the click listeners below, so they stay
            // correct only while later rows are rebound after a removal.
            final StringVariantMap comment = model.getCommentList().get(position);

            JSpanBuilder builder = new JSpanBuilder();
            // Builds the row text: a bold source line, then the name (defaulting to "unbekannt")
            // followed by a space and the date, the meter number line, a blank line, and the
            // comment text last.
            builder.appendWithLineBreak(StringVariantMapHelper.getString(comment, "quelle", ""), new ForegroundColorSpan(rs.colorBlack), new StyleSpan(Typeface.BOLD), new AbsoluteSizeSpan(rs.dimenSmall));
            builder.appendWithSpace(StringVariantMapHelper.getString(comment, "META_NAME", "unbekannt"), new AbsoluteSizeSpan(rs.dimenPrimary), new ForegroundColorSpan(rs.colorPrimary));
            builder.appendWithLineBreak(StringVariantMapHelper.getString(comment, "META_DATE", ""),  new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
            builder.appendWithLineBreak("Zählernummer: " + StringVariantMapHelper.getString(comment, "zaehler_nr", ""), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
            builder.appendWithLineBreak("");
            builder.append(StringVariantMapHelper.getString(comment,"info", ""), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenPrimary));
            holder.textView.setText(builder.build());

            // listener
            holder.rl_remove.setOnClickListener(view -> {
                // The revealed row is closed before the dialog opens, so it is not left swiped
                // open behind the dialog.
                closeItem(position);
                openDeleteDialog(comment, position);
            });

            holder.cv_item.setOnClickListener(view -> {
                closeItem(position);

                openEditDialog(comment, position);

            });

            // Lets the swipe library restore each recycled row's open or closed state for this
            // position.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            // The count is read live from the model list, so removals made in openDeleteDialog
            // take effect on the next layout pass.
            return model.getCommentList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        CardView cv_item;
        TextView textView;

        /**
         * Looks up the row views once, so binding does not search the view tree again.
         */
        public CommentViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            cv_item = itemView.findViewById(R.id.cv_item);
            textView = itemView.findViewById(R.id.textView);
        }
    }
}
