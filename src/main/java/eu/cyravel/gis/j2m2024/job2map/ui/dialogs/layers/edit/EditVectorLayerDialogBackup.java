/*
 * A dialog fragment that shows and edits the settings of one vector map layer. createModel reads
 * the layer from the arguments into a LayerSettingsModel and takes a LayerListModel shared with
 * the parent fragment. initViews binds the widgets, and onWorkspaceLoaded registers LiveData
 * observers before starting the load. The loadingFinished observer then runs fillLayerData, which
 * copies the layer into the controls and hides rows based on the geometry column and module
 * status. Menu clicks open child dialogs whose results return through onFragmentResult, and a back
 * press writes the controls into the layer and saves it.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.LayerSettingsFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.FieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.EditStylesetDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.ImportStylesetDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class EditVectorLayerDialogBackup extends JDialogFragment implements JViewMenuCallback {
    /**
     * Per-dialog model built in createModel from the serialized layer; every handler reads and
     * edits the layer through getMapLayer().
     */
    private LayerSettingsModel model;
    /**
     * Scoped to the parent fragment, so this is the parent's instance; it supplies the group
     * picklist and receives the save.
     */
    private LayerListModel layerListModel;

    private JCheckbox cb_active;
    private JEditText et_legend_name;
    private JStyleView sv_style;
    private JTextView tv_display, tv_form;
    private JSpinner sp_group, sp_auth, sp_layer_filter, sp_preview;
    /**
     * Kept as a field so the filter-result handler and the delete action can add and remove
     * entries without rebuilding the spinner.
     */
    private JSpinnerAdapter<JQuery> layerFilterAdapter;
    private JCheckbox cb_images;
    private JCheckbox cb_queryable;
    private RangeBar rb_zoom, rb_opacity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View root = getLayoutInflater().inflate(R.layout.dialog_editvectorlayer, container, false);
        return root;
    }

    @Override
    protected void clearViews() {
        // Nulls the bound views and the filter adapter; every handler below dereferences these
        // fields, so they depend on initViews having bound them again.
        cb_active = null;
        cb_queryable = null;
        et_legend_name = null;
        sp_group = null;
        sp_auth = null;
        rb_zoom =  null;
        sv_style = null;
        rb_opacity = null;
        sp_layer_filter = null;
        tv_display = null;
        sp_preview = null;
        cb_images = null;
        layerFilterAdapter = null;
    }

    @Override
    protected void initViews(View root) {
        cb_active = root.findViewById(R.id.cb_active);
        et_legend_name = root.findViewById(R.id.et_legend_name);
        sp_group = root.findViewById(R.id.sp_group);
        sp_auth = root.findViewById(R.id.sp_auth);
        rb_opacity = root.findViewById(R.id.rb_opacity);
        rb_zoom = root.findViewById(R.id.rb_zoom);
        cb_queryable = root.findViewById(R.id.cb_queryable);
        cb_queryable = root.findViewById(R.id.cb_queryable);
        cb_images = root.findViewById(R.id.cb_images);
        sv_style = root.findViewById(R.id.mv_marker);
        // Passing this as the callback routes the style row's menu clicks to onClick(View,
        // MenuItem).
        sv_style.inflateRightMenu(this,R.menu.menu_textview_styleset, this);

        sp_layer_filter = root.findViewById(R.id.sp_layer_filter);
        sp_layer_filter.inflateRightMenu(this,R.menu.menu_spinner_filter, this);
        // Checking or unchecking the filter checkbox re-evaluates whether delete and edit are
        // offered.
        sp_layer_filter.setOnCheckChangeListener((view, isActive) ->
                toggleSpinnerMenu(sp_layer_filter));

        tv_form = root.findViewById(R.id.tv_form);
        tv_form.inflateRightMenu(this,R.menu.menu_single_edit_blue, this);
        tv_display = root.findViewById(R.id.tv_display);
        tv_display.inflateRightMenu(this,R.menu.menu_single_edit_blue, this);
        sp_preview = root.findViewById(R.id.sp_preview);
        // The action menu is set up here, and fillLayerData calls showHideActionMenu(true) once
        // the controls are filled.
        initToolbar(R.string.d_t_edit_layer);
        initActionMenu(R.menu.menu_single_cancel_white,false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // An upload result arrives after the export dialog calls uploadStyleset; it is reset to
        // null after handling so a later re-delivery of the stored value shows no second toast.
        model.stylesetUploadFinished.observe(this, result -> {
            if(result != null) {
                showLoading(false);
                if(result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    JToast.showToast(R.string.t_upload_successful, false);
                }
                model.stylesetUploadFinished.setValue(null);
            }
        });

        // Answer to the export menu's existence check; on success the result object is cast to the
        // container and opened in the export dialog.
        model.stylesetExisting.observe(this, result -> {
            if(result != null) {
                showLoading(false);
                if(result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    openStylesetExportDialog((JStylesetContainer) result.getResultObject());
                }
                model.stylesetExisting.setValue(null);
            }
        });

        // Resetting the flag to false makes the controls fill once per completed load instead of
        // on every re-delivery of true.
        model.loadingFinished.observe(this, result -> {
            if(result) {
                showLoading(false);
                fillLayerData();
                model.loadingFinished.setValue(false);
            }
        });
        // The observers are registered first; this call fills the model and sets loadingFinished,
        // which drives fillLayerData.
        model.loadVectorLayerSettings();
    }

    /**
     * Prefills the export form from the library copy when the container has an online object,
     * otherwise from the local styleset name and a description built from the layer's legend name;
     * the overwrite box is only shown, pre-checked, in the first case.
     */
    private void openStylesetExportDialog(JStylesetContainer container) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_export_configuration);
        builder.setTitleSubtitle(model.getStylesetName());

        View root = getLayoutInflater().inflate(R.layout.alertdialog_savestyleset, null, false);
        JEditText et_name = root.findViewById(R.id.et_name);
        JEditText et_description = root.findViewById(R.id.et_description);
        JCheckbox cb_share =  root.findViewById(R.id.cb_share);
        JCheckbox cb_overwrite =  root.findViewById(R.id.cb_overwrite);

        cb_share.setVisibility(View.VISIBLE);
        if(container.getOnlineObject() != null) {
            et_name.setText(JSONHelper.getString(container.getOnlineObject(), "s_name"));
            et_description.setText(JSONHelper.getString(container.getOnlineObject(), "s_description"));
            cb_share.setChecked(JSONHelper.getBoolean(container.getOnlineObject(), "shared", false));
            cb_overwrite.setVisibility(View.VISIBLE);
            cb_overwrite.setChecked(true);
        } else {
            et_name.setText(JSONHelper.getString(container.getStylesetObject(), "vs_styleset_name"));
            et_description.setText(getString(R.string.txt_style_set) + " " + container.getjMapLayer().getLegendName());
        }

        builder.setView(root);
        // The buttons get null listeners here and the positive button is rewired in onShow,
        // because a listener set through the builder closes the dialog on any click, while a
        // direct button listener lets failed validation keep it open.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // An empty name or description shows a toast and returns without
                        // dismissing, so the user can correct the field.
                        if(et_name.getString().isEmpty()){
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }
                        if(et_description.getString().isEmpty()){
                            JToast.showToast(R.string.t_enter_description, false);
                            return;
                        }
                        // The id starts as the local styleset uuid and is replaced by a random
                        // UUID only when the container is existing and overwrite is unchecked; an
                        // existing styleset with overwrite left checked keeps its local uuid.
                        container.setNewUuid(JSONHelper.getString(container.getStylesetObject(), "vs_styleset_uuid"));
                        if(!cb_overwrite.isChecked() && container.isExisting()) {
                            container.setNewUuid(UUID.randomUUID().toString());
                        }
                        container.setNewName(et_name.getString());
                        container.setNewDescription(et_description.getString());
                        container.share(cb_share.isChecked());
                        // The spinner is cleared by the stylesetUploadFinished observer when the
                        // upload result arrives.
                        showLoading(true);
                        model.uploadStyleset(container);
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Runs from the loadingFinished observer once the model holds the layer; module layers lose
     * the url and geometry rows, and an empty geometry type is shown as the Nogeometry text.
     */
    private void fillLayerData(){
        JMapLayer layer = model.getMapLayer();
        setToolbarSubtitle(layer.getLayerName());
        ((JTextView)getView().findViewById(R.id.tv_layer_name)).setSmallGrayText( layer.getLayerName());
        if(!layer.isModuleLayer()) {
            ((JTextView)getView().findViewById(R.id.tv_layer_url)).setSmallGrayText( layer.getUrl());
            String geomType = layer.getGeometryType();
            if(geomType.isEmpty()) {
                geomType = getString(R.string.Nogeometry);
            }
            ((JTextView)getView().findViewById(R.id.tv_layer_geom)).setSmallGrayText(geomType);
        } else {
            getView().findViewById(R.id.tv_layer_url).setVisibility(View.GONE);
            getView().findViewById(R.id.tv_layer_geom).setVisibility(View.GONE);
        }

        cb_active.setChecked(layer.isActive());
        et_legend_name.setText(layer.getLegendName());
        // Authentication is only offered when the layer type is not "DB" and the auth mode is not
        // "f"; otherwise the spinner keeps its layout visibility.
        if(!layer.getLayerType().equals("DB") && !layer.getAuthMode().equals("f")) {
            List<JSpinnerItem<String>> items = model.getAuthPicklist();
            sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), items));
            JLayerSettingsHelper.configAuthCfg(layer, sp_auth, items);
            sp_auth.setVisibility(View.VISIBLE);
        }

        JFilter layerFilter = layer.getLayerFilter();
        List<JSpinnerItem<JQuery>> items = model.getLayerFilterList();
        layerFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), items);
        sp_layer_filter.setAdapter(layerFilterAdapter);
        sp_layer_filter.setChecked(layerFilter.useFilter());
        // With no saved filters the checkbox is disabled and delete and edit are hidden, leaving
        // only the new action.
        if(items.size() == 0) {
            sp_layer_filter.setCheckboxEnabled(false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            // Preselects the saved filter by uuid; if no item matches, or no uuid is stored, the
            // spinner keeps its default selection.
            if(!layerFilter.getCurrentQueryUuid().isEmpty()) {
                for(JSpinnerItem<JQuery> item : items) {
                    if(item.getContent().getUuid().equals(layerFilter.getCurrentQueryUuid())) {
                        sp_layer_filter.setSelectedObject(item);
                        break;
                    }
                }
            }
            toggleSpinnerMenu(sp_layer_filter);
        }
        // Later selection changes re-evaluate which filter menu items are visible.
        sp_layer_filter.setOnItemSelectListener((view, objectIndex, item) ->
                toggleSpinnerMenu(sp_layer_filter));

        // Style, opacity, group, zoom, queryable, display and preview rows only apply to layers
        // with a geometry column; the else branch hides them for layers without one.
        if(!layer.getGeometryColumn().isEmpty()) {
            sv_style.setSymbol(model.getjStyle(false), layer.getGeometryType());
            sv_style.setText(model.getStylesetName());
            JLayerSettingsHelper.configOpacity(layer, rb_opacity);
            List<JSpinnerItem<JLayerTreeElement>> groupList = layerListModel.getGroupPicklist();
            // The group spinner stays hidden when the parent's layer list has no groups to choose
            // from.
            if(groupList.size() > 0) {
                sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), groupList));
                JLayerSettingsHelper.configLayerGroups(layer, sp_group, groupList);
                sp_group.setVisibility(View.VISIBLE);
            }

            // The pins are placed by zoom value; onCustomBackPressed reads them back as left and
            // right indexes.
            rb_zoom.setRangePinsByValue(layer.getMinZoom(), layer.getMaxZoom());
            cb_queryable.setChecked(layer.isQueryable());

            getView().findViewById(R.id.tv_form).setVisibility(View.VISIBLE);
            tv_display.setText(model.getDisplayString());
            tv_display.setVisibility(View.VISIBLE);
            tv_form.setVisibility(View.VISIBLE);
            cb_images.setChecked(layer.showImagesInInfo());
            List<JSpinnerItem<JField>> imageList = model.getImageFieldList();
            // The preview spinner is only shown when the layer has image fields.
            if(!imageList.isEmpty()) {
                sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), imageList, true));
                JLayerSettingsHelper.configImageFields(layer, sp_preview, imageList);
                sp_preview.setVisibility(View.VISIBLE);
            }
        } else {
            getView().findViewById(R.id.textView6).setVisibility(View.GONE);
            sp_group.setVisibility(View.GONE);
            sp_layer_filter.setVisibility(View.GONE);
            sv_style.setVisibility(View.GONE);
            rb_opacity.setVisibility(View.GONE);
            rb_zoom.setVisibility(View.GONE);
            cb_queryable.setVisibility(View.GONE);
            sp_preview.setVisibility(View.GONE);
            tv_display.setVisibility(View.GONE);
            getView().findViewById(R.id.linearLayout2).setVisibility(View.GONE);
            getView().findViewById(R.id.linearLayout3).setVisibility(View.GONE);
        }

        // Module layers drop the filter, query, info and field rows even when they have geometry,
        // and the style row's menu is replaced.
        if(layer.isModuleLayer()) {
            sp_layer_filter.setVisibility(View.GONE);
            cb_queryable.setVisibility(View.GONE);
            sp_preview.setVisibility(View.GONE);
            tv_display.setVisibility(View.GONE);
            tv_form.setVisibility(View.GONE);
            cb_images.setVisibility(View.GONE);
            getView().findViewById(R.id.tv_fields).setVisibility(View.GONE);
            // Layers whose uuid carries this prefix get the menu with reset, handled in the
            // action_reset branch of onClick; other module layers only get edit.
            if(model.getMapLayer().getUuid().startsWith("MODULE_WOLFSBERG_")) {
                sv_style.inflateRightMenu(this, R.menu.menu_edit_reset_blue, this);
            } else {
                sv_style.inflateRightMenu(this, R.menu.menu_single_edit_blue, this);
            }
        }
        // Registered with this as both owner and listener once the model holds the layer, because
        // every branch of onFragmentResult reads it; the keys match those branches.
        fragmentManager.setFragmentResultListener("STYLESET", this, this);
        fragmentManager.setFragmentResultListener("FIELDLIST", this, this);
        fragmentManager.setFragmentResultListener("DISPLAYFIELD", this, this);
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);
        showHideActionMenu(true);
    }

    @Override
    protected void createModel() {
        // Fragment.setArguments throws once the state is saved, which this guard avoids.
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            // The factory passes the layer from the arguments to a new LayerSettingsModel, and the
            // arguments are cleared right after the layer has been read.
            model = new ViewModelProvider(this, new LayerSettingsFactory((JMapLayer)getArguments().getSerializable("JMAPLAYER")))
                    .get(LayerSettingsModel.class);
            setArguments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Cancel dismisses without writing anything back, since the layer is only saved in
        // onCustomBackPressed.
        if(item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        // A new query is appended to the adapter, selected, and the checkbox is enabled and
        // checked; an edited query changed in place, so the adapter is refreshed and the current
        // selection reapplied to show it.
        if(requestKey.equals("FILTERRESULT") && bundle != null) {
            JQuery query = (JQuery) bundle.getSerializable("QUERY");
            if(bundle.getBoolean("NEW")) {
                JSpinnerItem<JQuery> spinnerItem = new JSpinnerItem<JQuery>(query.getName(), query);
                layerFilterAdapter.addItem(spinnerItem);
                sp_layer_filter.setSelectedObject(spinnerItem);
                sp_layer_filter.setCheckboxEnabled(true);
                toggleSpinnerMenu(sp_layer_filter);
                sp_layer_filter.setChecked(true);
            } else {
                layerFilterAdapter.notifyDataSetChanged();
                sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
            }
        } else if(requestKey.equals("DISPLAYFIELD")) {
            // The display field dialog edited the layer directly, so the text is simply re-read
            // from it.
            tv_display.setText(model.getMapLayer().getDisplayString());
        } else if(requestKey.equals("FIELDLIST")) {
            // After the field list changes the image fields are rebuilt; the preview adapter is
            // only replaced when some remain, otherwise the previous adapter stays.
            model.refreshFieldList();
            if(model.getImageFieldList().size() > 0) {
                sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), model.getImageFieldList(), true));
            }
        } else if(requestKey.equals("STYLESET")) {
            // Redraws the symbol from the styleset returned by the style dialogs.
            sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
        }
    }

    @Override
    protected void onCustomBackPressed() {
        // While loading the dialog closes without saving, since the controls may not be filled
        // yet.
        if (loading) {
            dismiss();
        } else {
            JMapLayer layer = model.getMapLayer();
            // An empty legend name blocks closing and shows a toast; nothing is written to the
            // layer in that case.
            if (!et_legend_name.isEmpty()) {
                layer.setLegendName(et_legend_name.getString());
                layer.setActive(cb_active.isChecked());
                JFilter layerFilter = layer.getLayerFilter();
                // With no selected filter the layer filter is disabled and set to an empty JQuery;
                // otherwise its enabled state follows the checkbox.
                if (sp_layer_filter.getSelectedItem() == null) {
                    layerFilter.setEnabled(false);
                    layerFilter.setCurrentFilter(new JQuery());
                } else {
                    layerFilter.setEnabled(sp_layer_filter.isChecked());
                    layerFilter.setCurrentFilter((JQuery) sp_layer_filter.getSelectedItem().getContent());
                }
                layerFilter.setFilterList(model.getLayerFilterList());
                layer.setLayerFilter(layerFilter);

                JLayerSettingsHelper.saveAuthCfg(layer, sp_auth);
                // Geometry-dependent settings are only saved when a geometry column exists,
                // mirroring the rows fillLayerData shows.
                if (!layer.getGeometryColumn().isEmpty()) {
                    JLayerSettingsHelper.saveImageField(layer, sp_preview);
                    JLayerSettingsHelper.saveLayerGroup(layer, sp_group);
                    JLayerSettingsHelper.saveOpycity(layer, rb_opacity);

                    layer.setQueryable(cb_queryable.isChecked());
                    // Zoom is stored as the range bar's pin indexes, the counterpart of
                    // setRangePinsByValue in fillLayerData.
                    layer.setMinZoom(rb_zoom.getLeftIndex());
                    layer.setMaxZoom(rb_zoom.getRightIndex());
                }
                layer.showImagesInInfo(cb_images.isChecked());

                // Saves through the shared layer list model, then posts an empty "JMAPLAYER"
                // result for any listener before the base class closes the dialog.
                model.save(layerListModel);
                fragmentManager.setFragmentResult("JMAPLAYER", null);
                super.onCustomBackPressed();
            } else {
                JToast.showToast(R.string.t_enter_layer_legend_name, false);
            }
        }
    }

    @Override
    public void onClick(View view, MenuItem menu) {
        // The filter spinner is matched by id and the other rows by identity; each menu item id is
        // handled per row.
        if(view.getId() == R.id.sp_layer_filter) {
           if(menu.getItemId() == R.id.action_delete) {
               JSpinnerItem<JQuery> selectedItem = sp_layer_filter.getSelectedItem();
               List<JSpinnerItem<JQuery>> items = model.getLayerFilterList();
               // After removing the selection, the model's filter list decides the state: empty
               // unchecks and disables the checkbox, otherwise the first entry is selected.
               layerFilterAdapter.removeItem(selectedItem);
               if(items.size() == 0) {
                   sp_layer_filter.setChecked(false);
                   sp_layer_filter.setCheckboxEnabled(false);
               } else {
                   sp_layer_filter.setSelectedObject(items.get(0));
               }
               toggleSpinnerMenu(sp_layer_filter);
           } else if(menu.getItemId() == R.id.action_edit) {
               // Edit passes the selected query and new passes null; both come back as
               // FILTERRESULT with the NEW flag set accordingly.
               SqlFilterDialog.getDialog(model.getMapLayer(), 0,(JQuery) sp_layer_filter.getSelectedItem().getContent(),  0).show(fragmentManager, SqlFilterDialog.class.getName());
           } else if(menu.getItemId() == R.id.action_new) {
               SqlFilterDialog.getDialog(model.getMapLayer(), 0,null,  0).show(fragmentManager, SqlFilterDialog.class.getName());
           }
        } else if(view == tv_display) {
            // The display and form dialogs edit the layer; their results are handled in the
            // DISPLAYFIELD and FIELDLIST branches of onFragmentResult.
            DisplayFieldListDialog.getDialog(model.getMapLayer()).show(fragmentManager, DisplayFieldListDialog.class.getName());
        } else if(view == tv_form) {
            FieldListDialog.getDialog(model.getMapLayer(), -1).show(fragmentManager,  FieldListDialog.class.getName());
        } else if(view == sv_style) {
            if(menu.getItemId() == R.id.action_reset) {
                // Restore the default styleset from the module definition
                if(model.getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                    // The default is taken from the JSON of the first element of module "k5",
                    // under a key chosen by the exact layer uuid; a prefixed uuid not listed here
                    // leaves the style unchanged.
                    JSONObject definition =  JSONHelper.getJSONObjectFromString(((JModuleElement)((JModuleElement)JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5")).getElementList().get(0)).getLayer());
                    JSONObject module = JSONHelper.getJSONObject(definition, "zaehler_tausch");
                    JSONObject styleset = JSONHelper.getJSONObject(module, "styleset");
                    model.getMapLayer().setStyleset(styleset);
                    sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
                } else if(model.getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                    JSONObject definition =  JSONHelper.getJSONObjectFromString(((JModuleElement)((JModuleElement)JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5")).getElementList().get(0)).getLayer());
                    JSONObject module = JSONHelper.getJSONObject(definition, "zaehler_check");
                    JSONObject styleset = JSONHelper.getJSONObject(module, "styleset");
                    model.getMapLayer().setStyleset(styleset);
                    sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
                } else if(model.getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
                    JSONObject definition =  JSONHelper.getJSONObjectFromString(((JModuleElement)((JModuleElement)JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5")).getElementList().get(0)).getLayer());
                    JSONObject module = JSONHelper.getJSONObject(definition, "zaehler_ablesung");
                    JSONObject styleset = JSONHelper.getJSONObject(module, "styleset");
                    model.getMapLayer().setStyleset(styleset);
                    sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
                }
            } else if(menu.getItemId() == R.id.action_export) {
                // Only starts the library check; the stylesetExisting observer opens the export
                // dialog when it answers.
                model.checkStylesetExistsInLibrary(new JStylesetContainer(model.getMapLayer(), model.getMapLayer().getStyleset(), false));
            } else if(menu.getItemId() == R.id.action_load) {
                Bundle args = new Bundle();
                // The import dialog receives the layer under the same "JMAPLAYER" key that
                // createModel reads.
                args.putSerializable("JMAPLAYER", model.getMapLayer());
                ImportStylesetDialog dialog = new ImportStylesetDialog();
                dialog.setArguments(args);
                dialog.show(fragmentManager, ImportStylesetDialog.class.getName());
            } else if(menu.getItemId() == R.id.action_edit) {
                EditStylesetDialog.getDialog(new JStylesetContainer(model.getMapLayer(), model.getMapLayer().getStyleset(), false)).show(fragmentManager, EditStylesetDialog.class.getName());
            }
        }
    }

    /**
     * Delete and edit are shown only when the filter checkbox is checked and an item is selected;
     * checked with no selection, or unchecked with a selection, hides both.
     */
    private void toggleSpinnerMenu(JSpinner spinner) {
        if(spinner == sp_layer_filter) {
            boolean isActive = sp_layer_filter.isChecked();
            boolean isItemSelected = sp_layer_filter.getSelectedItem() != null;
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, isActive && isItemSelected);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, isActive && isItemSelected);
        }
    }
}
