/*
 * Edits the settings of one map layer in a dialog and writes them back to that layer. initViews
 * builds all controls in code and hides most of them. createModel builds a per-dialog
 * LayerSettingsModel from the layer passed in the arguments. onWorkspaceLoaded starts
 * loadWmsLayerSettings, and when loadingFinished turns true, fillLayerData fills the controls and
 * shows those that apply to this kind of layer. Filter, display-field and form edits go through
 * child dialogs and come back via fragment results or the inline SQL alert. On back press,
 * onCustomBackPressed copies the control values onto the layer, saves it through the parent's
 * LayerListModel and posts a "JMAPLAYER" result.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.LayerSettingsFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.FieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDoubleCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JMaterialRangebar;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the JViewMenuCallback for the right-hand menu icons of the filter spinner and the
 * two field text views, dispatching them in onClick by view identity.
 */
public class EditWmsLayerDialog extends JDialogFragment implements JViewMenuCallback {

    /**
     * Static, so every instance and every top-level control shares this one LayoutParams object;
     * initViews resets its margins each time it runs.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Scoped to the parent fragment, so it is shared with the layer list; it supplies the group
     * picklist and is handed to model.save.
     */
    private LayerListModel layerListModel;
    /**
     * Scoped to this dialog and built by LayerSettingsFactory from the layer in the arguments; it
     * holds the style, auth, filter and image-field lists read by fillLayerData.
     */
    private LayerSettingsModel model;

    private LinearLayout linearLayout;
    private LinearLayout ll_content;
    private ResourceHelper rs;

    /**
     * Kept so that delete, add and refresh in onClick and onFragmentResult act on the same adapter
     * that fillLayerData attached to sp_layer_filter; it stays null until fillLayerData runs.
     */
    private JSpinnerAdapter<JQuery> layerFilterAdapter;

    private JCheckbox cb_active;
    private JEditText et_legend_name;
    private JSpinner sp_group;
    private JMaterialRangebar rb_opacity;
    private JTextView tv_layer_info;
    private JSpinner sp_auth;
    private JSpinner sp_style;
    private JSpinner sp_layer_filter;
    private JDoubleCheckbox cb_queryable;
    private JTextView tv_display;
    private JSpinner sp_preview;
    private JTextView tv_form;
    private JGroupView gpFields;
    private JCheckbox cb_images;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Supplies the container with linearLayout and ll_content; initViews adds every control to
        // ll_content.
        return getLayoutInflater().inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void clearViews() {
        // Releases the references to the controls built in initViews.
        ll_content = null;
        linearLayout = null;
        cb_active = null;
        cb_queryable = null;
        et_legend_name = null;
        sp_group = null;
        sp_auth = null;
        sp_style = null;
        rb_opacity = null;
        sp_layer_filter = null;
        tv_display = null;
        sp_preview = null;
        tv_form = null;
        cb_images = null;
        tv_layer_info = null;
    }

