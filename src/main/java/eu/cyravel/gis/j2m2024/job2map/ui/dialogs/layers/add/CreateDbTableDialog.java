/*
 * Lets the user define a new database table: its name, a geometry type, a spatial reference,
 * whether geometry may be null, and an ordered list of extra columns, then asks CreateDbTableModel
 * to create it. createModel hands the dialog arguments to the model, and onWorkspaceLoaded
 * registers observers and starts loadData. A successful loadingFinished result runs
 * fillAttributes, which fills the spinners and builds the field list. Columns added through the
 * nested field dialog are stored as JSON objects in the model's field list, which FieldAdapter
 * displays, removes by swipe and reorders by drag. The overridden back handling submits the table,
 * and the featureClassCreated result either reports an error or closes the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.CreateDbTableModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CreateDbTableDialog extends JDialogFragment {

    private FieldIconHelper fieldIconHelper;
    /**
     * Holds the field list and the option lists, so the columns the user has entered live in the
     * ViewModel rather than in the adapter.
     */
    private CreateDbTableModel model;
    /**
     * Created only in fillAttributes, so it stays null until loading has finished successfully.
     */
    private FieldAdapter adapter;

    private RecyclerView recyclerView;
    private JEditText et_name;
    private JTextView tv_database;
    private JSpinner sp_geomtype;
    private JSpinner sp_srs;
    private JTextView tv_fields;
    private JCheckbox cb_nullgeometry;

    /**
     * The database list is cast to ArrayList before it is stored as Serializable, so the caller
     * must pass an ArrayList or the cast fails. The keys "LIST" and "FILE" are the ones
     * createModel reads back.
     */
    public static CreateDbTableDialog getDialog(List<JSpinnerItem<File>> databaseList, File preselectedFile) {
        CreateDbTableDialog dialog = new CreateDbTableDialog();
        Bundle args = new Bundle();
        args.putSerializable("LIST", (ArrayList) databaseList);
        args.putSerializable("FILE", preselectedFile);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_createdbtable, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // Calls the base class back handling rather than this class's override, so
                // cancelling does not go through the table creation in onCustomBackPressed.
                super.onCustomBackPressed();
                return true;
            case R.id.action_add:
                openFieldDialog();
                return true;
        }
        return false;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        et_name = view.findViewById(R.id.et_name);
        et_name.setFileInput();
        tv_database = view.findViewById(R.id.tv_database);
        sp_geomtype = view.findViewById(R.id.sp_geomtype);
        sp_srs = view.findViewById(R.id.sp_srs);
        tv_fields = view.findViewById(R.id.tv_fields);
        cb_nullgeometry = view.findViewById(R.id.cb_nullgeometry);
        JTextView srs_transform = view.findViewById(R.id.myTextView);
        // This label always shows the same fixed code, whatever is chosen in the SRS spinner.
        srs_transform.setText("EPSG:3857");
        initToolbar(R.string.d_t_new_feature_class);
        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each handled result is reset to null, so an observer that attaches again does not act on
        // the same result twice.
        model.featureClassCreated.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {
                if (jResult != null) {
                    if (jResult.isError()) {
                        showLoading(false);
                        JToast.showToast(jResult.getFullErrorMessage(), false);
                        // Only the error path resets the value and hides the loading state, which
                        // leaves the form open so the user can correct it and submit again.
                        model.featureClassCreated.setValue(null);
                    } else {
                        // The fragment result carries no bundle, so listeners learn only that a
                        // table was created under the "FEATURECLASS" key.
                        fragmentManager.setFragmentResult("FEATURECLASS", null);
                        dismiss();
                    }
                }
            }
        });
        model.loadingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {
                if (jResult != null) {
                    if (!jResult.isError()) {
                        showLoading(false);
                        fillAttributes();
                        model.loadingFinished.setValue(null);
                    } else {
                        JToast.showToast(jResult.getFullErrorMessage(), false);
                        // If the option lists cannot be loaded there is nothing to fill the form
                        // with, so the dialog closes after showing the error.
                        dismiss();
                    }
                }
            }
        });
        // Loading starts only after both observers are registered.
        model.loadData();
    }

    @Override
    protected void onCustomBackPressed() {
        // Ignored while a load or save is running, so repeated back presses cannot submit the
        // table twice.
        if (!loading) {
            if (et_name.getString().trim().isEmpty()) {
                JToast.showToast(R.string.t_enter_name, false);
            } else {
                showLoading(true, R.string.message_saving);
                // The spinner contents are cast to String; the null-geometry flag is passed as
                // checked even when the checkbox is hidden for "NoGeometry".
                model.createFeatureClass(
                        et_name.getString().trim(),
                        (String) sp_geomtype.getSelectedItem().getContent(),
                        (String) sp_srs.getSelectedItem().getContent(),
                        cb_nullgeometry.isChecked());
            }
        }
    }

    private void openFieldDialog() {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_createfield, null, false);
        JSpinner sp_datatype = dialogView.findViewById(R.id.sp_datatype);
        // This local field shadows the dialog's table-name field and holds only the new column's
        // name.
        JEditText et_name = dialogView.findViewById(R.id.et_name);
        et_name.setFileInput();
        JCheckbox cb_null = dialogView.findViewById(R.id.cb_null);
        dialog.setTitle(R.string.d_t_new_field);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.b_ok, null);
        dialog.setNegativeButton(R.string.b_cancel, null);
        sp_datatype.setAdapter(new JSpinnerAdapter(
                getActivity(),
                R.string.sp_select_data_type,
                model.getDatatypeList(),
                new JSpinnerAdapter.JSpinnerConfig<Integer>() {
                    @Override
                    public CharSequence getSelectedText(JSpinnerItem<Integer> item) {
                        return item.getText();
                    }

                    @Override
                    public CharSequence getText(JSpinnerItem<Integer> item) {
                        return item.getText();
                    }

                    @Override
                    public Drawable getDrawable(JSpinnerItem<Integer> item) {
                        return fieldIconHelper.getDarawable(String.valueOf(item.getContent().intValue()));
                    }

                    @Override
                    public boolean validate(JSpinnerItem<Integer> item, String input) {
                        return true;
                    }
                },
                true,
                false
        ));
        // Preselects the first data type, so the model's data type list must not be empty.
        sp_datatype.setSelectedObject(model.getDatatypeList().get(0));
        final AlertDialog alert = dialog.create();
        alert.setCancelable(false);
        // Positive button is wired after show so that invalid input keeps the dialog open
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Names are lowercased but not trimmed. For example, "Geom" becomes "geom"
                        // and is rejected as existing.
                        String name = et_name.getText().toString().toLowerCase();
                        if (name.isEmpty()) {
                            JToast.showToast(getString(R.string.t_enter_name), false);
                        } else if (name.equals("_id")) {
                            JToast.showToast(getString(R.string.t_field_placeholder_existing, name), false);
                        } else if (name.equals("geom")) {
                            JToast.showToast(getString(R.string.t_field_placeholder_existing, name), false);
                        } else {
                            boolean dublicate = false;
                            // Every stored name was lowercased when it was added, and both sides
                            // are lowercased here, so duplicates are found regardless of case.
                            for (JSONObject field : model.getFieldList()) {
                                if (JSONHelper.getString(field, "vf_c_name").toLowerCase().equals(name)) {
                                    dublicate = true;
                                    break;
                                }
                            }
                            if (dublicate) {
                                JToast.showToast(getString(R.string.t_field_placeholder_existing, name), false);
                            } else {
                                // These three keys are the ones onBindViewHolder reads to draw the
                                // row.
                                JSONObject field = new JSONObject();
                                JSONHelper.setString(field, "vf_c_name", name);
                                JSONHelper.setInteger(field, "vf_c_data_type", (Integer) sp_datatype.getSelectedItem().getContent());
                                JSONHelper.setBoolean(field, "vf_c_not_null", cb_null.isChecked());
                                model.getFieldList().add(field);
                                // The new column is appended, so its index is the list size minus
                                // one. With two columns already present, the third is inserted at
                                // index 2.
                                adapter.notifyItemInserted(model.getFieldList().size() - 1);
                                alert.dismiss();
                            }
                        }
                    }
                });
            }
        });
        alert.show();
    }

    private void fillAttributes() {
        ResourceHelper rs = ResourceHelper.getInstance();

        // Only the file name of the chosen database is shown, not its full path.
        tv_database.setSmallGrayText(model.getCurrentFile().getName());
        sp_geomtype.setAdapter(new JSpinnerAdapter<String>(
                getActivity(),
                R.string.sp_select_geometry_type,
                model.getGeometryTypeList(),
                false,
                false));
        // The first geometry type is preselected, so the list must hold at least one entry.
        sp_geomtype.setSelectedObject(model.getGeometryTypeList().get(0));
        sp_geomtype.setOnItemSelectListener(new JOnItemSelectListener<String>() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem<String> item) {
                // A table without geometry needs neither the null-geometry option nor a spatial
                // reference, so both are hidden.
                if (item.getContent().equals("NoGeometry")) {
                    cb_nullgeometry.setVisibility(View.GONE);
                    sp_srs.setVisibility(View.GONE);
                } else {
                    cb_nullgeometry.setVisibility(View.VISIBLE);
                    sp_srs.setVisibility(View.VISIBLE);
                }
            }
        });
        sp_srs.setAdapter(new JSpinnerAdapter<String>(
                getActivity(),
                R.string.sp_select_srs,
                model.getSrsPair().second,
                new JSpinnerAdapter.JSpinnerConfig<String>() {
                    @Override
                    public CharSequence getSelectedText(JSpinnerItem<String> item) {
                        return item.getText();
                    }

                    @Override
                    public CharSequence getText(JSpinnerItem<String> item) {
                        // Each drop-down row has two lines: the EPSG code, for example "EPSG:
                        // 4326", and below it the description in smaller text.
                        JSpanBuilder sb = new JSpanBuilder();
                        sb.appendWithLineBreak("EPSG: " + item.getContent());
                        sb.append(item.getText(), new AbsoluteSizeSpan(rs.dimenSmall));
                        return sb.build();
                    }

                    @Override
                    public Drawable getDrawable(JSpinnerItem<String> item) {
                        return null;
                    }

                    @Override
                    public boolean validate(JSpinnerItem<String> item, String input) {
                        // A search entry matches when the typed text appears in either the
                        // lowercased description or the lowercased code.
                        if (item.getText().toLowerCase().contains(input))
                            return true;
                        return item.getContent().toLowerCase().contains(input);
                    }
                },
                false,
                true));
        // The pair's first element is the entry to preselect and the second is the full list.
        sp_srs.setSelectedObject(model.getSrsPair().first);
        tv_fields.setSmallGrayText("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        tv_fields.inflateRightMenu(this, R.menu.menu_single_add_blue);
        // Must be set before the field dialog asks for data type icons, which happens only after
        // this method has run.
        fieldIconHelper = FieldIconHelper.getInstance();
        adapter = new FieldAdapter();
        // JTouchHelper forwards drag moves to the adapter's swapItem, which keeps the model's list
        // order in step with the rows.
        JTouchHelper swipeHelper = new JTouchHelper(adapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(swipeHelper);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void clearViews() {

    }

    @Override
    protected void createModel() {
        if (!isStateSaved()) {
            model = new ViewModelProvider(this).get(CreateDbTableModel.class);
            model.init(
                    (ArrayList) getArguments().getSerializable("LIST"),
                    (File) getArguments().getSerializable("FILE"));
            this.setArguments(null);
        }
    }

    /**
     * Caches the views of one column row; the per-row menu icon is always hidden because rows
     * offer only swipe-to-remove.
     */
    private class FieldViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        TextView tv_type;
        CardView cv_item;

        public FieldViewHolder(View view) {
            super(view);

            swipeLayout = view.findViewById(R.id.swipe_layout);
            rl_remove = view.findViewById(R.id.rl_remove);
            textView = view.findViewById(R.id.textView);
            tv_type = view.findViewById(R.id.tv_type);
            cv_item = view.findViewById(R.id.cv_item);
            view.findViewById(R.id.iv_menu).setVisibility(View.GONE);
        }
    }

    private class FieldAdapter extends RecyclerSwipeAdapter<FieldViewHolder> implements JTouchHelper.JSwapCallback {

        /**
         * Supplies the gray colour and small text size used for the NOT NULL suffix.
         */
        private ResourceHelper rs = ResourceHelper.getInstance();

        @Override
        public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_field_reveal, parent, false);
            return new FieldViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FieldViewHolder holder, int position) {
            try {
                JSONObject field = model.getFieldList().get(position);
                // Recycled rows may still be swiped open from earlier use, so every bind closes
                // the swipe and enables it again.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                holder.swipeLayout.close();
                holder.swipeLayout.setSwipeEnabled(true);
                // The data type integer is turned into the icon string shown beside the name.
                holder.tv_type.setText(JField.getDatatypeIconString(field.getInt("vf_c_data_type")));
                JSpanBuilder sb = new JSpanBuilder();
                sb.append(field.getString("vf_c_name"));
                field.getString("vf_c_name");

                boolean not_null = field.getBoolean("vf_c_not_null");
                if (not_null)
                    sb.append(" (NOT NULL)", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));

                holder.textView.setText(sb.build());
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time is used here, which is why removals
                        // and swaps rebind the affected rows.
                        removeItem(holder, position);
                    }
                });
            } catch (Exception e) {

            }
            // Runs even if reading the JSON failed, so the swipe library still tracks this row's
            // layout.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getFieldList().size();
        }

        /**
         * Drops the row's swipe layout from the shown set, removes the entry, and rebinds the rows
         * from that position on so their click listeners get new positions. For example, removing
         * index 1 of four columns leaves three, and the rows starting at index 1 are rebound.
         */
        private void removeItem(FieldViewHolder holder, int position) {
            mItemManger.removeShownLayouts(holder.swipeLayout);
            model.getFieldList().remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, model.getFieldList().size());
            // Closes any other row left swiped open, since its position may have shifted.
            mItemManger.closeAllItems();
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            // Exchanges the two entries instead of shifting the range between them; each drag step
            // moves one place, so a swap matches the move.
            Collections.swap(model.getFieldList(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // Rebinding both rows refreshes the positions captured by their remove listeners.
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }
}
