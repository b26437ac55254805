/*
 * Lets the user edit the settings of one layer field in a dialog: alias, visibility, editability,
 * required flag, input widget, default value, checkbox values, date format and time zone,
 * authentication choice, and picklist or value-map entries. The static factory puts the map layer
 * and field into the arguments. createModel turns them into an EditFieldModel, and
 * onWorkspaceLoaded subscribes to its LiveData before starting the load. When loading finishes,
 * loadAttributes fills the views from the field, and togglePicklistState shows only the controls
 * that fit the selected widget. Distinct values loaded from a layer come back through the
 * distinctValues observer and replace the list adapter; pressing back validates, writes everything
 * into the model's field, posts a "FIELDEDIT" result and dismisses.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.icu.util.TimeZone;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.android.material.appbar.AppBarLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.EditFieldFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.EditFieldModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.Collections;
import java.util.List;

/**
 * Dialog fragment whose views are bound in initViews and dropped in clearViews. The picklist and
 * the value map share one RecyclerView, so only one of the two adapters, and only one drag helper,
 * is attached at a time.
 */
public class EditFieldDialog extends JDialogFragment {

    /**
     * Single list view shared by the picklist and the value map; togglePicklistState and the
     * distinctValues observer swap its adapter and drag helper.
     */
    private RecyclerView recyclerView;
    private JTextView tv_name;
    private JEditText et_alias;
    /**
     * cb_hidden is the inverse of the field's visible flag, both when loading and when saving;
     * cb_tristate only applies to the checkbox widget.
     */
    private JCheckbox cb_hidden, cb_editable, cb_notnull, cb_tristate;
    private JSpinner sp_inputtype;
    private JEditText et_default_value;
    /**
     * For date data types, this box holds the field's "use current date" default instead of the
     * picked date.
     */
    private CheckBox cb_default_value;
    /**
     * Made visible only for date data types on layers whose type is not "DB", yet its state is
     * written back for every date data type.
     */
    private CheckBox cb_sendutc;
    private JEditText et_unchecked_value, et_checked_value, et_dateformat;
    private JDateView dv_default_date;
    private JSpinner sp_auth, sp_timezone;
    private AppBarLayout appbar;

    /**
     * Both adapters are built from lists the model returns. The save path reads the model's lists
     * again rather than asking the adapters.
     */
    private PicklistAdapter picklistAdapter;
    private ValueMapAdapter valueMapAdapter;
    /**
     * Each callback wraps one adapter. A new ItemTouchHelper is built from it each time that list
     * is attached, after the previous helper is detached, so only one helper drives drag gestures
     * on the RecyclerView.
     */
    private JTouchHelper valueMapCallback, picklistCallback;
    private ItemTouchHelper valueMapTouchHelper, picklistTouchHelper;
    /**
     * Per-dialog view model created in createModel from the arguments; it owns the field being
     * edited and runs the loaders that feed distinctValues and loadingFinished.
     */
    private EditFieldModel model;
    /**
     * Taken from the parent fragment's ViewModelProvider, so this dialog shares it with the
     * parent; it is only handed to loadFieldData.
     */
    private LayerListModel layerListModel;