    @Override
    protected void initViews(View v) {
        linearLayout = v.findViewById(R.id.linearLayout);
        ll_content = v.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Converts 24 dp (sides) and 8 dp (top) to pixels for the shared margins; at a density of
        // 2.0 this gives mar1 = 48 px and mar2 = 16 px, and the int cast drops any fraction.
        int mar1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int mar2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        ((LinearLayout.LayoutParams) layoutParams).setMargins(mar1, mar2, mar1, 0);

        // rs provides colorGray and dimenSmall for the second line of each entry in the style
        // dropdown.
        rs = ResourceHelper.getInstance();

        // Controls are created with default values here; fillLayerData sets their real values and
        // visibility once the model has loaded.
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
        sp_auth.setCheckable(getString(R.string.v_st_use_authentication_for_layer), false);
        // Hidden until fillLayerData finds an auth mode other than "f" on a layer whose uuid does
        // not start with "MODULE_BRUCK_".
        sp_auth.setVisibility(View.GONE);
        gpDataSource.addView(sp_auth);

        sp_layer_filter = new JSpinner(getContext());
        sp_layer_filter.setTitle(getString(R.string.v_t_layer_filter));
        sp_layer_filter.setCheckable(getString(R.string.v_st_enable_layer_filter), false);
        gpDataSource.addView(sp_layer_filter);

        // The filter spinner's right menu carries the new, edit and delete actions, which arrive
        // in onClick with v == sp_layer_filter.
        sp_layer_filter.inflateRightMenu(this, R.menu.menu_spinner_filter, this);
        // Checking or unchecking the filter re-evaluates whether edit and delete are offered,
        // since both need the box checked.
        sp_layer_filter.setOnCheckChangeListener((v1, b) -> toggleSpinnerMenu(sp_layer_filter));

        JGroupView gpSettings = new JGroupView(getContext());
        gpSettings.setTitle(R.string.v_t_settings);
        gpSettings.setTopPadding(R.dimen.dimen6);
        addView(gpSettings);

        et_legend_name = new JEditText(getContext());
        et_legend_name.setTitel(getString(R.string.v_t_legend_name));
        gpSettings.addView(et_legend_name);

        sp_group = new JSpinner(getContext());
        sp_group.setTitle(getString(R.string.v_t_layer_group));
        sp_group.setCheckable(getString(R.string.v_st_group_layer_in_legend), false);
        // Shown by fillLayerData only for non-base layers when the parent's group picklist is not
        // empty.
        sp_group.setVisibility(View.GONE);
        gpSettings.addView(sp_group);

        cb_queryable = new JDoubleCheckbox(getContext());
        cb_queryable.setTitle(getString(R.string.v_t_queryable));
        cb_queryable.setText(getString(R.string.v_st_enable_feature_selection), getString(R.string.v_st2_request_objects));
        // Shown only for non-base layers that are natively queryable; onCustomBackPressed writes
        // it back under the same condition.
        cb_queryable.setVisibility(View.GONE);
        gpSettings.addView(cb_queryable);

        JGroupView gpSymbology = new JGroupView(getContext());
        gpSymbology.setTitle(R.string.v_t_symbology);
        gpSymbology.setTopPadding(R.dimen.dimen6);
        addView(gpSymbology);

        sp_style = new JSpinner(getContext());
        sp_style.setTitle(getString(R.string.v_t_styles));
        gpSymbology.addView(sp_style);

        rb_opacity = new JMaterialRangebar(getContext());
        rb_opacity.setTitle(R.string.v_t_opacity);
        rb_opacity.setTicks(1f, 0, 100f);
        gpSymbology.addView(rb_opacity);

        // The whole fields group and every child stay hidden unless fillLayerData finds a vector
        // non-base layer.
        gpFields = new JGroupView(getContext());
        gpFields.setVisibility(View.GONE);
        gpFields.setTitle(R.string.v_t_fields_and_values);
        gpFields.setTopPadding(R.dimen.dimen6);
        addView(gpFields);

        sp_preview = new JSpinner(getContext());
        sp_preview.setTitle(getString(R.string.v_t_image_field));
        sp_preview.setCheckable(getString(R.string.v_st_show_image_preview), false);
        sp_preview.enableIcon();
        sp_preview.setVisibility(View.GONE);
        gpFields.addView(sp_preview);

        cb_images = new JCheckbox(getContext());
        cb_images.setTitle(R.string.v_t_j2m_images);
        cb_images.setSubtitle(R.string.v_st_show_j2m_images_in_attribute_form);
        cb_images.setVisibility(View.GONE);
        gpFields.addView(cb_images);

        tv_form = new JTextView(getContext());
        tv_form.setTitel(getString(R.string.v_t_attribute_form));
        tv_form.setText(getString(R.string.v_st_customize_fields_and_forms));
        tv_form.setVisibility(View.GONE);
        gpFields.addView(tv_form);
        // The edit icons of tv_form and tv_display open FieldListDialog and DisplayFieldListDialog
        // from onClick.
        tv_form.inflateRightMenu(this, R.menu.menu_single_edit_blue, this);

        tv_display = new JTextView(getContext());
        tv_display.setTitel(getString(R.string.v_t_display_fields));
        tv_display.setVisibility(View.GONE);
        gpFields.addView(tv_display);
        tv_display.inflateRightMenu(this, R.menu.menu_single_edit_blue, this);

        initToolbar(R.string.d_t_edit_layer);
        // The false flag here is paired with showHideActionMenu(true) at the end of fillLayerData,
        // so the cancel action appears only once the controls are filled.
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Only a true value triggers filling. Resetting it to false afterwards means a later
        // observer registration receives false and does nothing until the next load completes.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                if (value) {
                    showLoading(false);
                    fillLayerData();
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // The load's completion is reported through loadingFinished, which the observer above
        // handles.
        model.loadWmsLayerSettings();
    }

