/*
 * Lets the user pick or create a local SQLite database, list its tables as layers, tick the ones
 * to add and hand them to the parent's layer list. onWorkspaceLoaded asks DbModel for the database
 * files, and its observers fill the spinner, preselecting the last used file. connect stores that
 * choice and asks the model for the file's capabilities; each result rebuilds OgcLayerAdapter,
 * whose checkboxes write selection into the JOgcLayer objects. On back, the model's save publishes
 * layersToAdd, which goes to LayerListModel before the dialog closes.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.DbModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddDbDialog extends JDialogFragment implements SearchView.OnQueryTextListener {

    /**
     * Shared by onWorkspaceLoaded and connect. It stays true until the first connect, which also
     * registers the ogcLayers observer. After that, a workspace load only reloads data sources.
     */
    private boolean firstLoad = true;

    /**
     * Owned by this fragment. layerListModel is scoped to the parent fragment, so layers added
     * here reach the list that opened the dialog.
     */
    private DbModel model;
    private LayerListModel layerListModel;

    private RecyclerView recyclerView;
    private CardView cv_search;
    private JSearchView sv_search;
    private JSpinner sp_datasource;

    /**
     * Rebuilt on every capabilities result and null before the first one, which onQueryTextChange
     * checks.
     */
    private OgcLayerAdapter ogcLayerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_addogclayer, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        cv_search = null;
        sv_search = null;
        sp_datasource = null;
        ogcLayerAdapter = null;
    }

    /**
     * The action menu starts hidden; the data source observer shows it with
     * showHideActionMenu(true) once the spinner is filled.
     */
    @Override
    protected void initViews(View fragmentView) {
        recyclerView = fragmentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = fragmentView.findViewById(R.id.cv_search);
        sv_search = fragmentView.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);

        sp_datasource = fragmentView.findViewById(R.id.sp_datasource);
        sp_datasource.setTitle(getString(R.string.v_t_database));

        initToolbar(R.string.d_t_add_layer, R.string.d_t_spatialite_database);
        initActionMenu(R.menu.dialog_adddblayer, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        if (firstLoad) {
            // When a fragment result arrives under this key, the selected database is connected
            // again so its table list is reloaded.
            fragmentManager.setFragmentResultListener("FEATURECLASS", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    if (sp_datasource.getSelectedItem() != null)
                        connect();
                }
            });

            // Set after createDatabase finishes. The item is added to the spinner and selected,
            // then reset to null so a later redelivery of the LiveData value does not add it
            // twice.
            model.newDatabase.observe(this, item -> {
                if (item != null) {
                    showLoading(false);
                    sp_datasource.getAdapter().addItem(item);
                    sp_datasource.setSelectedObject(item);
                    model.newDatabase.setValue(null);
                }
            });

            // Each emission replaces the spinner adapter. The first file is selected by default
            // and replaced by the entry whose text equals the saved name. For example, saved
            // "roads.sqlite" with items "a.sqlite" and "roads.sqlite" selects the second. An empty
            // list only shows a toast.
            model.datasources.observe(this, fileList -> {
                sp_datasource.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_database, fileList, false, false));
                if (fileList.size() == 0) {
                    JToast.showToast(R.string.t_no_data_sources_found, false);
                } else {
                    sp_datasource.setSelectedObject(fileList.get(0));
                    String lastDatabase = JMapSettings.getInstance().getLastDbDatasource();
                    if (!lastDatabase.isEmpty()) {
                        for (JSpinnerItem<File> item: fileList) {
                            if (lastDatabase.equals(item.getText())) {
                                sp_datasource.setSelectedObject(item);
                                break;
                            }
                        }
                    }
                }
                // The connect button is wired only once a list has arrived, so the spinner already
                // has an adapter; connect still returns when nothing is selected.
                getView().findViewById(R.id.bt_connect).setOnClickListener(view -> connect());
                showHideActionMenu(true);
                showLoading(false);
            });
        }

        // Runs on every workspace load, not only the first.
        model.loadDataSources();
    }

    /**
     * Every menu item, including unknown ones, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_new_db) {
            openNewDbDialog();
            return true;

        } else if (itemId == R.id.action_new_featureclass) {
            // Creating a table needs a selected database; the dialog receives the full file list
            // and the selected file.
            if (sp_datasource.getSelectedItem() == null)
                JToast.showToast(R.string.t_select_database, false);
            else
                CreateDbTableDialog.getDialog(model.datasources.getValue(), (File) sp_datasource.getSelectedItem().getContent()).show(fragmentManager, CreateDbTableDialog.class.getName());
            return true;

        } else if (itemId == R.id.action_cancel) {
            // Stops background work and leaves through the parent's back handling. This skips the
            // save path of onCustomBackPressed, so no layers are added.
            model.cancelThreads();
            super.onCustomBackPressed();
            return true;

        } else {
            return true;
        }
    }

    /**
     * AlertDialog to create a new (spatialite) database
     */
    private void openNewDbDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        final View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null, false);

        final JEditText editText = alertView.findViewById(R.id.myEditText);
        editText.setFileInput();
        editText.setTitel(getString(R.string.v_t_database));

        builder.setTitle(R.string.d_t_create_database);
        builder.setView(alertView);
        builder.setNegativeButton(R.string.b_cancel, null);
        // The positive button gets no listener here; onShow installs its own so a failed check
        // keeps the dialog open instead of dismissing it.
        builder.setPositiveButton(R.string.b_ok, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button save = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = editText.getText().toString();
                        if (name.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                        } else {
                            // Every ".sqlite" and ".db" in the name is removed before one
                            // ".sqlite" is appended: "roads.db" becomes "roads.sqlite", and
                            // "my.db.sqlite" becomes "my.sqlite".
                            name = name.replace(".sqlite", "").replace(".db", "");
                            name += ".sqlite";

                            File dbFile = new File(JApplication.instance.getExternalDbDirectory(), name);
                            // An existing file is rejected with a toast and the dialog stays open.
                            if (dbFile.exists()) {
                                JToast.showToast(getString(R.string.t_database_placeholder_existing, name), false);
                            } else {
                                // Loading stays visible until the newDatabase observer receives
                                // the created item.
                                showLoading(true);
                                alertDialog.dismiss();
                                model.createDatabase(dbFile);
                            }
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Connect to the selected Database
     */
    private void connect() {
        // Guards calls from the fragment result listener and the connect button when no database
        // is selected.
        if (sp_datasource.getSelectedItem() == null)
            return;

        File dbFile = (File) sp_datasource.getSelectedItem().getContent();
        // The stored file name is what onWorkspaceLoaded later compares with the spinner item
        // text.
        JMapSettings.getInstance().setLastDbDatasource(dbFile.getName());

        // The search card is hidden and cleared before new results; only a result with more than
        // three layers shows it again.
        cv_search.setVisibility(View.GONE);
        sv_search.clear();

        showLoading(true);

        if (firstLoad) {
            firstLoad = false;
            // Registered once; later connects only trigger loadCapabilities and reuse this
            // observer.
            model.ogcLayers.observe(this, result -> {
                if (result != null) {
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                        // On error an empty adapter replaces the old one, so tables of the
                        // previous database are not left on screen.
                        ogcLayerAdapter = new OgcLayerAdapter(new ArrayList<>());
                    } else {
                        List<JOgcLayer> layerList = (List<JOgcLayer>) result.getResultObject();
                        ogcLayerAdapter = new OgcLayerAdapter(layerList);
                        // Effectively requires four or more layers. The filter is created only
                        // here, and the search card stays hidden otherwise.
                        if (layerList.size() > 0 && layerList.size() > 3) {
                            cv_search.setVisibility(View.VISIBLE);
                            ogcLayerAdapter.createFilter();
                            // A query still present in the search view is applied to the new list.
                            if (!sv_search.getText().toString().isEmpty())
                                ogcLayerAdapter.getFilter().filter(sv_search.getText());
                        }
                    }
                    recyclerView.setAdapter(ogcLayerAdapter);
                }
                // Loading is hidden even when the result is null.
                showLoading(false);
            });
        }

        model.loadCapabilities(dbFile);
    }

    @Override
    protected void createModel() {
        // Scoped to the parent fragment so both fragments share the same LayerListModel instance.
        layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        model = new ViewModelProvider(this).get(DbModel.class);
    }

    private class OgcLayerViewHolder extends RecyclerView.ViewHolder {

        CheckBox cb_add;
        TextView tv_title;

        public OgcLayerViewHolder(View itemView) {
            super(itemView);
            cb_add = itemView.findViewById(R.id.cb_add);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * listFull holds the layers as received, and layerList is the copy shown and replaced by
     * filtering. Selection lives on the JOgcLayer objects, so ticks survive filtering.
     */
    private class OgcLayerAdapter extends RecyclerView.Adapter<OgcLayerViewHolder> implements Filterable {

        private final ResourceHelper rs = ResourceHelper.getInstance();

        private final List<JOgcLayer> listFull;
        private final List<JOgcLayer> layerList;

        private Filter filter;

        public OgcLayerAdapter(List<JOgcLayer> layerList) {
            this.listFull = layerList;
            this.layerList = new ArrayList<>(layerList);
        }

        private void createFilter() {
            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JOgcLayer> filteredList = new ArrayList<>();
                    // An empty or null query restores the full list.
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(listFull);
                    } else {
                        // Case-insensitive substring match on name or title, so "road" matches a
                        // layer named "Roads".
                        String filterPattern = constraint.toString().toLowerCase();
                        for (JOgcLayer jOgcLayer : listFull) {
                            if (jOgcLayer.getLayerName().toLowerCase().contains(filterPattern) || jOgcLayer.getLayerTitle().toLowerCase().contains(filterPattern)) {
                                filteredList.add(jOgcLayer);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread with the list built by performFiltering and replaces
                    // the shown rows in place.
                    layerList.clear();
                    layerList.addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public OgcLayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_ogclayer, parent, false);
            return new OgcLayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OgcLayerViewHolder holder, int position) {
            JOgcLayer ogcLayer = layerList.get(position);

            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.appendWithLineBreak(ogcLayer.getLayerName(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            // A layer without a geometry column shows only a no-geometry note. Otherwise it shows
            // the geometry type and the SRID, for example srid 4326 shows "EPSG:4326".
            if (ogcLayer.getGeometryColumn().isEmpty()) {
                spanBuilder.append(getString(R.string.Nogeometry), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
            } else {
                spanBuilder.appendWithLineBreak(ogcLayer.getGeometryType(), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
                spanBuilder.append("EPSG:" + ogcLayer.getSrid(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            holder.tv_title.setText(spanBuilder.build());

            // The listener is removed before setChecked so a recycled holder's old listener does
            // not write this state into the layer it showed before.
            holder.cb_add.setOnCheckedChangeListener(null);
            holder.cb_add.setChecked(ogcLayer.isSelected());
            holder.cb_add.setOnCheckedChangeListener((buttonView, isChecked) -> ogcLayer.setSelected(isChecked));
        }

        @Override
        public int getItemCount() {
            return layerList.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the search view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke. The search card is only visible when createFilter has run.
        if (ogcLayerAdapter != null)
            ogcLayerAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // Ignored while loading so a second press cannot start a second save.
        if (!loading) {
            model.cancelThreads();

            showLoading(true, R.string.message_saving);
            showHideActionMenu(false);

            // Registered before save is called. Only a non-null list is passed to layerListModel,
            // after which the dialog dismisses itself.
            model.layersToAdd.observe(this, new Observer<List<JSONObject>>() {
                @Override
                public void onChanged(List<JSONObject> list) {
                    if (list != null) {
                        layerListModel.addLayers(list);
                        dismiss();
                    }
                }
            });

            model.save();
        }
    }

}
