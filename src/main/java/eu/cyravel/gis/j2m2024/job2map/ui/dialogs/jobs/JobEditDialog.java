/*
 * Edits one job, new or existing, whose attributes live in the edit element shared through the
 * parent fragment's MapModel. createModel hands that element to a dialog-scoped JobEditModel,
 * which must exist before onWorkspaceLoaded registers its two observers and calls loadData. When
 * loading finishes, fillAttributes builds the topic, status and user spinners from the model's
 * lists and copies the element's values into the views, showing either the plain info text or a
 * JSON field group depending on the model setting. Pressing back validates the form, writes the
 * fields back as job_ attributes and calls saveJob; the saving observer then sends ENEDITMODE and
 * closes the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.jobs.JobEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.JsonFieldAlertDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;

import java.util.Iterator;

import org.json.JSONObject;

public class JobEditDialog extends JDialogFragment implements IEdit
{
    /**
     * Created in createModel and dereferenced by the load, save and menu paths, so all of those
     * must run after it.
     */
    private JobEditModel model;

    private JSpinner sp_status, sp_topic, sp_responsible;
    private JEditText et_name, et_number, et_description, et_object, et_info;
    private JSONView gp_info;
    /**
     * Kept as a field because the add-topic dialog searches and extends it, and the edit branch of
     * fillAttributes looks up the stored topic by name in it.
     */
    private JSpinnerAdapter<String> categoryAdapter;

    public JobEditDialog() { }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_jobedit, container, false);
    }

    @Override
    protected void clearViews()
    {
        sp_status = null;
        sp_topic = null;
        sp_responsible = null;

        et_name = null;
        et_number = null;
        et_description = null;
        et_object = null;
        et_info = null;
        gp_info = null;
    }

    @Override
    protected void initViews(View view)
    {
        sp_status = (JSpinner)view.findViewById(R.id.sp_status);
        sp_topic = (JSpinner)view.findViewById(R.id.sp_topic);
        sp_responsible = (JSpinner)view.findViewById(R.id.sp_responsible);
        et_name = (JEditText)view.findViewById(R.id.et_name);
        et_info = (JEditText)view.findViewById(R.id.et_info);
        et_number = (JEditText)view.findViewById(R.id.et_number);
        et_object = (JEditText)view.findViewById(R.id.et_object);
        et_description = (JEditText)view.findViewById(R.id.et_description);
        gp_info = (JSONView) view.findViewById(R.id.gp_info);

        gp_info.expan(true);

        // The add button on the topic spinner opens a small dialog that either reselects an
        // existing topic or appends a new one.
        sp_topic.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback()
        {
            @Override
            public void onClick(View view, MenuItem item)
            {
                openAddCategoryPicklist();
            }
        });

        // The action menu starts hidden; fillAttributes shows it only once the views are filled.
        initActionMenu(R.menu.dialog_edit, false);
    }

    @Override
    protected void onWorkspaceLoaded()
    {
        // Only a true value acts; false leaves the dialog open with its current input.
        model.savingFinished.observe(JobEditDialog.this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean saved)
            {
                if (saved)
                {
                    fragmentManager.setFragmentResult("ENEDITMODE", null);

                    if (model.getEditElement().isUpdateRequired())
                        getMapFragment().onSyncFinished();

                    dismiss();
                }
            }
        });

        model.loadingFinished.observe(JobEditDialog.this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean loaded)
            {
                if (loaded)
                {
                    showLoading(false);
                    fillAttributes();

                    // Resetting the flag stops LiveData from redelivering true to a later
                    // observer, which would rebuild the adapters and overwrite what the user has
                    // typed.
                    model.loadingFinished.setValue(false);
                }
            }
        });

        model.loadData();
    }

    private void fillAttributes()
    {
        // JJob reads typed job values out of the element's attribute map; it is only read here,
        // while writes go through the edit element in onCustomBackPressed.
        JJob flair = new JJob(model.getEditElement().getMap());

        //Topics
        categoryAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_topic, model.getCategoryList(), false, true);
        sp_topic.setAdapter(categoryAdapter);

        //Status
        final JobIconHelper jobIconHelper = JobIconHelper.getInstance();

        JSpinnerAdapter<String> statusAdapter;
        // Status items show their text both when closed and in the list, take their icon from
        // JobIconHelper keyed by the item content, and pass every filter constraint.
        statusAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_status, model.getStatusList(), new JSpinnerAdapter.JSpinnerConfig<String>()
        {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) { return item.getText(); }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) { return item.getText(); }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) { return jobIconHelper.getDarawable(item.getContent()); }

            @Override
            public boolean validate(JSpinnerItem<String> item, String constraint) { return true; }
        }, true, false);

        sp_status.setAdapter(statusAdapter);

        //Users
        JSpinnerAdapter users = JSpinnerAdapter.getUserAdapter(getActivity(), model.getUserList());
        sp_responsible.setAdapter(users);

        //Set fields
        et_object.setText(flair.getObjectId());
        // findItemByContent matches the stored responsibility against the user items' content, the
        // same value onCustomBackPressed writes back as job_responsibility.
        sp_responsible.setSelectedObject(users.findItemByContent(flair.getResponsibility()));
        boolean useJson = model.isUseJsonInfo();

        // New jobs get only the object id, default status and an empty JSON group; existing jobs
        // have every field filled from the element.
        if (model.getEditElement().isNew())
        {
            // The JSON group starts with the job point layer's fields and no values for a new job.
            if (useJson)
            {
                et_info.setVisibility(View.GONE);
                gp_info.setVisibility(View.VISIBLE);

                gp_info.setJFields(this, model.getJobPointLayer().getFieldList(), null);
                gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback()
                {
                    @Override
                    public void onClick(View view, MenuItem item)
                    {
                        // job_info is read from the element map on each click, not from what the
                        // group currently holds.
                        JSONObject jsonObject = StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "job_info");

                        new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), jsonObject, true, new JsonFieldAlertDialog.OnFieldCreateListener()
                        {
                            @Override
                            public void onFieldCreated(JField field, boolean addToList)
                            {
                                // With addToList true the field is also registered on the job
                                // point layer; in both cases it is added to the group shown here.
                                if (addToList)
                                    model.getJobPointLayer().addField(field);

                                gp_info.addNewField(field);
                            }
                        }).show();
                    }
                });
            }

            // A new job starts with the second status entry, so the status list must hold at least
            // two items.
            sp_status.setSelectedObject(model.getStatusList().get(1));
            initToolbar(R.string.d_t_new_job);
        }
        else
        {
            et_name.setText(flair.getName());
            et_number.setText(flair.getNumber());
            // The priority attribute is a decimal index into the status list, e.g. "0" selects the
            // first entry; a non-numeric value throws NumberFormatException and an index past the
            // end throws IndexOutOfBoundsException.
            sp_status.setSelectedObject(model.getStatusList().get(Integer.parseInt(flair.getPriority())));
            // getItemByName matches the stored topic text, the same text onCustomBackPressed saves
            // as job_topic.
            sp_topic.setSelectedObject(categoryAdapter.getItemByName(flair.getTopic()));
            et_description.setText(flair.getDescription());

            if (useJson)
            {
                et_info.setVisibility(View.GONE);
                gp_info.setVisibility(View.VISIBLE);

                // Existing values are parsed from the job_info string, read with an empty default
                // when the key is missing.
                gp_info.setJFields(this, model.getJobPointLayer().getFieldList(), JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "job_info", "")));
                gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback()
                {
                    @Override
                    public void onClick(View view, MenuItem item)
                    {
                        JSONObject jsonObject = StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "job_info");

                        new JsonFieldAlertDialog(getContext(), model.getJobPointLayer().getFieldList(), jsonObject, true, new JsonFieldAlertDialog.OnFieldCreateListener()
                        {
                            @Override
                            public void onFieldCreated(JField field, boolean addToList)
                            {
                                if (addToList)
                                    model.getJobPointLayer().addField(field);

                                gp_info.addNewField(field);
                            }
                        }).show();
                    }
                });
            }
            else
                et_info.setText(flair.getInfo());

            initToolbar(R.string.d_t_edit_job);
        }

        // Showing the menu only now keeps its actions away from views that are still empty.
        showHideActionMenu(true);
    }

    @Override
    protected void createModel()
    {
        // MapModel is scoped to the parent fragment, so the edit element here is the one the map
        // works on; JobEditModel is scoped to this dialog.
        MapModel mapModel = new ViewModelProvider(getParentFragment()).get(MapModel.class);

        model = new ViewModelProvider(this).get(JobEditModel.class);
        model.setEditElement(mapModel.getEditElement());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Zooms to the edit geometry only when there is one and records that in the model;
            // toggleVisibility(false) runs in both cases.
            case R.id.action_edit_geometry:
            {
                if (model.getEditElement().hasGeometry())
                {
                    model.hasZoomed(true);
                    getMapFragment().zoomToSelectedEditGeometry();
                }

                toggleVisibility(false);
                return true;
            }
            case R.id.action_cancel:
            {
                // Cancel sends ENEDITMODE like a save but writes no attributes, so edits made in
                // the views are dropped.
                fragmentManager.setFragmentResult("ENEDITMODE", null);
                dismiss();

                return true;
            }
        }

        return false;
    }

    @Override
    protected void onCustomBackPressed()
    {
        // Name and topic are required; either one missing shows a toast and returns before any
        // attribute is written, leaving the element unchanged.
        if (et_name.isEmpty())
        {
            JToast.showToast(R.string.t_enter_name, false);
            return;
        }

        if (sp_topic.getSelectedItem() == null)
        {
            JToast.showToast(R.string.t_enter_topic, false);
            return;
        }

        JEditElement editElement = model.getEditElement();

        editElement.setAttribute("job_topic", sp_topic.getSelectedItem().getText());
        // Responsibility is optional; with no user selected the existing attribute is left as it
        // was.
        if (sp_responsible.getSelectedItem() != null)
            editElement.setAttribute("job_responsibility", String.valueOf(sp_responsible.getSelectedItem().getContent()));
        // fillAttributes always selects a status, and its content is the state string passed to
        // setJobStateAttribute.
        editElement.setJobStateAttribute((String)sp_status.getSelectedItem().getContent());
        editElement.setAttribute("job_description", et_description.getString());
        editElement.setAttribute("job_object_id", et_object.getString());
        editElement.setAttribute("job_number", et_number.getString());
        editElement.setAttribute("job_name", et_name.getString());

        // An input object with no keys is stored as an empty string rather than {}, matching the
        // empty default read in fillAttributes.
        if (model.isUseJsonInfo())
        {
            JSONObject jsonObject = gp_info.getNewInputObject();

            Iterator<String> iterator = jsonObject.keys();

            if (!iterator.hasNext())
                editElement.setAttribute("job_info", "");
            else
                editElement.setAttribute("job_info", jsonObject.toString());
        }
        else
            editElement.setAttribute("job_info", et_info.getString());

        // Saving is asynchronous: the result comes back through savingFinished, which closes the
        // dialog.
        showLoading(true, R.string.message_saving);
        model.saveJob();
    }

    private void openAddCategoryPicklist()
    {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getActivity());
        dialog.setTitle(R.string.d_t_new_topic);

        View editTextView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null);

        final JEditText _et_category = (JEditText)editTextView.findViewById(R.id.myEditText);
        _et_category.setTitel(getString(R.string.v_t_topic));

        dialog.setView(editTextView);
        dialog.setPositiveButton(R.string.b_ok, null);
        dialog.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog alertDialog = dialog.create();

        //Overriding the handler immediately after show(), prevents the alertdialog from dismissing
        alertDialog.setCancelable(false);

        // getButton returns the button only once the dialog has been shown, hence the handler is
        // swapped inside the OnShowListener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (_et_category.isEmpty())
                        {
                            JToast.showToast(R.string.t_enter_topic, false);
                            return;
                        }

                        String category = _et_category.getText().toString();

                        // Matching is case-insensitive over the full list, hidden items included,
                        // so typing "roads" when "Roads" exists reselects it instead of adding a
                        // duplicate.
                        for (JSpinnerItem<String> item : categoryAdapter.getFullList())
                        {
                            if (item.getText().equalsIgnoreCase(category))
                            {
                                sp_topic.setSelectedObject(item);
                                item.canShowItem(true); //overrule hidden items
                                alertDialog.dismiss();
                                return;
                            }
                        }

                        // A new topic uses the typed text as both display text and content, and
                        // exists only in the adapter until the job is saved with it.
                        JSpinnerItem<String> newItem = new JSpinnerItem<>(category, category);
                        categoryAdapter.addItem(newItem);
                        sp_topic.setSelectedObject(newItem);
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }
}
