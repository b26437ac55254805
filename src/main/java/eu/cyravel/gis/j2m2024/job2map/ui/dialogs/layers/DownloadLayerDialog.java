/*
 * Lets the user download the features of one map layer into a local database, choosing the target
 * database, an optional extent limit and two optional saved SQL filters. The layer arrives as a
 * fragment argument and is handed to a DownloadLayerModel, whose LiveData results drive the
 * dialog: loadData fills the views, createDatabase adds a new database to the spinner, and
 * prepareDownload opens a confirmation. The toolbar back action builds the combined filter and
 * starts that preparation. On confirmation the filters and chosen database are written back onto
 * the layer, a download row and notification are created, and a unique WorkManager job performs
 * the download.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.data.DownloadLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.DownloadLayerFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DownloadLayerModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.io.File;
import java.util.List;

/**
 * Also acts as the menu callback for the edit, new and delete items attached to both filter
 * spinners; onClick tells them apart by the spinner's view id.
 */
public class DownloadLayerDialog extends JDialogFragment implements JViewMenuCallback {

    /**
     * Holds the layer being downloaded and performs loading, database creation and download
     * preparation off the UI; its results come back through the LiveData observed in
     * onWorkspaceLoaded.
     */
    private DownloadLayerModel model;
    /**
     * Scoped to the parent fragment rather than to this dialog, so it is shared with the layer
     * list and passed into prepareDownload.
     */
    private LayerListModel layerListModel;

    private JSpinner sp_database;
    private JSpinner sp_layer_filter;
    private JSpinner sp_table_filter;
    private JCheckbox cb_extent;

    /**
     * The layer's own filter objects; their filter lists are edited in place through the spinners
     * and written back to the layer only when the download is confirmed.
     */
    private JFilter layerFilter;
    /**
     * Same list instance the layer filter adapter displays, so adding or removing here changes the
     * spinner contents directly.
     */
    private List<JSpinnerItem<JQuery>> layerFilterList;
    private JSpinnerAdapter<JQuery> layerFilterAdapter;
    private JFilter tableFilter;
    private List<JSpinnerItem<JQuery>> tableFilterList;
    private JSpinnerAdapter<JQuery> tableFilterAdapter;
    private JSpinnerAdapter<File> dbAdapter;

    private final boolean firstLoad = true;

    public DownloadLayerDialog(){

    }

