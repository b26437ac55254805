/*
 * Lets the user pick a WMS data source, connect to it, and browse, search, sort and tick the
 * layers it offers. Chosen layers are handed to the parent's layer list when the dialog is closed
 * with back. createModel gets the shared and dialog-scoped view models, and initViews binds the
 * widgets. onWorkspaceLoaded registers the LiveData observers, then requests the data sources. The
 * connect button loads the capabilities, and their result runs the filter that fills the displayed
 * list. Back press saves, and the layersToAdd observer passes the result to LayerListModel and
 * dismisses.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.WmsModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.BaselayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AddWmsDialog
      extends JDialogFragment
      implements SearchView.OnQueryTextListener {

  private final boolean firstLoad = true;
  private RecyclerView recyclerView;
  private CardView cv_search;
  private JSearchView sv_search;
  private JSpinner sp_datasource;
  private WmsModel model;
  private LayerListModel layerListModel;
  private OgcLayerAdapter ogcLayerAdapter;

  /**
   * Returns true for every item. Cancel stops the model's threads and calls the superclass back
   * handling directly, which skips this class's onCustomBackPressed and so its save step. Sort
   * opens the bottom sheet, whose result comes back through onFragmentResult.
   */
  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_cancel) {
      model.cancelThreads();
      super.onCustomBackPressed();
    } else if (id == R.id.action_sort) {
      OgcLayerSortBottomDialog bottomSheet = OgcLayerSortBottomDialog.getDialog("WMS");
      bottomSheet.show(fragmentManager, OgcLayerSortBottomDialog.class.getName());
    }
    return true;
  }

  /**
   * Drops view references. This is why onQueryTextChange checks the adapter for null before
   * filtering.
   */
  @Override
  protected void clearViews() {
    recyclerView = null;
    cv_search = null;
    sv_search = null;
    sp_datasource = null;
    ogcLayerAdapter = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_addogclayer, container, false);
  }

  @Override
  protected void initViews(@NonNull View view) {
    recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    cv_search = view.findViewById(R.id.cv_search);
    sv_search = view.findViewById(R.id.sv_search);
    sv_search.setOnQueryTextListener(this);

    sp_datasource = view.findViewById(R.id.sp_datasource);

    initToolbar(R.string.d_t_add_layer, R.string.sp_i_web_map_service);
    initActionMenu(R.menu.menu_add_ogc_white, false);
    // Sort stays hidden until loadList sees at least one layer.
    showHideMenuItem(R.id.action_sort, false);
  }

  @Override
  protected void onWorkspaceLoaded() {

    // Sort results are keyed by the sort dialog's class name, the same key onFragmentResult
    // checks.
    getParentFragmentManager().setFragmentResultListener(OgcLayerSortBottomDialog.class.getName(), this, this);

    observeToastMessage(model);

    // Each result is handled once and then reset to null, so a re-delivered value (for example,
    // after the observer is attached again) is skipped by the null check.
    model.ogcLayers.observe(this, result -> {
      if (result != null) {
        if (result.isError()) {
          JToast.showToast(result.getFullErrorMessage(), false);
        } else {
          loadList();
        }
        showLoading(false);
        model.ogcLayers.setValue(null);
      }
    });

    // Consumed the same way as ogcLayers, by resetting to false after refreshing the rows.
    model.onSortDone.observe(this, done -> {
      if (done) {
        if (ogcLayerAdapter != null) {
          ogcLayerAdapter.notifyDataSetChanged();
        }
        showLoading(false);
        model.onSortDone.setValue(false);
      }
    });

    model.datasources.observe(this, data -> {
      // With no data sources the dialog cannot connect to anything, so it closes.
      if (data.size() == 0) {
        JToast.showToast(R.string.t_no_data_sources_found, false);
        dismiss();
      } else {
        sp_datasource.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_data_source, data, false, false));
        // Defaults to the first source, then switches to the one whose d_uuid matches the uuid
        // saved by connect(), if any.
        sp_datasource.setSelectedObject(data.get(0));
        String lastDatasourceUuid = JMapSettings.getInstance().getLastWmsDatasource();

        if (!lastDatasourceUuid.isEmpty()) {
          for (JSpinnerItem<HashMap<String, String>> item : data) {
            if (lastDatasourceUuid.equals(item.getContent().get("d_uuid"))) {
              sp_datasource.setSelectedObject(item);
              break;
            }
          }
        }

        // The connect button is wired only once data sources exist.
        View connect = getView().findViewById(R.id.bt_connect);
        connect.setOnClickListener(v -> connect());
        showHideActionMenu(true);
        showLoading(false);
      }
    });

    // createFilter must run before any getFilter call, or loadList and onQueryTextChange would get
    // null.
    ogcLayerAdapter = new OgcLayerAdapter();
    ogcLayerAdapter.createFilter();
    recyclerView.setAdapter(ogcLayerAdapter);

    // Requested after the observers above are registered, so the data source result has a
    // listener.
    model.loadDataSources();
  }

  /**
   * Filtering with an empty constraint copies the full list into the displayed list. The size
   * checks read the full list, not the filtered one. With 6 layers the search card appears; with 5
   * it stays hidden.
   */
  private void loadList() {
    ogcLayerAdapter.getFilter().filter("");
    if (model.getFullList().size() > 0) {
      showHideMenuItem(R.id.action_sort, true);
      if (model.getFullList().size() > 5) {
        cv_search.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
    // Shows the spinner while sorting; the onSortDone observer refreshes the rows and hides it.
    if (requestKey.equals(OgcLayerSortBottomDialog.class.getName())) {
      showLoading(true);
      model.doSort();
    }
  }

  private void connect() {
    // Remembers the chosen source so the next opening preselects it.
    HashMap<String, String> datasource = (HashMap<String, String>) sp_datasource.getSelectedItem().getContent();
    JMapSettings.getInstance().setLastWmsDatasource(datasource.get("d_uuid"));

    // Clears the previous connection's search and rows before the new capabilities arrive, so
    // stale layers are not shown or sortable.
    cv_search.setVisibility(View.GONE);
    sv_search.clear();
    model.resetList();
    ogcLayerAdapter.notifyDataSetChanged();
    showHideMenuItem(R.id.action_sort, false);
    showLoading(true);
    // back press still saves while the capabilities are loading
    loading = false;
    model.loadCapabilities(datasource);
  }

  @Override
  protected void createModel() {
    // LayerListModel is scoped to the parent fragment so added layers reach it. WmsModel is scoped
    // to this dialog.
    layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
    model = new ViewModelProvider(this).get(WmsModel.class);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  /**
   * Filters on every keystroke. Returning false leaves the SearchView's default handling in place.
   */
  @Override
  public boolean onQueryTextChange(String newText) {
    if (ogcLayerAdapter != null) {
      ogcLayerAdapter.getFilter().filter(newText);
    }
    return false;
  }

  @Override
  protected void onCustomBackPressed() {
    // While loading is true, back press does nothing.
    if (!loading) {
      model.cancelThreads();
      showLoading(true, R.string.message_saving);
      showHideActionMenu(false);

      // Observed before save() is called so the resulting layers are not missed.
      model.layersToAdd.observe(this, layers -> {
        if (layers != null) {
          layerListModel.addLayers(layers);
          dismiss();
        }
      });

      // The save type depends on which list fragment hosts this dialog.
      boolean saveBaselayer = getParentFragment() instanceof BaselayerListFragment;
      model.save(saveBaselayer);
    }
  }

  private class OgcLayerViewHolder
        extends RecyclerView.ViewHolder {

    CheckBox cb_add;
    TextView tv_title;

    public OgcLayerViewHolder(View v) {
      super(v);
      cb_add = v.findViewById(R.id.cb_add);
      tv_title = v.findViewById(R.id.tv_title);
    }
  }

  /**
   * Holds no rows of its own; it shows model.getLayerList(), whose contents the filter replaces.
   */
  private class OgcLayerAdapter
        extends RecyclerView.Adapter<OgcLayerViewHolder>
        implements Filterable {

    private final ResourceHelper rs;
    private Filter filter;

    public OgcLayerAdapter() {
      rs = ResourceHelper.getInstance();
    }

    private void createFilter() {
      filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          // Builds a new list instead of touching the model's list here, because Filter runs
          // performFiltering off the main thread. The match is case-insensitive on name or title,
          // so the pattern "road" matches the title "Roads".
          List<JOgcLayer> filteredList = new ArrayList<>();

          if (constraint == null || constraint.length() == 0) {
            filteredList.addAll(model.getFullList());
          } else {
            String filterPattern = constraint.toString().toLowerCase();

            for (JOgcLayer layer : model.getFullList()) {
              if (layer.getLayerName().toLowerCase().contains(filterPattern) || layer.getLayerTitle().toLowerCase().contains(filterPattern)) {
                filteredList.add(layer);
              }
            }
          }
          FilterResults filterResults = new FilterResults();
          filterResults.values = filteredList;
          return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // publishResults runs on the main thread, so the shared displayed list is changed only
          // there, just before notifying.
          model.getLayerList().clear();
          model.getLayerList().addAll((Collection<? extends JOgcLayer>) results.values);
          notifyDataSetChanged();
        }
      };
    }

    @NonNull
    @Override
    public OgcLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View v = getActivity().getLayoutInflater().inflate(R.layout.item_ogclayer, parent, false);
      return new OgcLayerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull OgcLayerViewHolder holder, int position) {
      JOgcLayer layer = model.getLayerList().get(position);
      JSpanBuilder builder = new JSpanBuilder();

      // Shows the title in bold primary colour, the name small below it, and the abstract on its
      // own line only when it is non-empty.
      builder.appendWithLineBreak(layer.getLayerTitle(),
                                  new ForegroundColorSpan(rs.colorPrimary),
                                  new StyleSpan(Typeface.BOLD));

      builder.append(layer.getLayerName(),
                     new ForegroundColorSpan(rs.colorBlack),
                     new AbsoluteSizeSpan(rs.dimenSmall));

      if (!layer.getLayerAbstract().isEmpty()) {
        builder.appendWithLineBreak("");
        builder.append(layer.getLayerAbstract(),
                       new ForegroundColorSpan(rs.colorGray),
                       new AbsoluteSizeSpan(rs.dimenSmall));
      }

      holder.tv_title.setText(builder.build());
      // Removes the recycled holder's old listener first. Otherwise setChecked would write this
      // layer's state into the layer previously bound to the holder.
      holder.cb_add.setOnCheckedChangeListener(null);
      holder.cb_add.setChecked(layer.isSelected());
      holder.cb_add.setOnCheckedChangeListener(((buttonView, isChecked) -> {
        // Selection is kept on the layer object, so it survives filtering and view recycling.
        layer.setSelected(isChecked);
      }));
    }

    @Override
    public int getItemCount() {
      return model.getLayerList().size();
    }

    @Override
    public Filter getFilter() {
      return filter;
    }

  }
}
