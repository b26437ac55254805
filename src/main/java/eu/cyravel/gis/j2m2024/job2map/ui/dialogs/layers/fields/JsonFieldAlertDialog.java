/*
 * Builds a non-cancelable dialog that asks for a new field's name and data type, then hands a
 * JField to the listener. The constructor inflates the layout, fills the type spinner and creates
 * the dialog, and show() must then be called to display it. The OK click handler is attached only
 * once the dialog is shown. It rejects empty names and names already used in the field list or
 * among the JSON object's keys, and keeps the dialog open on rejection.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JsonFieldAlertDialog {

    /**
     * Created in the constructor; used by show() and dismissed by the OK handler after a
     * successful create.
     */
    private AlertDialog alertDialog;

    /**
     * Called at most once per successful OK press; addField is the checkbox state, which stays
     * false when the checkbox is hidden.
     */
    public interface OnFieldCreateListener {
        public void onFieldCreated(JField field, boolean addField);
    }

    /**
     * fieldList and listener are used without null checks, while obj may be null, in which case
     * JSON key clashes are not checked.
     */
    public JsonFieldAlertDialog(final Context context, final List<JField> fieldList, final JSONObject obj, boolean addField, final OnFieldCreateListener listener) {

        final FieldIconHelper fieldIconHelper = FieldIconHelper.getInstance();

        // data types: 1 = text, 2 = integer, 3 = numeric, 7 = boolean
        final List<JSpinnerItem> items = new ArrayList<>();
        items.add(new JSpinnerItem(context.getString(R.string.sp_i_dt_text), 1));
        items.add(new JSpinnerItem(context.getString(R.string.sp_i_dt_integer), 2));
        items.add(new JSpinnerItem(context.getString(R.string.sp_i_dt_numeric), 3));
        items.add(new JSpinnerItem(context.getString(R.string.sp_i_dt_boolean), 7));

        JAlertDialogBuilder builder = new JAlertDialogBuilder(context);
        builder.setTitle(R.string.d_t_json_field);

        View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_addjsonfield, null);
        builder.setView(view);

        final JEditText et_name = view.findViewById(R.id.et_name);
        et_name.setFileInput();

        final JSpinner sp_datatype = view.findViewById(R.id.sp_datatype);
        sp_datatype.setAdapter(new JSpinnerAdapter(
                context,
                R.string.sp_select_data_type, items,
                new JSpinnerAdapter.JSpinnerConfig<JSpinnerItem>() {
                    @Override
                    public CharSequence getSelectedText(JSpinnerItem item) {
                        return item.getText();
                    }

                    @Override
                    public CharSequence getText(JSpinnerItem item) {
                        return item.getText();
                    }

                    @Override
                    public Drawable getDrawable(JSpinnerItem item) {
                        // The icon is looked up by the type code as a string, so the boolean entry
                        // asks for "7".
                        return fieldIconHelper.getDarawable(String.valueOf(item.getContent()));
                    }

                    @Override
                    public boolean validate(JSpinnerItem item, String input) {
                        return true;
                    }
                },
                true, false
        ));
        // Preselects the text type, so OK can read a selected item without the user touching the
        // spinner.
        sp_datatype.setSelectedObject(items.get(0));

        final JCheckbox cbAddField = view.findViewById(R.id.cb_add_field);
        // The checkbox is only shown when the caller passes addField true, and always starts
        // unchecked.
        cbAddField.setVisibility(addField ? View.VISIBLE : View.GONE);
        cbAddField.setChecked(false);

        builder.setView(view);

        // Both buttons get null listeners here; the positive one is replaced in onShow so that a
        // failed check does not close the dialog.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        alertDialog = builder.create();
        // Back press and outside taps do not close the dialog, so it closes only through Cancel or
        // a valid OK.
        alertDialog.setCancelable(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button only exists once the dialog is shown, which is why the handler is set
                // here rather than on the builder.
                Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (et_name.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        } else {
                            final String name = et_name.getString();
                            for (JField field : fieldList) {
                                // Matching ignores case, so entering "Name" is rejected when a
                                // field "name" already exists.
                                if (field.getFieldName().equalsIgnoreCase(name)) {
                                    JToast.showToast(context.getString(R.string.t_field_placeholder_existing, name), false);
                                    return;
                                }
                            }
                            if (obj != null) {
                                Iterator<String> keys = obj.keys();
                                while (keys.hasNext()) {
                                    // JSON keys are checked the same way, so a name clashing with
                                    // an existing property is refused.
                                    if (name.equalsIgnoreCase(keys.next())) {
                                        JToast.showToast(context.getString(R.string.t_field_placeholder_existing, name), false);
                                        return;
                                    }
                                }
                            }

                            // The spinner item's content is the type code from the list above,
                            // cast to int for the field.
                            final JField field = new JField(name, (int) sp_datatype.getSelectedItem().getContent());
                            // Boolean fields also get input type 4 and the string values "true"
                            // and "false" for checked and unchecked.
                            if (field.getDataType() == 7) {
                                field.setInputType(4);
                                field.setCheckedValue("true");
                                field.setUnCheckedValue("false");
                            }

                            // The listener runs before dismiss, with the checkbox state read at
                            // click time.
                            listener.onFieldCreated(field, cbAddField.isChecked());
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
    }


    /**
     * Shows the dialog built in the constructor; calling it again reuses the same dialog and
     * views.
     */
    public void show() {
        alertDialog.show();
    }

}
