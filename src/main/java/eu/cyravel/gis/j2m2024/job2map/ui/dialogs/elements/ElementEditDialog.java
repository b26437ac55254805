/*
 * Builds a form for editing one map feature's attributes, writes the entered values back to the
 * feature and saves it. createModel takes the edited element from the parent fragment's MapModel,
 * and onWorkspaceLoaded registers observers before starting the load. When loading finishes,
 * loadAttributes turns each visible field into an input view and records the pair in inputViews.
 * onCustomBackPressed reads those views back in the same order, validates and stores the values,
 * and asks the model to save. The savingFinished observer then refreshes the map, notifies other
 * fragments and closes, or opens an error dialog offering a retry or storing the edit as a
 * transaction.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.layers.RasterTileLayer;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJElementListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.JsonFieldAlertDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTristateCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * inputViews and linearLayout are set in initViews and reset to null in clearViews, so they are
 * usable only while the dialog's view exists; model is set in createModel.
 */
public class ElementEditDialog extends JDialogFragment implements IEdit {

    /**
     * Holds one entry per created input view, in the order the views were added to linearLayout.
     * onCustomBackPressed walks this list to read values back, so a view shown without being
     * recorded here would never be saved.
     */
    private List<Pair<JField, View>> inputViews;

    /**
     * Shared by every instance and every view created here. loadAttributes sets its margins each
     * time before use, so all input views get the same side and top margins.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Scoped to this dialog by createModel. It holds the edited element and the field list, and
     * publishes the loading and saving results observed in onWorkspaceLoaded.
     */
    private ElementEditModel model;
    private LinearLayout linearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the container for the input views is looked up later in
        // initViews.
        return inflater.inflate(R.layout.dialog_elementedit, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops the view references when the view goes away; initViews creates them again for the
        // next view.
        inputViews = null;

        linearLayout = null;
    }

    @Override
    protected void initViews(View view) {
        // A fresh list for each view creation, so pairs from a previous view are never read back
        // against new views.
        inputViews = new ArrayList<>();

        // This is the container that loadAttributes fills with one input view per field.
        linearLayout = getView().findViewById(R.id.linearLayout);

        // loadAttributes calls showHideActionMenu(true) at its end, after every input view exists
        // and is recorded.
        initActionMenu(R.menu.dialog_edit, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // A null value is the reset state written after an error, and it is ignored, so the same
        // failed result is not handled twice.
        model.savingFinished.observe(this, (r) -> {
            if (r != null) {
                if (r.isError()) {
                    showLoading(false);

                    // Clearing the result matters because LiveData hands its last value to
                    // observers again, for example after the dialog is recreated. Without this the
                    // error dialog would open again. A later save attempt posts a fresh result.
                    model.savingFinished.setValue(null);

                    // Transaction Error-Dialog
                    openTransactionDialog(r);
                } else {
                    // close and inform listeners the element was edited
                    fragmentManager.setFragmentResult("ENEDITMODE", null);

                    // The map and other fragments are updated only when the element reports that
                    // an update is required; otherwise the dialog just sends ENEDITMODE and
                    // closes.
                    JEditElement element = model.getEditElement();
                    if (element.isUpdateRequired()) {
                        JMapLayer layer = element.getMapLayer();
                        // Layers without a geometry type have nothing to redraw, so the map
                        // refresh is skipped for them, but the fragments below are still informed.
                        if (!layer.getGeometryType().isEmpty()) {
                            // WMS-Layer can be updated
                            if (layer.getLayerType().equals("WMS")) {
                                // For WMS layers the tiles come from the server, so the tile cache
                                // is cleared and the data source is told that tiles changed before
                                // refreshMap. The cast relies on a WMS layer's map layer being a
                                // RasterTileLayer.
                                if (layer.getMapLayer() != null) {
                                    ((RasterTileLayer) layer.getMapLayer()).clearTileCaches(true);
                                    ((RasterTileLayer) layer.getMapLayer()).getDataSource().notifyTilesChanged(true);
                                }
                            }

                            // Refresh map with new geometry
                            getMapFragment().refreshMap();
                        }

                        // inform other dialogs / activities
                        for (Fragment f : fragmentManager.getFragments()) {
                            // Every fragment the manager currently holds is checked. A fragment
                            // that is both a listener and a TransactionListDialog receives both
                            // calls.
                            if (f instanceof OnJElementListener) {
                                ((OnJElementListener) f).onElementChanged(model.getEditElement());
                            }

                            if (f instanceof TransactionListDialog) {
                                ((TransactionListDialog) f).reloadData();
                            }
                        }
                    }

                    // dismiss the dialog
                    dismiss();
                }
            }
        });

        // loadingFinished carries a boolean, and only true triggers building the form.
        model.loadingFinished.observe(this, (r) -> {
            if (r) {
                showLoading(false);

                // create views from EditModel object
                loadAttributes();

                // Reset to false so that a redelivered true, for example after recreation, does
                // not add a second set of views to linearLayout and inputViews.
                model.loadingFinished.setValue(false);
            }
        });

        // Called only after both observers are registered, so the loading and saving results
        // posted by the model always have a listener.
        model.loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_save_transaction) {
            // The model is told about the transaction first; onCustomBackPressed then collects the
            // values and calls saveElement. If a required field is empty there, the method returns
            // before saveElement and nothing is saved.
            model.saveAsTransaction();
            onCustomBackPressed();

            return true;
        } else if (itemId == R.id.action_edit_geometry) {
            // The hasZoomed flag on the model limits the zoom to the first press. Later presses
            // only hide the panel, so the user keeps the current map view while editing.
            if (!model.hasZoomed()) {
                model.hasZoomed(true);

                // Elements that report no geometry are not zoomed to; the panel is still hidden
                // below.
                if (model.getEditElement().hasGeometry())
                    getMapFragment().zoomToSelectedEditGeometry();
            }

            // hide InfoPanel to see the map
            toggleVisibility(false);

            return true;
        }

        // Cancel sends the same ENEDITMODE result as a successful save, but calls no save method
        // on the model.
        if (itemId == R.id.action_cancel) {
            // inform fragment that edit mode is closed
            fragmentManager.setFragmentResult("ENEDITMODE", null);

            // close dialog
            dismiss();

            return true;
        }

        return false;
    }

