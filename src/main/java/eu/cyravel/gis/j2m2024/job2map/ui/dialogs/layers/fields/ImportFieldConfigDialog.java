/*
 * Lets the user pick a stored field configuration and copy chosen parts of it onto one field of a
 * map layer. The model is built from the layer and field passed through getDialog. It loads the
 * project list and then the configurations of the selected project. LiveData observers registered
 * in onWorkspaceLoaded react to each finished load, download, share or delete by updating the list
 * or showing an error. A row is picked in FieldAdapter and confirmed with back navigation, which
 * asks the model to fetch that configuration. A successful download opens a checkbox dialog whose
 * ticked groups are copied onto the model's field before a FIELDEDIT fragment result is posted.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFieldContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.ImportFieldConfigModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JSelectLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

import org.json.JSONObject;

public class ImportFieldConfigDialog extends JDialogFragment {

    /**
     * True until the first list arrives, so the toolbar subtitle is set only once, however often
     * the list is reloaded.
     */
    private boolean firstLoad = true;
    private JSpinner sp_project;
    private RecyclerView recyclerView;
    private ImportFieldConfigModel model;
    /**
     * Rebuilt on every list load; null until the first list arrives and after clearViews, which
     * onCustomBackPressed checks for.
     */
    private FieldAdapter fieldAdapter;

    /**
     * Packs the layer and field as Serializable arguments under the keys createModel reads back.
     */
    public static ImportFieldConfigDialog getDialog(JMapLayer jmapLayer, JField jField) {
        ImportFieldConfigDialog dialog = new ImportFieldConfigDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JMAPLAYER", jmapLayer);
        bundle.putSerializable("JFIELD", jField);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_workspaceimport, container, false);

        return view;
    }

    @Override
    protected void clearViews() {
        sp_project = null;
        recyclerView = null;
        fieldAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        sp_project = view.findViewById(R.id.sp_project);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without a layout animation, rows appear without an entry animation each time a new
        // adapter is set.
        recyclerView.setLayoutAnimation(null);

        initToolbar(R.string.d_t_load_configuration);
        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // A download result opens the import dialog. Only the error path resets the value to null,
        // so the same error toast is not delivered again to a later observer.
        model.downloadFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                    model.downloadFinished.setValue(null);
                } else {
                    openSelectDialog((JField) result.getResultObject());
                }
            }
        });

        // On success the whole list is rebound so each row's share state reflects the change; the
        // value is reset in both cases.
        model.sharingFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    fieldAdapter.notifyDataSetChanged();
                }
                model.sharingFinished.setValue(null);
            }
        });

        // After a successful delete the loading indicator stays on and the current project's list
        // is reloaded; loadListFinished then hides it.
        model.deleteFinished.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    showLoading(false);
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    model.loadFieldProps(sp_project.getSelectedItem().getText());
                }
                model.deleteFinished.setValue(null);
            }
        });

        // Once projects are loaded, the spinner is filled and preselects the user's current
        // project. Only then is the listener attached, and each later pick shows loading and
        // reloads the configurations for the picked project.
        model.loadingFinished.observe(this, loaded -> {
            if (loaded) {
                JSpinnerAdapter projectAdapter = JSpinnerAdapter.getProjectAdapter(getActivity(),
                        model.getProjectList());
                sp_project.setAdapter(projectAdapter);
                sp_project.setSelectedObject(projectAdapter.getItemByName(JWorkspace.getInstance().getJUser().getCurrentProjectName()));
                sp_project.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem spinnerItem) {
                        showLoading(true);
                        model.loadFieldProps(spinnerItem.getText());
                    }
                });
            }
        });

        // An empty list still replaces the adapter, so the previous project's rows vanish, and a
        // toast explains that nothing is available.
        model.loadListFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    // The result object must be a List of JFieldContainer; the cast is unchecked.
                    List<JFieldContainer> list = (List<JFieldContainer>) result.getResultObject();
                    if (list.size() == 0) {
                        JToast.showToast(R.string.t_no_field_configurations_available, false);
                    }
                    inflateList(list);
                }
            }
        });

        // Starts the loads only after every observer above is registered, so no result arrives
        // before its observer exists.
        model.loadData();
    }

    @Override
    protected void createModel() {
        // ViewModelProvider returns the existing model for this fragment if there is one, so the
        // factory and its arguments matter only on first creation. The arguments are cleared
        // afterwards.
        if (!isStateSaved()) {
            model = new ViewModelProvider(this,
                    new ImportFieldConfigModel.ImportFieldConfigFactory(
                            (JMapLayer) getArguments().getSerializable("JMAPLAYER"),
                            (JField) getArguments().getSerializable("JFIELD")))
                    .get(ImportFieldConfigModel.class);
            setArguments(null);
        }
    }

    /**
     * Replaces the adapter rather than updating it, which also resets the row selection to none.
     */
    private void inflateList(List<JFieldContainer> fields) {
        if (firstLoad) {
            firstLoad = false;
            setToolbarSubtitle(model.getjField().getFieldName());
        }

        fieldAdapter = new FieldAdapter(fields);
        recyclerView.setAdapter(fieldAdapter);
    }

    @Override
    protected void onCustomBackPressed() {
        // Back is ignored while an operation runs.
        if (loading) {
            return;
        }

        // -1 equals RecyclerView.NO_POSITION, so with no list or no selected row back simply
        // closes. Otherwise the selected configuration is fetched for the spinner's project.
        if (fieldAdapter == null || fieldAdapter.selectedPos == -1) {
            dismiss();
        } else {
            showLoading(true, R.string.message_saving);
            model.fetchFieldProps(fieldAdapter.getSelectedContainer(), sp_project.getSelectedItem().getText());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Other menu items return false so other handlers can process them. Cancel first stops
        // running model work, then closes.
        if (item.getItemId() != R.id.action_cancel) {
            return false;
        }
        if (loading) {
            model.cancelThreads();
        }
        dismiss();
        return true;
    }

    /**
     * Offers five checkbox groups for copying parts of the downloaded field. The auth and time
     * boxes appear, pre-ticked, only for the input types or data types tested below.
     */
    private void openSelectDialog(JField newField) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_import_fieldconfig, null);
        JCheckbox cb_alias = view.findViewById(R.id.cb_alias);
        JCheckbox cb_states = view.findViewById(R.id.cb_states);
        JCheckbox cb_widget = view.findViewById(R.id.cb_widget);
        JCheckbox cb_time = view.findViewById(R.id.cb_time);
        JCheckbox cb_auth = view.findViewById(R.id.cb_auth);

        int inputType = newField.getInputType();
        // Input types 10 and 9 are the only ones that show the auth option.
        if (inputType == 10 || inputType == 9) {
            cb_auth.setVisibility(View.VISIBLE);
            cb_auth.setChecked(true);
        }

        // date/time related fields offer the time settings
        int datatype = newField.getDataType();
        if (inputType == 3 || datatype == 4 || datatype == 6 || datatype == 5) {
            cb_time.setVisibility(View.VISIBLE);
            cb_time.setChecked(true);
        }

        builder.setView(view);
        builder.setTitle(R.string.d_t_load_configuration);
        builder.setTitleSubtitle(model.getjField().getFieldName());

        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes into the model's own field object, one group per ticked box; unticked
                // groups keep their current values.
                JField field = model.getjField();
                if (cb_alias.isChecked()) {
                    field.setFieldAlias(newField.getFieldAlias());
                }
                if (cb_states.isChecked()) {
                    field.setVisible(newField.isVisible());
                    // Editability is copied only when the target field has no parent relation,
                    // whereas visibility is always copied.
                    if (!field.hasParentRelation()) {
                        field.setEditable(newField.isEditable());
                    }
                }
                if (cb_time.isChecked()) {
                    field.setDefaultDate(newField.getDefaultDate());
                    field.useCurrentDefaultDate(newField.useCurrentDefaultDate());
                    field.setDateFormat(newField.getDateFormat());
                    field.sendAsUtc(newField.sendAsUtc());
                }
                if (cb_auth.isChecked()) {
                    field.setAuthCfg(newField.getAuthCfg());
                    field.useAuth(newField.useAuth());
                }
                if (cb_widget.isChecked()) {
                    field.setInputType(newField.getInputType());

                    // The target field's own data type, not the imported one, decides between
                    // default date and default value. For example, a target of data type 5
                    // receives the default date.
                    int type = field.getDataType();
                    if (type == 4 || type == 5 || type == 6) {
                        field.setDefaultDate(newField.getDefaultDate());
                    } else {
                        field.setDefaultValue(newField.getDefaultValue());
                    }

                    // Extra properties depend on the imported input type. Type 4 also copies the
                    // default value even when the default date was copied just above. Types 2 and
                    // 7 copy the picklist or the value map, and any other type copies nothing
                    // more.
                    switch (newField.getInputType()) {
                        case 4:
                            field.setDefaultValue(newField.getDefaultValue());
                            field.setCheckedValue(newField.getCheckedValue());
                            field.setUnCheckedValue(newField.getUnCheckedValue());
                            field.useTristate(newField.useTristate());
                            break;

                        case 2:
                            field.setPicklist(newField.getPicklist());
                            break;

                        case 7:
                            field.setValueMap(newField.getValueMap());
                            break;

                    }
                }

                // Notifies FIELDEDIT listeners without a payload; they must read the changes from
                // the field itself.
                fragmentManager.setFragmentResult("FIELDEDIT", null);
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.create().show();
    }


    /**
     * Lists configurations as swipeable rows with at most one selected row.
     */
    private class FieldAdapter extends RecyclerSwipeAdapter<JSelectLayerViewHolder> {

        private final List<JFieldContainer> list;
        private final ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * Read once when the adapter is built, then compared with each row's creator to decide
         * ownership.
         */
        private final String email = JWorkspace.getInstance().getJUser().getEmail();
        /**
         * Index of the single selected row, or NO_POSITION when none is selected.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        public FieldAdapter(List<JFieldContainer> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public JSelectLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JSelectLayerViewHolder(getLayoutInflater().inflate(R.layout.item_layer_picker_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JSelectLayerViewHolder holder, int position) {
            JFieldContainer container = list.get(position);
            JSONObject info = container.getOnlineObject();

            holder.rb_selected.setChecked(position == selectedPos);
            // i_datatype must hold an integer string, since Integer.parseInt throws on anything
            // else.
            holder.tv_type.setText(FieldListDialog.getDatatypeIconString(Integer.parseInt(JSONHelper.getString(info, "i_datatype"))));

            JSpanBuilder builder = new JSpanBuilder();
            builder.appendWithLineBreak(JSONHelper.getString(info, "i_name"));
            builder.appendWithLineBreak(JSONHelper.getString(info, "i_description"),
                    new AbsoluteSizeSpan(rs.dimenSmall),
                    new ForegroundColorSpan(rs.colorGray));
            builder.appendWithSpace(JSONHelper.getString(info, "i_field_name"),
                    new AbsoluteSizeSpan(rs.dimenSmall),
                    new ForegroundColorSpan(rs.colorPrimary),
                    new StyleSpan(Typeface.BOLD));
            builder.append("(" + JSONHelper.getString(info, "i_layer_name") + ")",
                    new ForegroundColorSpan(rs.colorGray),
                    new AbsoluteSizeSpan(rs.dimenSmall));

            // configurations of other users can be used but not edited
            if (!email.equals(JSONHelper.getString(info, "c_email"))) {
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
                holder.iv_menu.setVisibility(View.GONE);
                builder.append("\n");
                builder.append(container.getFullName(),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            } else {
                // Swiping is set explicitly both ways because holders are recycled between owned
                // and foreign rows.
                holder.swipeLayout.setSwipeEnabled(true);
                holder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openContextMenu(container, holder.iv_menu);
                        return true;
                    }
                }, true);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDeleteDialog(container);
                    }
                });
            }

            holder.textView.setText(builder.build());

            // Closes any open swipe rows, then toggles selection. For example, with row 2
            // selected, tapping row 5 selects 5 and rebinds rows 5 and 2. Tapping 5 again clears
            // the selection and rebinds 5.
            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeAllItems();
                    int previousPos = selectedPos;
                    if (selectedPos != position) {
                        selectedPos = position;
                        notifyItemChanged(position);
                        notifyItemChanged(previousPos);
                    } else {
                        selectedPos = RecyclerView.NO_POSITION;
                        notifyItemChanged(position);
                        notifyItemChanged(previousPos);
                    }
                }
            });
            // Lets the swipe library restore the open or closed state for this position.
            mItemManger.bindView(holder.itemView, position);
        }

        /**
         * Builds a popup headed by the configuration name, with edit and share actions made
         * visible for this row.
         */
        private void openContextMenu(JFieldContainer container, View view) {
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy), view);
            popup.setGravity(Gravity.END);
            popup.getMenu().add(new JSpanBuilder()
                    .append(JSONHelper.getString(container.getOnlineObject(), "i_name"),
                            new ForegroundColorSpan(rs.colorAccent),
                            new StyleSpan(Typeface.BOLD))
                    .build());
            popup.inflate(R.menu.item_menu_workspace);
            // The name header at index 0 is disabled so it works as a label, not an action.
            popup.getMenu().getItem(0).setEnabled(false);

            Menu menu = popup.getMenu();

            MenuItem edit = menu.findItem(R.id.action_edit);
            edit.setVisible(true);
            edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openRenameDialog(container);
                    return true;
                }
            });

            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setChecked(container.isShared());
            shareItem.setVisible(true);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles the checkmark, updates the container's shared flag locally, then
                    // sends it. The sharingFinished observer hides loading and rebinds the list.
                    shareItem.setChecked(!shareItem.isChecked());
                    container.share(shareItem.isChecked());
                    showLoading(true);
                    model.share(container);
                    return true;
                }
            });
            popup.show();
        }

        /**
         * Edits name and description, prefilled from the configuration's online data.
         */
        private void openRenameDialog(JFieldContainer container) {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());

            View view = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            builder.setView(view);

            builder.setTitle(R.string.d_t_rename_configuration);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);

            JEditText et_name = view.findViewById(R.id.et_name);
            JEditText et_description = view.findViewById(R.id.et_description);

            et_name.setText(JSONHelper.getString(container.getOnlineObject(), "i_name"));
            et_description.setText(JSONHelper.getString(container.getOnlineObject(), "i_description"));

            AlertDialog alertDialog = builder.create();

            // The positive button's listener is replaced after showing, because the default one
            // always dismisses. That lets empty input keep the dialog open with a toast.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                            } else if (et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                            } else {
                                showLoading(true);
                                // Renames by the configuration's i_uuid and i_project, passing the
                                // container along with the new texts.
                                model.renameFieldProp(container,
                                        JSONHelper.getString(container.getOnlineObject(), "i_uuid"),
                                        JSONHelper.getString(container.getOnlineObject(), "i_project"),
                                        et_name.getString(),
                                        et_description.getString());
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });

            alertDialog.show();
        }

        /**
         * Asks for confirmation, showing the name in bold above the description.
         */
        private void openDeleteDialog(JFieldContainer container) {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            ResourceHelper rs = ResourceHelper.getInstance();
            JSpanBuilder spanBuilder = new JSpanBuilder();

            spanBuilder.appendWithLineBreak(JSONHelper.getString(container.getOnlineObject(), "i_name"),
                    new ForegroundColorSpan(rs.colorPrimary),
                    new StyleSpan(Typeface.BOLD),
                    new AbsoluteSizeSpan(rs.dimenPrimary));
            spanBuilder.append(JSONHelper.getString(container.getOnlineObject(), "i_description"),
                    new ForegroundColorSpan(rs.colorGray),
                    new AbsoluteSizeSpan(rs.dimenSmall));

            builder.setMessage(spanBuilder.build());
            builder.setTitle(R.string.d_t_delete_configuration);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);

            AlertDialog alertDialog = builder.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoading(true);
                            // Deletes by i_uuid and i_project. The deleteFinished observer then
                            // reloads the list or shows the error.
                            model.deleteFieldProp(JSONHelper.getString(container.getOnlineObject(), "i_uuid"),
                                    JSONHelper.getString(container.getOnlineObject(), "i_project")
                            );
                            alertDialog.dismiss();
                        }
                    });
                }
            });

            alertDialog.show();
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe library which view inside each row is the swipe layout.
            return R.id.swipe_layout;
        }

        /**
         * Used by onCustomBackPressed to pick what to fetch; returns null when nothing is
         * selected.
         */
        private JFieldContainer getSelectedContainer() {
            if (selectedPos == RecyclerView.NO_POSITION) {
                return null;
            } else {
                return list.get(selectedPos);
            }
        }
    }
}
