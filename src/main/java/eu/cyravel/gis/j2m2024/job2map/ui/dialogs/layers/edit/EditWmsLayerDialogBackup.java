/*
 * Edits the settings of one WMS map layer in a dialog fragment. The layer arrives as a serialized
 * JMapLayer argument, and a LayerSettingsModel built from it loads the layer's settings; once its
 * loadingFinished flag turns true, the views are filled from the layer and the model's lists.
 * Filter, form and display-field edits happen in child dialogs or an inline SQL alert dialog, and
 * their results come back as fragment results that update the filter spinner, display text or
 * preview spinner. Pressing back validates the legend name, writes the widgets back to the layer,
 * saves through the model into the parent's LayerListModel and posts a JMAPLAYER fragment result
 * before closing.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

/**
 * Right-menu clicks from the filter spinner and the form and display text views are routed here
 * through JViewMenuCallback.onClick(View, MenuItem).
 */
public class EditWmsLayerDialogBackup extends JDialogFragment implements JViewMenuCallback {

    private JCheckbox cb_active;
    private JCheckbox cb_images;
    private JTextView tv_display;
    private JTextView tv_form;
    private JSpinner sp_group;
    private JDoubleCheckbox cb_queryable;
    private JEditText et_legend_name;
    private JSpinner sp_auth;
    private JSpinner sp_style;
    private JSpinner sp_preview;
    private RangeBar rb_opacity;
    private JSpinner sp_layer_filter;
    /**
     * Created in fillLayerData; the delete action and FILTERRESULT handling use it, so they need
     * the layer data to be filled first.
     */
    private JSpinnerAdapter<JQuery> layerFilterAdapter;
    private ResourceHelper rs;

