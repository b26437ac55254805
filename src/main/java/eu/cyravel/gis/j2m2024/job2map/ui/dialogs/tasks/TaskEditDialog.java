/*
 * Edits a task's attributes, either for a new task or for an existing one, inside a dialog bound
 * to the edit element that the parent fragment's MapModel holds. createModel hands that element to
 * a dialog-scoped TaskEditModel. initViews binds the widgets, and onWorkspaceLoaded observes the
 * model and starts loadData. When loading finishes, fillAttributes fills the spinners and fields
 * from the element's attribute map. A back press validates the input, writes every value back onto
 * the element and calls saveTask. The savingFinished observer then sends the "ENEDITMODE" fragment
 * result and closes the dialog; cancel sends the same result without saving.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks;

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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.tasks.TaskEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.JsonFieldAlertDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

import org.json.JSONObject;

public class TaskEditDialog extends JDialogFragment implements IEdit {

    /**
     * Holds the edit element, the category, status and user lists, and the load and save signals.
     * It is assigned in createModel and used by every later step.
     */
    private TaskEditModel model;
    private RangeBar rb_progress;
    /**
     * Kept as a field because the add-category dialog searches and extends it. It stays null until
     * fillAttributes runs.
     */
    private JSpinnerAdapter<String> categoryAdapter;
    private JSpinner sp_priority;
    private JSpinner sp_type;
    private JSpinner sp_responsible;
    private JEditText et_name;
    private JDateView et_due_date;
    private JEditText et_description;
    private JEditText et_object;
    private JEditText et_info;
    private JImageTextView tv_job;
    private JSONView gp_info;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_taskedit, container, false);
        return v;
    }

    @Override
    protected void clearViews() {
        sp_type = null;
        sp_priority = null;
        sp_responsible = null;
        et_name = null;
        et_due_date = null;
        et_description = null;
        et_object = null;
        et_info = null;
        rb_progress = null;
        gp_info = null;
    }

    @Override
    protected void initViews(View v) {
        rb_progress = (RangeBar) v.findViewById(R.id.rb_progress);
        sp_priority = (JSpinner) v.findViewById(R.id.sp_priority);
        sp_type = (JSpinner) v.findViewById(R.id.sp_type);
        sp_responsible = (JSpinner) v.findViewById(R.id.sp_responsible);
        et_name = (JEditText) v.findViewById(R.id.et_name);
        et_info = (JEditText) v.findViewById(R.id.et_info);
        et_due_date = (JDateView) v.findViewById(R.id.et_due_date);
        et_due_date.enable(this,false);
        et_object = (JEditText) v.findViewById(R.id.et_object);
        et_description = (JEditText) v.findViewById(R.id.et_description);
        tv_job = (JImageTextView) v.findViewById(R.id.tv_job);
        gp_info = v.findViewById(R.id.gp_info);
        gp_info.expan(true);
        // The add action on the type spinner opens a small dialog in which a new category can be
        // typed.
        sp_type.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openAddCategoryPicklist();
            }
        });
        // The action menu is made visible by showHideActionMenu(true), which runs only at the end
        // of fillAttributes, after the fields are filled.
        initActionMenu(R.menu.dialog_edit, false
        );

    }

    @Override
    protected void onWorkspaceLoaded() {
        // Both observers are attached before loadData is started. Only a true value acts; when the
        // element reports that an update is required, the map fragment is told before the dialog
        // is dismissed.
        model.savingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    fragmentManager.setFragmentResult("ENEDITMODE", null);
                    if (model.getEditElement().isUpdateRequired())
                        getMapFragment().onSyncFinished();
                    dismiss();
                }
            }
        });
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    showLoading(false);
                    fillAttributes();
                    // Resetting to false means that when LiveData delivers its latest value again
                    // to a re-activated observer, the branch above is skipped, so the fields are
                    // not refilled over the user's edits.
                    model.loadingFinished.setValue(false);
                }
            }
        });
        model.loadData();
    }

    private void fillAttributes() {
        // Wraps the element's attribute map so that the stored task values can be read back for
        // the widgets.
        JTask task = new JTask(model.getEditElement().getMap());
        ResourceHelper rs = ResourceHelper.getInstance();
        categoryAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_type,
                model.getCategoryList(), false, true);
        sp_type.setAdapter(categoryAdapter);
        TaskIconHelper iconHelper = TaskIconHelper.getInstance();
        // Each priority item is listed as its text followed by its content in parentheses, drawn
        // smaller and in gray, with an icon looked up by that content. The selected view shows the
        // text alone, and validation accepts every item.
        sp_priority.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_priority, model.getStatusList(), new JSpinnerAdapter.JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithSpace(item.getText()).
                        append("(" + item.getContent() + ")", new ForegroundColorSpan(rs.colorGray),
                                new AbsoluteSizeSpan(rs.dimenSmall)
                        );
                return builder.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return iconHelper.getDarawable(item.getContent());
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String content) {
                return true;
            }
        }, true, false));
        // The responsible person is matched by content against the task's stored responsibility
        // value.
        JSpinnerAdapter userAdapter = JSpinnerAdapter.getUserAdapter(getActivity(), model.getUserList());
        sp_responsible.setAdapter(userAdapter);
        et_object.setText(task.getObjectId());
        sp_responsible.setSelectedObject(userAdapter.findItemByContent(task.getResponsibility()));
        JJob job = model.getjJob();
        tv_job.setText(job.getName());
        tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(job.getPriority()));
        tv_job.setVisibility(View.VISIBLE);
        // Chooses between the free-text info field and the JSON field group built from the layer's
        // field definitions. Only one of the two is shown, and the same flag decides which one is
        // read when saving.
        boolean useNewInput = model.isUseJsonInfo();

        if (model.getEditElement().isNew()) {
            if (useNewInput) {
                et_info.setVisibility(View.GONE);
                gp_info.setVisibility(View.VISIBLE);
                // A new task starts with the layer's fields and no values.
                gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), null);
                gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View view, MenuItem item) {
                        // The dialog receives the layer's field list and the stored task_info
                        // object. A field created in it is added to the group and, when addToLayer
                        // is set, also to the layer's field list.
                        JsonFieldAlertDialog dialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "task_info"), true,
                                new JsonFieldAlertDialog.OnFieldCreateListener() {
                                    @Override
                                    public void onFieldCreated(JField field, boolean addToLayer) {
                                        if (addToLayer)
                                            model.getEditElement().getMapLayer().addField(field);
                                        gp_info.addNewField(field);
                                    }
                                });
                        dialog.show();
                    }
                });
            }
            // Defaults for a new task: progress 0 and the status entry at index 2. The type is
            // left unselected, so the user must pick one before saving.
            rb_progress.setSeekPinByValue(0);
            sp_priority.setSelectedObject(model.getStatusList().get(2));
            initToolbar(R.string.d_t_new_task);
        } else {
            et_name.setText(task.getName());
            et_due_date.setDate(task.getDueDate(), 6);
            // Progress and priority are stored as numeric strings. The priority is used directly
            // as an index into the status list, so "0" selects the first entry, and a non-numeric
            // value throws a NumberFormatException.
            rb_progress.setSeekPinByValue(Integer.parseInt(task.getProgress()));
            sp_priority.setSelectedObject(model.getStatusList().get(Integer.parseInt(task.getPriority())));
            // The type is matched by name because saving stores the selected item's text, not its
            // content.
            sp_type.setSelectedObject(categoryAdapter.getItemByName(task.getType()));
            et_description.setText(task.getDescription());
            if (useNewInput) {
                et_info.setVisibility(View.GONE);
                gp_info.setVisibility(View.VISIBLE);
                // The stored task_info string, empty when absent, is parsed into the values shown
                // by the field group.
                JSONObject data = JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "task_info", ""));
                gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), data);
                gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View view, MenuItem item) {
                        JsonFieldAlertDialog dialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "task_info"), true,
                                new JsonFieldAlertDialog.OnFieldCreateListener() {
                                    @Override
                                    public void onFieldCreated(JField field, boolean addToLayer) {
                                        if (addToLayer)
                                            model.getEditElement().getMapLayer().addField(field);
                                        gp_info.addNewField(field);
                                    }
                                });
                        dialog.show();
                    }
                });
            } else {
                // Without JSON input the info attribute is shown as plain text.
                et_info.setText(task.getInfo());
            }
            initToolbar(R.string.d_t_edit_task);
        }
        showHideActionMenu(true);

    }

    @Override
    protected void createModel() {
        // MapModel is scoped to the parent fragment so that the dialog edits the same element the
        // map screen holds. TaskEditModel is scoped to this dialog.
        MapModel mapModel = new ViewModelProvider(getParentFragment()).get(MapModel.class);
        model = new ViewModelProvider(this).get(TaskEditModel.class);
        model.setEditElement(mapModel.getEditElement());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel sends the edit-mode result and closes without saving. Edit geometry zooms to the
        // element only on its first use and only if the element has a geometry, then hides the
        // dialog. Any other item returns false so that other handlers can take it.
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            fragmentManager.setFragmentResult("ENEDITMODE", null);
            dismiss();
            return true;
        } else if (itemId == R.id.action_edit_geometry) {
            if (!model.hasZoomed()) {
                model.hasZoomed(true);
                if (model.getEditElement().hasGeometry())
                    getMapFragment().zoomToSelectedEditGeometry();
            }
            toggleVisibility(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // A back press is the save path. It stops with a toast when the name is empty or no type
        // is selected, and otherwise writes the values and starts saving.
        if (et_name.isEmpty())
            JToast.showToast(R.string.t_enter_name, false);
        else if (sp_type.getSelectedItem() == null)
            JToast.showToast(R.string.t_enter_topic, false);
        else {
            JEditElement element = model.getEditElement();
            // Saves in a fixed order of checks: name first, then type. The other inputs are read
            // without a check; without a responsible person the attribute is left as it is.
            element.setAttribute("task_type", sp_type.getSelectedItem().getText());
            if (sp_responsible.getSelectedItem() != null)
                element.setAttribute("task_responsibility", String.valueOf(sp_responsible.getSelectedItem().getContent()));
            // Relies on a priority being selected; fillAttributes selects one in both the new and
            // the edit branch.
            element.setTaskStateAttribute((String) sp_priority.getSelectedItem().getContent());
            element.setAttribute("task_description", et_description.getString());
            element.setAttribute("task_object_id", et_object.getString());
            element.setAttribute("task_due_date", et_due_date.getText());
            element.setAttribute("task_name", et_name.getString());
            // Progress is saved as the range bar's right index, written as a string.
            element.setAttribute("task_progres", String.valueOf(rb_progress.getRightIndex()));
            if (model.isUseJsonInfo()) {
                JSONObject fieldValues = gp_info.getNewInputObject();
                // A field group with no keys is saved as an empty string rather than "{}",
                // matching the empty default that is read back when editing.
                if (!fieldValues.keys().hasNext()) element.setAttribute("task_info", "");
                else element.setAttribute("task_info", fieldValues.toString());
            } else element.setAttribute("task_info", et_info.getString());
            // The dialog stays open while saving; it is dismissed by the savingFinished observer.
            showLoading(true, R.string.message_saving);
            model.saveTask();
        }
    }

    /**
     * Asks for a new category name. A case-insensitive match against the adapter's full list
     * selects the existing item and makes it showable again, so typing "repair" when "Repair"
     * exists selects "Repair". Otherwise a new item whose text and content are both the typed name
     * is added and selected.
     */
    private void openAddCategoryPicklist() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_new_type);
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null);
        final JEditText editText = (JEditText) viewInflated.findViewById(R.id.myEditText);
        editText.setTitel(getString(R.string.v_t_type));
        builder.setView(viewInflated);
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog dialog = builder.create();
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The OK listener is replaced once the dialog is showing, because the button
                // exists only then and the default listener would close the dialog even on empty
                // input.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editText.isEmpty()) {
                            JToast.showToast(R.string.t_enter_category, false);
                        } else {
                            String newCategory = editText.getText().toString();
                            for (JSpinnerItem<String> category : categoryAdapter.getFullList()) {
                                if (category.getText().equalsIgnoreCase(newCategory)) {
                                    sp_type.setSelectedObject(category);
                                    category.canShowItem(true);
                                    dialogInterface.dismiss();
                                    return;
                                }
                            }
                            JSpinnerItem newEntry = new JSpinnerItem<String>(newCategory, newCategory);
                            categoryAdapter.addItem(newEntry);
                            sp_type.setSelectedObject(newEntry);
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

}
