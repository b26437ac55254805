/*
 * Edits one map layer's settings in a dialog fragment. It builds a settings view model from the
 * layer passed in the arguments and asks it to load. It fills the controls only when the model
 * signals that loading has finished. The style view's menu can export the layer's styleset after
 * checking whether it already exists, import one, or edit it. A "STYLESET" fragment result redraws
 * the symbol. On back press the control values are written onto the layer and saved with the
 * parent's layer list model, and a "JMAPLAYER" result is posted. Which controls appear, and which
 * values are saved, depends on the layer type code.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.List;
import java.util.UUID;

/**
 * Implements JViewMenuCallback itself, so clicks on the style view's right menu arrive in
 * onClick(View, MenuItem).
 */
public class EditJ2MLayerDialogBackup extends JDialogFragment implements JViewMenuCallback {
    /**
     * Per-dialog view model created in createModel from the serialized layer. It holds the layer
     * being edited and the LiveData observed in onWorkspaceLoaded.
     */
    private LayerSettingsModel model;
    /**
     * Taken from the parent fragment's view model store, so it is shared with the parent. It
     * supplies the group picklist and is passed to model.save.
     */
    private LayerListModel layerListModel;
    //view controls
    private JCheckbox cb_active;
    private JCheckbox cb_reuse_category;
    private JEditText et_legend_name;
    private JCheckbox cb_fields;
    /**
     * The second and third info-field checkboxes are shown and saved only for "PT" layers.
     */
    private JCheckbox cb_fields2;
    private JCheckbox cb_fields3;
    private JCheckbox cb_reuse_level;
    private JStyleView sv_style;
    /**
     * Plain CheckBox, shown only for the "JPT" and "JPO" types, where it decides whether
     * copyJobStyleset runs on save.
     */
    private CheckBox cb_copy;
    private RangeBar rb_opacity;
    /**
     * The left and right pin indices are stored as the layer's minimum and maximum zoom.
     */
    private RangeBar rb_zoom;
    private JSpinner sp_group;
    private JCheckbox cb_use_current_date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment, while the container only
        // supplies layout parameters.
        return getLayoutInflater().inflate(R.layout.dialog_editj2mlayer, container, false);
    }

    @Override
    protected void clearViews() {
        et_legend_name = null;
        cb_reuse_category = null;
        cb_fields = null;
        sp_group = null;
        cb_copy = null;
        cb_reuse_level = null;
        sv_style = null;
        rb_opacity = null;
        rb_zoom = null;
        cb_fields2 = null;
        cb_fields3 = null;
        cb_use_current_date = null;
    }

    @Override
    protected void initViews(View view) {
        cb_active = view.findViewById(R.id.cb_active);
        et_legend_name = view.findViewById(R.id.et_legend_name);
        sp_group = view.findViewById(R.id.sp_group);
        cb_copy = view.findViewById(R.id.cb_copy);
        sv_style = view.findViewById(R.id.sv_style);
        // Menu clicks from the style view come back to onClick with sv_style as the view; onClick
        // uses that view id to tell them apart.
        sv_style.inflateRightMenu(this, R.menu.menu_textview_styleset, this);
        rb_opacity = view.findViewById(R.id.rb_opacity);
        rb_zoom = view.findViewById(R.id.rb_zoom);
        cb_reuse_category = view.findViewById(R.id.cb_reuse_category);
        cb_reuse_level = view.findViewById(R.id.cb_reuse_level);
        cb_use_current_date = view.findViewById(R.id.cb_use_current_date);

        cb_fields = view.findViewById(R.id.cb_fields);
        cb_fields2 = view.findViewById(R.id.cb_fields2);
        cb_fields3 = view.findViewById(R.id.cb_fields3);

        initToolbar(R.string.d_t_edit_layer);
        // The cancel action menu starts hidden and is shown by fillLayerData only after the layer
        // has loaded, so it cannot be used before there is data.
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    /**
     * Each observer resets its LiveData to null or false after handling a value. A re-attached
     * observer would otherwise receive the current value again and repeat the toast, dialog or
     * fill.
     */
    @Override
    protected void onWorkspaceLoaded() {
        // Answer to model.uploadStyleset from the export dialog. It hides the loading state set
        // before the upload and shows either the error text or a success toast.
        model.stylesetUploadFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError())
                        JToast.showToast(result.getFullErrorMessage(), false);
                    else
                        JToast.showToast(R.string.t_upload_successful, false);
                    model.stylesetUploadFinished.setValue(null);
                }
            }
        });

        model.stylesetExisting.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()){
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        openStylesetExportDialog((JStylesetContainer)result.getResultObject());
                    }
                    model.stylesetExisting.setValue(null);
                }
            }
        });

        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFinished) {
                if (isFinished) {
                    showLoading(false);
                    fillLayerData();
                    model.loadingFinished.setValue(false);
                }
            }
        });
        // Starts the load last, after all three observers are registered. fillLayerData runs only
        // from the loadingFinished observer, once model.getMapLayer() has the layer.
        model.loadJ2MLayerSettings();
    }

    /**
     * If the container has an online object, the name, description and share flag come from it,
     * and the overwrite box is shown and ticked. Otherwise the name comes from the local styleset,
     * and the description is the localized style-set label, a space and the layer's legend name.
     */
    private void openStylesetExportDialog(JStylesetContainer container) {
        JAlertDialogBuilder jadb = new JAlertDialogBuilder(getActivity());
        jadb.setTitle(R.string.d_t_export_configuration);
        jadb.setTitleSubtitle(model.getStylesetName());
        View v = getLayoutInflater().inflate(R.layout.alertdialog_savestyleset, null, false);
        final JEditText et_name = v.findViewById(R.id.et_name);
        final JEditText et_description = v.findViewById(R.id.et_description);
        final JCheckbox cb_share = v.findViewById(R.id.cb_share);
        final JCheckbox cb_overwrite = v.findViewById(R.id.cb_overwrite);

        cb_share.setVisibility(View.VISIBLE);
        if (container.getOnlineObject() != null){
            et_name.setText(JSONHelper.getString(container.getOnlineObject(), "s_name"));
            et_description.setText(JSONHelper.getString(container.getOnlineObject(), "s_description"));
            cb_share.setChecked(JSONHelper.getBoolean(container.getOnlineObject(), "shared", false));
            cb_overwrite.setVisibility(View.VISIBLE);
            cb_overwrite.setChecked(true);
        } else {
            et_name.setText(JSONHelper.getString(container.getStylesetObject(), "vs_styleset_name"));
            et_description.setText(getString(R.string.txt_style_set) + " " + container.getjMapLayer().getLegendName());
        }

        jadb.setView(v);
        // Both buttons get null listeners here, and the positive one is rewired in onShow. A
        // failed validation can then return without closing the dialog, which the default button
        // handling would do.
        jadb.setPositiveButton(R.string.b_ok, null);
        jadb.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = jadb.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Name and description are both required; each empty field shows its own
                        // toast and leaves the dialog open.
                        if (et_name.getString().isEmpty()){
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }
                        if (et_description.getString().isEmpty()){
                            JToast.showToast(R.string.t_enter_description, false);
                            return;
                        }

                        // The uuid starts as the local styleset's uuid. It is replaced by a random
                        // one only when the styleset already exists and overwrite is unticked, so
                        // the upload then goes out under a different uuid.
                        container.setNewUuid(
                                JSONHelper.getString(
                                        container.getStylesetObject(),
                                        "vs_styleset_uuid"
                                )
                        );

                        if (!cb_overwrite.isChecked() && container.isExisting()){
                            container.setNewUuid(UUID.randomUUID().toString());
                        }

                        container.setNewName(et_name.getString());
                        container.setNewDescription(et_description.getString());
                        container.share(cb_share.isChecked());

                        // Loading stays on until the stylesetUploadFinished observer turns it off.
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
     * Runs once per loadingFinished signal. It sets the per-type controls, copies the layer's
     * current values into the widgets, then registers the styleset result listener and shows the
     * menu.
     */
    private void fillLayerData() {
        JMapLayer layer = model.getMapLayer();

        cb_active.setVisibility(layer.isDeactivateable() ? View.VISIBLE : View.GONE);
        int dialogTitle;

        // The type code picks the subtitle and the extra controls. TSK, IMG and VID get one info
        // checkbox, JPT gets it plus the copy box, JPO gets only the copy box, and PT gets three
        // info checkboxes. Any other code uses the image-layer subtitle and adds nothing.
        switch (layer.getLayerType()) {
            case "TSK":
                dialogTitle = R.string.d_t_tasks;
                setUpInfoFields();
                break;
            case "JPT":
                dialogTitle = R.string.d_t_jobs;
                setUpInfoFields();
                cb_copy.setVisibility(View.VISIBLE);
                cb_copy.setChecked(true);
                cb_copy.setText(R.string.txt_apply_colors_to_polygon);
                break;
            case "JPO":
                dialogTitle = R.string.d_t_jobs;
                cb_copy.setVisibility(View.VISIBLE);
                cb_copy.setChecked(true);
                cb_copy.setText(R.string.txt_apply_colors_to_point);
                break;
            case "IMG":
                dialogTitle = R.string.d_t_image_layer;
                setUpInfoFields();
                break;
            case "VID":
                dialogTitle = R.string.d_t_videos;
                setUpInfoFields();
                break;
            case "PT":
                dialogTitle = R.string.d_t_points;
                setUpPointInfoFields();
                break;
            default:
                dialogTitle = R.string.d_t_image_layer;
        }
        setToolbarSubtitle(getString(dialogTitle));

        cb_active.setChecked(layer.isActive());
        et_legend_name.setText(layer.getLegendName());
        sv_style.setSymbol(model.getjStyle(false), layer.getGeometryType());
        sv_style.setText(model.getStylesetName());

        List<JSpinnerItem<JLayerTreeElement>> groups = layerListModel.getGroupPicklist();
        // With an empty picklist the group spinner is left as laid out, without an adapter.
        // saveLayerGroup still receives it on back press.
        if (groups.size() > 0) {
            sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), groups));
            JLayerSettingsHelper.configLayerGroups(layer, sp_group, groups);
            sp_group.setVisibility(View.VISIBLE);
        }

        JLayerSettingsHelper.configOpacity(layer, rb_opacity);
        rb_zoom.setRangePinsByValue(layer.getMinZoom(), layer.getMaxZoom());
        // Runs after the switch above, so it only adds the reuse and date checkboxes on top of the
        // per-type setup; it never hides anything.
        setupDefaultValues();

        // Routes "STYLESET" results on fragmentManager to onFragmentResult, tied to this
        // fragment's lifecycle.
        fragmentManager.setFragmentResultListener("STYLESET", this, this);

        showHideActionMenu(true);
    }

    /**
     * Wires the three info checkboxes the same way. Each one's edit menu item is visible only
     * while the box is ticked, and opens FieldListDialog for the layer with slot 1, 2 or 3.
     */
    private void setUpPointInfoFields() {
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
            public void onClick(View view, MenuItem menuItem) {
                FieldListDialog.getDialog(model.getMapLayer(), 1).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        // setChecked fires the listener only when the state changes. The explicit
        // showHideRightMenuItem call after it also covers an unchanged state, for example a box
        // that stays unticked.
        cb_fields.setChecked(model.getMapLayer().useJsonInfo());
        cb_fields.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo());

        cb_fields2.setVisibility(View.VISIBLE);
        cb_fields2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cb_fields2.showHideRightMenuItem(R.id.action_edit, b);
            }
        });
        cb_fields2.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                FieldListDialog.getDialog(model.getMapLayer(), 2).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields2.setChecked(model.getMapLayer().useJsonInfo2());
        cb_fields2.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo2());

        cb_fields3.setVisibility(View.VISIBLE);
        cb_fields3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cb_fields3.showHideRightMenuItem(R.id.action_edit, b);
            }
        });
        cb_fields3.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                FieldListDialog.getDialog(model.getMapLayer(), 3).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields3.setChecked(model.getMapLayer().useJsonInfo3());
        cb_fields3.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo3());
    }

    /**
     * Single info checkbox for TSK, JPT, IMG and VID. Unlike the point version it sets no title
     * and opens FieldListDialog with slot -1.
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
            public void onClick(View view, MenuItem menuItem) {
                FieldListDialog.getDialog(model.getMapLayer(), -1).show(fragmentManager, FieldListDialog.class.getName());
            }
        });
        cb_fields.setChecked(model.getMapLayer().useJsonInfo());
        cb_fields.showHideRightMenuItem(R.id.action_edit, model.getMapLayer().useJsonInfo());
    }

    /**
     * Needs getView() to be non-null, which holds because it is called from fillLayerData after
     * the view exists. PT shows the reuse-category and current-date boxes, and IMG and VID show
     * both reuse boxes. Other types change nothing here.
     */
    private void setupDefaultValues() {
        switch (model.getMapLayer().getLayerType()) {
            case "PT":
                // These repeat the visibility already set in setUpPointInfoFields, looking the
                // views up through the root view instead of the fields.
                getView().findViewById(R.id.cb_fields).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.cb_fields2).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.cb_fields3).setVisibility(View.VISIBLE);
                cb_reuse_category.setVisibility(View.VISIBLE);
                cb_reuse_category.setChecked(model.getMapLayer().reuseCategory());
                cb_use_current_date.setVisibility(View.VISIBLE);
                cb_use_current_date.setChecked(model.getMapLayer().useCurrentDateAsDefault());
                break;
            case "IMG":
            case "VID":
                getView().findViewById(R.id.cb_fields).setVisibility(View.VISIBLE);
                cb_reuse_category.setVisibility(View.VISIBLE);
                cb_reuse_category.setChecked(model.getMapLayer().reuseCategory());
                cb_reuse_level.setVisibility(View.VISIBLE);
                cb_reuse_level.setChecked(model.getMapLayer().reuseLevel());
                break;
        }
    }

    /**
     * Any "STYLESET" result redraws the symbol with getjStyle(true). The bundle is not read, and
     * other keys are ignored.
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals("STYLESET")) {
            sv_style.setSymbol(model.getjStyle(true), model.getMapLayer().getGeometryType());
        }
    }

    /**
     * Does nothing once state has been saved. The layer list model comes from the parent
     * fragment's provider so both share one instance. The settings model gets the serialized layer
     * through LayerSettingsFactory, or null when there are no arguments.
     */
    @Override
    protected void createModel() {
        if (!isStateSaved()) {
            ViewModelProvider provider = new ViewModelProvider(getParentFragment());
            layerListModel = provider.get(LayerListModel.class);

            Bundle args = getArguments();
            provider = new ViewModelProvider(this, new LayerSettingsFactory(args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null));
            model = provider.get(LayerSettingsModel.class);
            // The arguments are cleared once the model holds the layer. A later call passes null
            // to the factory, but ViewModelProvider returns the already created model without
            // using the factory.
            setArguments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cancel is handled, and it dismisses without writing anything to the layer. Every
        // other item returns false.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                return true;
        }
        return false;
    }

    /**
     * Only clicks from sv_style's menu are handled. Export asks the model whether the styleset
     * exists, and the answer arrives through stylesetExisting. Load opens ImportStylesetDialog
     * with the layer serialized in its arguments. Edit opens EditStylesetDialog on a container
     * that wraps the layer and its current styleset.
     */
    @Override
    public void onClick(View v, MenuItem menuItem) {
        if (v.getId() == R.id.sv_style) {
            switch (menuItem.getItemId()) {
                case R.id.action_export:
                    model.checkStylesetExistsInLibrary(
                            new JStylesetContainer(
                                    model.getMapLayer(),
                                    model.getMapLayer().getStyleset(),
                                    false
                            )
                    );
                    break;
                case R.id.action_load:
                    Bundle b = new Bundle();
                    b.putSerializable("JMAPLAYER", model.getMapLayer());
                    ImportStylesetDialog importDialog = new ImportStylesetDialog();
                    importDialog.setArguments(b);
                    importDialog.show(fragmentManager, ImportStylesetDialog.class.getName());
                    break;
                case R.id.action_edit:
                    EditStylesetDialog.getDialog(
                                    new JStylesetContainer(
                                            model.getMapLayer(),
                                            model.getMapLayer().getStyleset(),
                                            false
                                    )
                            )
                            .show(fragmentManager, EditStylesetDialog.class.getName());
                    break;
            }
        }
    }

    /**
     * Back press is the save path. It needs a legend name, copies the control values into the
     * layer, saves through the model, may copy the job styleset, and posts "JMAPLAYER" before the
     * base back handling.
     */
    @Override
    protected void onCustomBackPressed() {
        if (loading)
            dismiss();

        JMapLayer layer = model.getMapLayer();

        // An empty legend name blocks closing. Only the toast shows and nothing is written to the
        // layer.
        if (et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }

        layer.setLegendName(et_legend_name.getString());
        layer.setActive(cb_active.isChecked());
        JLayerSettingsHelper.saveLayerGroup(layer, sp_group);
        JLayerSettingsHelper.saveOpycity(layer, rb_opacity);

        // The pin indices are stored directly as zoom levels, the counterpart of
        // setRangePinsByValue in fillLayerData.
        layer.setMinZoom(rb_zoom.getLeftIndex());
        layer.setMaxZoom(rb_zoom.getRightIndex());

        // Each type saves the checkboxes that fillLayerData and setupDefaultValues showed for it.
        // JPO and unknown codes save none of them.
        switch (model.getMapLayer().getLayerType()) {
            case "IMG":
            case "VID":
                layer.reuseCategory(cb_reuse_category.isChecked());
                layer.reuseLevel(cb_reuse_level.isChecked());
                layer.useJsonInfo(cb_fields.isChecked());
                break;
            case "JPT":
                layer.useJsonInfo(cb_fields.isChecked());
                break;
            case "TSK":
                layer.useJsonInfo(cb_fields.isChecked());
                break;
            case "PT":
                layer.reuseCategory(cb_reuse_category.isChecked());
                layer.useJsonInfo(cb_fields.isChecked());
                layer.useJsonInfo2(cb_fields2.isChecked());
                layer.useJsonInfo3(cb_fields3.isChecked());
                layer.useCurrentDateAsDefault(cb_use_current_date.isChecked());
                break;
        }
        // model.save gets the shared layer list model, so the parent sees the change through the
        // same instance.
        model.save(layerListModel);

        // Matches both JPT and JPO. copyJobStyleset runs only if the copy box, ticked by default
        // for these types, is still ticked.
        if (layer.getLayerType().startsWith("JP") && cb_copy.isChecked()) {
            layerListModel.copyJobStyleset(layer);
        }
        // The bundle is null, so listeners get only the key as a signal that the layer changed.
        fragmentManager.setFragmentResult("JMAPLAYER", null);

        // Called last, after the save and the result, so the base back handling runs only on a
        // successful save.
        super.onCustomBackPressed();
    }

}