    /**
     * Serializes the map layer and field into the arguments under "JMAPLAYER" and "JFIELD".
     * createModel reads them back once and then clears the arguments.
     */
    public static EditFieldDialog getDialog(JMapLayer mapLayer, JField jField){
        EditFieldDialog dialog = new EditFieldDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JMAPLAYER", mapLayer);
        bundle.putSerializable("JFIELD", jField);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fieldedit, container, false);
    }

    /**
     * Nulls the view references that initViews bound; any callback that touches these views must
     * run while they are bound.
     */
    @Override
    protected void clearViews() {
        recyclerView = null;
        et_alias = null;
        cb_hidden = null;
        cb_editable = null;
        sp_inputtype = null;
        et_default_value = null;
        cb_default_value = null;
        dv_default_date = null;
        cb_sendutc = null;
        cb_tristate = null;
        cb_notnull = null;
        et_unchecked_value = null;
        et_checked_value = null;
        sp_timezone = null;
        et_dateformat = null;
        sp_auth = null;
        appbar = null;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // Gives the shared list a vertical linear layout before either adapter is set on it.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        tv_name = view.findViewById(R.id.tv_name);
        et_alias = view.findViewById(R.id.et_alias);
        cb_hidden = view.findViewById(R.id.cb_hidden);
        cb_editable = view.findViewById(R.id.cb_editable);
        cb_notnull = view.findViewById(R.id.cb_notnull);
        sp_inputtype = view.findViewById(R.id.sp_inputtype);
        cb_tristate = view.findViewById(R.id.cb_tristate);
        et_default_value = view.findViewById(R.id.et_default_value);
        cb_default_value = view.findViewById(R.id.cb_default_value);
        cb_sendutc = view.findViewById(R.id.cb_sendutc);
        dv_default_date = view.findViewById(R.id.dv_default_date);
        dv_default_date.enable(this, false);
        et_unchecked_value = view.findViewById(R.id.et_unchecked_value);
        et_checked_value = view.findViewById(R.id.et_checked_value);
        sp_timezone = view.findViewById(R.id.sp_timezone);
        et_dateformat = view.findViewById(R.id.et_dateformat);
        sp_auth = view.findViewById(R.id.sp_auth);
        appbar = view.findViewById(R.id.appbar);

        // The action menu is set up with false here, and loadAttributes later calls
        // showHideActionMenu(true) once the field data has filled the views.
        initToolbar(R.string.d_t_edit_field);
        initActionMenu(R.menu.dialog_editfield, false);
    }

    /**
     * Both observers are registered before loadFieldData starts, so the load's outcome reaches
     * them. Each LiveData is reset after it is handled, so the value a LiveData replays to a
     * re-subscribing observer is not acted on twice.
     */
    @Override
    protected void onWorkspaceLoaded() {
        model.distinctValues.observe(this, result -> {
            // A null value is the "already consumed" state that every branch below writes back.
            if (result != null){
                // Hides the spinner that the distinct action or the layer loader's OK button
                // turned on.
                showLoading(false);
                if (result.isError()){
                    JToast.showToast(result.toString(), false);
                    model.distinctValues.setValue(null);
                    return;
                }

                // More than 100 distinct values are rejected, the same limit the save path uses.
                // For example, a result with 101 values shows the toast and leaves the current
                // list attached.
                if (((JDistinctValueContainer) result.getResultObject()).getDistinctValues().size() > 100){
                    JToast.showToast(R.string.t_max_hundred_items_allowed, false);
                    model.distinctValues.setValue(null);
                    return;
                }

                // The branch follows the widget that is selected when the result arrives, not the
                // one that was active when the load started.
                int inputType = (Integer) sp_inputtype.getSelectedItem().getContent();
                // 2 = picklist, 7 = value map
                if (inputType == 2) {
                    // model.getPickList with the result container gives the list for a fresh
                    // adapter, which then replaces the one on the RecyclerView.
                    picklistAdapter = new PicklistAdapter(model.getPickList((JDistinctValueContainer) result.getResultObject()).getDistinctValues());
                    recyclerView.setAdapter(picklistAdapter);
                    // Detaches the old picklist helper before attaching a helper for the new
                    // adapter, so two helpers never react to the same drag.
                    if (picklistTouchHelper != null)
                        picklistTouchHelper.attachToRecyclerView(null);
                    picklistCallback = new JTouchHelper(picklistAdapter);
                    picklistTouchHelper = new ItemTouchHelper(picklistCallback);
                    picklistTouchHelper.attachToRecyclerView(recyclerView);
                    model.distinctValues.setValue(null);

                }else if (inputType == 7){
                    // A conflict result stops the value-map load with a "not unique" message and
                    // keeps the current value map.
                    if (result.isConflict()){
                        JToast.showToast(R.string.t_value_map_not_unique, false);
                        model.distinctValues.setValue(null);
                        return;
                    }
                    valueMapAdapter = new ValueMapAdapter(model.getValueMapList((JDistinctValueContainer) result.getResultObject()).getDistinctValues());
                    recyclerView.setAdapter(valueMapAdapter);
                    if (valueMapTouchHelper != null)
                        valueMapTouchHelper.attachToRecyclerView(null);
                    valueMapCallback = new JTouchHelper(valueMapAdapter);
                    valueMapTouchHelper = new ItemTouchHelper(valueMapCallback);
                    valueMapTouchHelper.attachToRecyclerView(recyclerView);
                    model.distinctValues.setValue(null);

                }else {
                    // For any other widget, the result is simply discarded.
                    model.distinctValues.setValue(null);
                }

            }
        });

        // Fires once the field data is ready. Resetting it to false keeps a replayed true from
        // filling the views again over the user's edits.
        model.loadingFinished.observe(this, finished -> {
            if (finished) {
                showLoading(false);
                loadAttributes();
                model.loadingFinished.setValue(false);
            }
        });

        // Starts the load; its completion arrives through the loadingFinished observer registered
        // above.
        model.loadFieldData(layerListModel);
    }

    /**
     * Runs only after loadingFinished reports true. It fills the views from the model's field,
     * builds both list adapters, sets up the time zone, authentication and widget spinners, and
     * then selects the stored widget, which runs togglePicklistState so the matching controls
     * appear.
     */
    private void loadAttributes() {
        showHideActionMenu(true);
        JField jField = model.getJField();
        setToolbarSubtitle(jField.getFieldName());
        tv_name.setSmallGrayText(jField.getFieldName());
        et_alias.setText(jField.getFieldAlias());
        cb_editable.setChecked(jField.isEditable());
        // Hidden is stored inverted: a visible field leaves the box unchecked.
        cb_hidden.setChecked(!jField.isVisible());
        cb_notnull.setChecked(jField.isInputRequired());

        int dataType = jField.getDataType();
        // Passes the field's data type to the three value editors, so default and checkbox values
        // are typed in the field's own type.
        et_default_value.setInputType(dataType);
        et_checked_value.setInputType(dataType);
        et_unchecked_value.setInputType(dataType);
        // data types 4, 5 and 6 use the date picker for their default value
        if (dataType == 4 ||
                dataType == 5 ||
                dataType == 6) {
            // A date data type gets the date view and the current-date box, and the plain default
            // editor is hidden.
            dv_default_date.setDate(jField.getDefaultDate(), dataType);
            cb_default_value.setChecked(jField.useCurrentDefaultDate());
            et_default_value.setVisibility(View.GONE);
            cb_default_value.setVisibility(View.VISIBLE);
            dv_default_date.setVisibility(View.VISIBLE);

            // For "DB" layers the UTC box is neither set from the field nor made visible here.
            if (!"DB".equals(model.getMapLayer().getLayerType())) {
                cb_sendutc.setChecked(jField.sendAsUtc());
                cb_sendutc.setVisibility(View.VISIBLE);
            }
        }else {
            // Non-date types keep their default as plain text.
            et_default_value.setText(jField.getDefaultValue());
        }


        // Checkbox values are loaded whatever the widget is; togglePicklistState decides whether
        // they are shown.
        cb_tristate.setChecked(jField.useTristate());
        et_checked_value.setText(jField.getCheckedValue());
        et_unchecked_value.setText(jField.getUnCheckedValue());
        setCheckboxPresetMenu();


        // Adapters and touch callbacks for both lists are built here whatever the widget is, so
        // togglePicklistState can switch between them without reloading. The ItemTouchHelpers
        // themselves are created when a list is attached.
        valueMapAdapter = new ValueMapAdapter(model.getValueMapList().getDistinctValues());
        valueMapCallback = new JTouchHelper(valueMapAdapter);

        picklistAdapter = new PicklistAdapter(model.getPickList().getDistinctValues());
        picklistCallback = new JTouchHelper(picklistAdapter);

        // Time zone items show the zone ID on the first line, with the display names below in
        // small gray text. Search matches the ID or the display name.
        JSpinnerAdapter.JSpinnerConfig<TimeZone> spinnerConfig = new JSpinnerAdapter.JSpinnerConfig<TimeZone>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<TimeZone> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<TimeZone> item) {
                JSpanBuilder spanBuilder = new JSpanBuilder();
                TimeZone tz = item.getContent();
                spanBuilder.appendWithLineBreak(tz.getID());
                // Joins the default display name and the standard-time (non-daylight) name,
                // separated by a space.
                spanBuilder.append(
                        tz.getDisplayName() + " " + tz.getDisplayName(false, 0),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorGray),
                        new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall)
                );
                return spanBuilder.build();
            }

            @Override
            public boolean validate(JSpinnerItem<TimeZone> item, String query) {
                // Case-insensitive substring match on the ID first, then on the display name. For
                // example, the query "berl" matches "Europe/Berlin" through its ID. An empty query
                // matches every zone, since contains("") is true.
                TimeZone timeZone = item.getContent();
                if (timeZone.getID().toLowerCase().contains(query.toLowerCase()))
                    return true;
                return timeZone.getDisplayName().toLowerCase().contains(query.toLowerCase());
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<TimeZone> item) {
                // Time zone rows have no icon.
                return null;
            }
        };

        sp_timezone.setAdapter(new JSpinnerAdapter<>(getActivity(),
                R.string.sp_select_timezone,
                model.getTimeZoneList(),
                spinnerConfig, false, true));
        // The spinner's own check state carries the field's useTimeZone flag.
        sp_timezone.setChecked(jField.useTimeZone());
        // An empty stored zone falls back to the device's default zone ID. The loop below then
        // preselects the item whose text equals that ID, and if no text matches, nothing is
        // preselected.
        String jfieldtimezone = jField.getTimeZone().isEmpty() ? TimeZone.getDefault().getID() : jField.getTimeZone();

        for (JSpinnerItem<TimeZone> item : model.getTimeZoneList()){
            if (item.getText().equals(jfieldtimezone)){
                sp_timezone.setSelectedObject(item);
                break;
            }
        }
        et_dateformat.setText(jField.getDateFormat());

        // The auth spinner gets its adapter first, because configAuthCfg selects within it from
        // the field's settings.
        sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), model.getAuthPicklist()));
        JLayerSettingsHelper.configAuthCfg(model.getJField(), sp_auth, model.getAuthPicklist());

        sp_inputtype.setAdapter(new JSpinnerAdapter<>(getActivity(),
                R.string.sp_select_widget, model.getWidgetList(), false, false));

        // Every later widget choice re-runs togglePicklistState, which swaps the visible controls
        // and the list adapter.
        sp_inputtype.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem item) {
                int inputType = (int) item.getContent();
                togglePicklistState(inputType);
            }
        });

        // Selects the item whose content equals the stored input type and calls
        // togglePicklistState directly for that type. If no item matches, the spinner keeps no
        // selection and no controls are toggled.
        for (JSpinnerItem<Integer> spinnerItem : model.getWidgetList()){
            int type = spinnerItem.getContent();
            if (type == jField.getInputType()){
                sp_inputtype.setSelectedObject(spinnerItem);
                togglePicklistState(jField.getInputType());
                break;
            }
        }

        // Runs after togglePicklistState, so these hidings win over any visibility it set. Module
        // layers hide the widget, editable, required and default controls; "IMG" and "VID" layers
        // hide only editable and required.
        if (model.getMapLayer().isModuleLayer()) {
            sp_inputtype.setVisibility(View.GONE);
            cb_editable.setVisibility(View.GONE);
            cb_notnull.setVisibility(View.GONE);
            et_default_value.setVisibility(View.GONE);
        } else {
            String layerType = model.getMapLayer().getLayerType();
            if (layerType.equals("IMG") || layerType.equals("VID")){
                cb_editable.setVisibility(View.GONE);
                cb_notnull.setVisibility(View.GONE);
            }
        }

        showHideActionMenu(true);
    }

    /**
     * Fills the right-hand menu of the checked-value editor with presets that set the checked and
     * unchecked editors together. It has a disabled bold title, "1 / 0", "true / false" and "t /
     * f" only for data types 7 and 1, and a reverse entry. It is called once from loadAttributes,
     * and a second call would append the same items again.
     */
    private void setCheckboxPresetMenu() {
        Menu menu = et_checked_value.getRightMenu();
        menu.add(new JSpanBuilder()
                .append(getString(R.string.m_value),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorAccent),
                        new StyleSpan(Typeface.BOLD))
                .build());
        // The title item stays disabled, so it only labels the presets below it.
        menu.getItem(0).setEnabled(false);
        menu.add("1 / 0").setOnMenuItemClickListener(menuItem -> {
            et_checked_value.setText("1");
            et_unchecked_value.setText("0");
            return true;
        });
        if (model.getJField().getDataType() == 7 ||
                model.getJField().getDataType() == 1){
            menu.add("true / false").setOnMenuItemClickListener(menuItem -> {
                et_checked_value.setText("true");
                et_unchecked_value.setText("false");
                return true;
            });
            menu.add("t / f").setOnMenuItemClickListener(menuItem -> {
                et_checked_value.setText("t");
                et_unchecked_value.setText("f");
                return true;
            });
        }
        menu.add(R.string.m_reverse).setOnMenuItemClickListener(menuItem -> {
            // Saves the checked text before overwriting it. For example, checked "1" and unchecked
            // "0" become "0" and "1".
            String s = et_checked_value.getString();
            et_checked_value.setText(et_unchecked_value.getText());
            et_unchecked_value.setText(s);
            return true;
        });
    }

    /**
     * Cancel stops a running load and calls the base class's back handling directly, not the
     * override below, so none of the validation or writing into the field runs. Other items are
     * left to other handlers by returning false.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_cancel){
            if (loading){ model.cancelThreads();}
            super.onCustomBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Back acts as save. While loading, it only cancels and never closes. Otherwise it checks the
     * alias and the inputs of the selected widget, stops at the first failure with a toast while
     * the dialog stays open, then writes everything into the model's field, posts "FIELDEDIT" and
     * dismisses.
     */
    @Override
    protected void onCustomBackPressed() {
        // While the loading flag is set, back never saves or dismisses; a running thread is
        // cancelled and the spinner hidden.
        if (loading){
            if (model.threadRunning.get()) {
                model.cancelThreads();
                showLoading(false);
                model.threadRunning.set(true);
            }
            return;
        }

        // Every validation return comes before any write in its branch, and the branches exclude
        // each other, so a rejected save leaves the field unchanged.
        JField jfield = model.getJField();

        // Only an empty alias is refused; an alias made only of spaces passes, because only
        // isEmpty is checked.
        if (et_alias.getString().isEmpty()){
            JToast.showToast(R.string.t_enter_alias, false);
            return;
        }

        int inputType = (int)sp_inputtype.getSelectedItem().getContent();
        // 3 = date, 9/10/12 = authentication based, 7 = value map, 2 = picklist, 4 = checkbox
        if (inputType == 3){
            // The date widget needs a format. The time zone choice is then stored through
            // saveDateTime.
            if (et_dateformat.isEmpty()){
                JToast.showToast(R.string.t_enter_date_format, false);
                return;
            }else {
                jfield.setDateFormat(et_dateformat.getString());
            }

            JLayerSettingsHelper.saveDateTime(jfield, sp_timezone);

        }else if (inputType == 10 ||
                inputType == 9 ||
                inputType == 12){
            // The authentication-based widgets store the auth spinner's choice through the shared
            // helper.
            JLayerSettingsHelper.saveAuthCfg(jfield, sp_auth);

        }else if (inputType == 7){
            // The value map must hold 1 to 100 entries. For example, an empty map shows the
            // picklist-empty toast and 101 entries show the limit toast. The list is read from the
            // model, not from the adapter.
            List<JDistinctValue> valueList = model.getValueMapList().getDistinctValues();
            if (valueList.size() == 0){
                JToast.showToast(R.string.t_picklist_empty, false);
                return;
            }else if (valueList.size() > 100){
                JToast.showToast(R.string.t_max_hundred_items_allowed, false);
                return;
            }else {
                jfield.setValueMap(model.getValueMapList());
            }

        }else if (inputType == 2){
            // Same 1-to-100 rule as the value map, applied to the model's picklist.
            List<JDistinctValue> valueList = model.getPickList().getDistinctValues();
            if (valueList.size() == 0){
                JToast.showToast(R.string.t_picklist_empty, false);
                return;
            }else if (valueList.size() > 100){
                JToast.showToast(R.string.t_max_hundred_items_allowed, false);
                return;
            }else {
                jfield.setPicklist(model.getPickList());
            }

        }else if (inputType == 4){
            // Both checkbox values are required; the tristate flag is stored together with them.
            if (et_checked_value.isEmpty() || et_unchecked_value.isEmpty()){
                JToast.showToast(R.string.t_enter_checkbox_values, false);
                return;

            }else {
                jfield.setCheckedValue(et_checked_value.getString());
                jfield.setUnCheckedValue(et_unchecked_value.getString());
                jfield.useTristate(cb_tristate.isChecked());
            }
        }

        // Date data types store the picked default date, the current-date flag and the UTC flag
        // whichever widget is selected.
        int dataType = jfield.getDataType();
        if (dataType == 4 ||
                dataType == 5 ||
                dataType == 6){
            jfield.setDefaultDate(dv_default_date.getText());
            jfield.useCurrentDefaultDate(cb_default_value.isChecked());
            jfield.sendAsUtc(cb_sendutc.isChecked());
        }

        // save jfield
        jfield.setInputType(inputType);
        jfield.setFieldAlias(et_alias.getText().toString());
        // The default text is written for every data type, including date types, whose text editor
        // stays hidden.
        jfield.setDefaultValue(et_default_value.getText().toString());
        jfield.setVisible(!cb_hidden.isChecked());
        jfield.setEditable(cb_editable.isChecked());
        jfield.setInputRequired(cb_notnull.isChecked());
        // The result carries no bundle; only the "FIELDEDIT" key reaches the listener.
        fragmentManager.setFragmentResult("FIELDEDIT", null);
        dismiss();
    }

    /**
     * Shows the controls for the given input type and hides the rest. For the picklist (2) and
     * value map (7), it also attaches the matching adapter and drag helper and puts a menu on the
     * widget spinner to clear, load from a layer, add an entry, or fetch distinct values. For 15
     * the menu opens JsonFieldListDialog. Any other type hides the list and disables the spinner
     * menus.
     */
    private void togglePicklistState(int inputType) {
        // Only for data type 1 does the input type change whether the default editor shows: it is
        // hidden for 13 and shown for any other type. Other data types keep its current
        // visibility.
        if (model.getJField().getDataType() == 1){
            et_default_value.setVisibility(inputType == 13 ? View.GONE : View.VISIBLE);
        }
        if (inputType == 2){
            recyclerView.setVisibility(View.VISIBLE);
            cb_tristate.setVisibility(View.GONE);
            et_unchecked_value.setVisibility(View.GONE);
            et_checked_value.setVisibility(View.GONE);
            sp_timezone.setVisibility(View.GONE);
            sp_auth.setVisibility(View.GONE);
            et_dateformat.setVisibility(View.GONE);
            // The menu callback reads the picklistAdapter field when a click happens, so after the
            // distinctValues observer swaps adapters, the actions work on the new one.
            sp_inputtype.inflateRightMenu(this, R.menu.menu_inputtype_picklist, (view, item) -> {
                switch (item.getItemId()) {
                    case R.id.action_clear:
                        // Clear empties the model's picklist and then redraws the adapter.
                        model.getPickList().getDistinctValues().clear();
                        picklistAdapter.notifyDataSetChanged();
                        break;

                    case R.id.action_layer:
                        picklistAdapter.openLayerLoaderDialog();
                        break;

                    case R.id.action_add:
                        picklistAdapter.openPicklistEditDialog(null, -1);
                        break;

                    case R.id.action_distinct:
                        // Fetches distinct values of the edited field itself, with no description
                        // field. The result, and the end of the loading state, arrive in the
                        // distinctValues observer.
                        showLoading(true);
                        model.loadDistinctValues(model.getMapLayer(),
                                model.getJField(),
                                null);
                        break;
                }
            });

            // JSON-type fields cannot fetch distinct values, and the layer action is hidden when
            // the model reports relation values as unusable.
            if (model.getJField().isJsonType()){
                sp_inputtype.showHideRightMenuItem(R.id.action_distinct, false);
            }
            if (!model.canUseRelationValues()){
                sp_inputtype.showHideRightMenuItem(R.id.action_layer, false);
            }

            // Both helpers are detached before a fresh picklist helper is attached, so the
            // value-map helper cannot act on picklist rows.
            recyclerView.setAdapter(picklistAdapter);
            if (valueMapTouchHelper != null)
                valueMapTouchHelper.attachToRecyclerView(null);
            if (picklistTouchHelper != null)
                picklistTouchHelper.attachToRecyclerView(null);
            picklistTouchHelper = new ItemTouchHelper(picklistCallback);
            picklistTouchHelper.attachToRecyclerView(recyclerView);

        } else if (inputType == 7){
            recyclerView.setVisibility(View.VISIBLE);
            cb_tristate.setVisibility(View.GONE);
            et_unchecked_value.setVisibility(View.GONE);
            et_checked_value.setVisibility(View.GONE);
            sp_auth.setVisibility(View.GONE);
            sp_timezone.setVisibility(View.GONE);
            et_dateformat.setVisibility(View.GONE);
            sp_inputtype.inflateRightMenu(this, R.menu.menu_inputtype_picklist, (view, item) -> {
                switch (item.getItemId()) {
                    case R.id.action_clear:
                        // Same menu actions as the picklist, but aimed at the value map's list and
                        // adapter.
                        model.getValueMapList().getDistinctValues().clear();
                        valueMapAdapter.notifyDataSetChanged();
                        break;

                    case R.id.action_layer:
                        valueMapAdapter.openLayerLoaderDialog();
                        break;

                    case R.id.action_add:
                        // Passing null opens the new-entry form.
                        valueMapAdapter.openValueMapEditDialog(null);
                        break;

                    case R.id.action_distinct:
                        showLoading(true);
                        model.loadDistinctValues(model.getMapLayer(),
                                model.getJField(),
                                null);
                        break;
                }
            });
            if (model.getJField().isJsonType()){
                sp_inputtype.showHideRightMenuItem(R.id.action_distinct, false);
            }
            if (!model.canUseRelationValues()){
                sp_inputtype.showHideRightMenuItem(R.id.action_layer, false);
            }

            // Mirrors the picklist branch: detaches both helpers and attaches a new value-map
            // helper.
            recyclerView.setAdapter(valueMapAdapter);
            if (picklistTouchHelper != null)
                picklistTouchHelper.attachToRecyclerView(null);
            if (valueMapTouchHelper != null)
                valueMapTouchHelper.attachToRecyclerView(null);
            valueMapTouchHelper = new ItemTouchHelper(valueMapCallback);
            valueMapTouchHelper.attachToRecyclerView(recyclerView);

        } else if (inputType == 15){
            recyclerView.setVisibility(View.GONE);
            recyclerView.scrollTo(0, 0);
            cb_tristate.setVisibility(View.GONE);
            et_unchecked_value.setVisibility(View.GONE);
            et_checked_value.setVisibility(View.GONE);
            sp_auth.setVisibility(View.GONE);
            sp_timezone.setVisibility(View.GONE);
            et_dateformat.setVisibility(View.GONE);

            // The single menu action opens JsonFieldListDialog for the same layer and field, with
            // this dialog's class name as the tag.
            sp_inputtype.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View v, MenuItem menuItem) {
                    JsonFieldListDialog.getDialog(model.getMapLayer(), model.getJField())
                            .show(fragmentManager, EditFieldDialog.class.getName());
                }
            });

        } else {
            recyclerView.setVisibility(View.GONE);
            recyclerView.scrollTo(0, 0);
            sp_inputtype.disableMenus(true);

            // Non-JSON fields show tristate and both values. JSON fields show only the two values,
            // and only when the data type is not 7, so a JSON field of data type 7 shows neither.
            if (inputType == 4){
                if (!model.getJField().isJsonType()){
                    cb_tristate.setVisibility(View.VISIBLE);
                    et_checked_value.setVisibility(View.VISIBLE);
                    et_unchecked_value.setVisibility(View.VISIBLE);
                }else if (model.getJField().getDataType() != 7) {
                    et_checked_value.setVisibility(View.VISIBLE);
                    et_unchecked_value.setVisibility(View.VISIBLE);
                }
                sp_timezone.setVisibility(View.GONE);
                sp_auth.setVisibility(View.GONE);
                et_dateformat.setVisibility(View.GONE);

            }else if (inputType == 3){
                // The date widget shows only the time zone and date format controls.
                cb_tristate.setVisibility(View.GONE);
                et_checked_value.setVisibility(View.GONE);
                et_unchecked_value.setVisibility(View.GONE);
                sp_auth.setVisibility(View.GONE);
                sp_timezone.setVisibility(View.VISIBLE);
                et_dateformat.setVisibility(View.VISIBLE);

            }else if (inputType == 10 ||
                    inputType == 9 ||
                    inputType == 12){
                // The authentication-based widgets show only the auth spinner.
                sp_auth.setVisibility(View.VISIBLE);
                cb_tristate.setVisibility(View.GONE);
                et_unchecked_value.setVisibility(View.GONE);
                et_checked_value.setVisibility(View.GONE);
                sp_timezone.setVisibility(View.GONE);
                et_dateformat.setVisibility(View.GONE);

            }else{
                // Any other widget hides every widget-specific control.
                cb_tristate.setVisibility(View.GONE);
                et_unchecked_value.setVisibility(View.GONE);
                et_checked_value.setVisibility(View.GONE);
                sp_auth.setVisibility(View.GONE);
                sp_timezone.setVisibility(View.GONE);
                et_dateformat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skipped once state is saved. It reads the two arguments, builds the model through
     * EditFieldFactory in this fragment's scope, and then nulls the arguments, so it must run only
     * once per instance. A parent fragment is required, because the shared LayerListModel is taken
     * from its scope.
     */
    @Override
    protected void createModel() {
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            JMapLayer mapLayer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
            JField jField = (JField) getArguments().getSerializable("JFIELD");
            model = new ViewModelProvider(this, new EditFieldFactory(mapLayer, jField)).get(EditFieldModel.class);
            this.setArguments(null);
        }
    }


    /**
     * Swipe-to-reveal list of value-map entries. A tap edits an entry, a long press copies its
     * value into the default editor, the revealed remove area deletes it, and JTouchHelper calls
     * swapItem while dragging.
     */
    private class ValueMapAdapter extends RecyclerSwipeAdapter<PicklistViewHolder>
            implements JTouchHelper.JSwapCallback {

        private final List<JDistinctValue> pickList;
        /**
         * Color and text size for the value suffix are read once per adapter.
         */
        ResourceHelper rs = ResourceHelper.getInstance();
        int color = rs.colorGray;
        int dimen = rs.dimenSmall;

        public ValueMapAdapter(List<JDistinctValue> list) {
            this.pickList = list;
        }

        @NonNull
        @Override
        public PicklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PicklistViewHolder(
                    getActivity().getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PicklistViewHolder holder, int position) {
            JDistinctValue distinctValue = pickList.get(position);
            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.appendWithSpace(distinctValue.getDescription());
            // Each row shows the description followed by the value in small gray parentheses. For
            // example, description "Open" with value "1" is followed by "(1)".
            spanBuilder.append("(" + distinctValue.getValue() + ")",
                    new ForegroundColorSpan(color),
                    new AbsoluteSizeSpan(dimen));
            holder.textView.setText(spanBuilder.build());

            holder.cv_item.setOnClickListener(view -> {
                openValueMapEditDialog(distinctValue);
            });

            holder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    et_default_value.setText(distinctValue.getValue());
                    return true;
                }
            });

            // delete item
            holder.rl_remove.setOnClickListener(view -> {
                removeItem(holder, position);
            });

            // Lets the swipe library track the open or closed state of this row's swipe layout by
            // position.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return pickList.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        /**
         * Closes any open swipe rows, removes the entry, and rebinds the rows from that position
         * onward so their stored positions move down.
         */
        private void removeItem(PicklistViewHolder holder, int position) {
            closeAllItems();
            pickList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, pickList.size());
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            // After swapping in the list, both rows are also redrawn, so their click handlers pick
            // up their new positions.
            Collections.swap(pickList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }


        /**
         * Null opens a new-value form; otherwise the given entry is changed in place. The OK
         * listener is set in onShow, replacing the default handler, so a failed check keeps the
         * dialog open. Values must be non-empty and unique by exact, case-sensitive match; the
         * description may be empty.
         */
        private void openValueMapEditDialog(JDistinctValue oldDistinctValue){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(oldDistinctValue == null ? R.string.d_t_new_value : R.string.d_t_edit_value);
            View content = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_valuemap, null);
            JEditText et_value = content.findViewById(R.id.et_value);
            JEditText et_description = content.findViewById(R.id.et_description);
            et_value.setInputType(model.getJField().getDataType());
            et_value.setTitel(getString(R.string.v_t_value));
            if (oldDistinctValue != null){
                et_value.setText(oldDistinctValue.getValue());
                et_description.setText(oldDistinctValue.getDescription());
            }

            builder.setView(content);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            AlertDialog dialog = builder.create();
            // Not cancelable, so only the two buttons close it.
            dialog.setCancelable(false);
            dialog.setOnShowListener(dialogInterface -> {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    String value = et_value.getText().toString();
                    String description = et_description.getText().toString();
                    if (value.isEmpty()){
                        JToast.showToast(R.string.t_enter_value, false);
                        return;
                    }

                    if (oldDistinctValue == null){
                        // A new value is refused if any entry has the same text. For example,
                        // adding "2" when "2" exists shows the exists toast.
                        for (JDistinctValue d : model.getValueMapList().getDistinctValues()){
                            if (d.getValue().equals(value)){
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }
                        model.getValueMapList().getDistinctValues().add(new JDistinctValue(value, description, -1));
                        notifyItemInserted(model.getValueMapList().getDistinctValues().size()-1);
                        notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        // When the value is unchanged, only the description is updated and the
                        // duplicate scan is skipped.
                        if (oldDistinctValue.getValue().equals(value)){
                            oldDistinctValue.setDescription(description);
                            notifyDataSetChanged();
                            dialog.dismiss();
                            return;
                        }
                        for (JDistinctValue d : model.getValueMapList().getDistinctValues()){
                            // Every other entry is compared by value, so changing "1" to "2" while
                            // a different entry holds "2" is refused.
                            if (d != oldDistinctValue && d.getValue().equals(value)){
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }
                        oldDistinctValue.setDescription(description);
                        oldDistinctValue.setValue(value);
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
            });
            dialog.show();
        }

        private void openErrorDialog(JDistinctValueContainer container) {
            fragmentManager.setFragmentResultListener("DUPLICATE", EditFieldDialog.this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

                }
            });
            DuplicateValueDialog.getDialog(container)
                    .show(fragmentManager, DuplicateValueDialog.class.getName());
        }

        /**
         * The value-field spinner gets the value field list, and any other spinner gets the
         * description field list. The first item is preselected, so the list must not be empty.
         */
        private void setFieldAdapter(JSpinner spinner, JMapLayer mapLayer){
            List <JSpinnerItem<JField>> list;
            if (spinner.getId() == R.id.sp_field_value){
                list = model.getValueFieldList(mapLayer);
            }else {
                list = model.getDescriptionFieldList(mapLayer);
            }
            JSpinnerAdapter<JField> adapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), list, true);
            spinner.setAdapter(adapter);
            spinner.setSelectedObject(list.get(0));
        }

        /**
         * Lets the user pick a source layer plus its value and description fields; the spinners
         * are filled in onShow. If the value map remembers a source layer UUID, that layer is
         * preselected and its fields matched by UUID. Otherwise, or when nothing matches, the
         * first layer and its first fields are used, so the layer list must not be empty.
         */
        private void openLayerLoaderDialog(){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            View content = EditFieldDialog.this.getLayoutInflater().inflate(R.layout.alertdialog_layer_valuemap, null, false);
            JSpinner sp_layer = content.findViewById(R.id.sp_layer);
            JSpinner sp_field_value = content.findViewById(R.id.sp_field_value);
            JSpinner sp_field_description = content.findViewById(R.id.sp_field_description);
            builder.setView(content);
            builder.setTitle(R.string.d_t_load_from_layer);
            builder.setNegativeButton(R.string.b_cancel, null);
            builder.setPositiveButton(R.string.b_ok, null);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dialog1 -> {
                JSpinnerAdapter<JMapLayer> adapter = JSpinnerAdapter.getMapLayerAdapter(getActivity(), model.getLayerList(), true);
                sp_layer.setAdapter(adapter);
                // Changing the layer refills both field spinners with that layer's fields.
                sp_layer.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem item) {
                        JMapLayer jMapLayer = (JMapLayer) item.getContent();
                        setFieldAdapter(sp_field_value, jMapLayer);
                        setFieldAdapter(sp_field_description, jMapLayer);
                    }
                });

                // An empty UUID means no source layer is remembered, so the first layer is used.
                String mapLayerUuid = model.getValueMapList().getMapLayerUuid();
                if (!mapLayerUuid.isEmpty()){
                    for (JSpinnerItem<JMapLayer> item : model.getLayerList()){
                        if (item.getContent().getUuid().equals(mapLayerUuid)){
                            sp_layer.setSelectedObject(item);
                            setFieldAdapter(sp_field_value, item.getContent());
                            setFieldAdapter(sp_field_description, item.getContent());

                            String value_uuid = model.getPickList().getValueFieldUuid();
                            for (JSpinnerItem<JField> jFieldItem : model.getValueFieldList(item.getContent())){
                                if (jFieldItem.getContent().getUuid().equals(value_uuid)){
                                    sp_field_value.setSelectedObject(jFieldItem);
                                    break;
                                }
                            }
                            for (JSpinnerItem<JField> jFieldItem : model.getDescriptionFieldList(item.getContent())){
                                if (jFieldItem.getContent().getUuid().equals(value_uuid)){
                                    sp_field_description.setSelectedObject(jFieldItem);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // No layer matched the stored UUID, so the first layer and its fields are
                    // used.
                    if (sp_layer.getSelectedItem() == null){
                        sp_layer.setSelectedObject(model.getLayerList().get(0));
                        setFieldAdapter(sp_field_value, model.getLayerList().get(0).getContent());
                        setFieldAdapter(sp_field_description, model.getLayerList().get(0).getContent());
                    }else {
                        // The layer matched but a field did not, so that spinner is refilled,
                        // which selects its first field.
                        if (sp_field_value.getSelectedItem() == null){
                            setFieldAdapter(sp_field_value, (JMapLayer)sp_layer.getSelectedItem().getContent());
                        }
                        if (sp_field_description.getSelectedItem() == null){
                            setFieldAdapter(sp_field_description, (JMapLayer)sp_layer.getSelectedItem().getContent());
                        }
                    }
                }else {
                    sp_layer.setSelectedObject(model.getLayerList().get(0));
                    setFieldAdapter(sp_field_value, model.getLayerList().get(0).getContent());
                    setFieldAdapter(sp_field_description, model.getLayerList().get(0).getContent());
                }

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // OK starts loading values from the chosen layer and fields, then closes the form.
                // The spinner stays on until the distinctValues observer handles the result.
                b.setOnClickListener(view -> {
                    showLoading(true);
                    model.loadDistinctValues(
                            (JMapLayer)sp_layer.getSelectedItem().getContent(),
                            (JField)sp_field_value.getSelectedItem().getContent(),
                            (JField)sp_field_description.getSelectedItem().getContent());
                    dialog.dismiss();
                });
            });
            dialog.show();
        }
    }


    /**
     * Swipe-to-reveal list of plain picklist values. A tap edits by position, a long press copies
     * the value into the default editor, the remove area deletes it, and drags swap entries.
     */
    private class PicklistAdapter extends RecyclerSwipeAdapter<PicklistViewHolder>
            implements JTouchHelper.JSwapCallback {


        private final List<JDistinctValue> pickList;


        public PicklistAdapter(List<JDistinctValue> list) {
            this.pickList = list;
        }

        @NonNull
        @Override
        public PicklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PicklistViewHolder(
                    getActivity().getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PicklistViewHolder holder, int position) {
            // Picklist rows show only the value, with no description.
            holder.textView.setText(pickList.get(position).getValue());

            holder.cv_item.setOnClickListener(view -> {
                openPicklistEditDialog(pickList.get(position), position);
            });

            holder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    et_default_value.setText(pickList.get(position).getValue());
                    return true;
                }
            });

            // delete item
            holder.rl_remove.setOnClickListener(view -> {
                removeItem(holder, position);
            });

            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return pickList.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        /**
         * Forgets this row's shown swipe layout before removing the entry, and closes all swipe
         * rows after the list has been updated.
         */
        private void removeItem(PicklistViewHolder holder, int position) {
            mItemManger.removeShownLayouts(holder.swipeLayout);
            pickList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, pickList.size());
            mItemManger.closeAllItems();
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            // Same swap as the value map: list swap, a move notification, then both rows are
            // redrawn.
            Collections.swap(pickList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }


        /**
         * Null adds a new value; otherwise the entry at the given position is replaced by a new
         * JDistinctValue. Uniqueness here ignores case, unlike the value map, so adding "abc" when
         * "ABC" exists is refused. Empty text is accepted unless an empty entry already exists.
         */
        private void openPicklistEditDialog(JDistinctValue oldDistinctValue, final int position){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(oldDistinctValue == null ? R.string.d_t_new_value : R.string.d_t_edit_value);
            View content = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null);
            JEditText editText = content.findViewById(R.id.myEditText);
            editText.setInputType(model.getJField().getDataType());
            editText.setTitel(getString(R.string.v_t_value));
            if (oldDistinctValue != null)
                editText.setText(oldDistinctValue.getValue());

            builder.setView(content);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setOnShowListener(dialogInterface -> {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    String value = editText.getText().toString();
                    if (oldDistinctValue != null){
                        // A change that only affects case, such as "abc" to "ABC", replaces the
                        // entry without any duplicate scan.
                        if (oldDistinctValue.getValue().equalsIgnoreCase(value)){
                            pickList.set(position, new JDistinctValue(value, -1));
                            picklistAdapter.notifyDataSetChanged();
                            dialog.dismiss();

                        }else {
                            // The old entry cannot match here, since its value already differs
                            // from the new text when case is ignored.
                            for (JDistinctValue d : pickList){
                                if (d.getValue().equalsIgnoreCase(value)){
                                    JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                    return;
                                }
                            }
                            pickList.set(position, new JDistinctValue(value, -1));
                            picklistAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }else {
                        // A new value is rejected if any existing entry equals it when case is
                        // ignored.
                        for (JDistinctValue d : pickList){
                            if (d.getValue().equalsIgnoreCase(value)){
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }
                        pickList.add(new JDistinctValue(value, -1));
                        notifyItemInserted(pickList.size()-1);
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
            });
            dialog.show();
        }

        /**
         * Always lists value fields and preselects the first one, so the layer must offer at least
         * one.
         */
        private void setFieldAdapter(JSpinner spinner, JMapLayer mapLayer){
            List <JSpinnerItem<JField>> list = model.getValueFieldList(mapLayer);
            JSpinnerAdapter<JField> adapter = JSpinnerAdapter.getFieldListAdapter(getActivity(), list, true);
            spinner.setAdapter(adapter);
            spinner.setSelectedObject(list.get(0));
        }

        /**
         * Picklist version of the layer loader, with a single field spinner. It restores the
         * stored layer and value field by UUID or falls back to the first layer, and OK loads
         * distinct values with no description field.
         */
        private void openLayerLoaderDialog(){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            View content = EditFieldDialog.this.getLayoutInflater().inflate(R.layout.alertdialog_layer_picklist, null, false);
            JSpinner sp_layer = content.findViewById(R.id.sp_layer);
            JSpinner sp_field = content.findViewById(R.id.sp_field);
            builder.setView(content);
            builder.setTitle(R.string.d_t_load_from_layer);
            builder.setNegativeButton(R.string.b_cancel, null);
            builder.setPositiveButton(R.string.b_ok, null);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dialog1 -> {
                JSpinnerAdapter<JMapLayer> adapter = JSpinnerAdapter.getMapLayerAdapter(getActivity(), model.getLayerList(), true);
                sp_layer.setAdapter(adapter);
                sp_layer.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem item) {
                        setFieldAdapter(sp_field, (JMapLayer)item.getContent());
                    }
                });

                // The picklist's remembered source layer UUID drives the preselection; when it is
                // empty, the first layer is used.
                String mapLayerUuid = model.getPickList().getMapLayerUuid();
                if (!mapLayerUuid.isEmpty()){
                    for (JSpinnerItem<JMapLayer> item : model.getLayerList()){
                        if (item.getContent().getUuid().equals(mapLayerUuid)){
                            sp_layer.setSelectedObject(item);
                            setFieldAdapter(sp_field, item.getContent());

                            String value_uuid = model.getPickList().getValueFieldUuid();
                            for (JSpinnerItem<JField> jFieldItem : model.getValueFieldList(item.getContent())){
                                if (jFieldItem.getContent().getUuid().equals(value_uuid)){
                                    sp_field.setSelectedObject(jFieldItem);
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    // When no layer matched, the first one is used; when the layer matched but the
                    // field did not, the field spinner is refilled with its first field.
                    if (sp_layer.getSelectedItem() == null){
                        sp_layer.setSelectedObject(model.getLayerList().get(0));
                        setFieldAdapter(sp_field, model.getLayerList().get(0).getContent());
                    }else {
                        if (sp_field.getSelectedItem() == null){
                            setFieldAdapter(sp_field, (JMapLayer)sp_layer.getSelectedItem().getContent());
                        }
                    }
                }else {
                    sp_layer.setSelectedObject(model.getLayerList().get(0));
                    setFieldAdapter(sp_field, model.getLayerList().get(0).getContent());
                }

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts the load for the chosen layer and field, then closes the form. The result
                // arrives in the distinctValues observer.
                b.setOnClickListener(view -> {
                    showLoading(true);
                    model.loadDistinctValues(
                            (JMapLayer)sp_layer.getSelectedItem().getContent(),
                            (JField)sp_field.getSelectedItem().getContent(),
                            null);
                    dialog.dismiss();
                });
            });
            dialog.show();
        }
    }

    /**
     * Row holder for item_simple_reveal, shared by both adapters: a text view, the swipe layout,
     * the tappable card and the remove area revealed by swiping.
     */
    private class PicklistViewHolder extends RecyclerView.ViewHolder {


        TextView textView;
        SwipeLayout swipeLayout;
        CardView cv_item;
        RelativeLayout rl_remove;

        public PicklistViewHolder(View view){
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            rl_remove = view.findViewById(R.id.rl_remove);
            textView = view.findViewById(R.id.textView);
            cv_item = view.findViewById(R.id.cv_item);
        }
    }

}
