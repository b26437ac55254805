/*
 * Shows the relations held in a LayerListModel shared with the parent fragment in a swipeable
 * RecyclerView, and lets the user add, edit or remove them. The model is fetched in createModel,
 * and loadRelations attaches a new adapter once the workspace has loaded. The adapter reads
 * model.getRelationList() directly for every count and bind, so that list is the only store of
 * relations. The add action and a tap on a card both open openEditRelationDialog, which checks the
 * inputs and then changes the list in place before notifying the adapter. Tapping a card's
 * revealed remove area deletes that relation from the same list.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.relations;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the layer relations.
 */
public class RelationListDialog extends JDialogFragment {

    private final int page = 1;
    private final String lastQuery = "";
    private final String lastFilter = "";
    private final boolean filtered = false;

    /**
     * Shared with the parent fragment and set in createModel; loadRelations, the adapter and the
     * edit dialog all read it, so it must be set before any of them runs.
     */
    private LayerListModel model;

    private RecyclerView recyclerView;
    private RelationAdapter relationAdapter;
    /**
     * Kept as fields rather than locals because the layer-selection listeners replace them each
     * time a layer is picked, and an anonymous class cannot reassign a local variable.
     */
    private JSpinnerAdapter< JField> parentFieldAdapter;
    private JSpinnerAdapter< JField> childFieldAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The add action is shown only once loadRelations calls showHideActionMenu(true).
        initActionMenu(R.menu.menu_single_add_white, false);
        initToolbar(R.string.d_t_relations);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        // The adapter is dropped together with the RecyclerView it is attached to; loadRelations
        // creates a new one.
        relationAdapter = null;
    }

    @Override
    protected void onWorkspaceLoaded() {
        showLoading(false);
        loadRelations();
    }

    @Override
    protected void createModel() {
        // Scoped to the parent fragment so this dialog and its parent share one LayerListModel
        // instance; this needs the dialog to be shown as a child fragment.
        model = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
    }

    /**
     * Creates new adapter for relations and shows relations into recycler view.
     */
    public void loadRelations() {
        showHideActionMenu(true);

        // The adapter keeps no copy of the relations, so a new instance simply rebinds to the
        // model's current list.
        relationAdapter = new RelationAdapter();
        recyclerView.setAdapter(relationAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // Passing null makes the edit dialog create a new relation instead of editing one.
                openEditRelationDialog(null);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCustomBackPressed() {
        super.onCustomBackPressed();
    }

    /**
     * Builds the field choices for one layer, labelled by field alias; if every field is filtered
     * out the list is empty, and the OK button then rejects the dialog because no field is
     * selected.
     */
    private List<JSpinnerItem<JField>> getFieldSpinnerList(JMapLayer mapLayer) {
        List<JSpinnerItem<JField>> fieldSpinnerList = new ArrayList<>();
        for(JField field : mapLayer.getFieldList()) {
            // fields of data type 8 cannot be used in a relation
            if(field.getDataType() != 8) {
                fieldSpinnerList.add(new JSpinnerItem<>(field.getFieldAlias(), field));
            }
        }

        return fieldSpinnerList;
    }

    /**
     * Opens dialog where the relation can be edited.
     * @param relation If input is null, the relation will be created.
     */
    @SuppressLint("InflateParams")
    private void openEditRelationDialog(JRelation relation) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle((relation == null) ? R.string.d_t_new_realation : R.string.d_t_edit_relation);
        getLayoutInflater();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_relationedit, null);

        JEditText et_name = dialogView.findViewById(R.id.et_name);

        List<JSpinnerItem<JMapLayer>> spinnerLayerList = model.getRelationLayerSpinnerList();
        // A shallow copy, so the child spinner's adapter gets its own list object holding the same
        // item objects as the parent's.
        List<JSpinnerItem<JMapLayer>> spinnerLayerList2 = new ArrayList<>(spinnerLayerList);

        JSpinner sp_parent_layer = dialogView.findViewById(R.id.sp_parent_layer);
        JSpinnerAdapter<JMapLayer> parentLayerAdapter = JSpinnerAdapter.getMapLayerAdapter(getActivity(), spinnerLayerList, true);
        sp_parent_layer.setAdapter(parentLayerAdapter);
        JSpinner sp_parent_field = dialogView.findViewById(R.id.sp_parent_field);
        // Each time the parent layer changes, the parent field adapter is rebuilt from that
        // layer's fields, which drops the previous field selection.
        sp_parent_layer.setOnItemSelectListener(new JOnItemSelectListener<JMapLayer>() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem<JMapLayer> selectedObject) {
                // Reads the layer from the spinner's current selection rather than from the
                // selectedObject argument.
                JMapLayer mapLayer = (JMapLayer) sp_parent_layer.getSelectedItem().getContent();

                List<JSpinnerItem<JField>> fieldSpinnerList = getFieldSpinnerList(mapLayer);

                parentFieldAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), fieldSpinnerList, true);
                sp_parent_field.setAdapter(parentFieldAdapter);
            }
        });

        JSpinner sp_child_layer = dialogView.findViewById(R.id.sp_child_layer);
        JSpinnerAdapter<JMapLayer> childLayerAdapter = JSpinnerAdapter.getMapLayerAdapter(getActivity(), spinnerLayerList2, true);
        sp_child_layer.setAdapter(childLayerAdapter);
        JSpinner sp_child_field = dialogView.findViewById(R.id.sp_child_field);
        sp_child_layer.setOnItemSelectListener(new JOnItemSelectListener<JMapLayer>() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem<JMapLayer> selectedObject) {
                JMapLayer mapLayer = (JMapLayer) sp_child_layer.getSelectedItem().getContent();

                List<JSpinnerItem<JField>> fieldSpinnerList = getFieldSpinnerList(mapLayer);

                childFieldAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), fieldSpinnerList, true);
                sp_child_field.setAdapter(childFieldAdapter);
            }
        });

        // A new relation starts with both spinners on the first layer, which needs at least one
        // layer in the list; the user must change one of them, or the different-layers check
        // rejects the dialog.
        if(relation == null) {
            sp_parent_layer.setSelectedObject(spinnerLayerList.get(0));
            // The field adapters are filled here directly, so the field spinners have content as
            // soon as the dialog opens.
            parentFieldAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), getFieldSpinnerList(spinnerLayerList.get(0).getContent()), true);
            sp_parent_field.setAdapter(parentFieldAdapter);
            sp_child_layer.setSelectedObject(spinnerLayerList2.get(0));
            childFieldAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), getFieldSpinnerList(spinnerLayerList2.get(0).getContent()), true);
            sp_child_field.setAdapter(childFieldAdapter);
        } else {
            et_name.setText(relation.getName());
            // When editing, each layer is preselected by looking up its item by content, then that
            // layer's field adapter is built and the stored field is selected in it.
            sp_parent_layer.setSelectedObject(parentLayerAdapter.findItemByContent(relation.getParentLayer()));
            parentFieldAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), getFieldSpinnerList(relation.getParentLayer()), true);
            sp_parent_field.setAdapter(parentFieldAdapter);
            sp_parent_field.setSelectedObject(parentFieldAdapter.findItemByContent(relation.getParentField()));
            sp_child_layer.setSelectedObject(childLayerAdapter.findItemByContent(relation.getChildLayer()));
            childFieldAdapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), getFieldSpinnerList(relation.getChildLayer()), true);
            sp_child_field.setAdapter(childFieldAdapter);
            sp_child_field.setSelectedObject(childFieldAdapter.findItemByContent(relation.getChildField()));
        }

        builder.setView(dialogView);
        // No listeners are given here because AlertDialog would dismiss itself after any button
        // click; the OK handler is set in onShow so that a failed check keeps the dialog open.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog alertDialog = builder.create();
        // Back presses and outside touches do not close the dialog; only Cancel or a passing OK
        // closes it.
        alertDialog.setCancelable(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog has been shown, which is why
                // this runs in onShow.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checks run in order: name, parent field, child field, distinct
                        // layers, matching field data types; the first failure shows its toast and
                        // leaves the dialog open.
                        if(et_name.getText().toString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_relation_name, false);
                            return;
                        }

                        if(sp_parent_field.getSelectedItem() == null) {
                            JToast.showToast(R.string.t_select_parent_field, false);
                            return;
                        }

                        if(sp_child_field.getSelectedItem() == null) {
                            JToast.showToast(R.string.t_select_child_field, false);
                            return;
                        }

                        // Both spinner lists hold the same item objects, so choosing the same
                        // layer in both gives equal selected items.
                        if(sp_parent_layer.getSelectedItem().equals(sp_child_layer.getSelectedItem())) {
                            JToast.showToast(R.string.t_use_different_layers, false);
                            return;
                        }

                        // Example: a parent field whose getDataType is 3 and a child field whose
                        // getDataType is 5 are rejected with the data-types toast.
                        if(((JField) sp_child_field.getSelectedItem().getContent()).getDataType() != ((JField) sp_parent_field.getSelectedItem().getContent()).getDataType()) {
                            JToast.showToast(R.string.t_data_types_not_matching, false);
                            return;
                        }

                        String name = et_name.getString();
                        JMapLayer parentLayer = (JMapLayer) sp_parent_layer.getSelectedItem().getContent();
                        JField parentField = (JField) sp_parent_field.getSelectedItem().getContent();
                        JMapLayer childLayer = (JMapLayer) sp_child_layer.getSelectedItem().getContent();
                        JField childField = (JField) sp_child_field.getSelectedItem().getContent();

                        // A new relation is appended, so its index is size minus one; an edited
                        // relation changes in place and its position is unknown here, so the whole
                        // list is refreshed.
                        if(relation == null) {
                            JRelation newRelation = new JRelation(name, parentLayer, parentField, childLayer, childField);
                            model.getRelationList().add(newRelation);
                            relationAdapter.notifyItemInserted(model.getRelationList().size() - 1);
                        } else {
                            relation.updateRelation(name, parentLayer, parentField, childLayer, childField);

                            relationAdapter.notifyDataSetChanged();
                        }


                        // Reached only after every check has passed.
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * RecyclerSwipeAdapter provides mItemManger, which tracks which rows have their swipe layout
     * opened.
     */
    private class RelationAdapter extends RecyclerSwipeAdapter<JRelationViewHolder> {

        @NonNull
        @Override
        public JRelationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_relation_reveal, parent, false);
            return new JRelationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull JRelationViewHolder holder, int position) {
            // Bound from the live model list, so changes made by the dialog or by removeItem show
            // on the next bind.
            JRelation relation = model.getRelationList().get(position);

            holder.tv_title.setText(relation.getName());
            holder.tv_parent_layer.setText(relation.getParentLayer().getLegendName());
            holder.tv_child_layer.setText(relation.getChildLayer().getLegendName());

            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // The position captured at bind time is used only for the notifications; the relation
            // is removed by object, so the correct entry is deleted even if rows have shifted.
            holder.rl_remove.setOnClickListener(view -> removeItem(position, relation));
            holder.cv_item.setOnClickListener(view -> openEditRelationDialog(relation));

            // Lets the swipe manager restore this row's open or closed state when a recycled view
            // is bound.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getRelationList().size();
        }

        /**
         * Remove the relation from the list.
         * @param position Relation index in the list.
         * @param relation Relation to be removed.
         */
        private void removeItem(int position, JRelation relation) {
            model.getRelationList().remove(relation);
            notifyItemRemoved(position);
            // Rebinds the rows after the removed one so their click handlers capture their new
            // positions. Example: with three relations, removing index 0 notifies removal at 0 and
            // then a change over the 2 remaining rows starting at 0.
            notifyItemRangeChanged(position, model.getRelationList().size());
            // Closes every revealed row so a recycled view does not stay swiped open.
            mItemManger.closeAllItems();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // Must match the SwipeLayout id inside item_relation_reveal, the layout inflated in
            // onCreateViewHolder.
            return R.id.swipe_layout;
        }
    }

    /**
     * Caches the child views of item_relation_reveal so onBindViewHolder does not look them up
     * again on each bind.
     */
    private class JRelationViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        CardView cv_item;
        TextView tv_title;
        TextView tv_parent_layer;
        TextView tv_child_layer;

        public JRelationViewHolder(@NonNull View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            cv_item = itemView.findViewById(R.id.cv_item);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_parent_layer = itemView.findViewById(R.id.tv_parent_layer);
            tv_child_layer = itemView.findViewById(R.id.tv_child_layer);
        }
    }

}
