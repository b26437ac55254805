/*
 * Shows an editable settings form for one vector map layer and writes the edited values back into
 * that layer when the user leaves. createModel gets a LayerSettingsModel for the layer passed in
 * the arguments and the parent's LayerListModel. initViews builds every control in code.
 * onWorkspaceLoaded observes the model and starts loading, and when loading finishes fillLayerData
 * copies the layer into the controls and registers fragment result listeners. Right-hand menu
 * clicks arrive in onClick and open child dialogs whose results return through onFragmentResult.
 * Style export runs as existence check, then a naming dialog, then upload, each step reported
 * through model LiveData, and onCustomBackPressed validates, copies the controls into the layer
 * and saves it.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JMaterialRangebar;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements JViewMenuCallback so that every right-hand menu inflated with this as callback
 * (filter spinner, style view, form and display text views) reports its clicks to onClick(View,
 * MenuItem), which tells the sources apart by comparing the view reference.
 */
public class EditVectorLayerDialog extends JDialogFragment implements JViewMenuCallback {

    /**
     * A single LayoutParams object shared by every top-level view passed to addView, so the
     * margins set in initViews apply to all of them at once; being static, the same object is also
     * reused by each instance of this dialog.
     */
    private final static ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Owned by this fragment through ViewModelProvider; holds the layer being edited, its filter
     * list, field lists and the style and upload LiveData.
     */
    private LayerSettingsModel model;
    /**
     * Scoped to the parent fragment, so it is the same instance the parent uses; it supplies the
     * group picklist and is handed to model.save so the saved layer reaches the parent's list.
     */
    private LayerListModel layerListModel;

    private JCheckbox cb_active, cb_queryable, cb_images;
    private JEditText et_legend_name;
    private JSpinner sp_group, sp_auth, sp_layer_filter, sp_preview;
    private JMaterialRangebar rb_zoom, rb_opacity;
    private JStyleView sv_style;
    private JTextView tv_form, tv_display, tv_layer_info;
    private LinearLayout ll_content;
    private JGroupView gpSymbology, gpFields;

    /**
     * Kept as a field so filter results and deletions can change the spinner's items after
     * fillLayerData has set it up.
     */
    private JSpinnerAdapter<JQuery> layerFilterAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout only provides the ll_content container; all controls are created and
        // added in initViews.
        return getLayoutInflater().inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void createModel() {
        // Skipped once state is saved. ViewModelProvider uses the factory only when no
        // LayerSettingsModel exists yet for this fragment, so the layer from the arguments seeds
        // the model just once.
        if (!isStateSaved()) {
            // getParentFragment() must be non-null here, so this dialog has to be shown from
            // within a fragment.
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            Bundle arguments = getArguments();
            model = new ViewModelProvider(this, new LayerSettingsFactory(arguments != null ? (JMapLayer) arguments.getSerializable("JMAPLAYER") : null)).get(LayerSettingsModel.class);
            // Clearing the arguments keeps the serialized layer out of the fragment's saved state;
            // the model already holds it.
            setArguments(null);
        }
    }

    @Override
    protected void clearViews() {
        // Drops view references once the views are gone so the fragment does not keep them alive;
        // the adapter is cleared too because it is rebuilt in fillLayerData.
        cb_active = null;
        cb_queryable = null;
        et_legend_name = null;
        sp_group = null;
        sp_auth = null;
        rb_zoom = null;
        sv_style = null;
        rb_opacity = null;
        sp_layer_filter = null;
        tv_display = null;
        sp_preview = null;
        cb_images = null;
        tv_layer_info = null;
        ll_content = null;
        gpFields = null;
        gpSymbology = null;
        layerFilterAdapter = null;
    }

