/*
 * Shows one job's tasks as a paged, searchable list in a dialog, loaded through TaskListModel and
 * optionally limited to the current map extent. onWorkspaceLoaded registers LiveData observers,
 * builds the adapter and calls loadData. Each non-null taskList value triggers loadTasks, which
 * reruns the adapter's Filter with the typed text to rebuild the model's current list that the
 * adapter draws. Search works in two stages: typing filters the loaded page locally, while
 * submitting sends lowercase text to the model and reloads from the first page. Sort, extent and
 * filter state live in the shared JTaskSettings singleton, and sort changes arrive as fragment
 * results from TaskSortBottomDialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.tasks.TaskListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTaskViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;

import java.util.ArrayList;
import java.util.List;

public class TaskListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    /**
     * Holds the loaded task LiveData, the current displayed list, the page counter, and the error
     * and deletion events.
     */
    private TaskListModel model;

    /**
     * Created in onWorkspaceLoaded and nulled in clearViews, so onQueryTextChange checks it before
     * use.
     */
    private TaskAdapter taskAdapter;
    private RecyclerView recyclerView;

    private CardView cv_search;
    private JSearchView sv_search;

    /**
     * Lets the first completed load reveal the action menu and the create item exactly once.
     */
    private boolean firstLoad = true;

    /**
     * lastQuery is the latest typed text and is reapplied locally after each load; lastFilter is
     * the lowercase submitted text sent to the model; filtered keeps the search card visible.
     */
    private String lastQuery = "";
    private String lastFilter = "";
    private boolean filtered = false;

    /**
     * The job uuid is stored under "JOB", the key createModel reads to build the model factory.
     */
    public static TaskListDialog getDialog(String jobUuid) {
        TaskListDialog result = new TaskListDialog();
        Bundle args = new Bundle();
        args.putString("JOB", jobUuid);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        taskAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);

        initToolbar(R.string.d_t_tasks);
        initActionMenu(R.menu.dialog_tasklist, false);

        // The checkbox starts from the persisted extent setting.
        getMenuItem(R.id.action_extent).setChecked(JTaskSettings.getInstance().useMapExtent());
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The key matches the one notifySort in the sort sheet uses, so each sort change reloads
        // the list.
        fragmentManager.setFragmentResultListener(TaskSortBottomDialog.class.getName(),this, this);
        // Dismisses on an error result, then resets the value to null so the same result is not
        // handled twice; the null check skips that reset value.
        model.onJobTaskError.observe(this, result ->{
            if (result!=null){
                if (result.isError()) {
                    dismiss();
                }
                model.onJobTaskError.setValue(null);
            }
        });
        // Signals the end of a delete started in deleteConfirmed: hides the loading indicator and
        // lets the map fragment refresh.
        model.componenetDeleted.observe(this, componentContainer -> {
            if (componentContainer!=null){
                showLoading(false);
                getMapFragment().onSyncFinished();
            }
        });

        model.taskList.observe(this, jLayers -> {
            if (jLayers!=null){
                loadTasks();
                showLoading(false);
            }
        });

        // The adapter and its filter must exist before loadData, because loadTasks calls
        // getFilter, which returns null until createFilter runs.
        taskAdapter = new TaskAdapter();
        taskAdapter.createFilter();
        recyclerView.setAdapter(taskAdapter);

        loadData(false);

    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(TaskSortBottomDialog.class.getName())) {
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu clicks are consumed while a load is running, so loads cannot overlap.
        if (loading) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_back:{
                int curPage = model.getPage();
                // Page 1 is the lower bound; the list reloads even when the page does not change.
                if (curPage>1){
                    model.pageDown();
                }
                loadData(false);
                return true;
            }
            case R.id.action_forward:{
                model.pageUp();
                loadData(false);
                return true;
            }
            case R.id.action_filter:
                TaskFilterDialog filterDialog = new TaskFilterDialog();
                filterDialog.show(fragmentManager, TaskFilterDialog.class.getName());
                return true;
            case R.id.action_sort:
                TaskSortBottomDialog sortBottomDialog = new TaskSortBottomDialog();
                sortBottomDialog.show(fragmentManager, ImageSortBottomDialog.class.getName());
                return true;
            case R.id.action_task:
                hideShowAllDialogs(true);
                // Assumes the parent fragment is a MapFragment; dialogs are hidden so the map is
                // usable for drawing.
                MapFragment mapFragment = (MapFragment) getParentFragment();
                mapFragment.startTaskCreationMode(null);
                return true;
            case R.id.action_extent:
                // Flips and persists the extent setting, then restarts at page 1 because the
                // result set changes.
                item.setChecked(!item.isChecked());
                JTaskSettings.getInstance().useMapExtent(item.isChecked());
                model.resetPage();
                loadData(false);
                return true;
            default:
                return false;
        }
    }

    
    private void loadTasks() {
        prepareListNavigation();

        // Filtering runs asynchronously; publishResults later replaces the current list and
        // redraws.
        taskAdapter.getFilter().filter(lastQuery);

        // The card shows while a submitted search is active or when there are more than five
        // tasks. For example, six tasks show it, while five hide it unless a search was submitted.
        if (filtered){
            cv_search.setVisibility(View.VISIBLE);
        }
        else if (model.taskList.getValue().size()>5){
            cv_search.setVisibility(View.VISIBLE);
        }
        else{
            cv_search.setVisibility(View.GONE);
        }

        setToolbarSubtitle(model.getSubTitle());

        // The create-task item appears only when the workspace has a job uuid.
        if (firstLoad) {
            if (JWorkspace.getInstance().getJobUuid()!=null){
                showHideMenuItem(R.id.action_task, true);
            }
            showHideActionMenu(true);
            firstLoad = false;
        }
        toggleFilterIndicator();
    }

    private void prepareListNavigation(){
        int curPage = model.getPage();
        // Back is offered from page 2 on; forward depends on the model reporting more results.
        showHideMenuItem(R.id.action_back, curPage>1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator() {
        if (JTaskSettings.getInstance().isFiltered()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            // When no filter is set, the overflow icon still turns accent-coloured if the map
            // extent limit is on.
            int originColor = JTaskSettings.getInstance().useMapExtent() ? R.color.colorAccent : android.R.color.white;
            setOverFlowIconColor(originColor);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    @Override
    public void refresh(Object object) {
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        TaskListModel.TaskListModelFactory factory = new TaskListModel.TaskListModelFactory(getArguments().getString("JOB"));
        model = new ViewModelProvider(this, factory).get(TaskListModel.class);
    }

    public void loadData(boolean isSilent) {
        // A silent load (isSilent true) skips the loading indicator; onSyncFinished uses it.
        showLoading(!isSilent);
        MapBounds extent = null;
        // The extent is read from the map only when the setting is on; otherwise null is passed.
        if (JTaskSettings.getInstance().useMapExtent()){
            MapFragment mapFragment = getMapFragment();
            extent = mapFragment.getCurrentMapBounds();
        }
        model.loadTaskList(lastFilter, extent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit clears both the server filter and the typed text. A non-empty submit
        // lowercases lastQuery, the text last delivered by onQueryTextChange.
        if (query.isEmpty()) {
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        }
        else {
            filtered = true;
            lastFilter = lastQuery.toLowerCase();
        }
        // A new filter always restarts paging at page 1.
        model.resetPage();
        loadData(false);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters only the currently loaded page and closes open swipe rows, since row positions
        // change.
        lastQuery = newText;
        if (taskAdapter!=null){
            taskAdapter.closeAllItems();
            taskAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void onFilterChanged(String filterType) {
        // Only the "JP" and "TSK" filter types trigger a reload from page 1; other types are
        // ignored.
        switch (filterType) {
            case "JP":
            case "TSK": {
                model.resetPage();
                loadData(false);
                break;
            }
        }
    }

    @Override
    public void onSyncFinished() {
        loadData(true);
    }

    private class TaskAdapter extends RecyclerSwipeAdapter<JTaskViewHolder> implements Filterable, ComponentDeleteDialog.JDeleteCallback {

        private Filter filter;
        public TaskAdapter(){
            super();
        }
        public void createFilter() {
            filter= new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JTask> tasks = new ArrayList<>();
                    // A null or empty constraint copies the whole loaded list.
                    if (constraint==null || constraint.length()==0){
                        tasks.addAll(model.taskList.getValue());
                    }
                    else{
                        // Case-insensitive substring match over ten task fields; for example,
                        // "pipe" keeps a task named "Pipe check" or one whose job topic contains
                        // "pipe".
                        String filterString = constraint.toString().toLowerCase();
                        for (JTask task : model.taskList.getValue()) {
                            if (task.getName().toLowerCase().contains(filterString) ||
                                    task.getResponsibilityName().toLowerCase().contains(filterString) ||
                                    task.getResponsibility().toLowerCase().contains(filterString) ||
                                    task.getCreatedByName().toLowerCase().contains(filterString) ||
                                    task.getCreatedBy().toLowerCase().contains(filterString) ||
                                    task.getObjectId().toLowerCase().contains(filterString) ||
                                    task.getType().toLowerCase().contains(filterString) ||
                                    task.getDescription().toLowerCase().contains(filterString) ||
                                    task.getJobName().toLowerCase().contains(filterString) ||
                                    task.getJobTopic().toLowerCase().contains(filterString)){
                                tasks.add(task);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = tasks;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the model's current list in place; onBindViewHolder and
                    // getItemCount both read from it.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<JTask>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        public Filter getFilter(){
            return filter;
        }

        @NonNull
        @Override
        public JTaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view_item = getLayoutInflater().inflate(R.layout.item_task_reveal, parent, false);
            return new JTaskViewHolder(view_item);
        }

        @Override
        public void onBindViewHolder(@NonNull JTaskViewHolder holder, final int position) {
            // Listeners are reassigned on every bind because recycled holders carry the previous
            // task's handlers.
            JTask task = model.getCurrentList().get(position);
            JTaskViewHolder.fillHolder(holder, task);
            holder.cv_item.setOnClickListener(v -> {
                openTaskInfoDialog(task.getUuid());
            });
            holder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press flashes the task on the map only if it has geometry; otherwise
                    // a toast is shown.
                    if (task.hasGeometry()){
                        flashFeature(task);
                    }
                    else{
                        JToast.showToast(R.string.t_task_has_no_geometry, false);
                    }
                    return true;
                }
            });
            // Only editable tasks can be swiped to delete; clearing the listener in the else
            // branch keeps a recycled row from reusing a previous delete action.
            if (task.isEditable()) {
                holder.swipeLayout.setSwipeEnabled(true);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The swipe row is closed before the confirmation dialog opens.
                        closeItem(position);
                        openDeleteDialog(task, TaskAdapter.this);
                    }
                });
            }
            else {
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
            }
            // Registers the row with the swipe item manager, which restores each position's open
            // or closed state.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getCurrentList().size();
        }

        @Override
        public void deleteConfirmed(JComponent component) {
            // The loading indicator stays on until the componenetDeleted observer hides it.
            showLoading(true);
            model.deleteComponent(component);
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.swipe_layout;
        }

    }
}