    @Override
    protected void createModel() {
        // When the state is already saved, no ViewModels are looked up here and both model fields
        // keep their current values.
        if (!isStateSaved()) {
            // The parent fragment is used as the ViewModelStoreOwner, so this dialog must be shown
            // as a child fragment; a null parent cannot be passed to ViewModelProvider.
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);

            // The layer is read from the arguments once and kept by the ViewModel. The arguments
            // are then cleared, so a recreated dialog gets the retained model.
            Bundle args = getArguments();
            // With no arguments the factory receives a null layer.
            LayerSettingsFactory factory = new LayerSettingsFactory(args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null);
            model = new ViewModelProvider(this, factory).get(LayerSettingsModel.class);

            setArguments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only cancel is handled, and it closes without writing anything back; saving happens only
        // on the back path in onCustomBackPressed. Any other item returns false.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v, MenuItem item) {
        if (v == sp_layer_filter) {
            if (item.getItemId() == R.id.action_delete) {
                // The selected entry is removed through the adapter. The model's list is then
                // checked to decide whether the filter can stay enabled.
                JSpinnerItem<JQuery> selected = sp_layer_filter.getSelectedItem();
                List<JSpinnerItem<JQuery>> picklist = model.getLayerFilterList();
                layerFilterAdapter.removeItem(selected);

                // With no filters left, the checkbox is unchecked and disabled so an empty filter
                // cannot be switched on; otherwise the first remaining filter becomes the
                // selection.
                if (picklist.size() == 0) {
                    sp_layer_filter.setChecked(false);
                    sp_layer_filter.setCheckboxEnabled(false);
                } else {
                    sp_layer_filter.setSelectedObject(picklist.get(0));
                }
                toggleSpinnerMenu(sp_layer_filter);

            } else if (item.getItemId() == R.id.action_edit) {
                // Vector layers edit the selected query in SqlFilterDialog; onFragmentResult
                // handles the FILTERRESULT key with its QUERY and NEW entries. Other layers use
                // the inline alert below.
                if (model.getMapLayer().isVector()) {
                    SqlFilterDialog
                            .getDialog(model.getMapLayer(), 0, (JQuery) sp_layer_filter.getSelectedItem().getContent(), 0)
                            .show(fragmentManager, SqlFilterDialog.class.getName());
                } else {
                    openSqlFilterDialogDialog(sp_layer_filter.getSelectedItem());
                }

            } else if (item.getItemId() == R.id.action_new) {
                // Passing null instead of a query opens SqlFilterDialog for a new filter.
                if (model.getMapLayer().isVector()) {
                    SqlFilterDialog
                            .getDialog(model.getMapLayer(), 0, null, 0)
                            .show(fragmentManager, SqlFilterDialog.class.getName());
                } else {
                    openSqlFilterDialogDialog(null);
                }
            }
        } else if (v == tv_display) {
            // After DisplayFieldListDialog, the DISPLAYFIELD branch of onFragmentResult refreshes
            // tv_display from the layer.
            DisplayFieldListDialog.getDialog(model.getMapLayer()).show(fragmentManager, DisplayFieldListDialog.class.getName());
        } else if (v == tv_form) {
            // After FieldListDialog, the FIELDLIST branch refreshes the model's field list and the
            // preview spinner.
            FieldListDialog.getDialog(model.getMapLayer(), -1).show(fragmentManager, FieldListDialog.class.getName());
        }
    }