    /**
     * Passes the layer through the arguments bundle so it survives fragment recreation until
     * createModel moves it into the ViewModel.
     */
    public static DownloadLayerDialog getDialog(JMapLayer jMapLayer){
        DownloadLayerDialog dialog = new DownloadLayerDialog();
        Bundle b = new Bundle();
        b.putSerializable("JMAPLAYER", jMapLayer);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ogcdownload, container, false);
    }

    @Override
    protected void clearViews() {
        this.sp_database = null;
        this.sp_layer_filter = null;
        this.sp_table_filter = null;
        this.cb_extent = null;

        this.dbAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        this.sp_database = view.findViewById(R.id.sp_database);
        this.sp_layer_filter = view.findViewById(R.id.sp_layer_filter);
        this.sp_table_filter = view.findViewById(R.id.sp_table_filter);
        this.cb_extent = view.findViewById(R.id.cb_extent);
        // Both filter spinners use the same menu with this dialog as callback; the view id is what
        // later separates them.
        this.sp_layer_filter.inflateRightMenu(this, R.menu.menu_spinner_filter, this);
        this.sp_table_filter.inflateRightMenu(this, R.menu.menu_spinner_filter, this);

        // Checking or unchecking a filter must re-evaluate whether edit and delete may be offered.
        this.sp_layer_filter.setOnCheckChangeListener((buttonView, isChecked) -> {
            this.toggleSpinnerMenu(sp_layer_filter);
        });

        this.sp_table_filter.setOnCheckChangeListener((buttonView, isChecked) -> {
            this.toggleSpinnerMenu(sp_table_filter);
        });

        initToolbar(R.string.d_t_download_features);
        initActionMenu(R.menu.dialog_adddblayer, false);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle bundle) {
        // Results come from SqlFilterDialog; FLAG mirrors the last argument given in onClick, with
        // 0 meaning the layer filter and any other value the table filter.
        if (requestKey.equals("FILTERRESULT") && bundle != null) {
            JQuery filter = (JQuery) bundle.getSerializable("QUERY");
            // A new filter is appended to the shared list, selected and enabled, so a freshly
            // created filter is active right away.
            if(bundle.getBoolean("NEW")) {
                JSpinnerItem<JQuery> spinnerItem = new JSpinnerItem<>(filter.getName(), filter);
                if (bundle.getInt("FLAG") == 0) {
                    this.layerFilterList.add(spinnerItem);
                    this.sp_layer_filter.setSelectedObject(spinnerItem);
                    this.sp_layer_filter.setCheckboxEnabled(true);
                    this.toggleSpinnerMenu(sp_layer_filter);
                } else {
                    this.tableFilterList.add(spinnerItem);
                    this.sp_table_filter.setSelectedObject(spinnerItem);
                    this.sp_table_filter.setCheckboxEnabled(true);
                    this.toggleSpinnerMenu(sp_table_filter);
                }
            }
            else {
                // For an edited filter no item is added; the adapter is refreshed and the current
                // selection is set again so the spinner redraws the filter's possibly changed
                // name.
                if (bundle.getInt("FLAG") == 0) {
                    this.layerFilterAdapter.notifyDataSetChanged();
                    this.sp_layer_filter.setSelectedObject(this.sp_layer_filter.getSelectedItem());
                } else {
                    this.tableFilterAdapter.notifyDataSetChanged();
                    this.sp_table_filter.setSelectedObject(this.sp_table_filter.getSelectedItem());
                }
            }
        }
    }

    /**
     * Edit and delete are offered only while the filter checkbox is ticked and an item is
     * selected; with an empty list or an unchecked box both are hidden.
     */
    private void toggleSpinnerMenu(JSpinner spinner){
        if(spinner == sp_table_filter){
            boolean enabled = this.sp_table_filter.isChecked();
            boolean selected = this.sp_table_filter.getSelectedItem() != null;
            this.sp_table_filter.showHideRightMenuItem(R.id.action_delete, enabled && selected);
            this.sp_table_filter.showHideRightMenuItem(R.id.action_edit, enabled && selected);
        }
        else if(spinner == sp_layer_filter){
            boolean enabled = this.sp_layer_filter.isChecked();
            boolean selected = this.sp_layer_filter.getSelectedItem() != null;
            this.sp_layer_filter.showHideRightMenuItem(R.id.action_delete, enabled && selected);
            this.sp_layer_filter.showHideRightMenuItem(R.id.action_edit, enabled && selected);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Cancel stops running model work and closes through the parent's back handling, skipping
        // this class's override, which would otherwise start a download.
        if (menuId == R.id.action_cancel){
            model.cancelThreads();
            super.onCustomBackPressed();
        } else if(menuId == R.id.action_new_db){
            // Returning false while loading ignores a second database creation request until the
            // current one finishes.
            if(this.loading){
                return false;
            }
            openNewDbDialog();
        }

        return true;
    }

    @Override
    protected void createModel() {
        this.layerListModel = new ViewModelProvider(this.getParentFragment()).get(LayerListModel.class);
        // The model is built from the layer argument, and the arguments are then cleared. From
        // here on the model holds the layer.
        // When the dialog is recreated, the arguments are already cleared and the existing model
        // is reused.
        Bundle args = getArguments();
        this.model = new ViewModelProvider(this, new DownloadLayerFactory(args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null)).get(DownloadLayerModel.class);
        this.setArguments(null);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each observer resets its LiveData to null after handling it, so a re-subscription, for
        // example after recreation, does not replay an old result.
        this.model.downloadPrepared.observe(this, result -> {
            if (result != null) {
                if(result.isError()){
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    // A successful preparation uses the database still selected in the spinner,
                    // the same one sent to prepareDownload.
                    openConfirmDialog(sp_database.getSelectedItem());
                }
                showLoading(false);
                this.model.downloadPrepared.setValue(null);
            }
        });

        this.model.newDatabase.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                // The created database file is added to the adapter and selected, so it becomes
                // the download target at once.
                sp_database.getAdapter().addItem(result);
                sp_database.setSelectedObject((result));
                this.model.newDatabase.setValue(null);
            }
        });

        this.model.dataLoaded.observe(this, result ->{
            if(result != null){
                if(result.isError()){
                    JToast.showToast(result.getFullErrorMessage(), false);
                    // Without loaded data the dialog has nothing to show, so an error closes it.
                    this.dismiss();
                } else {
                    fillData();
                }
                this.model.dataLoaded.setValue(null);
            }
        });

        // Must run after the observers are registered so the result is not missed.
        this.model.loadData();
    }

    private void fillData() {
        // Without a geometry column there is nothing to limit by extent, so the extent checkbox is
        // hidden; onCustomBackPressed checks the same condition before reading it.
        if(this.model.getjMapLayer().getGeometryColumn().isEmpty()){
            this.cb_extent.setVisibility(View.GONE);
        }

        final ResourceHelper rs = ResourceHelper.getInstance();
        JSpinnerAdapter.JSpinnerConfig<File> spinnerConfig = new JSpinnerAdapter.JSpinnerConfig<File>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<File> file) {
                JSpanBuilder sb = new JSpanBuilder();
                sb.append(file.getContent().getName());
                if (model.isTableExisting(file)) {
                    sb.append(" (!)",
                            new ForegroundColorSpan(Color.RED),
                            new StyleSpan(Typeface.BOLD));
                }
                return sb.build();
            }

            @Override
            public CharSequence getText(JSpinnerItem<File> file) {
                JSpanBuilder sb = new JSpanBuilder();
                File f = file.getContent();
                sb.appendWithLineBreak(f.getName(),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new StyleSpan(Typeface.BOLD));
                if (model.isTableExisting(file)) {
                    sb.appendWithLineBreak(getString(R.string.msg_overwite_table),
                            new ForegroundColorSpan(Color.RED),
                            new AbsoluteSizeSpan(rs.dimenSmall));
                }
                sb.append(JFileHelper.getFileSizeString(f),
                        new ForegroundColorSpan(rs.colorGray),
                        new AbsoluteSizeSpan(rs.dimenSmall));
                return sb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<File> file) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<File> file, String filter) {
                return true;
            }
        };

        dbAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_database, this.model.getDatabases(), spinnerConfig, false, false);
        sp_database.setAdapter(dbAdapter);
        // The first database is selected as a fallback, then replaced by the one whose file name
        // matches the last download of this layer, if it still exists.
        if(this.model.getDatabases().size() > 0) {
            sp_database.setSelectedObject(this.model.getDatabases().get(0));
            String lastDbFileName = this.model.getjMapLayer().getLastDownloadDbFile();
            if(!lastDbFileName.isEmpty()){
                for(JSpinnerItem<File> item : this.model.getDatabases()){
                    if(item.getContent().getName().equals(lastDbFileName)){
                        sp_database.setSelectedObject(item);
                        break;
                    }
                }
            }
        }

        this.tableFilter = this.model.getjMapLayer().getTableFilter();
        this.tableFilterList = this.tableFilter.getFilterList();
        tableFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), tableFilterList);
        sp_table_filter.setAdapter(tableFilterAdapter);
        // The checkbox state is restored from the layer's saved useFilter flag before the list is
        // checked for emptiness.
        this.sp_table_filter.setChecked(this.tableFilter.useFilter());

        // With no saved filters the checkbox is disabled and the menu hidden, since there is
        // nothing to apply, edit or delete.
        if(this.tableFilterList.size() == 0) {
            this.sp_table_filter.setCheckboxEnabled(false);
            this.sp_table_filter.showHideRightMenuItem(R.id.action_delete, false);
            this.sp_table_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            // The previously used filter is reselected by uuid; an empty uuid or no match leaves
            // the spinner's default selection.
            String currentQueryUID = this.tableFilter.getCurrentQueryUuid();
            if(!currentQueryUID.isEmpty()) {
                for (JSpinnerItem<JQuery> filter : this.tableFilterList) {
                    if (filter.getContent().getUuid().equals(currentQueryUID)) {
                        this.sp_table_filter.setSelectedObject(filter);
                        break;
                    }
                }
            }
            this.toggleSpinnerMenu(sp_table_filter);
        }
        // Changing the selection can switch between a null and a real item, so the menu visibility
        // is recomputed.
        this.sp_table_filter.setOnItemSelectListener((view, position, item) -> {
            this.toggleSpinnerMenu(sp_table_filter);
        });

        // The layer filter setup repeats the table filter steps above against the layer filter
        // objects.
        this.layerFilter = this.model.getjMapLayer().getLayerFilter();
        this.layerFilterList = this.layerFilter.getFilterList();
        layerFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), layerFilterList);
        sp_layer_filter.setAdapter(layerFilterAdapter);
        this.sp_layer_filter.setChecked(this.layerFilter.useFilter());

        if(this.layerFilterList.size() == 0) {
            this.sp_layer_filter.setCheckboxEnabled(false);
            this.sp_layer_filter.showHideRightMenuItem(R.id.action_delete, false);
            this.sp_layer_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            String currentQueryUID = this.layerFilter.getCurrentQueryUuid();
            if(!currentQueryUID.isEmpty()) {
                for (JSpinnerItem<JQuery> filter : this.layerFilterList) {
                    if (filter.getContent().getUuid().equals(currentQueryUID)) {
                        this.sp_layer_filter.setSelectedObject(filter);
                        break;
                    }
                }
            }
            this.toggleSpinnerMenu(sp_layer_filter);
        }
        this.sp_layer_filter.setOnItemSelectListener((view, position, item) -> {
            this.toggleSpinnerMenu(sp_layer_filter);
        });

        setToolbarSubtitle(this.model.getjMapLayer().getLayerName());
        // This dialog reuses the add-layer action menu, so the item for a new feature class is
        // hidden.
        showHideMenuItem(R.id.action_new_featureclass, false);
        showHideActionMenu(true);
        showLoading(false);
    }

    private void openConfirmDialog(JSpinnerItem<File> item){
        // When the table already exists in the chosen database the dialog is titled as an update
        // instead of a download.
        boolean updateLayer = this.model.isTableExisting(item);
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(updateLayer ? R.string.d_t_update_features : R.string.d_t_download_features);
        builder.setTitleSubtitle(this.model.getjMapLayer().getLayerName());
        // The count is cast to int for plural selection; for example a count of 1 picks the
        // singular form, any other count the plural form, with the full count still formatted into
        // the text.
        builder.setMessage(JApplication.instance.getResources().getQuantityString(R.plurals.d_m_download_number_of_features, (int)this.model.getFeatureCount(), this.model.getFeatureCount()));
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);


        AlertDialog dialog = builder.create();
        // The positive button gets its listener only after the dialog is shown, because getButton
        // returns the button only once the dialog exists on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                        JMapLayer jMapLayer = model.getjMapLayer();
                        // The chosen database name and both filter lists are stored on the layer
                        // so the next dialog for this layer preselects them.
                        jMapLayer.setLastDownloadDbFile(item.getContent().getName());
                        layerFilter.setFilterList(layerFilterList);
                        tableFilter.setFilterList(tableFilterList);
                        jMapLayer.setLayerFilter(layerFilter);
                        jMapLayer.setTableFilter(tableFilter);

                        // The notification returns a task id that ties the database row below to
                        // this notification.
                        String taskId = JNotificationHelper.getInstance().pushPendingLayerDownloadNotification(jMapLayer.getLegendName(), jMapLayer.getUrl(), (int)model.getFeatureCount());
                        DownloadDbHelper.getInstance().insertLayerDownload(60, taskId, item.getContent().getName(), model.getjMapLayer(), model.getCurrentFilter());

                        // The work request carries no input data of its own and waits until a
                        // network connection is available.
                        OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadLayerWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
                        WorkManager workManager = WorkManager.getInstance(JApplication.instance);
                        // With ExistingWorkPolicy.KEEP an unfinished job named LAYERDOWNLOAD stays
                        // in place and this new request is dropped.
                        workManager.beginUniqueWork("LAYERDOWNLOAD", ExistingWorkPolicy.KEEP, downloadWorkRequest).enqueue();

                        // Closes this dialog as well as the confirmation, since the download
                        // continues in WorkManager.
                        dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    private void openNewDbDialog(){
        final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null, false);
        final JEditText edittext = v.findViewById(R.id.myEditText);
        // The text field is set up for file input and used for the database name.
        edittext.setFileInput();
        edittext.setTitel(getString(R.string.v_t_database));

        builder.setTitle(R.string.d_t_create_database);
        builder.setView(v);
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton(R.string.b_ok, null);

        AlertDialog alertDialog = builder.create();
        // Not cancelable, so only the two buttons close the dialog.
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Overriding the button's click listener keeps the dialog open when the input is
                // rejected, letting the user correct the name.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String enteredString = edittext.getText().toString();
                        if (enteredString.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                        } else {
                            // All ".sqlite" and ".db" substrings are removed and ".sqlite"
                            // appended once: "roads.db" becomes "roads.sqlite", "roads.sqlite"
                            // stays "roads.sqlite", and "a.db.old" becomes "a.old.sqlite".
                            String fileName = enteredString.replace(".sqlite", "").replace(".db", "") + ".sqlite";
                            File newDatabase = new File(JApplication.instance.getExternalDbDirectory(), fileName);
                            // An existing file with the normalized name is refused so it is not
                            // replaced.
                            if (newDatabase.exists()) {
                                JToast.showToast(getString(R.string.t_database_placeholder_existing, fileName), false);
                            } else {
                                showLoading(true);
                                alertDialog.dismiss();
                                // The result arrives through the newDatabase observer, which ends
                                // the loading state and selects the file.
                                model.createDatabase(newDatabase);
                            }
                        }
                    }
                });

            }
        });

        alertDialog.show();
    }

    @Override
    public void onClick(View v, MenuItem menuItem) {
        // True for the table filter spinner; this becomes the flag value 1 that onFragmentResult
        // reads back.
        boolean tableFilter = v.getId() == R.id.sp_table_filter;
        // Registered before opening SqlFilterDialog so its result reaches onFragmentResult.
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);
        int itemID = menuItem.getItemId();
        if(itemID == R.id.action_new){
            // A null query opens the filter dialog for a new filter.
            SqlFilterDialog.getDialog(this.model.getjMapLayer(), 0, null, tableFilter ? 1 : 0)
                    .show(fragmentManager, SqlFilterDialog.class.getName());
        } else if(itemID == R.id.action_edit){
            // Edit is offered only when an item is selected, so getSelectedItem is expected to be
            // non-null here.
            JQuery currentFilter = (JQuery) (tableFilter ? this.sp_table_filter : this.sp_layer_filter).getSelectedItem().getContent();
            SqlFilterDialog.getDialog(this.model.getjMapLayer(), 0, currentFilter, tableFilter ? 1 : 0)
                    .show(fragmentManager, SqlFilterDialog.class.getName());
        } else if(itemID == R.id.action_delete){
            if(!tableFilter) {
                JSpinnerItem<JQuery> item = this.sp_layer_filter.getSelectedItem();
                // Removing from the shared list removes the item from the spinner and, on
                // confirmation, from the layer's saved filters.
                this.layerFilterList.remove(item);
                // An emptied list unchecks and disables the filter so no deleted query is applied;
                // otherwise the first remaining filter is selected.
                if(this.layerFilterList.size() == 0) {
                    this.sp_layer_filter.setChecked(false);
                    this.sp_layer_filter.setCheckboxEnabled(false);
                } else {
                    this.sp_layer_filter.setSelectedObject(this.layerFilterList.get(0));
                }
                this.toggleSpinnerMenu(sp_layer_filter);
            } else {
                JSpinnerItem<JQuery> item = this.sp_table_filter.getSelectedItem();
                this.tableFilterList.remove(item);
                if(this.tableFilterList.size() == 0) {
                    this.sp_table_filter.setChecked(false);
                    this.sp_table_filter.setCheckboxEnabled(false);
                } else {
                    this.sp_table_filter.setSelectedObject(this.tableFilterList.get(0));
                }
                this.toggleSpinnerMenu(sp_table_filter);
            }
        }
    }

    /**
     * While loading, back cancels the running work; otherwise back is the confirm action that
     * builds the filter and starts download preparation.
     */
    @Override
    protected void onCustomBackPressed() {
        if (loading) {
            model.cancelThreads();
            super.onCustomBackPressed();
        } else {
            // A database must be chosen before preparation, since its name is needed below.
            if (this.sp_database.getSelectedItem() == null) {
                JToast.showToast(R.string.t_select_database, false);
            } else {
                // Parts are joined with AND and each SQL filter wrapped in parentheses; with
                // extent "B", layer filter "a=1" and table filter "b=2" the result is "B AND (a=1)
                // AND (b=2)".
                StringBuilder filter = new StringBuilder();
                if(!this.model.getjMapLayer().getGeometryColumn().isEmpty() && this.cb_extent.isChecked()) {
                    filter.append(JMapSettings.getInstance().getLastBBoxString(model.getjMapLayer().getGeometryColumn()));
                }
                if (this.sp_layer_filter.isChecked()) {
                    if (filter.length() > 0) {
                        filter.append(" AND ");
                    }
                    filter.append("(" + ((JQuery) this.sp_layer_filter.getSelectedItem().getContent()).getQueryString() + ")");
                }
                if (this.sp_table_filter.isChecked()) {
                    if (filter.length() > 0) {
                        filter.append(" AND ");
                    }
                    filter.append("(" + ((JQuery) this.sp_table_filter.getSelectedItem().getContent()).getQueryString() + ")");
                }
                showLoading(true);
                // An empty filter is passed as null; the outcome arrives through the
                // downloadPrepared observer, which opens the confirmation dialog.
                model.prepareDownload(layerListModel, ((File) this.sp_database.getSelectedItem().getContent()).getName(), filter.length() == 0 ? null : filter.toString());
            }
        }
    }
}
