/*
 * Edits the category, level, object id and info attributes of a video map element and hands them
 * to a view model for saving. createModel takes the edit element from the MapModel of the parent
 * fragment and places it in a dialog-scoped VideoEditModel. onWorkspaceLoaded then observes that
 * model and calls loadData, and its loadingFinished signal runs fillAttributes to fill the views.
 * Pressing back writes the view values into the edit element and calls saveVideo; the
 * savingFinished signal then posts the ENEDITMODE fragment result and dismisses the dialog. The
 * model decides whether the info attribute is edited as plain text or as a group of JSON fields.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos;

import android.content.DialogInterface;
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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.videos.VideoEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.JsonFieldAlertDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

import org.json.JSONObject;

/**
 * A dialog fragment for editing video attributes.
 * Extends {@link JDialogFragment} and implements {@link IEdit}.
 */
public class VideoEditDialog extends JDialogFragment implements IEdit {

    /**
     * View fields are bound in initViews and set to null in clearViews, so they are only valid
     * between those two calls.
     */
    private JSpinner sp_level, sp_category;
    private JEditText et_object, et_info;
    private JSONView gp_info;
    private JImageTextView tv_task, tv_job;
    private JSpinner sp_task;
    /**
     * Created in fillAttributes and reused by openAddCategoryPicklist and by the selection of a
     * category by name.
     */
    private JSpinnerAdapter<String> categoryAdapter;
    /**
     * Assigned in createModel; the load, fill, save and menu steps all read it, so it must be set
     * before onWorkspaceLoaded runs.
     */
    private VideoEditModel model;

    /**
     * Called to create the layout for this fragment.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate views.
     * @param container          The parent view that the fragment's UI should be attached to.
     * @param savedInstanceState A Bundle containing saved state information.
     * @return The inflated view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews and fillAttributes look up their views by id in the dialog_imageedit layout,
        // including tv_filename.
        return inflater.inflate(R.layout.dialog_imageedit, container, false);
    }

    /**
     * Clears the references to views to prevent memory leaks.
     */
    @Override
    protected void clearViews() {
        // Any view field added to initViews must also be nulled here so the fragment does not keep
        // views after they are destroyed.
        this.tv_job = null;
        this.tv_task = null;
        this.sp_task = null;
        this.sp_level = null;
        this.sp_category = null;
        this.et_object = null;
        this.et_info = null;
        this.gp_info = null;
    }