    private void openDownloadDialog() {
        JAlertDialogBuilder downloadDialog = new JAlertDialogBuilder(getActivity());
    }

    private void openSqlFilterDialogDialog(@Nullable JSpinnerItem<JQuery> instance) {
        // A null instance means a new filter is created; otherwise the given entry's query is
        // edited in place.
        boolean isNew = instance == null;

        JAlertDialogBuilder alertDialog = new JAlertDialogBuilder(getActivity());
        alertDialog.setTitle(R.string.d_t_sql_editor);
        // The positive button gets no listener here. A listener is set on it after the dialog is
        // shown, which stops AlertDialog's automatic dismiss, so invalid input keeps the dialog
        // open.
        alertDialog.setPositiveButton(R.string.b_ok, null);
        alertDialog.setNegativeButton(R.string.b_cancel, null);

        View _v = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_sql, null);
        alertDialog.setView(_v);

        JEditText et_name = _v.findViewById(R.id.et_name);
        JEditText et_query = _v.findViewById(R.id.et_query);

        // When editing, the fields are prefilled with the existing name and query string.
        if (!isNew) {
            et_name.setText(instance.getContent().getName());
            et_query.setText(instance.getContent().getQueryString());
        }

        final AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each empty field shows a toast and returns without dismissing, so the
                        // user can correct the input.
                        if (et_name.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }

                        if (et_query.isEmpty()) {
                            JToast.showToast(R.string.t_enter_query, false);
                            return;
                        }

                        // A new query is appended to the model's filter list, which
                        // onCustomBackPressed writes back, and it is then selected and its
                        // checkbox enabled.
                        if (isNew) {
                            JQuery newQuery = new JQuery(et_name.getString(), et_query.getString());
                            JSpinnerItem<JQuery> newFilter = new JSpinnerItem<>(newQuery.getName(), newQuery);
                            model.getLayerFilterList().add(newFilter);

                            sp_layer_filter.setSelectedObject(newFilter);
                            sp_layer_filter.setCheckboxEnabled(true);

                            toggleSpinnerMenu(sp_layer_filter);
                        } else {
                            JQuery currentQuery = instance.getContent();
                            JQuery selectedQuery = instance.getContent();
                            // Name and query are changed on the existing JQuery object. The
                            // adapter is then notified and the selection re-set, so the spinner
                            // shows the new name.
                            selectedQuery.setName(et_name.getString());
                            selectedQuery.setQueryString(et_query.getString());

                            layerFilterAdapter.notifyDataSetChanged();
                            sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
                        }