    // region Transaction-Error
    /* Error dialog when problems with transactions occur */
    private void openTransactionDialog(JResult result) {
        // Shows the error text of the failed save and lets the user either send the save again or
        // store the edit as a transaction carrying that error text. The first spinner item is
        // preselected, so pressing OK without choosing retries the save.
        ResourceHelper rs = ResourceHelper.getInstance();

        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_error);
        alertDialogBuilder.setTitleSubtitle(R.string.d_t_saving_feature);

        View content = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_transaction_error, null);
        alertDialogBuilder.setView(content);

        // set error-message
        JTextView tv_message = content.findViewById(R.id.tv_error);
        tv_message.setText(result.getFullErrorMessage());

        // Transactions-Spinner
        JSpinner sp_action = content.findViewById(R.id.sp_action);

        List<JSpinnerItem<String>> itemList = new ArrayList<>();
        // Kept in a local so the OK handler can compare the selected item by identity; the second
        // item is only reached through the else branch.
        JSpinnerItem<String> retrySaving = new JSpinnerItem<>(getString(R.string.sp_i_retry_saving), getString(R.string.sp_i_send_transaction_again));
        itemList.add(retrySaving);  // first item is default

        itemList.add(new JSpinnerItem<>(getString(R.string.sp_i_save_transaction), getString(R.string.sp_i_store_transaction_for_late_use)));

        // getText renders each entry as two lines: the title in the primary colour and the
        // explanation smaller and in gray. The closed spinner shows the title only. validate
        // accepts every item, and no icons are drawn.
        JSpinnerAdapter.JSpinnerConfig<String> config = new JSpinnerAdapter.JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                JSpanBuilder sb = new JSpanBuilder();
                sb.appendWithLineBreak(item.getText(), new ForegroundColorSpan(rs.colorPrimary));
                sb.append(item.getContent(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));

                return sb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String criteria) {
                return true;
            }
        };

        // The retry item is selected right after the adapter is attached, which gives the
        // preselection described above.
        JSpinnerAdapter<String> adapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_action, itemList, config, false, false);
        sp_action.setAdapter(adapter);
        sp_action.setSelectedObject(itemList.get(0));

        // The buttons get null listeners here. The real OK handler is attached in the show
        // listener, because AlertDialog creates its buttons only when the dialog is shown.
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();

        dialog.setOnShowListener(dialogInterface -> {
            final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                // show Progress
                JSpinnerItem<String> selectedItem = sp_action.getSelectedItem();
                // The identity check works because the spinner holds the same objects that were
                // put into itemList. Retry calls saveElement again with the attributes already on
                // the element, and the other choice passes the error text to saveTransaction. Both
                // paths show the loading indicator, and savingFinished reports the outcome.
                if (selectedItem == retrySaving) {
                    showLoading(true, R.string.message_saving);
                    model.saveElement();
                } else {
                    showLoading(true);
                    model.saveTransaction(result.getFullErrorMessage());
                }

                // The error dialog closes in both cases; the edit dialog stays open until
                // savingFinished delivers the next result.
                dialogInterface.dismiss();
            });
        });

        dialog.show();
    }
    // endregion

    // region Edit picklist
    /**
     * add item to project picklist
     */
    public void addProjectPicklistItem(JSpinner spinner, JField field) {
        // Asks for a new entry for a project picklist spinner (input type 14). The entry is added
        // to the spinner only, with null content, so onCustomBackPressed saves it by its text.
        // Nothing is written to the field or to the workspace project list.
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_new_value);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.alertdialog_edittext, null);

        final JEditText editText = content.findViewById(R.id.myEditText);
        // The input type is taken from the field's data type, as for the form's own JEditText
        // views.
        editText.setInputType(field.getDataType());

        alertDialogBuilder.setView(content);

        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The OK listener is replaced after show so that a failed check can return and
                // keep the dialog open. With a listener passed to the builder, AlertDialog would
                // dismiss it on every press.
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = editText.getText().toString();

                        if (value.isEmpty()) {
                            JToast.showToast(R.string.t_enter_value, false);
                            return;
                        }

                        // check if spelling for value already exists
                        List<JSpinnerItem<JProject>> itemList = spinner.getAdapter().getFullList();
                        // Duplicates are checked against the adapter's full list by exact,
                        // case-sensitive text. For example, "Oak" is rejected when "Oak" exists,
                        // but "oak" is accepted.
                        for (JSpinnerItem<JProject> item : itemList) {
                            if (item.getText().equals(value)) {
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }

                        // add value
                        JSpinnerItem<JProject> item = new JSpinnerItem<>(value, null);
                        // The new item is appended and selected at once. Pressing cancel instead
                        // leaves the spinner unchanged.
                        spinner.getAdapter().addItem(item);
                        spinner.setSelectedObject(item);

                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * add item to user picklist
     */
    public void addUserPicklistItem(JSpinner spinner, JField field) {
        // Same flow for the user picklist (input type 8), but duplicates are checked against item
        // content. The new item carries the value as both text and content, matching
        // onCustomBackPressed, which reads content for this input type. The entry lives only in
        // the spinner's adapter.
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_new_value);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.alertdialog_edittext, null);

        final JEditText editText = content.findViewById(R.id.myEditText);
        editText.setInputType(field.getDataType());

        alertDialogBuilder.setView(content);

        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = editText.getText().toString();

                        if (value.isEmpty()) {
                            JToast.showToast(R.string.t_enter_value, false);
                            return;
                        }

                        // check if picklist already contains an entry with the entered text
                        List<JSpinnerItem<String>> itemList = spinner.getAdapter().getFullList();
                        for (JSpinnerItem<String> item : itemList) {
                            // Content rather than text is compared because user picklist items
                            // keep their stored value in the content.
                            if (item.getContent().equals(value)) {
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }

                        // add item
                        JSpinnerItem<String> item = new JSpinnerItem<>(value, value);
                        spinner.getAdapter().addItem(item);
                        spinner.setSelectedObject(item);

                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * add item to the field picklist
     */
    public void addPicklistItem(JSpinner spinner, JField field) {
        // Used by input types 2 and 5. Unlike the two dialogs above, it also appends an object
        // with the key "value" to the field's picklist. The spinner item has null content because
        // these input types are saved from the item text.
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_new_value);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.alertdialog_edittext, null);

        final JEditText editText = content.findViewById(R.id.myEditText);
        editText.setInputType(field.getDataType());

        alertDialogBuilder.setView(content);

        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = editText.getText().toString();

                        if (value.isEmpty()) {
                            JToast.showToast(R.string.t_enter_value, false);
                            return;
                        }

                        // check if spelling for value already exists
                        List<JSpinnerItem<String>> itemList = spinner.getAdapter().getFullList();
                        for (JSpinnerItem<String> item : itemList) {
                            if (item.getText().equals(value)) {
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }

                        // add value
                        JSpinnerItem<String> item = new JSpinnerItem<>(value, null);
                        spinner.getAdapter().addItem(item);
                        spinner.setSelectedObject(item);

                        // insert to localPicklist in Field of currentElement
                        JSONObject json = new JSONObject();
                        JSONHelper.setString(json, "value", value);

                        // Reached only after the empty and duplicate checks have passed, so each
                        // accepted entry goes once into both the adapter and the field's picklist.
                        field.getPicklist().put(json);

                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * add item to the field value map
     */
    public void addValueMapItem(JSpinner spinner, JField field) {
        // A value map pairs a stored value with a description. The spinner shows the text and
        // onCustomBackPressed saves the content, so the item is built as (description, value). The
        // description may be left empty.
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_new_value);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.alertdialog_valuemap, null);

        final JEditText et_value = content.findViewById(R.id.et_value);
        final JEditText et_description = content.findViewById(R.id.et_description);

        et_value.setInputType(field.getDataType());
        et_value.setTitel(getString(R.string.v_t_value));

        alertDialogBuilder.setView(content);

        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = et_value.getText().toString();
                        String description = et_description.getText().toString();

                        if (value.isEmpty()) {
                            JToast.showToast(R.string.t_enter_value, false);
                            return;
                        }

                        // check if spelling for value already exists
                        List<JSpinnerItem<String>> itemList = spinner.getAdapter().getFullList();
                        for (JSpinnerItem<String> item : itemList) {
                            // Only the value is checked for duplicates. For example, with an item
                            // whose content is "A", value "A" is rejected whatever the
                            // description, while value "B" with description "A" is accepted.
                            if (item.getContent().equals(value)) {
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }

                        // add value
                        JSpinnerItem<String> item = new JSpinnerItem<>(description, value);
                        // The description becomes the visible text and the value the saved
                        // content.
                        spinner.getAdapter().addItem(item);
                        spinner.setSelectedObject(item);

                        // insert to value map in Field of currentElement
                        JSONObject json = new JSONObject();
                        JSONHelper.setString(json, "value", value);
                        JSONHelper.setString(json, "des", description);

                        // Persists the pair in the field's value map under the keys "value" and
                        // "des", alongside the spinner entry.
                        field.getValueMap().put(json);

                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    // endregion

    // region Create views
    /* Adds a EditView to the LinearLayout */
    private void addView(JField field, View v) {
        // Appends to the layout and records the pair in one step, which keeps inputViews aligned
        // with the on-screen order.
        linearLayout.addView(v);

        Pair<JField, View> item = new Pair<>(field, v);
        inputViews.add(item);
    }

    /* Create all EditViews from attributes with custom parameters */
    private void loadAttributes() {
        // geometry editing only for layers with a geometry type
        if (model.getEditElement().getMapLayer().getGeometryType().isEmpty()) {
            // Layers without a geometry type have no geometry to edit, so that action is hidden
            // for them.
            showHideMenuItem(R.id.action_edit_geometry, false);
        }

        // The static params are reused. The margins set next apply to every view holding this
        // object, including views created by earlier loads.
        ViewGroup.LayoutParams layoutParams = ElementEditDialog.layoutParams;

        Resources r = getResources();
        // Converts dp to pixels for the current display, and the cast truncates. At density 2.0,
        // 24dp gives 48px and 8dp gives 16px, so views get 48px left and right margins, a 16px top
        // margin and no bottom margin.
        int px24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int px8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(px24, px8, px24, 0);

        // isNew and the element's attribute map decide below where each field's initial value
        // comes from.
        boolean isNew = model.getEditElement().isNew();
        StringVariantMap map = model.getEditElement().getMap();

        // Fields are handled in the order of the model's field list, which becomes the order on
        // screen and in inputViews.
        for (JField field : model.getFieldList()) {
            // skip fields of data type 8 and invisible fields
            if (field.getDataType() == 8 || !field.isVisible()) {
                // Fields of data type 8 and invisible fields get no view. They are never read
                // back, so onCustomBackPressed leaves their stored attributes untouched.
                continue;
            }

            View createdView;

            String fieldName = field.getFieldName();
            String fieldAlias = field.getFieldAlias();
            String value;

            // Defaults apply only to new elements that were not loaded from a transaction.
            // Existing elements, and new ones restored from a transaction, show the stored value
            // or the empty string.
            if (isNew && !model.getEditElement().loadTransAction()) {
                // date fields of new features get the current or the default date
                switch (field.getDataType()) {
                    case 4:
                    case 5:
                    case 6:
                        // For data types 4, 5 and 6, the value comes from the field's date
                        // settings even if the map already holds a value for the field.
                        if (field.useCurrentDefaultDate()) {
                            // set editField to current date
                            value = JDataTypeHelper.getCurrentLocalDate(field.getDateFormat());
                        } else {
                            // use the configured default date
                            value = field.getDefaultDate();
                        }

                        break;
                    default:
                        // Other data types prefer a value already present in the map, then fall
                        // back to the field's default value.
                        if (map.has_key(fieldName))
                            value = map.get(fieldName).getString();
                        else
                            // get defaultValue (may be empty)
                            value = field.getDefaultValue();

                        break;
                }
            } else {
                // assign current feature value
                value = "";

                // A missing key leaves the empty string, which the view builders below treat as no
                // value.
                if (map.has_key(fieldName))
                    value = map.get(fieldName).getString();
            }

            // Non-editable fields become a read-only JTextView. onCustomBackPressed skips them, so
            // their values are never rewritten.
            if (!field.isEditable()) {
                // non-editable fields only show value
                JTextView nonEditable = new JTextView(getActivity());
                nonEditable.setTitel(fieldAlias);
                nonEditable.setSmallGrayText(value);
                nonEditable.setLayoutParams(layoutParams);

                createdView = nonEditable;
            } else {
                // The view type follows the field's input type. Any type not listed here falls
                // through to a plain JEditText.
                switch (field.getInputType()) {
                    case 15:
                        // json-string may exists although field is text
                        boolean isJsonData = !field.getJsonFieldList().isEmpty();
                        JSONObject jsonData = null;

                        // existing features: stored text decides between jsonView and EditText
                        if (!isNew) {
                            // For example, stored text "abc" fails to parse and gives a JEditText
                            // even when sub-fields exist. Stored text {"a":1} gives a JSONView
                            // filled with that object.
                            String originalText = StringVariantMapHelper.getString(map, field.getFieldName(), "");

                            if (!originalText.isEmpty()) {
                                isJsonData = false;

                                try {
                                    // A parse failure is the expected signal for plain text, so
                                    // the exception is swallowed and isJsonData stays false.
                                    jsonData = new JSONObject(originalText);

                                    isJsonData = true;
                                } catch (Exception e) {
                                    // not json data but normal EditText
                                }
                            }
                        }

                        if (isJsonData) {
                            JSONView jsonView = new JSONView(getContext());
                            jsonView.setTitle(field.getFieldAlias());
                            // jsonData is null for new elements and for existing ones with empty
                            // text, so the view then starts from the field's sub-fields alone.
                            jsonView.setJFields(this, field.getJsonFieldList(), jsonData);
                            jsonView.setLayoutParams(layoutParams);

                            jsonView.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                                @Override
                                public void onClick(View view, MenuItem item) {
                                    // The add dialog gets the JSON currently stored on the
                                    // element, not the unsaved edits in the view. A sub-field
                                    // reported as new is also kept on the field, and the view
                                    // gains the field either way.
                                    new JsonFieldAlertDialog(getContext(),
                                            field.getJsonFieldList(),
                                            StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), field.getFieldName()),
                                            true,
                                            new JsonFieldAlertDialog.OnFieldCreateListener() {
                                                @Override
                                                public void onFieldCreated(JField newField, boolean isNewField) {
                                                    // save new field locally
                                                    if (isNewField) {
                                                        field.addJsonField(newField);
                                                    }

                                                    // update UI with new field
                                                    jsonView.addNewField(newField);
                                                }
                                            }).show();
                                }
                            });

                            createdView = jsonView;
                        } else {
                            JEditText textView = new JEditText(getActivity());
                            textView.setTitel(fieldAlias);
                            textView.setLayoutParams(layoutParams);
                            textView.setInputType(field.getDataType());
                            textView.setText(value);

                            createdView = textView;
                        }

                        break;

                    case 4:
                        // when value is neither checkedValue nor unCheckedValue (and not empty) -> create EditText, otherwise checkbox
                        if ((isNew && !model.getEditElement().loadTransAction()) || value.equals(field.getCheckedValue()) || value.equals(field.getUnCheckedValue()) || value.isEmpty()) {
                            // The tristate box adds a third state: 1 for checked, 0 for unchecked
                            // and -1 for no value. onCustomBackPressed saves state -1 as the empty
                            // string.
                            if (field.useTristate()) {
                                // create TriState-Checkbox
                                JTristateCheckbox checkbox = new JTristateCheckbox(getActivity());
                                checkbox.setLayoutParams(layoutParams);
                                checkbox.setTitle(fieldAlias);
                                checkbox.setField(field);

                                if (value.equals(field.getCheckedValue())) {
                                    checkbox.setState(1);
                                    checkbox.setSubtitle(field.getCheckedValue());
                                } else if (value.equals(field.getUnCheckedValue())) {
                                    checkbox.setState(0);
                                    checkbox.setSubtitle(field.getUnCheckedValue());
                                } else {
                                    checkbox.setState(-1);
                                    checkbox.setSubtitle(R.string.NULL);
                                }

                                createdView = checkbox;
                            } else {
                                // create Checkbox for true/false values
                                JCheckbox checkbox = new JCheckbox(getActivity());
                                checkbox.setLayoutParams(layoutParams);
                                checkbox.setTitle(fieldAlias);
                                checkbox.setField(field);

                                // The plain checkbox matches ignoring case, so stored "y" shows as
                                // checked, and saving then writes the field's own checked value
                                // "Y". Any other value, including the empty string, shows as
                                // unchecked and is saved as the unchecked value.
                                if (value.equalsIgnoreCase(field.getCheckedValue())) {
                                    checkbox.setChecked(true);
                                    checkbox.setSubtitle(field.getCheckedValue());
                                } else {
                                    checkbox.setSubtitle(field.getUnCheckedValue());
                                }

                                createdView = checkbox;
                            }
                        } else {
                            // create EditText for other values
                            JEditText textView = new JEditText(getActivity());
                            textView.setTitel(fieldAlias);
                            textView.setLayoutParams(layoutParams);
                            textView.setInputType(field.getDataType());
                            textView.setText(value);

                            createdView = textView;
                        }

                        break;

                    // Without a field picklist, the field becomes a JEditText that
                    // onCustomBackPressed reads as text.
                    case 5:
                        // spinner only when a picklist exists, otherwise EditText
                        if (field.getFieldPicklist() != null) {
                            JSpinner picklist_spinner = new JSpinner(getActivity());
                            picklist_spinner.setSetNullable(true);
                            picklist_spinner.setLayoutParams(layoutParams);
                            picklist_spinner.setTitle(fieldAlias);
                            picklist_spinner.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                                @Override
                                public void onClick(View view, MenuItem item) {
                                    addPicklistItem(picklist_spinner, field);
                                }
                            });

                            // insert picklist JsonString to Adapter
                            JSpinnerAdapter<String> picklistAdapter = JSpinnerAdapter.getPicklistAdapter(getActivity(), field.getFieldPicklist());

                            // find matching item
                            JSpinnerItem<String> item = picklistAdapter.getItemByName(value);
                            // A stored value missing from the picklist is appended as its own item
                            // so it can be shown and saved unchanged. An empty value adds nothing,
                            // and the spinner is left with no selection.
                            if (item == null && !value.isEmpty()) {
                                // value not found in picklist -> add it
                                item = new JSpinnerItem<>(value, value);
                                picklistAdapter.addItem(item);
                            }

                            picklist_spinner.setAdapter(picklistAdapter);

                            // initially select item or hint
                            picklist_spinner.setSelectedObject(!value.isEmpty() ? item : null);

                            createdView = picklist_spinner;
                        } else {
                            JEditText textView = new JEditText(getActivity());
                            textView.setTitel(fieldAlias);
                            textView.setLayoutParams(layoutParams);
                            textView.setInputType(field.getDataType());
                            textView.setText(value);

                            createdView = textView;
                        }

                        break;

                    case 7:
                        // The add menu opens addValueMapItem, which appends a (description, value)
                        // item and records it in the field's value map.
                        JSpinner valueMap_spinner = new JSpinner(getActivity());
                        valueMap_spinner.setSetNullable(true);
                        valueMap_spinner.setLayoutParams(layoutParams);
                        valueMap_spinner.setTitle(fieldAlias);
                        valueMap_spinner.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem item) {
                                addValueMapItem(valueMap_spinner, field);
                            }
                        });

                        // insert picklist JsonString to Adapter
                        JSpinnerAdapter<String> valueMapAdapter = JSpinnerAdapter.getValueMapAdapter(getActivity(), field.getFieldPicklist());

                        // find matching item
                        JSpinnerItem<String> valueMapItem = valueMapAdapter.findItemByContent(value);
                        // Value-map items are matched by content, the stored value, not by the
                        // displayed description. An unknown value becomes an item whose
                        // description equals the value.
                        if (valueMapItem == null && !value.isEmpty()) {
                            // value not found in value map -> add it
                            valueMapItem = new JSpinnerItem<>(value, value);
                            valueMapAdapter.addItem(valueMapItem);
                        }

                        valueMap_spinner.setAdapter(valueMapAdapter);

                        // initially select item or hint
                        valueMap_spinner.setSelectedObject(!value.isEmpty() ? valueMapItem : null);

                        createdView = valueMap_spinner;

                        break;

                    case 8:
                        // The user picklist is matched by content like the value map, and
                        // onCustomBackPressed also saves it from the content.
                        JSpinner user_spinner = new JSpinner(getActivity());
                        user_spinner.setSetNullable(true);
                        user_spinner.setLayoutParams(layoutParams);
                        user_spinner.setTitle(fieldAlias);
                        user_spinner.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem item) {
                                addUserPicklistItem(user_spinner, field);
                            }
                        });

                        // insert user picklist JsonString to Adapter
                        JSpinnerAdapter<String> userAdapter = JSpinnerAdapter.getUserAdapter(getActivity(), field.getFieldPicklist());

                        // find matching item
                        JSpinnerItem<String> userItem = userAdapter.findItemByContent(value);
                        // An unknown non-empty value is appended as (value, value), so it is shown
                        // and saved unchanged.
                        if (userItem == null && !value.isEmpty()) {
                            // value not found in user picklist -> add it
                            userItem = new JSpinnerItem<>(value, value);
                            userAdapter.addItem(userItem);
                        }

                        user_spinner.setAdapter(userAdapter);

                        // initially select item or hint
                        user_spinner.setSelectedObject(!value.isEmpty() ? userItem : null);

                        createdView = user_spinner;

                        break;

                    case 2:
                        // Builds the same picklist spinner as case 5, but without the null check
                        // on the field picklist; the picklist is passed to the adapter factory as
                        // it is.
                        JSpinner simple_spinner = new JSpinner(getActivity());
                        simple_spinner.setSetNullable(true);
                        simple_spinner.setLayoutParams(layoutParams);
                        simple_spinner.setTitle(fieldAlias);
                        simple_spinner.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem item) {
                                addPicklistItem(simple_spinner, field);
                            }
                        });

                        // insert picklist JsonString to Adapter
                        JSpinnerAdapter<String> simpleAdapter = JSpinnerAdapter.getPicklistAdapter(getActivity(), field.getFieldPicklist());

                        // find matching item
                        JSpinnerItem<String> simpleItem = simpleAdapter.getItemByName(value);
                        if (simpleItem == null && !value.isEmpty()) {
                            // value not found in picklist -> add it
                            simpleItem = new JSpinnerItem<>(value, value);
                            simpleAdapter.addItem(simpleItem);
                        }

                        // Adapter laden
                        simple_spinner.setAdapter(simpleAdapter);

                        // initially select item or hint
                        simple_spinner.setSelectedObject(!value.isEmpty() ? simpleItem : null);

                        createdView = simple_spinner;

                        break;

                    case 14:
                        JSpinner project_spinner = new JSpinner(getActivity());
                        project_spinner.setSetNullable(true);
                        project_spinner.setLayoutParams(layoutParams);
                        project_spinner.setTitle(fieldAlias);
                        project_spinner.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem item) {
                                addProjectPicklistItem(project_spinner, field);
                            }
                        });

                        // The workspace project list is copied into a new ArrayList, so items
                        // added to this adapter do not go into workspaceModel's own list.
                        JSpinnerAdapter<JProject> projectAdapter = JSpinnerAdapter.getProjectAdapter(getActivity(), new ArrayList<>(workspaceModel.getProjectPickList()));

                        // if value does not exist, create and append item
                        JSpinnerItem<JProject> project_item = projectAdapter.getItemByName(value);
                        // Projects are matched by name. An unknown name becomes an item with null
                        // content, which onCustomBackPressed saves by its text.
                        if (project_item == null && !value.isEmpty()) {
                            project_item = new JSpinnerItem<>(value, null);
                            projectAdapter.addItem(project_item);
                        }

                        project_spinner.setAdapter(projectAdapter);

                        // initially select item or hint
                        project_spinner.setSelectedObject(!value.isEmpty() ? project_item : null);

                        createdView = project_spinner;

                        break;

                    case 3:
                        JDateView date = new JDateView(getActivity());
                        date.setLayoutParams(layoutParams);
                        date.setTitle(fieldAlias);
                        date.enable(this, false);

                        // An empty value is passed through unchanged; only a non-empty one is
                        // reformatted with the field's date format.
                        if (value.isEmpty()) {
                            date.setDate("", field.getDataType());
                        } else {
                            // With a field time zone, the stored date is shifted from that zone to
                            // the device's default zone for display, and onCustomBackPressed
                            // shifts it back. Without a time zone, only the format is applied.
                            if (field.useTimeZone()) {
                                // convert date from the field time zone to the local time zone
                                TimeZone fieldTimeZone = TimeZone.getTimeZone(field.getTimeZone());
                                TimeZone localTimeZone = TimeZone.getDefault();

                                date.setDate(JDataTypeHelper.getTransformedDate(value, field.getDateFormat(), fieldTimeZone, localTimeZone), field.getDataType());
                            } else {
                                date.setDate(JDataTypeHelper.getTransformedDate(value, field.getDateFormat(), null, null), field.getDataType());
                            }
                        }

                        createdView = date;

                        break;

                    default:
                        JEditText textView = new JEditText(getActivity());
                        textView.setLayoutParams(layoutParams);
                        textView.setTitel(fieldAlias);
                        // The input type here comes from the field's input type, the same value
                        // this switch dispatched on.
                        textView.setInputType(field.getInputType());
                        textView.setText(value);

                        createdView = textView;

                        break;
                }
            }

            // Every branch above assigns createdView, so each field that passed the skip check
            // adds exactly one view and one inputViews entry.
            addView(field, createdView);
        }


        // The toolbar subtitle is the layer's legend name. The title tells whether a feature is
        // being created or edited.
        if (model.getEditElement().isNew())
            initToolbar(getString(R.string.d_t_new_feature), model.getEditElement().getMapLayer().getLegendName());
        else
            initToolbar(getString(R.string.d_t_edit_feature), model.getEditElement().getMapLayer().getLegendName());

        // saving as transaction only for WMS and WFS layers
        String layerType = model.getEditElement().getMapLayer().getLayerType();

        // The comparison is exact and case-sensitive, so only the layer types "WMS" and "WFS" show
        // the transaction action.
        if (layerType.equals("WMS") || layerType.equals("WFS"))
            showHideMenuItem(R.id.action_save_transaction, true);

        // Shown last, so the save actions appear only once inputViews is complete.
        showHideActionMenu(true);
    }
    // endregion

    private boolean validateInput(JField field, String value) {
        // Only required fields are checked, and only for emptiness; the toast names the field by
        // its alias. Optional fields accept any value, including the empty string.
        if (field.isInputRequired()) {
            if (value.isEmpty()) {
                JToast.showToast(getString(R.string.t_attribute_required, field.getFieldAlias()), false);

                return false;
            }
        }

        return true;
    }

    // region save Values
    // TitelView und nonVisibleAttribute immer weglassen!
    @Override
    protected void onCustomBackPressed() {
        // Reads each recorded view in form order, converts it to the string the field stores,
        // validates it and writes it to the element, then starts the save. The first empty
        // required field stops the loop with a toast. Fields before it are already written to the
        // element, later ones are not, and no save starts.
        JEditElement element = model.getEditElement();

        for (Pair<JField, View> pair : inputViews) {
            JField field = pair.first;
            String fieldName = field.getFieldName();

            View view = pair.second;

            // Read-only views and non-editable fields carry nothing to save.
            if (view instanceof JTextView || !field.isEditable())
                continue;

            String value = "";

            if (view instanceof JEditText) {
                value = ((JEditText) view).getString();
            } else if (view instanceof JSONView) {
                JSONObject object = ((JSONView) view).getNewInputObject();
                // An empty object is saved as the empty string rather than "{}", so an unfilled
                // JSON field stays empty.
                if (object.keys().hasNext()) {
                    value = object.toString();
                } else {
                    value = "";
                }
            } else if (view instanceof JCheckbox) {
                // A plain checkbox always yields one of the two configured values and never the
                // empty string.
                if (((JCheckbox) view).isChecked()) {
                    value = field.getCheckedValue();
                } else {
                    value = field.getUnCheckedValue();
                }
            } else if (view instanceof JTristateCheckbox) {
                int state = ((JTristateCheckbox) view).getState();

                if (state == 1) {
                    value = field.getCheckedValue();
                } else if (state == 0) {
                    value = field.getUnCheckedValue();
                } else {
                    value = "";
                }
            } else if (view instanceof JSpinner) {
                // The raw JSpinnerItem type is used because the spinners here hold either String
                // or JProject content. No selection saves the empty string.
                JSpinnerItem selectedItem = ((JSpinner) view).getSelectedItem();
                if (selectedItem != null) {
                    int inputType = field.getInputType();
                    // The read-back mirrors how each input type built its items. Types 2 and 5
                    // save the text, 7 and 8 save the content, and 14 saves the project name, or
                    // the text for items added by name with null content. Any other input type
                    // leaves the empty string.
                    if (inputType == 2 || inputType == 5) {
                        // text is used to store data
                        value = selectedItem.getText();
                    } else if (inputType == 14) {
                        // JProject is stored in contentObject
                        if (selectedItem.getContent() != null) {
                            value = ((JProject) selectedItem.getContent()).getName();
                        } else {
                            // content may be empty but value exists in text
                            value = selectedItem.getText();
                        }
                    } else if (inputType == 7 || inputType == 8) {
                        // String is stored in contentObject
                        value = (String) selectedItem.getContent();
                    }
                } else {
                    value = "";
                }
            } else if (view instanceof JDateView) {
                JDateView date = (JDateView) view;

                // The view's text is the displayed date, and an empty text is saved as the empty
                // string without conversion.
                value = date.getText();
                // value may be empty if date was cleared manually
                if (!value.isEmpty()) {
                    // if datePicker was accessed, the feature is new or the field uses a time zone -> run conversion
                    if (date.hasDateChanged() || element.isNew() || field.useTimeZone()) {
                        // Conversion runs only when the user changed the date, the element is new,
                        // or the field has a time zone, since the displayed date was shifted on
                        // load. Otherwise the displayed text is saved unchanged.
                        if (field.useTimeZone()) {
                            // convert from local time zone to the field time zone
                            value = JDataTypeHelper.getTransformedDate(value, field.getDateFormat(), TimeZone.getDefault(), TimeZone.getTimeZone(field.getTimeZone()));
                        } else {
                            value = JDataTypeHelper.getTransformedDate(value, field.getDateFormat(), null, null);
                        }
                    }
                }
            }

            // Each field is validated just before it is stored, so earlier fields are already set
            // on the element when a later one fails.
            if (!validateInput(field, value))
                return;

            // store attribute
            element.setAttribute(fieldName, value);
        }

        // Save Values
        showLoading(true, R.string.message_saving);

        // The outcome arrives through savingFinished, which either closes the dialog or opens the
        // transaction error dialog.
        model.saveElement();
    }
    // endregion

    @Override
    protected void createModel() {
        // MapModel is taken from the parent fragment's scope, so this is the same instance the map
        // fragment gets there, and its edit element is the one edited here.
        MapModel mapModel = new ViewModelProvider(getParentFragment()).get(MapModel.class);

        // ElementEditModel is scoped to this dialog, and the element from MapModel is handed to it
        // on each createModel call.
        model = new ViewModelProvider(this).get(ElementEditModel.class);
        model.setEditElement(mapModel.getEditElement());
    }
}