    /**
     * Holds the edited layer plus the style, auth, filter and image-field lists shown in the
     * spinners.
     */
    private LayerSettingsModel model;
    /**
     * Scoped to the parent fragment, so it is shared with it; it supplies the group picklist and
     * is passed to model.save.
     */
    private LayerListModel layerListModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to container here; the fragment framework adds it.
        return getLayoutInflater().inflate(R.layout.dialog_editwmslayer, container, false);
    }

    /**
     * Only view references are dropped; rs, the filter adapter and both models are kept.
     */
    @Override
    protected void clearViews() {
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
    }

    @Override
    protected void initViews(View view) {

        rs = ResourceHelper.getInstance();

        cb_active = (JCheckbox) view.findViewById(R.id.cb_active);
        et_legend_name = (JEditText) view.findViewById(R.id.et_legend_name);
        sp_group = (JSpinner) view.findViewById(R.id.sp_group);
        sp_auth = (JSpinner) view.findViewById(R.id.sp_auth);
        rb_opacity = (RangeBar) view.findViewById(R.id.rb_opacity);
        cb_queryable = (JDoubleCheckbox) view.findViewById(R.id.cb_queryable);
        sp_style = (JSpinner) view.findViewById(R.id.sp_style);

        sp_layer_filter = (JSpinner) view.findViewById(R.id.sp_layer_filter);
        // Clicks on this spinner's right menu reach onClick with view == sp_layer_filter.
        sp_layer_filter.inflateRightMenu(this, R.menu.menu_spinner_filter, this);
        // Checking or unchecking the filter shows or hides the edit and delete actions through
        // toggleSpinnerMenu.
        sp_layer_filter.setOnCheckChangeListener((view1, isChecked) -> {
            toggleSpinnerMenu(sp_layer_filter);
        });

        tv_form = (JTextView) view.findViewById(R.id.tv_form);
        tv_form.inflateRightMenu(this, R.menu.menu_single_edit_blue, this);

        tv_display = (JTextView) view.findViewById(R.id.tv_display);
        tv_display.inflateRightMenu(this, R.menu.menu_single_edit_blue, this);

        sp_preview = (JSpinner) view.findViewById(R.id.sp_preview);

        initToolbar(R.string.d_t_edit_layer);
        // The action menu starts hidden and is shown by fillLayerData once the views hold layer
        // data.
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // fillLayerData runs from this observer rather than directly, so the views are filled only
        // after the model reports that loading is done.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loadingFinished) {
                if (loadingFinished) {
                    showLoading(false);
                    fillLayerData();
                    // Resetting the flag to false means a re-delivered LiveData value, such as the
                    // last value sent to a new observer, does not fill the views a second time.
                    model.loadingFinished.setValue(false);
                }
            }
        });

        model.loadWmsLayerSettings();
    }

    @Override
    protected void createModel() {
        // When the fragment's state is already saved, no models are fetched here and the fields
        // keep their current values.
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            // ViewModelProvider only uses the factory when no LayerSettingsModel exists yet for
            // this fragment, so the layer argument seeds the model once.
            model = new ViewModelProvider(this,
                    new LayerSettingsFactory((JMapLayer) getArguments().getSerializable("JMAPLAYER")))
                    .get(LayerSettingsModel.class);
            // The arguments are cleared after the layer has been read from them.
            setArguments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes without writing anything to the layer; only onCustomBackPressed copies
        // widget values back.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view, MenuItem item) {

        if (view == sp_layer_filter) {
            int itemId = item.getItemId();
            // Vector layers edit filters in SqlFilterDialog, which answers through the
            // FILTERRESULT listener; other layers use the inline SQL alert dialog.
            if (itemId == R.id.action_new) {
                if (model.getMapLayer().isVector()) {
                    SqlFilterDialog dialog = SqlFilterDialog.getDialog(model.getMapLayer(), 0, null, 0);
                    dialog.show(fragmentManager, SqlFilterDialog.class.getName());
                } else {
                    openSqlFilterDialogDialog(null);
                }
            } else if (itemId == R.id.action_edit) {
                if (model.getMapLayer().isVector()) {
                    // The filter being edited is the selected spinner item's JQuery, so edit
                    // depends on a selection, which toggleSpinnerMenu requires before showing the
                    // action.
                    JQuery jquery = (JQuery) sp_layer_filter.getSelectedItem().getContent();
                    SqlFilterDialog dialog = SqlFilterDialog.getDialog(model.getMapLayer(), 0,
                            jquery, 0);
                    dialog.show(fragmentManager, SqlFilterDialog.class.getName());
                } else {
                    openSqlFilterDialogDialog(sp_layer_filter.getSelectedItem());
                }
            } else if (itemId == R.id.action_delete) {
                JSpinnerItem selectedItem = sp_layer_filter.getSelectedItem();
                List<JSpinnerItem<JQuery>> itemList = model.getLayerFilterList();

                // The item is removed through the adapter, and the model list is checked
                // afterwards: if it is empty, the filter is unchecked and its checkbox disabled;
                // otherwise the first remaining filter is selected.
                layerFilterAdapter.removeItem(selectedItem);

                if (itemList.size() == 0) {
                    sp_layer_filter.setChecked(false);
                    sp_layer_filter.setCheckboxEnabled(false);
                }
                else {
                    sp_layer_filter.setSelectedObject(itemList.get(0));
                }
                toggleSpinnerMenu(sp_layer_filter);
            }
        } else if (view == tv_form) {
            // Result comes back under FIELDLIST and triggers a field list refresh in
            // onFragmentResult.
            FieldListDialog dialog = FieldListDialog.getDialog(model.getMapLayer(), -1);
            dialog.show(fragmentManager, FieldListDialog.class.getName());
        } else if (view == tv_display) {
            // Result comes back under DISPLAYFIELD and updates tv_display.
            DisplayFieldListDialog dialog = DisplayFieldListDialog.getDialog(model.getMapLayer());
            dialog.show(fragmentManager, DisplayFieldListDialog.class.getName());
        }
    }

    private void openDownloadDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
    }

    /**
     * A null item opens the editor empty and adds a new filter on OK; a non-null item pre-fills
     * name and query and edits that JQuery in place.
     */
    private void openSqlFilterDialogDialog(JSpinnerItem<JQuery> filterItem) {
        boolean isNew = (filterItem == null);
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_sql_editor);
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_sql, null);
        builder.setView(v);

        final JEditText et_name = (JEditText) v.findViewById(R.id.et_name);
        final JEditText et_query = (JEditText) v.findViewById(R.id.et_query);

        if (!isNew) {
            et_name.setText(filterItem.getContent().getName());
            et_query.setText(filterItem.getContent().getQueryString());
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The positive button gets its own listener after the dialog is shown, which
                // replaces AlertDialog's automatic dismiss, so missing input only shows a toast
                // and keeps the dialog open.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Name is checked before query, so with both empty only the name toast
                        // appears.
                        if (et_name.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                        } else if (et_query.isEmpty()) {
                            JToast.showToast(R.string.t_enter_query, false);
                        } else {
                            if (isNew) {
                                // new item
                                JQuery queryItem = new JQuery(et_name.getString(), et_query.getString());
                                // The spinner text is taken from the name at creation time.
                                JSpinnerItem<JQuery> spinneritem = new JSpinnerItem<>(queryItem.getName(), queryItem);
                                // The new item goes straight into the model's filter list, then it
                                // is selected and the filter checkbox is enabled.
                                model.getLayerFilterList().add(spinneritem);
                                sp_layer_filter.setSelectedObject(spinneritem);
                                sp_layer_filter.setCheckboxEnabled(true);
                                toggleSpinnerMenu(sp_layer_filter);
                            } else {
                                // update item
                                JQuery queryItem_old = filterItem.getContent();
                                // The JQuery object is changed in place, so the list entry keeps
                                // its identity and the adapter is told to rebuild its rows.
                                JQuery queryItem = filterItem.getContent();
                                queryItem.setName(et_name.getString());
                                queryItem.setQueryString(et_query.getString());
                                layerFilterAdapter.notifyDataSetChanged();
                                sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    protected void onCustomBackPressed() {

        if (loading) dismiss();

        JMapLayer myLayer = model.getMapLayer();

        // general tab

        if (et_legend_name.isEmpty()) {
            // Returning here leaves the dialog open, and because this check comes first nothing
            // has been written to the layer yet.
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }
        myLayer.setLegendName(et_legend_name.getString());
        myLayer.setActive(cb_active.isChecked());
        JLayerSettingsHelper.saveOpycity(myLayer, rb_opacity);
        JLayerSettingsHelper.saveAuthCfg(myLayer, sp_auth);
        // Each style spinner item carries the style name string as its content, and that string is
        // stored on the layer.
        myLayer.setWmsStyle((String) sp_style.getSelectedItem().getContent());
        // Queryable flags are written only for natively queryable non-base layers. This matches
        // fillLayerData, which shows cb_queryable only for those layers. Request objects applies
        // to vector layers only.
        if (!myLayer.isBaseLayer() && myLayer.isNativlyQueryable()) {
            myLayer.setQueryable(cb_queryable.isPrimaryChecked());
            if (myLayer.isVector())
                myLayer.setRequestObjects(cb_queryable.isSecondaryChecked());
        }
        // With no selected filter, the filter is disabled and reset to an empty JQuery; otherwise
        // its enabled state follows the checkbox, and the selected query becomes current.
        JFilter layerFilter = myLayer.getLayerFilter();
        // model : List<JSpinnerItem<JQuery>>
        if (sp_layer_filter.getSelectedItem() == null) {
            layerFilter.setEnabled(false);
            layerFilter.setCurrentFilter(new JQuery());
        } else {
            layerFilter.setEnabled(sp_layer_filter.isChecked());
            layerFilter.setCurrentFilter((JQuery) sp_layer_filter.getSelectedItem().getContent());
        }
        // The whole edited filter list is stored with the filter, including items added or removed
        // in this dialog.
        layerFilter.setFilterList(model.getLayerFilterList());
        myLayer.setLayerFilter(layerFilter);

        // Base layers skip group, preview and image settings, which fillLayerData also never shows
        // for them.
        if (!myLayer.isBaseLayer()) {
            JLayerSettingsHelper.saveLayerGroup(myLayer, sp_group);
            if (myLayer.isVector()) {
                JLayerSettingsHelper.saveImageField(myLayer, sp_preview);
                if (!myLayer.isModuleLayer()) {
                    // cb_images is only looked up in fillLayerData for non-base, vector,
                    // non-module layers, the same conditions used here.
                    myLayer.showImagesInInfo(cb_images.isChecked());
                }
            }
        }

        // The model persists the layer into the shared LayerListModel before the result is posted.
        model.save(layerListModel);

        // Posts an empty JMAPLAYER result so a listener on that key learns the layer was saved.
        fragmentManager.setFragmentResult("JMAPLAYER", null);

        // The superclass handles closing after the values are saved.
        super.onCustomBackPressed();
    }

    private void fillLayerData() {
        JMapLayer myLayer = model.getMapLayer();

        // general data

        if (!myLayer.isModuleLayer()) {
            setToolbarSubtitle(myLayer.getLayerName());
            ((JTextView) getView().findViewById(R.id.tv_layer_name)).setSmallGrayText(myLayer.getLayerName());
            ((JTextView) getView().findViewById(R.id.tv_layer_url)).setSmallGrayText(myLayer.getUrl());
            if (myLayer.isVector()) {
                JTextView tv_layer_geom = (JTextView) getView().findViewById(R.id.tv_layer_geom);
                tv_layer_geom.setSmallGrayText(myLayer.getGeometryType());
                tv_layer_geom.setVisibility(View.VISIBLE);
            }
        } else {
            ((JTextView) getView().findViewById(R.id.tv_layer_name)).setSmallGrayText(getString(R.string.l_n_plugin_layer));
            ((JTextView) getView().findViewById(R.id.tv_layer_url)).setSmallGrayText("https://gisportal.example");
        }

        cb_active.setChecked(myLayer.isActive());
        // Layers that are not deactivateable keep their active state shown but locked.
        if (!myLayer.isDeactivateable()) {
            cb_active.setEnabled(false);
        }

        et_legend_name.setText(myLayer.getLegendName());
        JLayerSettingsHelper.configOpacity(myLayer, rb_opacity);

        // wms server styles

        JSpinnerAdapter.JSpinnerConfig<String> lycfg = new JSpinnerAdapter.JSpinnerConfig<String>() {

            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithLineBreak(item.getText());
                builder.append(item.getContent(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return builder.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String itemText) {
                return true;
            }
        };

        List<JSpinnerItem<String>> styleList = model.getWmsStyleList();
        JSpinnerAdapter stylelistAdapter = new JSpinnerAdapter<String>(getActivity(),
                R.string.sp_select_style, styleList, lycfg, false, false);
        sp_style.setAdapter(stylelistAdapter);

        // default to first style
        sp_style.setSelectedObject(styleList.get(0));

        // try to find chosen style
        for (JSpinnerItem<String> style : styleList) {
            if (style.getContent().equals(myLayer.getWmsStyle())) {
                sp_style.setSelectedObject(style);
                break;
            }
        }

        // Authentication config
        if (!myLayer.getAuthMode().equals("f")) {
            List<JSpinnerItem<String>> authItemList = model.getAuthPicklist();
            sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), authItemList));
            JLayerSettingsHelper.configAuthCfg(myLayer, sp_auth, authItemList);
            sp_auth.setVisibility(View.VISIBLE);
        }

        // This check runs after the auth setup, so layers with this uuid prefix hide the spinner
        // even when it was just shown.
        if (myLayer.getUuid().startsWith("MODULE_BRUCK_")) {
            sp_auth.setVisibility(View.GONE);
        }

        // Layer filter
        JFilter layerFilter = myLayer.getLayerFilter();

        List<JSpinnerItem<JQuery>> queryItemList = model.getLayerFilterList();

        layerFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), queryItemList);
        sp_layer_filter.setAdapter(layerFilterAdapter);
        // The checkbox starts from the saved filter's useFilter flag, even when the list is empty.
        sp_layer_filter.setChecked(layerFilter.useFilter());

        // With no filters, the checkbox cannot be used and edit and delete are hidden, so only
        // adding a new filter remains possible.
        if (queryItemList.isEmpty()) {
            sp_layer_filter.setCheckboxEnabled(false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            // The saved current filter is selected by uuid; an empty uuid or no match leaves the
            // adapter's default selection.
            if (!layerFilter.getCurrentQueryUuid().isEmpty()) {
                for (JSpinnerItem<JQuery> item : queryItemList) {
                    if (item.getContent().getUuid().equals(layerFilter.getCurrentQueryUuid())) {
                        sp_layer_filter.setSelectedObject(item);
                        break;
                    }
                }
            }
            toggleSpinnerMenu(sp_layer_filter);
        }

        // Registered after the initial selection, so menu visibility for that first selection is
        // set by the explicit toggleSpinnerMenu call above.
        sp_layer_filter.setOnItemSelectListener((view, pos, item) -> {
            toggleSpinnerMenu(sp_layer_filter);
        });

        if (!myLayer.isBaseLayer()) {

            // layer groups
            List<JSpinnerItem<JLayerTreeElement>> layerGroupList = layerListModel.getGroupPicklist();
            // Group spinner is only shown when the parent model offers at least one group.
            if (layerGroupList.size() > 0) {
                sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), layerGroupList));
                JLayerSettingsHelper.configLayerGroups(myLayer, sp_group, layerGroupList);
                sp_group.setVisibility(View.VISIBLE);
            }

            // For non-vector layers the secondary option is disabled, matching
            // onCustomBackPressed, which writes request objects for vector layers only.
            if (myLayer.isNativlyQueryable()) {
                cb_queryable.setVisibility(View.VISIBLE);
                cb_queryable.setPrimaryChecked(myLayer.isQueryable());
                if (myLayer.isVector()) {
                    cb_queryable.setSecondaryChecked(myLayer.requestObjects());
                } else {
                    cb_queryable.disableSecondaryCheckBox();
                }
            }

            // Layers with this uuid prefix hide the queryable box after it may have been shown
            // above.
            if (myLayer.getUuid().startsWith("MODULE_BRUCK_")) {
                cb_queryable.setVisibility(View.GONE);
            }

            if (myLayer.isVector()) {
                getView().findViewById(R.id.tv_fields).setVisibility(View.VISIBLE);

                // Display field
                tv_display.setText(model.getDisplayString());
                tv_display.setVisibility(View.VISIBLE);

                if (!myLayer.isModuleLayer()) {

                    // Form widget

                    tv_form.setVisibility(View.VISIBLE);

                    // show images in information
                    cb_images = (JCheckbox) getView().findViewById(R.id.cb_images);
                    cb_images.setChecked(myLayer.showImagesInInfo());
                    cb_images.setVisibility(View.VISIBLE);

                }

                // Image preview field widget

                List<JSpinnerItem<JField>> imageFieldList = model.getImageFieldList();
                if (!imageFieldList.isEmpty()) {
                    sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), imageFieldList, true));
                    JLayerSettingsHelper.configImageFields(myLayer, sp_preview, imageFieldList);
                    // Module layers keep the preview spinner configured but hidden, and
                    // onCustomBackPressed still saves its value for them.
                    sp_preview.setVisibility(myLayer.isModuleLayer() ? View.GONE : View.VISIBLE);
                }
            }

        }

        // Result listeners are registered only after the views are filled, with this fragment as
        // both lifecycle owner and listener.
        fragmentManager.setFragmentResultListener("FIELDLIST", this, this);
        fragmentManager.setFragmentResultListener("DISPLAYFIELD", this, this);
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);

        // Shows the action menu that initViews left hidden.
        showHideActionMenu(true);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals("FILTERRESULT")) {
            if (result != null) {
                JQuery editedFilter = (JQuery) result.getSerializable("QUERY");
                // NEW results add an item through the adapter, select it and switch the filter on;
                // edit results only refresh, since the edited JQuery is the object already in the
                // list.
                if (result.getBoolean("NEW")) {

                    // from new query
                    JSpinnerItem<JQuery> newSpinnerItem = new JSpinnerItem<>(editedFilter.getName(), editedFilter);
                    layerFilterAdapter.addItem(newSpinnerItem);

                    sp_layer_filter.setSelectedObject(newSpinnerItem);
                    sp_layer_filter.setCheckboxEnabled(true);
                    sp_layer_filter.setChecked(true);
                    toggleSpinnerMenu(sp_layer_filter);
                } else {
                    // from edit query
                    layerFilterAdapter.notifyDataSetChanged();
                    sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
                }
            }
        } else if (requestKey.equals("DISPLAYFIELD")) {
            // Reads the updated display string from the map layer.
            tv_display.setText(model.getMapLayer().getDisplayString());
        } else if (requestKey.equals("FIELDLIST")) {
            // Field list is reloaded, and the preview adapter is rebuilt only when image fields
            // exist, so an empty list leaves the old adapter in place.
            model.refreshFieldList();
            if (model.getImageFieldList().size() > 0) {
                sp_preview.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), model.getImageFieldList(), true));
            }
        }
    }

    /**
     * Edit and delete stay visible only while the filter is checked and an item is selected; for
     * example, a selected but unchecked filter hides both actions.
     */
    private void toggleSpinnerMenu(JSpinner spinner) {
        if (spinner == sp_layer_filter) {
            boolean checked = sp_layer_filter.isChecked();
            boolean selectedVisible = (sp_layer_filter.getSelectedItem() != null);
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, checked && selectedVisible);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, checked && selectedVisible);
        }
    }
}