    @Override
    protected void initViews(View v) {
        // Every control below is added to this container through addView, in the order it appears
        // on screen.
        ll_content = v.findViewById(R.id.ll_content);
        Resources resources = getResources();
        // Converts dp to pixels for the current screen; for example, at a density of 2.0, 24 dp
        // gives 48 px and 8 dp gives 16 px, and the int cast truncates fractions.
        int dp24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(dp24, dp8, dp24, 0);

        cb_active = new JCheckbox(getContext());
        cb_active.setTitle(R.string.v_t_layer_status);
        cb_active.setSubtitle(R.string.v_st_enable_layer);
        addView(cb_active);

        JGroupView gpDataSource = new JGroupView(getContext());
        gpDataSource.setTitle(R.string.v_t_data_source);
        gpDataSource.setTopPadding(R.dimen.dimen6);
        addView(gpDataSource);

        tv_layer_info = new JTextView(getContext());
        tv_layer_info.setTitel(getString(R.string.v_t_layer_info));
        gpDataSource.addView(tv_layer_info);

        sp_auth = new JSpinner(getContext());
        sp_auth.setTitle(getString(R.string.v_t_authentication));
        sp_auth.setCheckable(getString(R.string.v_st_use_authentication_for_layer),false);
        // Hidden until fillLayerData finds a layer type and auth mode that allow authentication.
        sp_auth.setVisibility(View.GONE);
        gpDataSource.addView(sp_auth);

        sp_layer_filter = new JSpinner(getContext());
        sp_layer_filter.setTitle(getString(R.string.v_t_layer_filter));
        sp_layer_filter.setCheckable(getString(R.string.v_st_enable_layer_filter),false);
        gpDataSource.addView(sp_layer_filter);
        // Edit, delete and new actions for filters arrive in onClick with view == sp_layer_filter.
        sp_layer_filter.inflateRightMenu(this,R.menu.menu_spinner_filter,this);
        // Ticking or unticking the filter checkbox re-runs the rule that edit and delete are shown
        // only for an enabled filter with a selection.
        sp_layer_filter.setOnCheckChangeListener((view, isChecked) -> toggleSpinnerMenu(sp_layer_filter));

        JGroupView gpSubGeneral = new JGroupView(getContext());
        gpSubGeneral.setTitle(R.string.v_t_settings);
        gpSubGeneral.setTopPadding(R.dimen.dimen6);
        addView(gpSubGeneral);

        et_legend_name = new JEditText(getContext());
        et_legend_name.setTitel(getString(R.string.v_t_legend_name));
        gpSubGeneral.addView(et_legend_name);

        sp_group = new JSpinner(getContext());
        sp_group.setTitle(getString(R.string.v_t_layer_group));
        sp_group.setCheckable(getString(R.string.v_st_group_layer_in_legend),false);
        // Shown only when the parent's group picklist is non-empty.
        sp_group.setVisibility(View.GONE);
        gpSubGeneral.addView(sp_group);

        cb_queryable = new JCheckbox(getContext());
        cb_queryable.setTitle(getString(R.string.v_t_queryable));
        cb_queryable.setSubtitle(getString(R.string.v_st_enable_feature_selection));
        // Shown only for layers with a geometry column, and hidden again for module layers.
        cb_queryable.setVisibility(View.GONE);
        gpSubGeneral.addView(cb_queryable);

        gpSymbology = new JGroupView(getContext());
        gpSymbology.setTitle(R.string.v_t_symbology);
        gpSymbology.setTopPadding(R.dimen.dimen6);
        // The whole symbology group stays hidden unless fillLayerData finds a geometry column.
        gpSymbology.setVisibility(View.GONE);
        addView(gpSymbology);

        sv_style = new JStyleView(getContext());
        sv_style.setTitel(getString(R.string.v_t_style_set));
        // The style set menu drives edit, export and load in onClick; module layers get a
        // different menu in fillLayerData.
        sv_style.inflateRightMenu(this,R.menu.menu_textview_styleset,this);
        gpSymbology.addView(sv_style);

        rb_opacity = new JMaterialRangebar(getContext());
        rb_opacity.setTitle(R.string.v_t_opacity);
        rb_opacity.setTicks(1, 0, 100);
        gpSymbology.addView(rb_opacity);

        rb_zoom = new JMaterialRangebar(getContext());
        rb_zoom.setTitle(R.string.v_t_zoom_range);
        rb_zoom.setTicks(1,0,24);
        // Range mode gives the zoom bar two pins; their left and right indices are saved as
        // minimum and maximum zoom in onCustomBackPressed.
        rb_zoom.getRangebar().setRangeBarEnabled(true);
        gpSymbology.addView(rb_zoom);

        gpFields = new JGroupView(getContext());
        gpFields.setVisibility(View.VISIBLE);
        gpFields.setTitle(R.string.v_t_fields_and_values);
        gpFields.setTopPadding(R.dimen.dimen6);
        addView(gpFields);

        sp_preview = new JSpinner(getContext());
        sp_preview.setTitle(getString(R.string.v_t_image_field));
        sp_preview.setCheckable(getString(R.string.v_st_show_image_preview),false);
        sp_preview.enableIcon();
        // Becomes visible only when the layer has a geometry column and at least one image field.
        sp_preview.setVisibility(View.GONE);
        gpFields.addView(sp_preview);

        cb_images = new JCheckbox(getContext());
        cb_images.setTitle(R.string.v_t_j2m_images);
        cb_images.setSubtitle(R.string.v_st_show_j2m_images_in_attribute_form);
        gpFields.addView(cb_images);

        tv_form = new JTextView(getContext());
        tv_form.setTitel(getString(R.string.v_t_attribute_form));
        tv_form.setText(getString(R.string.v_st_customize_fields_and_forms));
        gpFields.addView(tv_form);
        // Opens FieldListDialog; its result comes back under the FIELDLIST key.
        tv_form.inflateRightMenu(this,R.menu.menu_single_edit_blue,this);

        tv_display = new JTextView(getContext());
        tv_display.setTitel(getString(R.string.v_t_display_fields));
        tv_display.setVisibility(View.GONE);
        gpFields.addView(tv_display);
        // Opens DisplayFieldListDialog; its result comes back under the DISPLAYFIELD key.
        tv_display.inflateRightMenu(this,R.menu.menu_single_edit_blue,this);

        initToolbar(R.string.d_t_edit_layer);
        // The action menu starts hidden (false) and is shown at the end of fillLayerData, so
        // cancel only appears once the form holds data.
        initActionMenu(R.menu.menu_single_cancel_white,false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // All observers are registered before loadVectorLayerSettings is called, so no result is
        // missed. Each handler resets its LiveData to null or false afterwards, because LiveData
        // hands its last value to a new observer and the same result would otherwise be handled
        // again.
        model.stylesetUploadFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) JToast.showToast(result.getFullErrorMessage(), false);
                else JToast.showToast(R.string.t_upload_successful, false);
                // Final step of the export flow started by action_export: the upload issued from
                // openStylesetExportDialog reports here.
                model.stylesetUploadFinished.setValue(null);
            }
        });
        model.stylesetExisting.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError())
                    JToast.showToast(result.getFullErrorMessage(), false);
                else openStylesetExportDialog((JStylesetContainer) result.getResultObject());
                model.stylesetExisting.setValue(null);
            }
        });
        model.loadingFinished.observe(this, aBoolean -> {
            if (aBoolean) {
                showLoading(false);
                // Fills the controls only after the model has loaded, because fillLayerData reads
                // filter, auth, field and style data from it.
                fillLayerData();
                model.loadingFinished.setValue(false);
            }
        });
        model.loadVectorLayerSettings();
    }

    /**
     * Collects name, description, share and overwrite choices before uploading a style set.
     * Details from an online copy are used when one exists; otherwise defaults come from the local
     * style set and the layer's legend name.
     */
    private void openStylesetExportDialog(JStylesetContainer jStylesetContainer) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_export_configuration);
        builder.setTitleSubtitle(model.getStylesetName());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_savestyleset, null, false);

        final JEditText et_name = view.findViewById(R.id.et_name);
        final JEditText et_description = view.findViewById(R.id.et_description);
        final JCheckbox cb_share = view.findViewById(R.id.cb_share);
        final JCheckbox cb_overwrite = view.findViewById(R.id.cb_overwrite);

        cb_share.setVisibility(View.VISIBLE);
        // An online object means the style set already exists remotely, so its stored values are
        // offered and overwrite is shown, ticked by default.
        if (jStylesetContainer.getOnlineObject() != null) {
            et_name.setText(JSONHelper.getString(jStylesetContainer.getOnlineObject(), "s_name"));
            et_description.setText(JSONHelper.getString(jStylesetContainer.getOnlineObject(), "s_description"));
            cb_share.setChecked(JSONHelper.getBoolean(jStylesetContainer.getOnlineObject(), "shared", false));
            cb_overwrite.setVisibility(View.VISIBLE);
            cb_overwrite.setChecked(true);
        } else {
            // Without an online object, cb_overwrite stays in whatever state the layout gives it,
            // and only its checked state is read later.
            et_name.setText(JSONHelper.getString(jStylesetContainer.getStylesetObject(), "vs_styleset_name"));
            et_description.setText(getString(R.string.txt_style_set) + " " + jStylesetContainer.getjMapLayer().getLegendName());
        }
        builder.setView(view);
        // Passing null listeners here and attaching the real one in the show listener keeps the
        // dialog open when validation fails; a listener given through the builder would dismiss
        // the dialog on every click.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (et_name.getString().isEmpty()) JToast.showToast(R.string.t_enter_name, false);
            else if (et_description.getString().isEmpty()) JToast.showToast(R.string.t_enter_description, false);
            else {
                // Starts from the local style set's uuid. A new random uuid replaces it only when
                // the container reports an existing copy and overwrite is unticked, so the upload
                // is stored as a separate style set rather than replacing the old one.
                jStylesetContainer.setNewUuid(JSONHelper.getString(jStylesetContainer.getStylesetObject(), "vs_styleset_uuid"));
                if (!cb_overwrite.isChecked() && jStylesetContainer.isExisting())
                    jStylesetContainer.setNewUuid(UUID.randomUUID().toString());
                jStylesetContainer.setNewName(et_name.getString());
                jStylesetContainer.setNewDescription(et_description.getString());
                jStylesetContainer.share(cb_share.isChecked());
                // The loading indicator stays on until the stylesetUploadFinished observer turns
                // it off.
                showLoading(true);
                model.uploadStyleset(jStylesetContainer);
                alertDialog.dismiss();
            }
        }));
        alertDialog.show();
    }

    /**
     * Copies the loaded layer into the controls and decides which sections are visible.
     * Geometry-dependent controls are filled and shown only for layers with a geometry column, and
     * module layers then hide the filter and field sections.
     */
    private void fillLayerData() {
        JMapLayer jMapLayer = model.getMapLayer();
        setToolbarSubtitle(jMapLayer.getLayerName());

        List<String> layerInfoList = new ArrayList<>();
        // The info lines differ by layer kind: a normal layer lists name, URL and, for vectors,
        // the geometry type or a no-geometry label, while a module layer lists a plugin label,
        // name and URL.
        if (!jMapLayer.isModuleLayer()) {
            setToolbarSubtitle(jMapLayer.getLayerName());
            layerInfoList.add(jMapLayer.getLayerName());
            layerInfoList.add(jMapLayer.getUrl());
            if (jMapLayer.isVector()) {
                layerInfoList.add(jMapLayer.getGeometryType().isEmpty() ? getString(R.string.Nogeometry) : jMapLayer.getGeometryType());
            }
        } else {
            layerInfoList.add(getString(R.string.l_n_plugin_layer));
            layerInfoList.add(jMapLayer.getLayerName());
            layerInfoList.add(jMapLayer.getUrl());
        }
        tv_layer_info.setSmallGrayText(layerInfoList);
        cb_active.setChecked(jMapLayer.isActive());
        et_legend_name.setText(jMapLayer.getLegendName());
        // Authentication is offered only when the layer type is not "DB" and the auth mode is not
        // "f"; otherwise sp_auth stays hidden.
        if (!jMapLayer.getLayerType().equals("DB") && !jMapLayer.getAuthMode().equals("f")) {
            List<JSpinnerItem<String>> authenticationPicklist = model.getAuthPicklist();
            sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), authenticationPicklist));
            JLayerSettingsHelper.configAuthCfg(jMapLayer, sp_auth, authenticationPicklist);
            sp_auth.setVisibility(View.VISIBLE);
        }

        JFilter filter = jMapLayer.getLayerFilter();
        List<JSpinnerItem<JQuery>> filterList = model.getLayerFilterList();

        layerFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), filterList);
        sp_layer_filter.setAdapter(layerFilterAdapter);
        sp_layer_filter.setChecked(filter.useFilter());
        // With filters present, the one whose uuid matches the layer's current query is
        // preselected. If none match or the uuid is empty, the spinner keeps its default
        // selection.
        if (!filterList.isEmpty()) {
            if (!filter.getCurrentQueryUuid().isEmpty()) {
                for (JSpinnerItem<JQuery> jQueryJSpinnerItem : filterList) {
                    if (jQueryJSpinnerItem.getContent().getUuid().equals(filter.getCurrentQueryUuid())) {
                        sp_layer_filter.setSelectedObject(jQueryJSpinnerItem);
                        break;
                    }
                }
            }
            toggleSpinnerMenu(sp_layer_filter);
        } else {
            // With no filters the checkbox cannot be ticked and edit and delete are hidden, so
            // only new remains; a NEW filter result enables the checkbox again.
            sp_layer_filter.setCheckboxEnabled(false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete,false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit,false);
        }
        // Registered after the initial selection so that setting it does not go through this
        // listener; later selections update the edit and delete items.
        sp_layer_filter.setOnItemSelectListener((view, item,pos) -> toggleSpinnerMenu(sp_layer_filter));

        List<JSpinnerItem<JLayerTreeElement>> groupPicklist = layerListModel.getGroupPicklist();
        if (!groupPicklist.isEmpty()) {
            sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), groupPicklist));
            JLayerSettingsHelper.configLayerGroups(jMapLayer, sp_group, groupPicklist);
            sp_group.setVisibility(View.VISIBLE);
        }
        // Applies to all layer kinds, unlike the geometry settings below, and is saved
        // unconditionally in onCustomBackPressed.
        cb_images.setChecked(jMapLayer.showImagesInInfo());

        // Geometry-related settings apply only to layers with a geometry column.
        // onCustomBackPressed uses the same test for these controls, so they are never saved when hidden.
        if (!jMapLayer.getGeometryColumn().isEmpty()) {
            JLayerSettingsHelper.configOpacity(jMapLayer, rb_opacity.getRangebar());
            rb_zoom.getRangebar().setRangePinsByValue(jMapLayer.getMinZoom(), jMapLayer.getMaxZoom());
            cb_queryable.setChecked(jMapLayer.isQueryable());
            // false is passed to getjStyle here, while refreshes after a style change pass true.
            sv_style.setSymbol(model.getjStyle(false), jMapLayer.getGeometryType());
            sv_style.setText(model.getStylesetName());
            tv_display.setText(model.getDisplayString());

            List<JSpinnerItem<JField>> imageFieldList = model.getImageFieldList();
            if (!imageFieldList.isEmpty()) {
                sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), imageFieldList, true));
                JLayerSettingsHelper.configImageFields(jMapLayer, sp_preview, imageFieldList);
                sp_preview.setVisibility(View.VISIBLE);
            }
            tv_display.setVisibility(View.VISIBLE);
            gpSymbology.setVisibility(View.VISIBLE);
            cb_queryable.setVisibility(View.VISIBLE);
        }

        // Runs after the geometry block, so for module layers it hides controls that block may
        // have just shown, leaving mainly status, data source info, legend name, group and
        // symbology.
        if (jMapLayer.isModuleLayer()) {
            sp_layer_filter.setVisibility(View.GONE);
            cb_queryable.setVisibility(View.GONE);
            sp_preview.setVisibility(View.GONE);
            tv_display.setVisibility(View.GONE);
            tv_form.setVisibility(View.GONE);
            cb_images.setVisibility(View.GONE);
            gpFields.setVisibility(View.GONE);
            // Module layers whose uuid has this prefix get a menu that includes reset; onClick
            // handles action_reset only for three exact uuids with this prefix.
            if (model.getMapLayer().getUuid().startsWith("MODULE_WOLFSBERG_"))
                sv_style.inflateRightMenu(this, R.menu.menu_edit_reset_blue, this);
            else
                sv_style.inflateRightMenu(this, R.menu.menu_single_edit_blue, this);
        }
        // Results from the child dialogs (style set editing, field list, display fields, SQL
        // filter) are delivered to onFragmentResult; registering here means they are handled only
        // once the form is filled.
        fragmentManager.setFragmentResultListener("STYLESET", this, this);
        fragmentManager.setFragmentResultListener("FIELDLIST", this, this);
        fragmentManager.setFragmentResultListener("DISPLAYFIELD", this, this);
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);
        showHideActionMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Cancel closes the dialog without writing any control values into the layer.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals("FILTERRESULT") && result != null) {
            // A NEW result adds the query to the adapter, selects it and enables and ticks the
            // filter. Any other result re-renders the list and reselects the current item, since
            // the edited query may have changed its name.
            JQuery filter = (JQuery) result.getSerializable("QUERY");
            if (result.getBoolean("NEW")) {
                JSpinnerItem<JQuery> filterItem = new JSpinnerItem<JQuery>(filter.getName(),filter);
                layerFilterAdapter.addItem(filterItem);
                sp_layer_filter.setSelectedObject(filterItem);
                // Re-enables the checkbox that fillLayerData disables when the layer starts with
                // no filters.
                sp_layer_filter.setCheckboxEnabled(true);
                toggleSpinnerMenu(sp_layer_filter);
                sp_layer_filter.setChecked(true);
            } else {
                layerFilterAdapter.notifyDataSetChanged();
                sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
            }
        } else if (requestKey.equals("DISPLAYFIELD")) {
            // Reads the display string straight from the layer, which the display field dialog is
            // expected to have updated.
            tv_display.setText(model.getMapLayer().getDisplayString());
        } else if (requestKey.equals("FIELDLIST")) {
            // The field list may now hold different image fields, so the preview adapter is
            // rebuilt; when none remain, the old adapter is left in place.
            model.refreshFieldList();
            if (model.getImageFieldList().size() > 0) {
                sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), model.getImageFieldList(), true));
            }
        } else if (requestKey.equals("STYLESET")) {
            // true asks getjStyle for a refreshed style after the style set changed.
            sv_style.setSymbol(model.getjStyle(true),model.getMapLayer().getGeometryType());
        }
    }

    @Override
    protected void onCustomBackPressed() {
        // While loading, the form may not be filled, so the dialog just closes without saving.
        if (loading) {
            dismiss();
        } else {
            JMapLayer jMapLayer = model.getMapLayer();
            // An empty legend name blocks saving: a toast is shown and the dialog stays open.
            if (et_legend_name.isEmpty()) {
                JToast.showToast(R.string.t_enter_layer_legend_name, false);
            } else {
                jMapLayer.setLegendName(et_legend_name.getString());
                jMapLayer.setActive(cb_active.isChecked());

                JFilter filter = jMapLayer.getLayerFilter();
                // No selection, as when the list is empty, saves the filter disabled with an empty
                // JQuery. Otherwise the checkbox decides whether the selected query is applied.
                if (sp_layer_filter.getSelectedItem() == null) {
                    filter.setEnabled(false);
                    filter.setCurrentFilter(new JQuery());
                } else {
                    filter.setEnabled(sp_layer_filter.isChecked());
                    filter.setCurrentFilter((JQuery) sp_layer_filter.getSelectedItem().getContent());
                }
                // The model's list, not the adapter, is what gets stored as the layer's filter
                // list.
                filter.setFilterList(model.getLayerFilterList());
                jMapLayer.setLayerFilter(filter);

                JLayerSettingsHelper.saveAuthCfg(jMapLayer, sp_auth);
                JLayerSettingsHelper.saveLayerGroup(jMapLayer, sp_group);

                // Same test as in fillLayerData, so controls that were hidden and never filled are
                // never written back.
                if (!jMapLayer.getGeometryColumn().isEmpty()) {
                    JLayerSettingsHelper.saveImageField(jMapLayer, sp_preview);
                    JLayerSettingsHelper.saveOpycity(jMapLayer, rb_opacity.getRangebar());

                    jMapLayer.setQueryable(cb_queryable.isChecked());
                    // The zoom bar's pin indices become the layer's zoom range; for example, pins
                    // at 5 and 18 on the 0 to 24 scale store min zoom 5 and max zoom 18.
                    jMapLayer.setMinZoom(rb_zoom.getLeftIndex());
                    jMapLayer.setMaxZoom(rb_zoom.getRightIndex());
                }
                jMapLayer.showImagesInInfo(cb_images.isChecked());

                model.save(layerListModel);
                // Tells the parent, under the JMAPLAYER key, that the layer was saved.
                fragmentManager.setFragmentResult("JMAPLAYER", null);
                super.onCustomBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view, MenuItem item) {
        // Dispatches by which control's menu was clicked, then by menu item id.
        if (view == sp_layer_filter) {
            if (item.getItemId() == R.id.action_delete) {
                JSpinnerItem<JQuery> selectedItem = sp_layer_filter.getSelectedItem();
                List<JSpinnerItem<JQuery>> filterList = model.getLayerFilterList();
                // After removal, the emptiness test reads the model's filter list. If it is empty
                // the filter is unticked and disabled; otherwise the first remaining filter is
                // selected.
                layerFilterAdapter.removeItem(selectedItem);
                if (filterList.size() == 0) {
                    sp_layer_filter.setChecked(false);
                    sp_layer_filter.setCheckboxEnabled(false);
                } else {
                    sp_layer_filter.setSelectedObject(filterList.get(0));
                }
                toggleSpinnerMenu(sp_layer_filter);
            } else if (item.getItemId() == R.id.action_edit) {
                // Both edit and new open SqlFilterDialog, which answers under FILTERRESULT. Edit
                // passes the selected query and new passes null.
                SqlFilterDialog.getDialog(model.getMapLayer(), 0, (JQuery) sp_layer_filter.getSelectedItem().getContent(), 0).show(fragmentManager, SqlFilterDialog.class.getName());
            } else if (item.getItemId() == R.id.action_new) {
                SqlFilterDialog.getDialog(model.getMapLayer(), 0, null, 0).show(fragmentManager, SqlFilterDialog.class.getName());
            }
        } else if (view == tv_display) {
            DisplayFieldListDialog.getDialog(model.getMapLayer()).show(fragmentManager, DisplayFieldListDialog.class.getName());
        } else if (view == tv_form) {
            FieldListDialog.getDialog(model.getMapLayer(), -1).show(fragmentManager, FieldListDialog.class.getName());
        } else if (view == sv_style) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    // The edited style set comes back under the STYLESET key and refreshes the
                    // symbol in onFragmentResult.
                    EditStylesetDialog.getDialog(new JStylesetContainer(model.getMapLayer(),model.getMapLayer().getStyleset(),false)).show(fragmentManager, EditStylesetDialog.class.getName());
                    break;
                case R.id.action_export:
                    // Starts the export flow; the answer arrives through the stylesetExisting
                    // observer, which opens openStylesetExportDialog.
                    model.checkStylesetExistsInLibrary(new JStylesetContainer(model.getMapLayer(),model.getMapLayer().getStyleset(),false));
                    break;
                case R.id.action_load:
                    Bundle bundle = new Bundle();
                    // ImportStylesetDialog receives the layer under the same JMAPLAYER argument
                    // key that createModel reads.
                    bundle.putSerializable("JMAPLAYER", model.getMapLayer());
                    ImportStylesetDialog dialog = new ImportStylesetDialog();
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, ImportStylesetDialog.class.getName());
                    break;
                case R.id.action_reset:
                    // Each recognised module uuid restores its style set from the module
                    // configuration: the first element's layer JSON of module "k5" in the current
                    // project is parsed, a uuid-specific sub-object is taken, and its "styleset"
                    // is applied. Any other uuid leaves the style unchanged.
                    if (model.getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                        JSONObject styleset = JSONHelper.getJSONObject(JSONHelper.getJSONObject(JSONHelper.getJSONObjectFromString(JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer()),"zaehler_tausch"),"styleset");
                        model.getMapLayer().setStyleset(styleset);
                        sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
                    } else if (model.getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                        JSONObject styleset = JSONHelper.getJSONObject(JSONHelper.getJSONObject(JSONHelper.getJSONObjectFromString(JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer()),"zaehler_check"),"styleset");
                        model.getMapLayer().setStyleset(styleset);
                        sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
                    } else if (model.getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
                        JSONObject styleset = JSONHelper.getJSONObject(JSONHelper.getJSONObject(JSONHelper.getJSONObjectFromString(JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer()),"zaehler_ablesung"),"styleset");
                        model.getMapLayer().setStyleset(styleset);
                        sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
                    }
                    break;
            }
        }
    }

    /**
     * Edit and delete are visible only when the filter is ticked and an item is selected; for
     * example, a ticked filter with no selection hides both. Only sp_layer_filter is handled.
     */
    private void toggleSpinnerMenu(JSpinner spinner) {
        if (spinner == sp_layer_filter) {
            boolean filterEnabled = sp_layer_filter.isChecked();
            boolean hasItem = sp_layer_filter.getSelectedItem() != null;
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, filterEnabled && hasItem);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, filterEnabled && hasItem);
        }
    }

    private void addView(View v) {
        // Every top-level section gets the shared params, so all have 24 dp side margins and an 8
        // dp top margin.
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }
}
