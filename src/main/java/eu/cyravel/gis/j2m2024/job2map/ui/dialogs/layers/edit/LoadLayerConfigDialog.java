/*
 * Shows the saved layer configurations of a project, lets the user pick one, and copies chosen
 * properties from it onto the layer being edited. createModel builds a LayerImportModel from the
 * fragment arguments. onWorkspaceLoaded subscribes to three LiveData results and then starts
 * loading. A ready project list fills the spinner, and each spinner choice reloads the list. A
 * back press with an entry selected fetches that configuration, and the fetched container opens a
 * checkbox dialog that applies the ticked properties and posts a fragment result. The inner
 * adapter keeps a single selection, and only for entries whose owner email matches the current
 * user does it offer swipe-delete, rename and share.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayerContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.LayerImportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JSelectLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LoadLayerConfigDialog extends JDialogFragment {

    /**
     * Set only in createModel, and only when the fragment state is not yet saved; every observer
     * and action below goes through it.
     */
    private LayerImportModel model;
    /**
     * Stays null until the first list arrives and is replaced on each reload; onCustomBackPressed
     * reads its selection.
     */
    private LayerAdapter layerAdapter;
    private RecyclerView recyclerView;
    /**
     * Lets inflateList set the toolbar subtitle once, not again on each project change.
     */
    private boolean firstLoad = true;
    private JSpinner sp_project;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_importlayer, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sp_project = null;
    }

    @Override
    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        // The default item animator is removed so the notifyItemChanged calls made when the
        // selection toggles rebind rows without a change animation.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        sp_project = v.findViewById(R.id.sp_project);
        initToolbar(R.string.d_t_load_configuration);
        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes the dialog without fetching or applying anything.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        // A null result is skipped. An empty list still goes to inflateList after the toast, so
        // rows from the previous project are replaced by an empty adapter.
        model.loadListFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    List<JMapLayerContainer> list = (List<JMapLayerContainer>) result.getResultObject();
                    if (list.size() == 0)
                        JToast.showToast(R.string.t_no_layers_available, false);
                    inflateList(list);
                }
            }
        });
        // LiveData hands its last value to an observer that becomes active again. Resetting to
        // null after handling means a later re-delivery hits the null guard instead of reopening
        // the select dialog.
        model.downloadFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    openSelectDialog((JMapLayerContainer) result.getResultObject());
                }
                model.downloadFinished.setValue(null);
            }
        });
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                // Only a true value builds the project spinner. It preselects the user's current
                // project by name and only then attaches the listener. Each later choice shows
                // loading and reloads layers for the chosen project's text.
                if (value) {
                    JSpinnerAdapter adapter = JSpinnerAdapter.getProjectAdapter(getActivity(), model.getProjectList());
                    sp_project.setAdapter(adapter);
                    sp_project.setSelectedObject(adapter.getItemByName(JWorkspace.getInstance().getJUser().getCurrentProjectName()));
                    sp_project.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            showLoading(true);
                            model.loadLayers(item.getText());
                        }
                    });
                }
            }
        });
        // All three observers are registered before loading starts, so each result the model posts
        // reaches a subscriber.
        model.loadData();
    }

    @Override
    protected void createModel() {
        // The ViewModel is scoped to this fragment. The serialized layer under "JMAPLAYER" is
        // passed to init once, and the arguments are then cleared so a later createModel does not
        // init the model again from them.
        if (!isStateSaved()) {
            model = new ViewModelProvider(LoadLayerConfigDialog.this).get(LayerImportModel.class);
            if (getArguments() != null) {
                model.init((JMapLayer) getArguments().getSerializable("JMAPLAYER"));
                setArguments(null);
            }
        }
    }

    private void inflateList(List<JMapLayerContainer> list) {
        if (firstLoad) {
            setToolbarSubtitle(model.getjMapLayer().getLayerName());
            firstLoad = false;
        }
        // A fresh adapter is built for every list, so the selection returns to -1 after each
        // project change.
        layerAdapter = new LayerAdapter(list);
        recyclerView.setAdapter(layerAdapter);
    }


    @Override
    protected void onCustomBackPressed() {
        // Back presses are ignored while loading. With no adapter or no selected row the dialog
        // just closes. Otherwise running model threads are cancelled and the selected container's
        // configuration is fetched, with the answer arriving through downloadFinished.
        if (!loading) {
            if (layerAdapter == null || layerAdapter.selectedPos == -1) {
                dismiss();
            } else {
                model.cancelThreads();
                showLoading(true, R.string.message_saving);
                model.fetchLayerConfig(layerAdapter.getSelectedContainer());
            }
        }
    }

    private void openSelectDialog(JMapLayerContainer container) {
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_load_configuration);
        alertDialogBuilder.setTitleSubtitle(model.getjMapLayer().getLayerName());
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.alertdialog_loadlayerconfig, null, false);
        // Flags from the fetched container decide which optional checkboxes appear. Legend name
        // and opacity get no visibility change here, so their layout settings apply.
        HashMap<String, Boolean> keys = container.getUpdateables();
        final JCheckbox cb_legend_name = view.findViewById(R.id.cb_legend_name);
        final JCheckbox cb_opacity = view.findViewById(R.id.cb_opacity);
        final JCheckbox cb_style = view.findViewById(R.id.cb_style);
        if (keys.get("style")) {
            cb_style.setVisibility(View.VISIBLE);
        }
        final JCheckbox cb_zoom = view.findViewById(R.id.cb_zoom);
        if (keys.get("zoom")) {
            cb_zoom.setVisibility(View.VISIBLE);
        }
        final JCheckbox cb_fields = view.findViewById(R.id.cb_fields);
        if (keys.get("fields")) {
            cb_fields.setVisibility(View.VISIBLE);
        }

        final JCheckbox cb_l_filter = view.findViewById(R.id.cb_l_filter);
        // For vector layers the layer-filter box is registered as a dependent view of the fields
        // box. For other layers it is shown on its own, and the apply step further down mirrors
        // this split.
        if (keys.get("l_filter")) {
            if (model.getjMapLayer().isVector()) {
                cb_fields.addDependendViews(cb_l_filter);
            } else {
                cb_l_filter.setVisibility(View.VISIBLE);
            }
        }

        final JCheckbox cb_t_filter = view.findViewById(R.id.cb_t_filter);
        // The table-filter box is always registered under the fields box and is applied only
        // inside the fields branch.
        if (keys.get("t_filter")) {
            cb_fields.addDependendViews(cb_t_filter);
        }

        alertDialogBuilder.setView(view);
        // Null listeners here are replaced on the positive button in onShow, because the button
        // only exists once the dialog is shown. Cancel keeps the default behaviour of closing the
        // dialog.
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Each ticked box copies the matching values from the fetched layer onto
                        // the model's layer through its setters. Unticked properties are left as
                        // they are.
                        JMapLayer mapLayer = model.getjMapLayer();
                        JMapLayer loadedLayer = container.getMapLayer();
                        if (cb_legend_name.isChecked()) {
                            mapLayer.setLegendName(loadedLayer.getLegendName());
                        }
                        if (cb_opacity.isChecked()) {
                            mapLayer.setOpacity(loadedLayer.getOpacity());
                        }
                        if (cb_zoom.isChecked()) {
                            mapLayer.setMaxZoom(loadedLayer.getMaxZoom());
                            mapLayer.setMinZoom(loadedLayer.getMinZoom());
                        }
                        if (cb_style.isChecked()) {
                            // For WMS layers the style name and style array are copied. For any
                            // other type the styleset is copied instead.
                            if (mapLayer.getLayerType().equals("WMS")) {
                                mapLayer.setWmsStyle(loadedLayer.getWmsStyle());
                                mapLayer.setWmsStyleArray(loadedLayer.getWmsStyleArray());
                            } else {
                                mapLayer.setStyleset(loadedLayer.getStyleset());
                            }
                        }
                        if (cb_fields.isChecked()) {
                            mapLayer.setFieldListArray(loadedLayer.getFieldListArray());
                            mapLayer.setDisplayFieldArray(loadedLayer.getDisplayFieldArray());
                            mapLayer.setImageField(loadedLayer.getImageField());
                            // The vector layer filter is copied only when both the fields box and
                            // the filter box are ticked.
                            if (mapLayer.isVector() && cb_l_filter.isChecked()) {
                                mapLayer.setLayerFilter(loadedLayer.getLayerFilter());
                            }
                            if (cb_t_filter.isChecked()) {
                                mapLayer.setTableFilter(loadedLayer.getTableFilter());
                            }
                        }
                        // The non-vector layer filter is independent of the fields box. Exactly
                        // one of the two filter paths can run, depending on isVector.
                        if (!mapLayer.isVector() && cb_l_filter.isChecked()) {
                            mapLayer.setLayerFilter(loadedLayer.getLayerFilter());
                        }

                        // Both dialogs are closed and a result with no bundle is posted under
                        // "JMAPLAYER". The changes themselves were made on the model's layer
                        // object.
                        alertDialog.dismiss();
                        LoadLayerConfigDialog.this.dismiss();
                        fragmentManager.setFragmentResult("JMAPLAYER", null);
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Single-choice list of configuration containers. selectedPos is -1 when nothing is selected;
     * otherwise it indexes list.
     */
    private class LayerAdapter extends RecyclerSwipeAdapter<JSelectLayerViewHolder> {

        private final List<JMapLayerContainer> list;
        private int selectedPos = -1;
        /**
         * Captured once when the adapter is created. Each entry's "c_email" is compared with it to
         * decide whether owner actions are offered.
         */
        private final String email = JWorkspace.getInstance().getJUser().getEmail();
        private final ResourceHelper rs = ResourceHelper.getInstance();

        public LayerAdapter(List<JMapLayerContainer> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public JSelectLayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new JSelectLayerViewHolder(getLayoutInflater().inflate(R.layout.item_layer_picker_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(final JSelectLayerViewHolder holder, final int position) {
            final JMapLayerContainer container = list.get(position);

            // Because selection changes rebind rows, the radio button state is recomputed from
            // selectedPos on every bind.
            holder.rb_selected.setChecked(position == selectedPos);

            JSONObject layerObject = container.getObject();
            JSpanBuilder spanBuilder = new JSpanBuilder();

            // The row text is built from the JSON entry in this order: name, small grey
            // description, bold layer name, accent-coloured geometry type in brackets if not
            // empty, and grey URL.
            spanBuilder.appendWithLineBreak(JSONHelper.getString(layerObject, "c_name"));

            spanBuilder.appendWithLineBreak(JSONHelper.getString(layerObject, "description"),
                    new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));

            holder.tv_type.setText(getLayerIconString(JSONHelper.getString(layerObject, "layer_type")));

            String geometryType = JSONHelper.getString(layerObject, "geometry_type");
            spanBuilder.appendWithLineBreak(JSONHelper.getString(layerObject, "layer_name"), new StyleSpan(Typeface.BOLD), new AbsoluteSizeSpan(rs.dimenSmall));
            if (!geometryType.isEmpty()) {
                spanBuilder.appendWithLineBreak("(" + geometryType + ")", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorAccent));
            }
            spanBuilder.append(JSONHelper.getString(layerObject, "layer_url"), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            // For owned entries swipe, the remove action and the menu are enabled. Otherwise each
            // is reset explicitly, because a recycled holder may still carry an owner's listeners,
            // and the owner's full name is appended.
            if (email.equals(JSONHelper.getString(layerObject, "c_email"))) {
                holder.swipeLayout.setSwipeEnabled(true);
                holder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openContextMenu(container, holder.iv_menu);
                        return true;
                    }
                }, true);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDeleteDialog(container);
                    }
                });
            } else {
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
                holder.iv_menu.setVisibility(View.GONE);
                spanBuilder.append("\n");
                spanBuilder.append(container.getFullName(), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
            }

            holder.textView.setText(spanBuilder.build());
            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking a new row closes open swipes, moves the selection and rebinds the
                    // old and new rows. For example, with 2 selected, clicking 5 notifies 5 and 2.
                    // Clicking the selected row clears the selection to -1 and rebinds that row.
                    if (selectedPos != position) {
                        closeAllItems();
                        final int fpos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(position);
                        notifyItemChanged(fpos);
                    } else {
                        closeAllItems();
                        final int fpos = selectedPos;
                        selectedPos = -1;
                        notifyItemChanged(position);
                        notifyItemChanged(fpos);
                    }
                }
            });
            // Lets the swipe library's item manager track the open state of this row's swipe
            // layout.
            mItemManger.bindView(holder.itemView, position);
        }

        /**
         * Confirmation shows the configuration name and description. OK passes the entry's "uuid"
         * to the model's delete and shows loading until the model answers.
         */
        private void openDeleteDialog(JMapLayerContainer container) {
            JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
            ResourceHelper rs = ResourceHelper.getInstance();
            JSpanBuilder sp_description = new JSpanBuilder();
            sp_description.appendWithLineBreak(container.getName(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD), new AbsoluteSizeSpan(rs.dimenPrimary));
            sp_description.append(container.getDescription(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            alertDialogBuilder.setMessage(sp_description.build());
            alertDialogBuilder.setTitle(R.string.d_t_delete_configuration);
            alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
            alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoading(true);
                            model.deleteMapLayer(JSONHelper.getString(container.getObject(), "uuid"));
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }

        /**
         * The name and description fields are prefilled from the container. Both must be
         * non-empty: an empty field shows a toast and leaves the dialog open, because the replaced
         * OK listener only dismisses after a valid submit.
         */
        private void openRenameDialog(JMapLayerContainer container) {
            JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
            @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setTitle(R.string.d_t_rename_configuration);
            alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
            alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);
            final JEditText et_name = view.findViewById(R.id.et_name);
            final JEditText et_description = view.findViewById(R.id.et_description);
            et_name.setText(container.getName());
            et_description.setText(container.getDescription());

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                            } else if (et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                            } else {
                                showLoading(true);
                                model.renameMapLayer(container, JSONHelper.getString(container.getObject(), "uuid"), et_name.getString(), et_description.getString());
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            alertDialog.show();
        }


        /**
         * Returns null when nothing is selected. onCustomBackPressed calls it only after checking
         * that selectedPos is not -1.
         */
        private JMapLayerContainer getSelectedContainer() {
            if (selectedPos == -1) {
                return null;
            } else {
                return list.get(selectedPos);
            }
        }

        private void openContextMenu(final JMapLayerContainer container, View anchorView) {
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy), anchorView);
            popup.setGravity(Gravity.END);
            // The configuration name is added before the menu resource is inflated, so item 0 is
            // this header, which is then disabled so it only labels the menu.
            popup.getMenu().add(new JSpanBuilder().append(JSONHelper.getString(container.getObject(), "c_name"), new ForegroundColorSpan(rs.colorAccent), new StyleSpan(Typeface.BOLD)).build());
            popup.inflate(R.menu.item_menu_workspace);
            popup.getMenu().getItem(0).setEnabled(false);

            Menu menu = popup.getMenu();
            final MenuItem action_edit = menu.findItem(R.id.action_edit);
            action_edit.setVisible(true);
            action_edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openRenameDialog(container);
                    return true;
                }
            });

            final MenuItem action_share = menu.findItem(R.id.action_share);
            // The share item starts from the container's shared flag. A tap flips the check,
            // writes the new state into the container, and asks the model to share it while
            // loading is shown.
            action_share.setChecked(container.isShared());
            action_share.setVisible(true);
            action_share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    action_share.setChecked(!action_share.isChecked());
                    container.share(action_share.isChecked());
                    showLoading(true);
                    model.share(container);
                    return true;
                }
            });
            popup.show();
        }


        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Every row uses the same swipe layout id, whatever its position.
         */
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @NonNull
        public String getLayerIconString(String layerType) {
            // Known service types map to their own label. Any other value, including an empty
            // string, gets the "J2M" label.
            switch (layerType) {
                case ("WMS"): {
                    return "WMS";
                }
                case ("WFS"): {
                    return "WFS";
                }
                case ("MF"): {
                    return "MF";
                }
                case ("DB"): {
                    return "DB";
                }
                case ("WMTS"): {
                    return "WMTS";
                }
                default: {
                    return "J2M";
                }
            }
        }
    }
}
