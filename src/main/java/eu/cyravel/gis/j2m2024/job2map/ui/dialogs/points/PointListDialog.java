/*
 * Lists the points of a job and task in a paged, swipeable list with search, sort, filter and
 * map-extent options. createModel builds the model from the JOB and TASK arguments.
 * onWorkspaceLoaded registers observers, creates the adapter and triggers the first load. Each
 * load passes the submitted search text and, optionally, the current map bounds to the model. When
 * its point list changes, loadPoints runs the adapter's in-memory text filter, which refills the
 * model's current list that the adapter reads. Deletions start from a swipe action and return
 * through the componenetDeleted observer.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.points.PointListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JPointViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * A point List dialog instance
 *
 */
public class PointListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    /**
     * Owns the fetched page of points (pointList) and the filtered list the adapter displays
     * (getCurrentList), plus the paging state.
     */
    private PointListModel model;
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private PointAdapter pointAdapter;
    private CardView cv_search;
    private boolean firstLoad = true;
    /**
     * lastQuery holds the live search text for the local adapter filter. lastFilter holds the
     * lower-cased text last submitted, which is sent to the model with each load.
     */
    private String lastQuery = "";
    private String lastFilter = "";
    /**
     * True after a non-empty search is submitted; it keeps the search card visible even when few
     * points come back.
     */
    private boolean filtered = false;

    /**
     * The job and task uuids are stored under "JOB" and "TASK" and read back in createModel, so
     * instances must be created here to have arguments.
     */
    public static PointListDialog getDialog(String jobUuid, String taskUuid){
        PointListDialog dialog = new PointListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("JOB", jobUuid);
        bundle.putString("TASK", taskUuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist,container,false);
    }

    @Override
    protected void clearViews() {
        // Drops the view references so that the view hierarchy is not held after teardown;
        // onQueryTextChange checks pointAdapter for null for this reason.
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        pointAdapter = null;
    }

    @Override
    protected void initViews(View view ) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager (new LinearLayoutManager(getActivity()));
        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        initToolbar(R.string.d_t_points);
        initActionMenu(R.menu.dialog_pointlist, false);
        // The extent menu item's checked state is restored from the persisted point settings.
        getMenuItem(R.id.action_extent).setChecked(JPointSettings.getInstance().useMapExtent());

    }

    @Override
    protected void onWorkspaceLoaded() {
        // The sort bottom sheet reports through the fragment result API; its result key is its
        // class name, which onFragmentResult matches.
        getParentFragmentManager().setFragmentResultListener(PointSortBottomDialog.class.getName(), this, this);

        // An error result from the job or task lookup closes the list.
        model.onJobTaskError.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if(result != null) {
                    if (result.isError()) {
                        dismiss();
                    }
                    // The value is reset to null once it has been handled, so LiveData does not
                    // replay the same error to a later observer; the observer skips this null.
                    model.onJobTaskError.setValue(null);
                }
            }
        });

        // Each new point list from the model is filtered locally and rendered, and only then is
        // the loading indicator removed.
        model.pointList.observe(this, new Observer<List<JPoint>>() {
            @Override
            public void onChanged(List<JPoint> points) {
                if(points != null) {
                    loadPoints();
                    showLoading(false);
                }
            }
        });

        // Reports a finished swipe deletion by clearing the loading indicator and asking the map
        // fragment to refresh.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer component) {
                if(component != null) {
                    showLoading(false);
                    getMapFragment().onSyncFinished();
                }
            }
        });
        // The adapter and its filter are created only after the workspace is loaded, because the
        // filter reads the model's point list.
        pointAdapter = new PointAdapter();
        pointAdapter.createFilter();
        recyclerView.setAdapter(pointAdapter);
        // The first load runs in the foreground, so the loading indicator shows until the list
        // arrives.
        loadData(false);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        // Any result from the sort dialog reloads the current page with the new order.
        if(requestKey.equals(PointSortBottomDialog.class.getName())) loadData(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(loading) return true;

        switch (item.getItemId()) {
            case R.id.action_back:
                // The page is never decremented below 1, but a reload happens either way.
                if(model.getPage() > 1) model.pageDown();
                loadData(false);
                return true;
            case R.id.action_forward:
                model.pageUp();
                loadData(false);
                return true;
            case R.id.action_filter:
                PointFilterDialog pointFilterDialog = new PointFilterDialog();
                pointFilterDialog.show(fragmentManager, PointFilterDialog.class.getName());
                return true;
            case R.id.action_point:
                hideShowAllDialogs(true);
                ((MapFragment)getParentFragment()).startPointCreationMode(null);
                return true;
            case R.id.action_sort:
                PointSortBottomDialog pointSortBottomDialog = new PointSortBottomDialog();
                pointSortBottomDialog.show(fragmentManager, PointSortBottomDialog.class.getName());
                return true;
            case R.id.action_extent:
                // Toggling the extent item persists the choice and restarts at the first page,
                // because the bounds change which points are fetched.
                item.setChecked(!item.isChecked());
                JPointSettings.getInstance().useMapExtent(item.isChecked());
                model.resetPage();
                loadData(false);
                return true;
            default:
                return false;
        }
    }

    private void loadPoints() {
        prepareListNavigation();
        // The local filter is re-applied with the live query, so a typed but unsubmitted search
        // still narrows a newly loaded page.
        pointAdapter.getFilter().filter(lastQuery);

        if(filtered) {
            cv_search.setVisibility(View.VISIBLE);
        } else {
            // Without a submitted search, the search card appears only for more than five points;
            // for example, 6 points show it and 3 hide it.
            if(model.pointList.getValue().size()>5) cv_search.setVisibility(View.VISIBLE);
            else cv_search.setVisibility(View.GONE);
        }
        setToolbarSubtitle(model.getSubTitle());
        // The action menu is revealed once, after the first list has loaded.
        if(firstLoad) {
            showHideActionMenu(true);
            firstLoad = false;
        }
        toggleFilterIndicator();
    }

    /**
     * Prepares the action bar navigation
     */
    private void prepareListNavigation(){
        // Back appears only past page 1, and forward appears only while the model reports more
        // points.
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    /**
     * Toggle filter indicator in toolbar
     */
    private void toggleFilterIndicator(){
        // The overflow icon turns accent when filters are active or the map extent limit is on;
        // the filter item's text turns accent only for active filters.
        if(JPointSettings.getInstance().isFiltered()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor(JPointSettings.getInstance().useMapExtent() ? R.color.colorAccent : android.R.color.white);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    @Override
    public void refresh(Object o) {
        // Restarts at the first page before reloading.
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        // The factory passes the job and task uuids from the arguments into the model; this
        // requires the arguments set by getDialog.
        model = new ViewModelProvider(this, new PointListModel.PointListModelFactory(
                getArguments().getString("JOB"),
                getArguments().getString("TASK")))
                .get(PointListModel.class);
    }

    /**
     * Triggers loading of the point list
     */
    public void loadData(boolean background){
        // A background load, as used after a sync, skips the loading indicator. Bounds are null
        // unless the map-extent setting is on.
        showLoading(!background);
        MapBounds bounds =  JPointSettings.getInstance().useMapExtent() ? getMapFragment().getCurrentMapBounds() : null;
        model.loadPointList(lastFilter, bounds);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(query.isEmpty()) {
            // Submitting an empty query clears the server-side filter and the local query.
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        }  else {
            // Marks the list as filtered and takes the filter from lastQuery, the text last passed
            // to onQueryTextChange, in lower case.
            filtered = true;
            lastFilter = lastQuery.toLowerCase();
        }
        model.resetPage();
        loadData(false);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke only re-filters the loaded page locally and closes any swiped-open rows;
        // no reload happens until the query is submitted.
        lastQuery = newText;
        if(pointAdapter!=null){
            pointAdapter.closeAllItems();
            pointAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void onFilterChanged(String field) {
        // Only the "JP", "PT" and "TSK" keys trigger a reload from page 1; any other field key is
        // ignored.
        switch (field) {
            case "JP":
            case "PT":
            case "TSK":
                model.resetPage();
                loadData(false);
                break;
        }
    }

    @Override
    public void onSyncFinished() {
        loadData(true);
    }

    private class PointAdapter extends RecyclerSwipeAdapter<JPointViewHolder> implements Filterable, ComponentDeleteDialog.JDeleteCallback {
        /**
         * Created by createFilter; getFilter returns null until that call.
         */
        private Filter filter;
        /**
         * Fixed when the adapter is built, and decides whether job and task fields take part in
         * the local search.
         */
        private final boolean useJob2Map;

        public PointAdapter(){
            useJob2Map = JWorkspace.getInstance().useJob2Map();
        }

        public void createFilter(){
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs off the UI thread and reads the model's current page of points.
                    List<JPoint>filteredList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        // A null or empty constraint keeps every point of the page.
                        filteredList.addAll(model.pointList.getValue());
                    } else {
                        // The match is a case-insensitive substring test on category, creator
                        // name, creator id and object id, and, in Job2Map workspaces only, on job
                        // name, task name and task type; for example, "pipe" matches category
                        // "Pipeline".
                        String searchText = constraint.toString().toLowerCase();
                        for (JPoint point : model.pointList.getValue()) {
                            if (point.getCategory().toLowerCase().contains(searchText)
                                    || point.getCreatedByName().toLowerCase().contains(searchText)
                                    || point.getCreatedBy().toLowerCase().contains(searchText)
                                    || point.getObjectId().toLowerCase().contains(searchText)
                                    || useJob2Map && (
                                    point.getJobName().toLowerCase().contains(searchText)
                                    || point.getTaskName().toLowerCase().contains(searchText)
                                    || point.getTaskType().toLowerCase().contains(searchText))
                                    ) {
                                filteredList.add(point);
                            }
                        }
                    }
                    FilterResults filteredResults = new FilterResults();
                    filteredResults.values = filteredList;
                    return filteredResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The model's current list is replaced in place, since getItemCount and
                    // onBindViewHolder read from it.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<JPoint>) results.values);
                    PointAdapter.this.notifyDataSetChanged();

                }
            };
        }
        @NonNull
        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public JPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new JPointViewHolder(getLayoutInflater().inflate(R.layout.item_point_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(JPointViewHolder holder, int position) {
            final JPoint point = model.getCurrentList().get(position);
            JPointViewHolder.fillHolder(holder,point);

            // define main click
            holder.cv_item.setOnClickListener(view -> openPointInfoDialog(point.getUuid()));

            // define long click
            holder.cv_item.setOnLongClickListener(view -> {
                // A long press flashes the point's feature instead of opening its info dialog.
                flashFeature(point);
                return true;
            });

            // disable swipe menu and assign empty click in case it is not editable
            if(point.isEditable()){
                // Editable points get the swipe delete action. Non-editable ones disable swiping
                // and clear the listener, because recycled holders could otherwise keep an earlier
                // point's delete action.
                holder.swipeLayout.setSwipeEnabled(true);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The swiped row is closed before the confirmation dialog opens, with this
                        // adapter as the delete callback.
                        closeItem(position);
                        openDeleteDialog(point, PointAdapter.this);
                    }
                });

            } else {
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
            }

            // Lets the swipe item manager restore the open or closed state of the row bound at
            // this position.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getCurrentList().size();
        }

        @Override
        public void deleteConfirmed(JComponent component){
            // The loading indicator is cleared by the componenetDeleted observer once the model
            // reports the deletion.
            showLoading(true);
            model.deleteComponent(component);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }
}
