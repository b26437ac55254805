/*
 * Edits the settings of one map layer in a dialog whose rows are built in code rather than in the
 * layout. createModel obtains a LayerSettingsModel for the layer passed in the arguments and a
 * LayerListModel shared with the parent fragment. onWorkspaceLoaded registers observers and starts
 * loading; once loading finishes, fillLayerData copies the layer into the views and shows the rows
 * that fit its type code (IMG, VID, PT, TSK, JPT, JPO). Styleset menu actions open edit, import or
 * export dialogs, and the export result flows back through model LiveData. Leaving via
 * onCustomBackPressed validates, writes the views back into the layer, saves through the model and
 * posts a "JMAPLAYER" fragment result.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.LayerSettingsFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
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

import java.util.List;
import java.util.UUID;

public class EditJ2MLayerDialog extends JDialogFragment implements JViewMenuCallback {
    /**
     * Shared by every row that addView adds, so all top-level rows get the same margins; initViews
     * sets those margins on this one instance before any row is added.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Holds the layer being edited and runs loading, saving and styleset upload; rebuilt by
     * createModel only when no saved state exists.
     */
    private LayerSettingsModel model; //MODEL
    /**
     * Scoped to the parent fragment, so saving and styleset copying act on the parent's layer list
     * and its group picklist.
     */
    private LayerListModel layerListModel;

    private LinearLayout ll_content;
    private JTextView tv_layer_info;
    private JStyleView sv_style;
    private JMaterialRangebar rb_opacity;
    private JMaterialRangebar rb_zoom;
    private JCheckbox cb_active;
    private JSpinner sp_group;
    private JEditText et_legend_name;
    private JCheckbox cb_reuse_category;
    private JCheckbox cb_reuse_level;
    private JCheckbox cb_use_current_date;
    /**
     * First of three attribute-form toggles; PT layers use all three, while IMG, VID, TSK and JPT
     * layers use only this one.
     */
    private JCheckbox cb_fields;
    private JCheckbox cb_fields2;
    private JCheckbox cb_fields3;


    //ONCREATE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies only the container ll_content; initViews creates every row in code
        // and adds it there.
        return getLayoutInflater().inflate(R.layout.dialog_elementinfo, container, false);
    }

    //CLEAR
    @Override
    protected void clearViews() {
        // Drops view references so the views can be released when the fragment's view goes away;
        // initViews recreates them.
        sv_style = null;
        rb_opacity = null;
        rb_zoom = null;
        sp_group = null;
        et_legend_name = null;
        cb_reuse_category = null;
        cb_reuse_level = null;
        cb_use_current_date = null;
        cb_fields = null;
        cb_fields2 = null;
        cb_fields3 = null;
        ll_content = null;
        tv_layer_info = null;
    }

    @Override //INIT VIEWS
    protected void initViews(View v) {
        // Must be looked up before any addView call, because addView appends to this container.
        ll_content = (LinearLayout)v.findViewById(R.id.ll_content);

        // Converts density-independent units to pixels for the current screen, e.g. with a density
        // of 2.0, 24 dp becomes 48 px for the sides and 8 dp becomes 16 px on top.
        int marginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        ((LinearLayout.LayoutParams) layoutParams).setMargins(marginSide, marginTop, marginSide, 0);


        // Starts visible, but fillLayerData hides it unless the layer reports that it can be
        // deactivated.
        cb_active = new JCheckbox(getContext());
        cb_active.setTitle(R.string.v_t_layer_status);
        cb_active.setSubtitle(R.string.v_st_enable_layer);
        addView(cb_active);


        //SETTINGS
        JGroupView jg_settings = new JGroupView(getContext());
        jg_settings.setTitle(R.string.v_t_settings);
        jg_settings.setTopPadding(R.dimen.dimen6);
        addView(jg_settings);

        et_legend_name = new JEditText(getContext());
        et_legend_name.setTitel(getString(R.string.v_t_legend_name));
        jg_settings.addView(et_legend_name);

        sp_group = new JSpinner(getContext());
        sp_group.setTitle(getString(R.string.v_t_layer_group));
        // Stays hidden until fillLayerData finds a non-empty group picklist; for layers without
        // groups the spinner is never shown.
        sp_group.setCheckable(getString(R.string.v_st_group_layer_in_legend), false);
        sp_group.setVisibility(View.GONE);
        jg_settings.addView(sp_group);


        //SYMBOLOGY
        JGroupView jg_symbology = new JGroupView(getContext());
        jg_symbology.setTitle(R.string.v_t_symbology);
        jg_symbology.setTopPadding(R.dimen.dimen6);
        addView(jg_symbology);

        sv_style = new JStyleView(getContext());
        sv_style.setTitel(getString(R.string.v_t_style_set));
        jg_symbology.addView(sv_style);
        // Passes this dialog as the menu callback, so the edit, export and load items reach
        // onClick below, which tells them apart by comparing the view with sv_style.
        sv_style.inflateRightMenu(this, R.menu.menu_textview_styleset, this);
        Log.e("STYLE ID", "" + sv_style.getId());

        rb_opacity = new JMaterialRangebar(getContext());
        rb_opacity.setTitle(R.string.v_t_opacity);
        // Opacity bar over 0 to 100 in steps of 1; JLayerSettingsHelper converts between the
        // layer's opacity and this bar when filling and saving.
        rb_opacity.setTicks(1.0f, 0, 100);
        jg_symbology.addView(rb_opacity);

        rb_zoom = new JMaterialRangebar(getContext());
        rb_zoom.setTitle(R.string.v_t_zoom_range);
        // Zoom bar over 0 to 24 with two pins enabled, so the user picks a minimum and a maximum
        // zoom rather than a single value.
        rb_zoom.setTicks(1.0f, 0, 24);
        rb_zoom.getRangebar().setRangeBarEnabled(true);
        jg_symbology.addView(rb_zoom);



        //FIELDS
        JGroupView jg_fields = new JGroupView(getContext());
        jg_fields.setVisibility(View.VISIBLE);
        jg_fields.setTitle(R.string.v_t_fields_and_values);
        jg_fields.setTopPadding(R.dimen.dimen6);
        addView(jg_fields);

        // All field-related checkboxes start hidden; setUpInfoFields, setUpPointInfoFields and
        // setupDefaultValues reveal only those that apply to the loaded layer type.
        cb_reuse_category = new JCheckbox(getActivity());
        cb_reuse_category.setTitle(R.string.v_t_category);
        cb_reuse_category.setSubtitle(R.string.v_st_reuse_last_category);
        cb_reuse_category.setVisibility(View.GONE);
        jg_fields.addView(cb_reuse_category);

        cb_reuse_level = new JCheckbox(getActivity());
        cb_reuse_level.setTitle(R.string.v_t_level);
        cb_reuse_level.setSubtitle(R.string.v_st_reuse_last_level);
        cb_reuse_level.setVisibility(View.GONE);
        jg_fields.addView(cb_reuse_level);

        cb_use_current_date = new JCheckbox(getActivity());
        cb_use_current_date.setTitle(R.string.v_t_date);
        cb_use_current_date.setSubtitle(R.string.v_st_use_current_date_as_default);
        cb_use_current_date.setVisibility(View.GONE);
        jg_fields.addView(cb_use_current_date);

        cb_fields = new JCheckbox(getActivity());
        cb_fields.setTitle(R.string.v_t_attribute_form);
        cb_fields.setSubtitle(R.string.v_st_use_json_info);
        cb_fields.setVisibility(View.GONE);
        jg_fields.addView(cb_fields);

        cb_fields2 = new JCheckbox(getActivity());
        cb_fields2.setTitle(R.string.v_t_attribute_form);
        cb_fields2.setSubtitle(R.string.v_st_use_json_info2);
        cb_fields2.setVisibility(View.GONE);
        jg_fields.addView(cb_fields2);

        cb_fields3 = new JCheckbox(getActivity());
        cb_fields3.setTitle(R.string.v_t_attribute_form);
        cb_fields3.setSubtitle(R.string.v_st_use_json_info3);
        cb_fields3.setVisibility(View.GONE);
        jg_fields.addView(cb_fields3);

        cb_use_current_date = new JCheckbox(getActivity());
        cb_use_current_date.setTitle(R.string.v_t_date);
        cb_use_current_date.setSubtitle(R.string.v_st_use_current_date_as_default);
        cb_use_current_date.setVisibility(View.GONE);
        jg_fields.addView(cb_use_current_date);


        //TOOLBAR
        initToolbar(R.string.d_t_edit_layer);
        // The action menu starts hidden and is shown by fillLayerData only after the layer's data
        // is in the views.
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }


    @Override //CREATE MODEL
    protected void createModel() {
        // Skipped once state has been saved, so a recreated dialog keeps its existing models; the
        // arguments are cleared after first use so the serialized layer is not read again.
        if(!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class); //FROM PARENT
            // The factory gets the layer serialized under "JMAPLAYER", or null when the dialog has
            // no arguments.
            model = new ViewModelProvider(this, new LayerSettingsFactory(getArguments() != null ? (JMapLayer) getArguments().getSerializable("JMAPLAYER") : null)).get(LayerSettingsModel.class);
            setArguments(null);
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each observer resets its LiveData after handling it, so a value is acted on once and a
        // later observer does not replay it.
        model.stylesetUploadFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if(result != null) {
                    showLoading(false);
                    if(result.isError()) JToast.showToast(result.getFullErrorMessage(), false);
                    else JToast.showToast(R.string.t_upload_successful, false);
                    model.stylesetUploadFinished.setValue(null);
                }
            }
        });


        model.stylesetExisting.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if(result != null) {
                    showLoading(false);
                    if(result.isError()) JToast.showToast(result.getFullErrorMessage(), false);
                    else openStylesetExportDialog((JStylesetContainer)result.getResultObject());
                    model.stylesetExisting.setValue(null);
                }
            }
        });

        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loadingFinished) {
                // Fires after loadJ2MLayerSettings completes; resetting to false keeps the views
                // from being filled twice.
                if(loadingFinished) {
                    showLoading(false);
                    fillLayerData();
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // Started only after all three observers are registered, so the loading result is handled
        // by the observer above.
        model.loadJ2MLayerSettings();
    }

    //TOPIC: EXPORT STYLESET TO LIBRARY
    private void openStylesetExportDialog(JStylesetContainer stylesetContainer) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_export_configuration);
        builder.setTitleSubtitle(this.model.getStylesetName());

        View v = getLayoutInflater().inflate(R.layout.alertdialog_savestyleset, null, false);
        JEditText et_name = (JEditText) v.findViewById(R.id.et_name);
        JEditText et_description = (JEditText) v.findViewById(R.id.et_description);
        JCheckbox cb_share = (JCheckbox) v.findViewById(R.id.cb_share);
        JCheckbox cb_overwrite = (JCheckbox) v.findViewById(R.id.cb_overwrite);

        cb_share.setVisibility(View.VISIBLE);

        // When the styleset already has a library entry, the form is prefilled from it and the
        // overwrite box is shown and checked; otherwise the name comes from the styleset itself
        // and the description from its layer's legend name.
        if(stylesetContainer.getOnlineObject() != null) { //IF EXISTS
            et_name.setText(JSONHelper.getString(stylesetContainer.getOnlineObject(), "s_name"));
            et_description.setText(JSONHelper.getString(stylesetContainer.getOnlineObject(), "s_description"));
            cb_share.setChecked(JSONHelper.getBoolean(stylesetContainer.getOnlineObject(),"shared", false));
            cb_overwrite.setVisibility(View.VISIBLE);
            cb_overwrite.setChecked(true);
        } else {
            et_name.setText(JSONHelper.getString(stylesetContainer.getStylesetObject(), "vs_styleset_name"));
            et_description.setText(getString(R.string.txt_style_set) + " " + stylesetContainer.getjMapLayer().getLegendName());
        }

        builder.setView(v);

        // The null listeners are placeholders; the positive button's real handler is attached in
        // onShow below.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);


        final AlertDialog d = builder.create();

        //CLICK LISTENER - override it here so the dialog stays open on invalid input
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = (d.getButton(AlertDialog.BUTTON_POSITIVE));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // The name is checked before the description, and either empty field keeps
                        // the dialog open with a toast.
                        if(et_name.getString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }
                        if(et_description.getString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_description, false);
                            return;
                        }

                        // The styleset's own UUID is kept by default, so an existing library entry
                        // is overwritten; only when the entry exists and overwrite is unchecked
                        // does a fresh random UUID make the upload a new entry, e.g. existing plus
                        // unchecked yields a new UUID, while a styleset with no entry keeps its
                        // own.
                        stylesetContainer.setNewUuid(JSONHelper.getString(stylesetContainer.getStylesetObject(), "vs_styleset_uuid"));
                        if(!cb_overwrite.isChecked() && stylesetContainer.isExisting()) stylesetContainer.setNewUuid(UUID.randomUUID().toString());

                        //AND START UPLOADING
                        stylesetContainer.setNewName(et_name.getString());
                        stylesetContainer.setNewDescription(et_description.getString());
                        stylesetContainer.share(cb_share.isChecked());
                        showLoading(true);
                        // The outcome is reported asynchronously by the stylesetUploadFinished
                        // observer, which hides the loading indicator and shows a toast.
                        model.uploadStyleset(stylesetContainer);

                        // Dismissed only after validation passes and the upload has started.
                        d.dismiss();
                    }
                });
            }
        });

        d.show();
    }

    //FILLDATA
    private void fillLayerData() {
        JMapLayer jMapLayer = model.getMapLayer();

        //SHOW OR HIDE DEACTIVATABE CHECKBOX
        cb_active.setVisibility(jMapLayer.isDeactivateable() ? View.VISIBLE : View.GONE);

        //SAVE THE TOOLBAR TITLE ID
        int layerTitleResId;

        // Type codes pick the toolbar subtitle and the form rows; any unknown code falls back to
        // the image-layer title and gets no extra rows.
        if(jMapLayer.getLayerType().equals("IMG")) {

            //SET UP CB - USE JSON INFO FORM
            setUpInfoFields();

            layerTitleResId = R.string.d_t_image_layer;

        } else if(jMapLayer.getLayerType().equals("VID")) {

            setUpInfoFields();
            layerTitleResId = R.string.d_t_videos;

        } else if(jMapLayer.getLayerType().equals("PT")) {

            setUpPointInfoFields();
            layerTitleResId = R.string.d_t_points;

        } else if(jMapLayer.getLayerType().equals("TSK")) {

            //SET UP CB - USE JSON INFO FORM
            setUpInfoFields();

            layerTitleResId = R.string.d_t_tasks;

        } else if(jMapLayer.getLayerType().equals("JPT")) {

            //SET UP CB - USE JSON INFO FORM
            setUpInfoFields();
            // Adds the style view's bottom checkbox, checked by default; onCustomBackPressed reads
            // it for every layer type starting with "JP" to decide whether to copy the styleset.
            sv_style.activateBottomCheckbox(R.string.txt_apply_colors_to_polygon, true);

            layerTitleResId = R.string.d_t_jobs;

        } else if(jMapLayer.getLayerType().equals("JPO")) {

            // JPO gets the bottom checkbox but no attribute-form rows, and onCustomBackPressed's
            // switch writes no field flags for it.
            sv_style.activateBottomCheckbox(R.string.txt_apply_colors_to_point, true);

            layerTitleResId = R.string.d_t_jobs;

        } else {

            layerTitleResId = R.string.d_t_image_layer;

        }

        setToolbarSubtitle(getString(layerTitleResId));

        //CHECKBOX
        cb_active.setChecked(jMapLayer.isActive());

        //SETTINGS
        et_legend_name.setText(jMapLayer.getLegendName());


        //SYMBOLOGY
        sv_style.setSymbol(model.getjStyle(false), jMapLayer.getGeometryType());
        sv_style.setText(model.getStylesetName());

        List<JSpinnerItem<JLayerTreeElement>> layergroups = layerListModel.getGroupPicklist();
        // With an empty picklist the spinner stays hidden, and saveLayerGroup still receives it on
        // save.
        if(!layergroups.isEmpty()) {
            sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), layergroups));

            JLayerSettingsHelper.configLayerGroups(jMapLayer, sp_group, layergroups);
            sp_group.setVisibility(View.VISIBLE);
        }


        // The helper maps the layer's opacity onto the 0 to 100 bar.
        JLayerSettingsHelper.configOpacity(jMapLayer, rb_opacity.getRangebar());
        // Pins are placed by value; onCustomBackPressed reads them back as indices, and these
        // match only while the bar starts at 0 with a step of 1, as set in initViews.
        rb_zoom.getRangebar().setRangePinsByValue(jMapLayer.getMinZoom(), jMapLayer.getMaxZoom());

        //FIELDS
        setupDefaultValues();

        //LISTEN FOR STYLESET
        fragmentManager.setFragmentResultListener("STYLESET", this, this);

        showHideActionMenu(true);
    }


    /**
     * Used only for PT layers; each of the three toggles opens FieldListDialog with its own index
     * 1, 2 or 3, and its edit item is visible only while the toggle is checked.
     */
    private void setUpPointInfoFields() {
        //INFO 1
        cb_fields.setTitle(R.string.v_t_info_1);
        cb_fields.setVisibility(View.VISIBLE);
        cb_fields.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cb_fields.showHideRightMenuItem(R.id.action_edit, b);
            }
        });
        cb_fields.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                FieldListDialog.getDialog(model.getMapLayer(), 1).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields.setChecked(model.getMapLayer().useJsonInfo());
        // Set explicitly as well, so the edit item matches the stored flag even when the initial
        // check does not fire the listener.
        cb_fields.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo());

        //INFO 2
        cb_fields2.setVisibility(View.VISIBLE);
        cb_fields2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cb_fields2.showHideRightMenuItem(R.id.action_edit, b);
            }
        });
        cb_fields2.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                FieldListDialog.getDialog(model.getMapLayer(), 2).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields2.setChecked(model.getMapLayer().useJsonInfo2());
        cb_fields2.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo2());

        //INFO 3
        cb_fields3.setVisibility(View.VISIBLE);
        cb_fields3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cb_fields3.showHideRightMenuItem(R.id.action_edit, b);
            }
        });
        cb_fields3.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                FieldListDialog.getDialog(model.getMapLayer(), 3).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields3.setChecked(model.getMapLayer().useJsonInfo3());
        cb_fields3.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo3());
    }

    /**
     * Single-form variant used for IMG, VID, TSK and JPT layers; FieldListDialog receives -1
     * instead of a form number.
     */
    private void setUpInfoFields() {
        cb_fields.setVisibility(View.VISIBLE);
        cb_fields.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cb_fields.showHideRightMenuItem(R.id.action_edit, b);
            }
        });
        cb_fields.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                FieldListDialog.getDialog(model.getMapLayer(), -1).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields.setChecked(model.getMapLayer().useJsonInfo());
        cb_fields.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo());
    }

    /**
     * Reveals the default-value options per type: IMG and VID reuse category and level, while PT
     * reuses category and can default to the current date; other types fall through and their rows
     * stay hidden.
     */
    private void setupDefaultValues() {
        switch (model.getMapLayer().getLayerType()) {
            case "IMG":
            case "VID":
                cb_fields.setVisibility(View.VISIBLE);

                cb_reuse_category.setVisibility(View.VISIBLE);
                cb_reuse_category.setChecked(model.getMapLayer().reuseCategory());

                cb_reuse_level.setVisibility(View.VISIBLE);
                cb_reuse_level.setChecked(model.getMapLayer().reuseLevel());
                break;
            case "PT":
                cb_fields.setVisibility(View.VISIBLE);
                cb_fields2.setVisibility(View.VISIBLE);
                cb_fields3.setVisibility(View.VISIBLE);

                cb_reuse_category.setVisibility(View.VISIBLE);
                cb_reuse_category.setChecked(model.getMapLayer().reuseCategory());

                cb_use_current_date.setVisibility(View.VISIBLE);
                cb_use_current_date.setChecked(model.getMapLayer().useCurrentDateAsDefault());
                break;
        }
    }


    //LISTEN FOR STYLESET RESULT
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // Only the symbol is refreshed; the styleset name shown in the view is not changed here.
        if(requestKey.equals("STYLESET")) sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
    }


    //TOOLBAR CLICK
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cancel item is handled, and it dismisses without saving; any other item returns
        // false.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                return true;
        }
        return false;
    }

    //STYLSET CALLBACK
    @Override
    public void onClick(View view, MenuItem item) {
        Log.e("OPEN DIALOG", "??? WAS LOS CLICKED " + view.getId());
        //STYLSET
        Log.e("STYLE ID", "" + R.id.sv_style);
        // Items from the field toggles' menus use their own callbacks, so only the style view's
        // menu reaches this method.
        if(view == sv_style) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    Log.e("OPEN DIALOG", "??? WAS LOS");
                    // The edit dialog works on a container wrapping the current layer and its
                    // styleset, and reports back under "STYLESET".
                    EditStylesetDialog.getDialog(new JStylesetContainer(model.getMapLayer(), model.getMapLayer().getStyleset(), false)).show(fragmentManager, EditStylesetDialog.class.getName());
                    break;
                case R.id.action_export:
                    //OPEN EXPORT FOR STYLESET
                    model.checkStylesetExistsInLibrary(new JStylesetContainer(model.getMapLayer(), model.getMapLayer().getStyleset(), false));
                    break;
                case R.id.action_load:
                    Bundle b = new Bundle();
                    // Passes the layer under the same "JMAPLAYER" key that createModel reads, so
                    // the import dialog knows which layer to apply a styleset to.
                    b.putSerializable("JMAPLAYER", model.getMapLayer());
                    ImportStylesetDialog importStylesetDialog = new ImportStylesetDialog();
                    importStylesetDialog.setArguments(b);
                    importStylesetDialog.show(fragmentManager, ImportStylesetDialog.class.getName());
                    break;
            }
        }
    }


    @Override
    protected void onCustomBackPressed() {
        if(loading) dismiss();

        JMapLayer mapLayer = model.getMapLayer();

        // An empty legend name blocks saving and leaves the dialog open, before anything is
        // written to the layer.
        if(et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }

        mapLayer.setLegendName(et_legend_name.getString());

        mapLayer.setActive(cb_active.isChecked());

        JLayerSettingsHelper.saveLayerGroup(mapLayer, sp_group);

        JLayerSettingsHelper.saveOpycity(mapLayer, rb_opacity.getRangebar());

        // The left and right pin indices become the minimum and maximum zoom, e.g. pins at 5 and
        // 18 store 5 and 18.
        mapLayer.setMinZoom(rb_zoom.getLeftIndex());
        mapLayer.setMaxZoom(rb_zoom.getRightIndex());

        // Writes back only the flags whose rows the type shows, mirroring setupDefaultValues and
        // the info-field setup; JPT and TSK store only the first form flag.
        switch(model.getMapLayer().getLayerType()) {
            case "IMG":
                mapLayer.reuseCategory(cb_reuse_category.isChecked());
                mapLayer.reuseLevel(cb_reuse_level.isChecked());
                mapLayer.useJsonInfo(cb_fields.isChecked());
                break;
            case "VID":
                mapLayer.reuseCategory(cb_reuse_category.isChecked());
                mapLayer.reuseLevel(cb_reuse_level.isChecked());
                mapLayer.useJsonInfo(cb_fields.isChecked());
                break;
            case "PT":
                mapLayer.reuseCategory(cb_reuse_category.isChecked());
                mapLayer.useCurrentDateAsDefault(cb_use_current_date.isChecked());
                mapLayer.useJsonInfo(cb_fields.isChecked());
                mapLayer.useJsonInfo2(cb_fields2.isChecked());
                mapLayer.useJsonInfo3(cb_fields3.isChecked());
                break;
            case "JPT":
            case "TSK":
                mapLayer.useJsonInfo(cb_fields.isChecked());
                break;
        }

        // Saving happens before the styleset copy and before the result is posted, so listeners of
        // "JMAPLAYER" see the saved state.
        model.save(layerListModel);

        // Applies to both JPT and JPO, the two types given the style view's bottom checkbox in
        // fillLayerData.
        if(mapLayer.getLayerType().startsWith("JP") && ((CompoundButton) sv_style.findViewById(R.id.checkbox)).isChecked()) layerListModel.copyJobStyleset(mapLayer);

        // Posts an empty result so the listener registered for "JMAPLAYER" learns that the layer
        // changed.
        fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }

    /**
     * Every top-level row receives the shared static layout parameters, and with them the margins
     * set in initViews.
     */
    private void addView(View v) {
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }
}
