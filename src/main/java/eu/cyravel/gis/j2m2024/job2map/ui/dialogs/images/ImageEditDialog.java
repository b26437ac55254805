/*
 * Edits the attributes of the map's current image element, new or existing: category, level,
 * object id and info, with info given as plain text or as a JSON field form. createModel hands the
 * parent MapModel's edit element to a dialog-scoped ImageEditModel. onWorkspaceLoaded registers
 * observers and starts loadData, and its completion fills the form in fillAttributes. A back press
 * acts as save: the form values are written onto the edit element and saveImage runs, and on
 * completion the parent receives the ENEDITMODE fragment result before the dialog is dismissed. A
 * side dialog lets the user pick or add a category by typing its name.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.images.ImageEditModel;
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
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

import org.json.JSONObject;

public class ImageEditDialog extends JDialogFragment implements IEdit {

    private ImageEditModel model;
    private JImageTextView tv_job, tv_task;
    private JSpinner sp_task, sp_level, sp_category;
    private JEditText et_object, et_info;
    private JSONView gp_info;
    /**
     * Kept after fillAttributes so the add-category dialog can search and extend the same spinner
     * data.
     */
    private JSpinnerAdapter<String> categoryAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_imageedit, container, false);
    }

    @Override
    protected void clearViews() {
        tv_job = null;
        tv_task = null;
        sp_task = null;
        sp_level = null;
        sp_category = null;
        et_object = null;
        et_info = null;
        gp_info = null;
    }

    @Override
    protected void initViews(@NonNull View fragmentView) {
        tv_job = fragmentView.findViewById(R.id.tv_job);
        sp_task = fragmentView.findViewById(R.id.sp_task);
        tv_task = fragmentView.findViewById(R.id.tv_task);
        sp_category = fragmentView.findViewById(R.id.sp_category);
        sp_level = fragmentView.findViewById(R.id.sp_level);
        et_object = fragmentView.findViewById(R.id.et_object);
        et_info = fragmentView.findViewById(R.id.et_info);
        gp_info = fragmentView.findViewById(R.id.gp_info);
        gp_info.expan(true);

        // The category spinner's plus menu opens the free-text category dialog below.
        sp_category.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                openAddCategoryPicklist();
            }
        });

        initActionMenu(R.menu.dialog_edit, false);


    }


    @Override
    protected void onWorkspaceLoaded() {
        // On save completion the ENEDITMODE result is set first; when the element reports that it
        // needs an update, the map fragment is told that sync finished and onImageChanged runs
        // with null, all before dismissing.
        model.savingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {


                    fragmentManager.setFragmentResult("ENEDITMODE", null);

                    if (model.getEditElement().isUpdateRequired()) {
                        getMapFragment().onSyncFinished();
                        onImageChanged(null);
                    }

                    dismiss();
                }
            }
        });

        observeToastMessage(model);

        // Resetting to false after filling stops a replayed true from filling the form again and
        // overwriting user input when the observer reattaches.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    showLoading(false);
                    fillAttributes();
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // Called after both observers exist, so neither completion is missed.
        model.loadData();

    }


    /**
     * Runs once loading has finished and reads the current values through a JImage built from the
     * edit element's attribute map; it needs getView() to be non-null.
     */
    private void fillAttributes() {
        JImage image = new JImage(model.getEditElement().getMap());
        ((JTextView) getView().findViewById(R.id.tv_filename)).setText(image.getFileName());
        // Job and task rows are filled and shown only when useJob2Map() is true and the model has
        // loaded that job or task; otherwise they keep their layout visibility.
        if (JWorkspace.getInstance().useJob2Map()) {
            JJob jJob = model.getjJob();
            if (jJob != null) {
                tv_job.setText(jJob.getName());
                tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(jJob.getPriority()));
                tv_job.setVisibility(View.VISIBLE);
            }
            JTask jTask = model.getjTask();
            if (jTask != null) {
                tv_task.setText(jTask.getName());
                tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(jTask.getPriority()));
                tv_task.setVisibility(View.VISIBLE);
            }
        }

        // The category and level adapters are built from the model's lists, which loadData must
        // have filled.
        categoryAdapter = JSpinnerAdapter.getCategoryAdapter(getActivity(), model.getCategoryList(), ImageIconHelper.getInstance(), R.string.sp_select_category, true);
        sp_category.setAdapter(categoryAdapter);
        sp_level.setAdapter(JSpinnerAdapter.getLevelAdapter(getActivity(), model.getLevelList(), getString(R.string.LevelPrefix) + ": "));

        et_object.setText(image.getObjectId());
        // useJsonInfo decides which info widget is shown here and which one onCustomBackPressed
        // reads on save.
        boolean useJsonInfo=model.isUseJsonInfo();


        // New elements get an empty JSON form and defaults reused from the layer; existing ones
        // are filled from their stored values.
        if (model.getEditElement().isNew()) {
            if (useJsonInfo) {
                et_info.setVisibility(View.GONE);
                gp_info.setVisibility(View.VISIBLE);
                gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), null);

                gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View v, MenuItem item) {
                        // The field dialog receives the current image_info object; a created field
                        // is always added to this form, and is added to the layer's field list as
                        // well only when save is true.
                        new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "image_info"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
                            @Override
                            public void onFieldCreated(JField jField, boolean save) {
                                if (save) {
                                    model.getEditElement().getMapLayer().addField(jField);
                                }
                                gp_info.addNewField(jField);

                            }

                        }).show();
                    }
                });

            }


            // the level list is ordered descending, starting at level 13
            if (model.getEditElement().getMapLayer().reuseLevel()) {
                // Index is 13 - level, e.g. last used level 10 gives (10 - 13) * -1 = 3; by the
                // same rule, index 13 is level 0.
                sp_level.setSelectedObject(model.getLevelList().get((model.getEditElement().getMapLayer().getLastUsedLevel() - 13) * -1));
            } else {
                sp_level.setSelectedObject(model.getLevelList().get(13));
            }
            // The layer's last used category is preselected only when reuse is on and that name is
            // non-empty.
            if (model.getEditElement().getMapLayer().reuseCategory()) {
                if (!model.getEditElement().getMapLayer().getLastUsedCategory().isEmpty()) {
                    JSpinnerItem categoryItem = categoryAdapter.getItemByName(model.getEditElement().getMapLayer().getLastUsedCategory());
                    sp_category.setSelectedObject(categoryItem);
                }
            }

            initToolbar(R.string.d_t_new_image);

        } else {
            {
                // The stored level must be an integer string, since parseInt throws otherwise; it
                // maps to a spinner index by the same 13 - level rule.
                int level = Integer.parseInt(image.getLevel());
                sp_level.setSelectedObject(model.getLevelList().get((level - 13) * -1));
                sp_category.setSelectedObject(categoryAdapter.getItemByName(image.getCategory()));
                if (useJsonInfo) {
                    et_info.setVisibility(View.GONE);
                    gp_info.setVisibility(View.VISIBLE);
                    // The stored image_info JSON string, read as empty when absent, is parsed into
                    // the field form's starting values.
                    gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "image_info", "")));
                    gp_info.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                        @Override
                        public void onClick(View v, MenuItem item) {
                            new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "image_info"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
                                @Override
                                public void onFieldCreated(JField jField, boolean save) {
                                    if (save) {
                                        model.getEditElement().getMapLayer().addField(jField);
                                    }
                                    gp_info.addNewField(jField);

                                }

                            }).show();
                        }
                    });

                } else {
                    et_info.setText(image.getInfo());
                }
                initToolbar(R.string.d_t_edit_image);
            }
        }

        // The action menu is revealed only after the form has been filled.
        showHideActionMenu(true);
    }

    @Override
    protected void createModel() {

        // getParentFragment() must be non-null; its MapModel's current edit element becomes the
        // element this dialog edits and saves.
        MapModel mapModel = new ViewModelProvider(getParentFragment()).get(MapModel.class);

        model = new ViewModelProvider(this).get(ImageEditModel.class);
        model.setEditElement(mapModel.getEditElement());
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Geometry editing hides the dialog instead of closing it; the zoom to the edited geometry
        // happens once, guarded by a flag kept on the model.
        if (itemId == R.id.action_edit_geometry) {
            if (!model.hasZoomed()) {
                model.hasZoomed(true);
                getMapFragment().zoomToSelectedEditGeometry();
            }
            toggleVisibility(false);
            return true;

        } else if (itemId == R.id.action_cancel) {
            // Cancel sends the same ENEDITMODE result as a successful save, but writes no form
            // values.
            fragmentManager.setFragmentResult("ENEDITMODE", null);
            dismiss();
            return true;
        } else {
            return false;
        }
    }


    /**
     * A back press saves and needs a category; without one a toast is shown and the dialog stays
     * open.
     */
    @Override
    protected void onCustomBackPressed() {

        if (sp_category.getSelectedItem() == null) {
            JToast.showToast(R.string.t_enter_category, false);
        } else {
            JEditElement newImage = model.getEditElement();
            // All attributes are stored as strings: the category item's display text and the level
            // item's content.
            newImage.setAttribute("image_category", sp_category.getSelectedItem().getText());
            newImage.setAttribute("image_level", String.valueOf(sp_level.getSelectedItem().getContent()));
            newImage.setAttribute("image_object_id", et_object.getString());
          if (model.isUseJsonInfo()){
              // An object with no keys is saved as an empty string, not as {}, which matches the
              // empty default read back in fillAttributes.
              JSONObject object=gp_info.getNewInputObject();
              if (!object.keys().hasNext())
              {
                  newImage.setAttribute("image_info", "");
              }   else{
                  newImage.setAttribute("image_info", object.toString());
              }

            }
            else {
                newImage.setAttribute("image_info", et_info.getString());
            }

            // The saving indicator is shown before saveImage; success is then handled by the
            // savingFinished observer.
            showLoading(true, R.string.message_saving);

            model.saveImage();
        }
    }

    /**
     * Prompts for a category name, then selects an existing spinner item that matches it ignoring
     * case, or adds a new item.
     */
    private void openAddCategoryPicklist() {

        final JAlertDialogBuilder addCategoryAlertDialog = new JAlertDialogBuilder(getActivity());
        addCategoryAlertDialog.setTitle(R.string.d_t_new_category);
        View editTextView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null);
        final JEditText editText = editTextView.findViewById(R.id.myEditText);

        editText.setTitel(getString(R.string.v_t_category));

        addCategoryAlertDialog.setView(editTextView);

        // Null listeners here; the positive click is replaced in the show listener so that invalid
        // input keeps the dialog open instead of closing it.
        addCategoryAlertDialog.setPositiveButton(R.string.b_ok, null);
        addCategoryAlertDialog.setNegativeButton(R.string.b_cancel, null);
        final AlertDialog alertDialog = addCategoryAlertDialog.create();
        // Not cancelable, so only the buttons can close it.
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(dialogInterface -> {
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            button.setOnClickListener(view -> {
                // On empty input a toast is shown and the dialog stays open for another try.
                if (editText.isEmpty()) {
                    JToast.showToast(R.string.t_enter_category, false);
                } else {
                    String newCategoryName = editText.getText().toString();
                    // Searches the full list, not only the shown items, so a hidden match is made
                    // showable and selected instead of duplicated; e.g. typing roof selects an
                    // existing Roof.
                    for (JSpinnerItem<String> taskItem : categoryAdapter.getFullList()) {
                        if (taskItem.getText().equalsIgnoreCase(newCategoryName)) {
                            sp_category.setSelectedObject(taskItem);
                            taskItem.canShowItem(true);
                            dialogInterface.dismiss();
                            return;
                        }
                    }

                    // A new category uses the typed name as both text and content; on save its
                    // text becomes image_category.
                    JSpinnerItem newImageCategory = new JSpinnerItem(newCategoryName, newCategoryName);
                    categoryAdapter.addItem(newImageCategory);
                    sp_category.setSelectedObject(newImageCategory);
                    dialogInterface.dismiss();

                }

            });
        });

        alertDialog.show();
    }


}