                        // Dismissing must be explicit here, since the overridden button no longer
                        // closes the dialog on its own.
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    protected void onCustomBackPressed() {
        // While still loading, the controls hold no layer data, so back just closes without
        // writing anything to the layer.
        if (loading) {
            dismiss();
            return;
        }

        JMapLayer layer = model.getMapLayer();

        // An empty legend name blocks closing: the toast is shown and the dialog stays open.
        if (et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }
        layer.setLegendName(et_legend_name.getString());

        layer.setActive(cb_active.isChecked());

        // Opacity and authentication are written through JLayerSettingsHelper from the range bar
        // and the auth spinner.
        JLayerSettingsHelper.saveOpycity(layer, rb_opacity.getRangebar());
        JLayerSettingsHelper.saveAuthCfg(layer, sp_auth);

        // Relies on fillLayerData having selected a style; that method takes stylePicklist.get(0),
        // so an empty style list fails there first.
        layer.setWmsStyle((String) sp_style.getSelectedItem().getContent());

        // The queryable flags are written only for natively queryable non-base layers, the same
        // condition under which fillLayerData sets the checkbox. For "MODULE_BRUCK_" layers the
        // hidden checkbox still holds the layer's own value, so that value is written back unchanged.
        if (!layer.isBaseLayer() && layer.isNativlyQueryable()) {
            layer.setQueryable(cb_queryable.isPrimaryChecked());

            if (layer.isVector())
                layer.setRequestObjects(cb_queryable.isSecondaryChecked());
        }

        // With no filter selected, the layer gets a disabled, empty JQuery. Otherwise the checkbox
        // decides whether the selected query is active. In both cases the model's full list, with
        // additions, edits and removals, replaces the stored filter list.
        JFilter filter = layer.getLayerFilter();

        if (sp_layer_filter.getSelectedItem() == null) {
            filter.setEnabled(false);
            filter.setCurrentFilter(new JQuery());
        } else {
            filter.setEnabled(sp_layer_filter.isChecked());
            filter.setCurrentFilter((JQuery) sp_layer_filter.getSelectedItem().getContent());
        }
        filter.setFilterList(model.getLayerFilterList());
        layer.setLayerFilter(filter);

        // Mirrors the visibility rules in fillLayerData: group and image field only for non-base
        // layers, image field only for vector layers, and the images flag only for vector layers
        // that are not module layers.
        if (!layer.isBaseLayer()) {
            JLayerSettingsHelper.saveLayerGroup(layer, sp_group);

            if (layer.isVector()) {
                JLayerSettingsHelper.saveImageField(layer, sp_preview);

                if (!layer.isModuleLayer())
                    layer.showImagesInInfo(cb_images.isChecked());
            }
        }

        // The layer is saved through the parent's LayerListModel; the "JMAPLAYER" result with a
        // null bundle then tells listeners that it changed, before super closes the dialog.
        model.save(layerListModel);

        fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }

    /**
     * Runs once per true loadingFinished and sets both the values and the visibility of every
     * control from the loaded layer.
     */
    private void fillLayerData() {
        JMapLayer layer = model.getMapLayer();

        List<String> infoList = new ArrayList<>();

        // Ordinary layers show their name as the toolbar subtitle and list name, URL and, for
        // vector layers, the geometry type. An empty geometry type becomes the Nogeometry string.
        // Module layers instead start with the plugin label and get no subtitle.
        if (!layer.isModuleLayer()) {
            setToolbarSubtitle(layer.getLayerName());

            infoList.add(layer.getLayerName());
            infoList.add(layer.getUrl());

            if (layer.isVector()) {
                infoList.add(layer.getGeometryType().isEmpty() ? getString(R.string.Nogeometry) : layer.getGeometryType());
            }
        } else {
            infoList.add(getString(R.string.l_n_plugin_layer));
            infoList.add(layer.getLayerName());
            infoList.add(layer.getUrl());
        }

        tv_layer_info.setSmallGrayText(infoList);

        cb_active.setChecked(layer.isActive());
        // A layer that cannot be deactivated still shows its state, but the checkbox is locked.
        if (!layer.isDeactivateable()) {
            cb_active.setEnabled(false);
        }

        et_legend_name.setText(layer.getLegendName());
        JLayerSettingsHelper.configOpacity(layer, rb_opacity.getRangebar());

        /*
         *
         * Stil
         *
         * */

        List<JSpinnerItem<String>> stylePicklist = model.getWmsStyleList();

        // The closed spinner shows only the style's text, while each dropdown row adds the content
        // as a small gray second line. validate always returns true, so a search never hides a
        // style.
        JSpinnerAdapter<String> styleAdapter = new JSpinnerAdapter<>(
                getActivity(),
                R.string.sp_select_style,
                stylePicklist,
                new JSpinnerAdapter.JSpinnerConfig<String>() {
                    @Override
                    public CharSequence getSelectedText(JSpinnerItem<String> item) {
                        return item.getText();
                    }

                    @Override
                    public CharSequence getText(JSpinnerItem<String> item) {

                        JSpanBuilder builder = new JSpanBuilder();
                        builder.appendWithLineBreak(item.getText());

                        builder.append(
                                item.getContent(),
                                new ForegroundColorSpan(rs.colorGray),
                                new AbsoluteSizeSpan(rs.dimenSmall));

                        return builder.build();
                    }

                    @Override
                    public Drawable getDrawable(JSpinnerItem<String> item) {
                        return null;
                    }

                    @Override
                    public boolean validate(JSpinnerItem<String> item, String search) {
                        return true;
                    }
                },
                false, false);

        sp_style.setAdapter(styleAdapter);
        // The first style is the default. The loop then selects the entry whose content equals the
        // layer's stored WMS style, so with no match the first stays selected. get(0) requires at
        // least one style.
        sp_style.setSelectedObject(stylePicklist.get(0));

        for (JSpinnerItem<String> style : stylePicklist) {
            if (style.getContent().equals(layer.getWmsStyle())) {
                sp_style.setSelectedObject(style);
                break;
            }
        }

        /*
         *
         * Authentifizierung
         *
         * */

        if (!layer.getAuthMode().equals("f")) {
            // Reached only for auth modes other than "f"; the helper selects the layer's current
            // auth config in the picklist.
            List<JSpinnerItem<String>> picklist = model.getAuthPicklist();
            sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), picklist));
            JLayerSettingsHelper.configAuthCfg(layer, sp_auth, picklist);
            sp_auth.setVisibility(View.VISIBLE);
        }

        // Layers whose uuid starts with "MODULE_BRUCK_" never show authentication, whatever their
        // auth mode.
        if (layer.getUuid().startsWith("MODULE_BRUCK_")) {
            sp_auth.setVisibility(View.GONE);
        }

        /*
         *
         * Layer-Filter
         *
         * */

        JFilter filter = layer.getLayerFilter();

        // The picklist is the model's own list. It is shared with the adapter and the inline
        // editor and written back in onCustomBackPressed.
        List<JSpinnerItem<JQuery>> picklist = model.getLayerFilterList();
        JSpinnerAdapter<JQuery> adapter = layerFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), picklist);
        sp_layer_filter.setAdapter(adapter);
        // The checkbox starts from whether the stored filter is in use.
        sp_layer_filter.setChecked(filter.useFilter());

        // With no saved filters, the checkbox is disabled and edit and delete are hidden, leaving
        // only the new action.
        if (picklist.isEmpty()) {
            sp_layer_filter.setCheckboxEnabled(false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            // The previously active query is reselected by uuid. If the uuid is empty or matches
            // no entry, the spinner keeps its default selection.
            if (!filter.getCurrentQueryUuid().isEmpty()) {
                for (JSpinnerItem<JQuery> item : picklist) {
                    if (item.getContent().getUuid().equals(filter.getCurrentQueryUuid())) {
                        sp_layer_filter.setSelectedObject(item);
                        break;
                    }
                }
            }

            toggleSpinnerMenu(sp_layer_filter);
        }

        // Every later selection change re-evaluates the edit and delete icons.
        sp_layer_filter.setOnItemSelectListener((v, pos, item) -> toggleSpinnerMenu(sp_layer_filter));

        if (!layer.isBaseLayer()) {
            /*
             *
             * Layer-Gruppe
             *
             * */

            List<JSpinnerItem<JLayerTreeElement>> groupPicklist = layerListModel.getGroupPicklist();
            // The group spinner appears only when the parent offers at least one group.
            if (groupPicklist.size() > 0) {
                sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), groupPicklist));
                JLayerSettingsHelper.configLayerGroups(layer, sp_group, groupPicklist);
                sp_group.setVisibility(View.VISIBLE);
            }

            // Natively queryable layers show the primary checkbox from isQueryable. Only vector
            // layers keep the secondary request-objects box; for others it is disabled.
            if (layer.isNativlyQueryable()) {
                cb_queryable.setVisibility(View.VISIBLE);
                cb_queryable.setPrimaryChecked(layer.isQueryable());

                if (layer.isVector()) {
                    cb_queryable.setSecondaryChecked(layer.requestObjects());

                } else {
                    cb_queryable.disableSecondaryCheckBox();
                }
            }

            // Hidden for "MODULE_BRUCK_" layers but still set above, so onCustomBackPressed writes
            // the layer's own value back.
            if (layer.getUuid().startsWith("MODULE_BRUCK_")) {
                cb_queryable.setVisibility(View.GONE);
            }

            if (layer.isVector()) {
                gpFields.setVisibility(View.VISIBLE);

                // The display-fields summary comes from the model here and from the layer in the
                // DISPLAYFIELD result handler.
                tv_display.setText(model.getDisplayString());
                tv_display.setVisibility(View.VISIBLE);

                if (!layer.isModuleLayer()) {
                    tv_form.setVisibility(View.VISIBLE);
                    cb_images.setChecked(layer.showImagesInInfo());
                    cb_images.setVisibility(View.VISIBLE);
                }

                List<JSpinnerItem<JField>> imageFieldList = model.getImageFieldList();
                // The preview spinner gets an adapter only when there are image fields, and even
                // then it stays hidden for module layers.
                if (!imageFieldList.isEmpty()) {

                    sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), imageFieldList , true));
                    JLayerSettingsHelper.configImageFields(layer, sp_preview, imageFieldList);
                    sp_preview.setVisibility(layer.isModuleLayer() ? View.GONE : View.VISIBLE);
                }
            }
        }

        // Registered only after the controls and layerFilterAdapter exist, with this fragment as
        // both lifecycle owner and listener, so child dialog results reach onFragmentResult.
        fragmentManager.setFragmentResultListener("FIELDLIST", this, this);
        fragmentManager.setFragmentResultListener("DISPLAYFIELD", this, this);
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);

        // Reveals the action menu that initViews created hidden.
        showHideActionMenu(true);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // A new query from SqlFilterDialog is added through the adapter, selected, enabled and
        // checked. For an existing query the adapter is only redrawn and the selection re-set so
        // its shown text updates.
        if (requestKey.equals("FILTERRESULT") && result != null) {
            JQuery filter = (JQuery) result.getSerializable("QUERY");

            if (result.getBoolean("NEW")) {
                JSpinnerItem<JQuery> newFilter = new JSpinnerItem<>(filter.getName(), filter);
                layerFilterAdapter.addItem(newFilter);

                sp_layer_filter.setSelectedObject(newFilter);
                sp_layer_filter.setCheckboxEnabled(true);
                sp_layer_filter.setChecked(true);

                toggleSpinnerMenu(sp_layer_filter);
            } else {
                layerFilterAdapter.notifyDataSetChanged();
                sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
            }
        } else if (requestKey.equals("DISPLAYFIELD")) {
            // Reads the display string from the layer itself after DisplayFieldListDialog has
            // changed its display fields.
            tv_display.setText(model.getMapLayer().getDisplayString());

        } else if (requestKey.equals("FIELDLIST")) {
            // After the form fields change, the image-field list is rebuilt, and the preview
            // spinner gets a new adapter when the list has entries.
            model.refreshFieldList();

            if (model.getImageFieldList().size() > 0) {
                sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), model.getImageFieldList(), true));
            }
        }
    }

    /*
     *
     * Menü der Spinner (Icons) aktivieren / deaktivieren
     * abhängig von Checkbox und Auswahl
     *
     * */

    private void toggleSpinnerMenu(JSpinner spinner) {
        // Edit and delete are offered only when the filter checkbox is checked and an entry is
        // selected. For example, checked with nothing selected hides both icons, and the new
        // action is never affected.
        if (spinner == sp_layer_filter) {
            boolean checked = sp_layer_filter.isChecked();
            boolean isSelected = sp_layer_filter.getSelectedItem() != null;
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, checked && isSelected);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, checked && isSelected);
        }
    }


    /*
     *
     * Layout hinzufügen
     *
     * */

    private void addView(View v) {
        // Applies the shared params (24 dp side margins, 8 dp top margin) and appends to
        // ll_content, so this may only be called after initViews has assigned ll_content.
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }
}
