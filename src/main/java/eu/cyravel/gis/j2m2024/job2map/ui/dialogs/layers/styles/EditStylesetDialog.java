/*
 * A dialog for creating or editing a style set: a name plus an ordered list of styles for one map
 * layer, with add, edit, swipe-to-delete and drag-to-reorder. getDialog packs the container into
 * the arguments, createModel turns it into an EditStylesetModel, and onWorkspaceLoaded starts
 * loading and waits for the loadingFinished signal before fillAttributes builds the list. Single
 * styles are created or edited in EditStyleDialog, whose "JSTYLE" results update the model's style
 * list, which the adapter reads directly. Pressing back with a non-empty name saves through the
 * model and posts a "STYLESET" result.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles;

import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.EditStylesetFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles.EditStylesetModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconHelper;

import java.util.Collections;

public class EditStylesetDialog extends JDialogFragment {
    private RecyclerView recyclerView;
    private StyleAdapter styleAdapter;
    private JEditText et_name;
    /**
     * Owned by the ViewModelProvider, so clearViews leaves it alone while it drops the view
     * references.
     */
    private EditStylesetModel model;

    /**
     * The container travels as a Serializable under "CONTAINER" and is read once, in createModel.
     */
    public static EditStylesetDialog getDialog(JStylesetContainer container){
        EditStylesetDialog dialog = new EditStylesetDialog();
        Bundle args = new Bundle();
        args.putSerializable("CONTAINER", container);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.dialog_editstyleset, viewGroup, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        et_name = null;
        styleAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        et_name = view.findViewById(R.id.et_name);
        // The menu is shown later by showHideActionMenu(true) in fillAttributes, once loading has
        // finished.
        initActionMenu(R.menu.dialog_editstyleset, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Results from EditStyleDialog arrive under "JSTYLE"; the handler uses styleAdapter, so it
        // needs fillAttributes to have run. A result with NEW true appends its style at the end,
        // e.g. with three styles it is added at index 3 and notifyItemInserted(3) is sent.
        fragmentManager.setFragmentResultListener("JSTYLE", EditStylesetDialog.this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                if(result.getBoolean("NEW")) {
                    JStyle jStyle = (JStyle) result.getSerializable("JSTYLE");
                    model.getVectorStyleList().add(jStyle);
                    styleAdapter.notifyItemInserted(model.getVectorStyleList().size() - 1);
                    // these layer types keep an ELSE style that has to be rebuilt
                    switch (model.getjMapLayer().getLayerType()) {
                        case "DB":
                        case "PT":
                        case "IMG":
                        case "VID":
                        case "WFS":
                            model.createElseStyleQuery();
                            // A full refresh follows because rebuilding the ELSE query can change
                            // rows other than the new one.
                            styleAdapter.notifyDataSetChanged();
                        default:
                            break;
                    }
                }
                else {
                    // Any other result carries no position, so the same layer types rebuild the
                    // ELSE query and every row is refreshed.
                    switch (model.getjMapLayer().getLayerType()) {
                        case "DB":
                        case "PT":
                        case "IMG":
                        case "VID":
                        case "WFS":
                            model.createElseStyleQuery();
                        default:
                            break;
                    }
                    styleAdapter.notifyDataSetChanged();
                }
            }
        });

        // LiveData hands its last value to a newly registered observer, so the value is reset to
        // false after handling, which keeps fillAttributes from running a second time on the same
        // signal.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if(finished){
                    showLoading(false);

                    fillAttributes();
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // Called last so the result listener and the observer already exist when loading
        // completes.
        model.loadData();
    }

    private void fillAttributes() {
        initToolbar(model.isNew ? R.string.d_t_new_style_set : R.string.d_t_edit_style_set);
        // Every set gets the list adapter, as the styles the user adds show up in it; only an
        // existing set gets its name and drag-to-reorder.
        styleAdapter = new StyleAdapter();
        recyclerView.setAdapter(styleAdapter);
        if (!model.isNew) {
            et_name.setText(model.getStylesetName());
            JTouchHelper callback = new JTouchHelper(styleAdapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

            // Layers with either of these two UUIDs cannot get new styles from this dialog.
            if(model.getjMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH") || model.getjMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                showHideMenuItem(R.id.action_add, false);
            }
        }
        showHideActionMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            dismiss();
            return true;
        }
        else if (itemId == R.id.action_add) {
            // A null style tells EditStyleDialog to create a new one; the current ELSE query is
            // passed along with it.
            EditStyleDialog.getDialog(model.getjMapLayer(), null, model.getElseStyleQuery()).show(fragmentManager, EditStyleDialog.class.getName());
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void createModel() {
        // The factory builds a model only when this owner has none yet; the arguments are cleared
        // afterwards, so the container is read only on this first pass.
        if(!isStateSaved()){
            model = new ViewModelProvider(this, new EditStylesetFactory((JStylesetContainer) getArguments().getSerializable("CONTAINER"))).get(EditStylesetModel.class);
            setArguments(null);
        }
    }

    @Override
    protected void onCustomBackPressed() {
        // An empty name keeps the dialog open and saves nothing.
        if(et_name.isEmpty()){
            JToast.showToast(R.string.t_enter_style_set_name, false);
        }
        else {
            model.save(et_name.getString());
            // A null bundle is enough here; the result only signals that the set was saved.
            fragmentManager.setFragmentResult("STYLESET", null);
            super.onCustomBackPressed();
        }
    }

    private void openChangeAllDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());

        builder.setTitle(R.string.d_t_change_all_styles);
    }

    /**
     * No copy of the list is kept: every mutation of model.getVectorStyleList() must be paired
     * with a notify call, or the rows and the data drift apart.
     */
    private class StyleAdapter extends RecyclerSwipeAdapter<StyleViewHolder> implements JTouchHelper.JSwapCallback {
        @NonNull
        @Override
        public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StyleViewHolder(getLayoutInflater().inflate(R.layout.item_style_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(final StyleViewHolder viewHolder, final int position) {
            // Each row label is the style name, and when the style has a filter, a second gray
            // line in the small size whose text depends on the layer.
            JMapLayer layer = model.getjMapLayer();
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            JStyle style = model.getVectorStyleList().get(position);
            viewHolder.iv_symbol.setImageDrawable(JIconHelper.getStyleDrawable(layer.getGeometryType(), style));
            JSpanBuilder jSpanBuilder = new JSpanBuilder();
            jSpanBuilder.append(style.getStyleName());
            if(style.getFilter() != null) {
                jSpanBuilder.appendWithLineBreak("");
                // Task layers and types starting with "JP" show the raw filter text.
                if (layer.getLayerType().equals("TSK") || layer.getLayerType().startsWith("JP")) {
                    jSpanBuilder.append(style.getFilter(), new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                }
                else if(layer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                    if(style.isElseStyle()){
                        jSpanBuilder.append("ELSE", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                    else {
                        jSpanBuilder.append("Zähler zum tauschen", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                }
                else if(layer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")){
                    if(style.isElseStyle()){
                        jSpanBuilder.append("ELSE", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                    else {
                        jSpanBuilder.append("Zähler zum überprüfen", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                }
                else if(layer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")){
                    if(style.isElseStyle()){
                        jSpanBuilder.append("ELSE", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                    else {
                        jSpanBuilder.append("Zähler zum ablesen", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                }
                else {
                    // For the remaining layers "ELSE" appears only for an ELSE style with a
                    // non-empty filter; an ELSE style with an empty filter falls to the raw filter
                    // and gets an empty second line.
                    if(style.isElseStyle() && !style.getFilter().isEmpty()) {
                        jSpanBuilder.append("ELSE", new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    } else {
                        jSpanBuilder.append(style.getFilter(), new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                    }
                }
            }
            viewHolder.tv_name.setText(jSpanBuilder.build());

            // the last remaining style and non-deletable styles cannot be swiped away
            if(getItemCount()==1){
                viewHolder.swipeLayout.setSwipeEnabled(false);
                viewHolder.rl_remove.setOnClickListener(null);
            }
            else if (!style.isDeleteable()) {
                viewHolder.swipeLayout.setSwipeEnabled(false);
                viewHolder.rl_remove.setOnClickListener(null);
            } else {
                viewHolder.swipeLayout.setSwipeEnabled(true);
                // The lambda captures the position of this bind; swapItem and removeItem rebind
                // the affected rows so the captured positions stay current.
                viewHolder.rl_remove.setOnClickListener(v -> removeItem(viewHolder, position));
            }

            // Tapping a card opens that style for editing; the answer comes back through the
            // "JSTYLE" listener without NEW set.
            viewHolder.cv_item.setOnClickListener(view -> EditStyleDialog.getDialog(layer, style, model.getElseStyleQuery()).show(fragmentManager, EditStyleDialog.class.getName()));

            // The swipe library's item manager records the open or closed state per position, so
            // recycled views do not show another row's state.
            mItemManger.bindView(viewHolder.itemView, position);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Has to match the swipe layout id inside item_style_reveal that StyleViewHolder looks
            // up.
            return R.id.swipe_layout;
        }

        @Override
        public int getItemCount() {
            return model.getVectorStyleList().size();
        }

        private void removeItem(StyleViewHolder viewHolder, int position) {
            // The open swipe layout is unregistered before its row disappears. Removing index 1 of
            // four styles sends notifyItemRemoved(1) and then notifyItemRangeChanged(1, 3) for the
            // rows that shifted up.
            mItemManger.removeShownLayouts(viewHolder.swipeLayout);
            model.getVectorStyleList().remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, model.getVectorStyleList().size());
            mItemManger.closeAllItems();
            // Deleting a style can change what the ELSE style has to cover, so the query is
            // rebuilt and all rows are redrawn.
            model.createElseStyleQuery();
            notifyDataSetChanged();
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            Collections.swap(model.getVectorStyleList(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }
    }

    /**
     * Caches the views of one item_style_reveal row so binding does not search the layout again.
     */
    private class StyleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        ImageView iv_symbol;
        TextView tv_name;
        CardView cv_item;
        RelativeLayout rl_remove;

        public StyleViewHolder(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            iv_symbol = view.findViewById(R.id.iv_symbol);
            tv_name = view.findViewById(R.id.tv_name);
            cv_item = view.findViewById(R.id.cv_item);
            rl_remove = view.findViewById(R.id.rl_remove);
        }
    }
}