    /**
     * Initializes the UI components.
     *
     * @param v The root view of the fragment.
     */
    @Override
    protected void initViews(View v) {
        this.tv_job = v.findViewById(R.id.tv_job);
        this.sp_task = v.findViewById(R.id.sp_task);
        this.tv_task = v.findViewById(R.id.tv_task);
        this.sp_category = v.findViewById(R.id.sp_category);
        this.sp_level = v.findViewById(R.id.sp_level);
        this.et_object = v.findViewById(R.id.et_object);
        this.et_info = v.findViewById(R.id.et_info);
        this.gp_info = v.findViewById(R.id.gp_info);
        this.gp_info.expan(true);

        // The add item on the category spinner lets the user enter a category that is not yet in
        // the list.
        this.sp_category.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                openAddCategoryPicklist();
            }
        });

        // fillAttributes calls showHideActionMenu(true) once the views hold the loaded attributes.
        initActionMenu(R.menu.dialog_edit, false);
    }

    /**
     * Callback invoked when the workspace is loaded.
     */
    @Override
    protected void onWorkspaceLoaded() {
        // This observer is registered before loadData is called. On true it posts ENEDITMODE to
        // the fragment manager's result listeners, asks the map fragment to refresh only when the
        // element reports that an update is required, and closes the dialog.
        model.savingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    fragmentManager.setFragmentResult("ENEDITMODE", null);

                    if (model.getEditElement().isUpdateRequired()) {
                        getMapFragment().onSyncFinished();
                    }

                    dismiss();
                }
            }
        });

        observeToastMessage(model);

        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    showLoading(false);
                    fillAttributes();
                    // Reset to false after filling. LiveData replays its last value to a newly
                    // registered observer, so without the reset a re-registration would run
                    // fillAttributes again over the user's edits.
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // Runs after both observers exist, so the loading result reaches fillAttributes.
        model.loadData();
    }

    /**
     * Fills the UI components with attribute values from the model.
     */
    private void fillAttributes() {
        // JVideo reads the element's attribute map and supplies the file name, object id, level,
        // category and info shown below.
        JVideo jVideo = new JVideo(this.model.getEditElement().getMap());
        JTextView tv_name = getView().findViewById(R.id.tv_filename);
        tv_name.setText(jVideo.getFileName());

        // Job and task labels are filled only when the job workflow is active. A null job or task
        // leaves its label at its layout visibility.
        if (JWorkspace.getInstance().useJob2Map()) {
            JJob jJob = model.getjJob();
            if (jJob != null) {
                this.tv_job.setText(jJob.getName());
                this.tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(jJob.getPriority()));
                this.tv_job.setVisibility(View.VISIBLE);
            }

            JTask jTask = model.getjTask();

            if (jTask != null) {
                this.tv_task.setText(jTask.getName());
                this.tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(jTask.getPriority()));
                this.tv_task.setVisibility(View.VISIBLE);
            }
        }

        this.categoryAdapter = JSpinnerAdapter.getCategoryAdapter(getActivity(), model.getCategoryList(), VideoIconHelper.getInstance(), R.string.sp_select_category, true);
        this.sp_category.setAdapter(categoryAdapter);

        this.sp_level.setAdapter(JSpinnerAdapter.getLevelAdapter(getActivity(), model.getLevelList(), getString(R.string.LevelPrefix) + ": "));
        this.et_object.setText(jVideo.getObjectId());

        // New elements start from layer defaults and last-used values; existing elements are
        // filled from their stored attributes.
        boolean useJsonInfo = model.isUseJsonInfo();

        if (model.getEditElement().isNew()) {
            if (useJsonInfo) {
                this.et_info.setVisibility(View.GONE);
                this.gp_info.setVisibility(View.VISIBLE);
                // Passing null gives the JSON group the layer's field definitions without any
                // existing values.
                this.gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), null);
                this.gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View view, MenuItem item) {
                        // Opens a dialog that defines a new info field from the layer field list
                        // and the current video_info JSON. The created field is added to the layer
                        // only when addFieldToLayer is true, and is always added to the visible
                        // group.
                        JsonFieldAlertDialog jsonFieldAlertDialog = new JsonFieldAlertDialog(getContext(),
                                model.getEditElement().getMapLayer().getFieldList(),
                                StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "video_info"), true,
                                new JsonFieldAlertDialog.OnFieldCreateListener() {
                                    @Override
                                    public void onFieldCreated(JField jField, boolean addFieldToLayer) {
                                        StringVariantMapHelper.getString(model.getEditElement().getMap(), "video_info", "");

                                        if (addFieldToLayer) {
                                            model.getEditElement().getMapLayer().addField(jField);
                                        }

                                        gp_info.addNewField(jField);
                                    }
                                });
                        jsonFieldAlertDialog.show();
                    }
                });
            }

            if (model.getEditElement().getMapLayer().reuseLevel()) {
                // List indices map to levels as 13 minus the level. Last used level 13 selects
                // index 0, level 5 selects index 8 and level 0 selects index 13. A level above 13
                // would give a negative index.
                this.sp_level.setSelectedObject(model.getLevelList().get((model.getEditElement().getMapLayer().getLastUsedLevel() - 13) * -1));
            } else {
                // Under the same mapping, index 13 is level 0.
                this.sp_level.setSelectedObject(model.getLevelList().get(13));
            }

            if (model.getEditElement().getMapLayer().reuseCategory()) {
                String lastUsedCategory = model.getEditElement().getMapLayer().getLastUsedCategory();
                // An empty last-used category leaves the adapter's initial selection in place.
                if (!model.getEditElement().getMapLayer().getLastUsedCategory().isEmpty()) {
                    this.sp_category.setSelectedObject(this.categoryAdapter.getItemByName(lastUsedCategory));
                }
            }

            initToolbar(R.string.d_t_new_video);
        } else {
            // The stored level is a string, and Integer.parseInt throws NumberFormatException if
            // it is not a whole number. The parsed value goes through the same 13-minus-level
            // index mapping used for new elements.
            int level = Integer.parseInt(jVideo.getLevel());
            this.sp_level.setSelectedObject(model.getLevelList().get((level - 13) * -1));
            this.sp_category.setSelectedObject(this.categoryAdapter.getItemByName(jVideo.getCategory()));

            if (useJsonInfo) {
                this.et_info.setVisibility(View.GONE);
                this.gp_info.setVisibility(View.VISIBLE);
                // The stored video_info string is parsed into a JSON object so the fields show
                // their existing values.
                this.gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "video_info", "")));
                this.gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View view, MenuItem item) {
                        JsonFieldAlertDialog jsonFieldAlertDialog = new JsonFieldAlertDialog(getContext(),
                                model.getEditElement().getMapLayer().getFieldList(),
                                StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "video_info"), true,
                                new JsonFieldAlertDialog.OnFieldCreateListener() {
                                    @Override
                                    public void onFieldCreated(JField jField, boolean addFieldToLayer) {
                                        StringVariantMapHelper.getString(model.getEditElement().getMap(), "video_info", "");

                                        if (addFieldToLayer) {
                                            model.getEditElement().getMapLayer().addField(jField);
                                        }

                                        gp_info.addNewField(jField);
                                    }
                                });
                        jsonFieldAlertDialog.show();
                    }
                });
            } else {
                // Without JSON info, the whole info attribute is edited as one plain text value.
                this.et_info.setText(jVideo.getInfo());
            }

            initToolbar(R.string.d_t_edit_video);
        }

        showHideActionMenu(true);
    }

    /**
     * Displays a dialog to add a new category.
     */
    private void openAddCategoryPicklist() {
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_new_category);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.alertdialog_edittext, null);
        JEditText mybEditText = dialogView.findViewById(R.id.myEditText);
        mybEditText.setTitel(getString(R.string.v_t_category));
        alertDialogBuilder.setView(dialogView);

        // The OK button gets a null listener here and its real handler in onShow. A listener
        // passed to setPositiveButton would close the dialog even when the input is empty, and
        // getButton only returns the button once the dialog is showing.
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Not cancelable, so only the two buttons close the prompt.
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty input keeps the prompt open and shows a hint.
                        if (mybEditText.isEmpty()) {
                            JToast.showToast(R.string.t_enter_category, false);
                        } else {
                            String newCategory = mybEditText.getText().toString();
                            boolean categoryAdded = false;
                            // The match is case-insensitive over the full list. Typing "bridge"
                            // when "Bridge" exists selects the existing item and calls
                            // canShowItem(true) on it instead of adding a second entry.
                            for (JSpinnerItem<String> item : categoryAdapter.getFullList()) {
                                if (item.getText().equalsIgnoreCase(newCategory)) {
                                    sp_category.setSelectedObject(item);
                                    item.canShowItem(true);
                                    categoryAdded = true;
                                    break;
                                }
                            }

                            // Only a name with no match becomes a new item built from the typed
                            // text. It is appended to the adapter and selected.
                            if (!categoryAdded) {
                                JSpinnerItem<String> value = new JSpinnerItem<>(newCategory, newCategory);
                                categoryAdapter.addItem(value);
                                sp_category.setSelectedObject(value);
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Creates and initializes the view model for this fragment.
     */
    @Override
    protected void createModel() {
        // MapModel is scoped to the parent fragment, so this dialog reads the same edit element as
        // the map and must be shown as a child fragment. VideoEditModel is scoped to the dialog
        // itself.
        MapModel mapModel = new ViewModelProvider(this.getParentFragment()).get(MapModel.class);
        this.model = new ViewModelProvider(this).get(VideoEditModel.class);
        this.model.setEditElement(mapModel.getEditElement());
    }

    /**
     * Callback invoked when an option item is selected.
     *
     * @param item The selected menu item.
     * @return {@code true} if the event is handled, {@code false} otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cancel) {
            // Cancel leaves edit mode without writing any attribute back to the element.
            fragmentManager.setFragmentResult("ENEDITMODE", null);
            dismiss();
            return true;
        } else if (id == R.id.action_edit_geometry) {
            // The hasZoomed flag lives in the view model, so the map zooms to the edit geometry
            // only on the first press. Every press calls toggleVisibility(false).
            if (!this.model.hasZoomed()) {
                this.model.hasZoomed(true);
                getMapFragment().zoomToSelectedEditGeometry();
            }

            toggleVisibility(false);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles custom back press behavior.
     */
    @Override
    protected void onCustomBackPressed() {
        // Back press is the save path. Without a selected category nothing is written and the
        // dialog stays open.
        if (this.sp_category.getSelectedItem() == null) {
            JToast.showToast(R.string.t_enter_category, false);
        } else {
            JEditElement editElement = model.getEditElement();
            editElement.setAttribute("video_category", this.sp_category.getSelectedItem().getText());
            // The level is stored as the string form of the selected item's content, which the
            // edit branch of fillAttributes parses back with Integer.parseInt.
            editElement.setAttribute("video_level", String.valueOf(this.sp_level.getSelectedItem().getContent()));
            editElement.setAttribute("video_object_id", this.et_object.getString());

            //save info field
            if (model.isUseJsonInfo()) {
                JSONObject infoFields = this.gp_info.getNewInputObject();
                // A JSON object with no keys is stored as an empty string rather than as {}.
                if (!infoFields.keys().hasNext()) {
                    editElement.setAttribute("video_info", "");
                } else {
                    editElement.setAttribute("video_info", infoFields.toString());
                }
            } else {
                editElement.setAttribute("video_info", this.et_info.getString());
            }

            // The dialog stays open under the saving indicator until the savingFinished observer
            // registered in onWorkspaceLoaded reports true.
            showLoading(true, R.string.message_saving);
            this.model.saveVideo();
        }
    }
}
