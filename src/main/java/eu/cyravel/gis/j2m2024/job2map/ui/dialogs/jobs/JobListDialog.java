/*
 * Lists a page of jobs, with local text search, paging, map-extent limiting, sorting and
 * filtering. The model holds two lists: jobList, the page loaded for the current filter and
 * bounds, and currentList, the subset the adapter shows after the local text filter. loadData asks
 * the model for a page, and each jobList emission runs loadJobs. loadJobs refreshes the paging
 * buttons, reapplies the typed query to fill currentList, and updates the search card and the
 * filter indicator. Typing filters locally; submitting, sort results, filter events and toggling
 * the extent reset or keep the page and reload.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs;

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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.jobs.JobListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JJobViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists jobs with search, paging, sorting and filtering
 */
public class JobListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {
    private JobListModel model;
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private JobAdapter jobAdapter;
    private boolean firstLoad = true;
    /**
     * The text currently in the search view, reapplied as the local filter after each page load.
     */
    private String lastQuery = "";
    /**
     * The lowercase filter sent to the model with every loadData; it stays empty until a non-empty
     * search is submitted.
     */
    private String lastFilter = "";
    private CardView cv_search;
    /**
     * Set after a non-empty submit; keeps the search card visible even when the page holds few
     * jobs.
     */
    private boolean filtered = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.dialog_componentlist, viewGroup, false);
    }

    @Override
    protected void clearViews() {
        // Nulls the view references; onQueryTextChange checks the adapter for null because of
        // this.
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        jobAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        initToolbar(R.string.d_t_jobs);
        initActionMenu(R.menu.dialog_joblist, false);
        // Restores the extent check state from the saved settings.
        getMenuItem(R.id.action_extent).setChecked(JJobSettings.getInstance().useMapExtent());
    }

    protected void onWorkspaceLoaded() {
        // The sort dialog reports through a fragment result keyed by its class name, handled in
        // onFragmentResult.
        fragmentManager.setFragmentResultListener(JobSortBottomDialog.class.getName(), this, this);
        model.jobList.observe(this, new Observer<List<JJob>>() {
            @Override
            public void onChanged(List<JJob> jJobs) {
                // Null list values are ignored, so loading stays visible until a real list
                // arrives.
                if(jJobs != null){
                    loadJobs();
                    showLoading(false);
                }
            }
        });

        // The adapter's delete callback only starts the deletion; this observer ends the loading
        // state and lets the map fragment reload.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer jComponentContainer) {
                if(jComponentContainer != null){
                    showLoading(false);
                    getMapFragment().onSyncFinished();
                }
            }
        });
        jobAdapter = new JobAdapter();
        // The filter must exist before any query is applied, because getFilter returns the field
        // as it is and stays null until createFilter runs.
        jobAdapter.createFilter();
        recyclerView.setAdapter(jobAdapter);

        loadData(false);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        if(requestKey.equals(JobSortBottomDialog.class.getName())){
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(loading){
            return true;
        }
        int idx = item.getItemId();
        if (idx == R.id.action_back){
            // Going back never drops below page 1, but the list is reloaded either way.
            if(model.getPage() > 1) {
                model.pageDown();
            }
            loadData(false);
            return true;
        }else if (idx == R.id.action_extent) {
            // Flips and stores the extent setting, then restarts at page 1, since the previous
            // page count no longer applies.
            item.setChecked(!item.isChecked());
            JJobSettings.getInstance().useMapExtent(item.isChecked());
            model.resetPage();
            loadData(false);
            return true;
        }else if (idx == R.id.action_filter){
            new JobFilterDialog().show(fragmentManager, JobFilterDialog.class.getName());
            return true;
        }else if (idx == R.id.action_forward){
            // No bound check is needed here, because prepareListNavigation hides forward when the
            // model reports no more pages.
            model.pageUp();
            loadData(false);
            return true;
        }else if (idx == R.id.action_job){
            hideShowAllDialogs(true);
            ((MapFragment)getParentFragment()).startJobCreationMode(null);
            return true;
        }else if (idx == R.id.action_sort){
            new JobSortBottomDialog().show(fragmentManager, JobSortBottomDialog.class.getName());
            return true;
        }

        return false;
    }

    private void loadJobs(){
        prepareListNavigation();
        // Android's Filter runs the filtering on a worker thread and publishes on the UI thread,
        // so currentList changes after this returns.
        jobAdapter.getFilter().filter(lastQuery);
        if(filtered){
            cv_search.setVisibility(View.VISIBLE);
        }else if (model.jobList.getValue().size() > 5) {
            cv_search.setVisibility(View.VISIBLE);
        }else {
            cv_search.setVisibility(View.GONE);
        }
        // The action menu becomes visible only after the first list arrives.
        if (firstLoad){
            showHideActionMenu(true);
            firstLoad = false;
        }
        toggleFilterIndicator();
    }

    private void prepareListNavigation(){
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator(){
        // Active filter settings tint both the overflow icon and the filter item. Otherwise the
        // overflow is tinted only when the map extent limits the list.
        if(JJobSettings.getInstance().isFiltered()){
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        }else {
            setOverFlowIconColor(JJobSettings.getInstance().useMapExtent() ? R.color.colorAccent : android.R.color.white);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    public void refresh(Object object){
        model.resetPage();
        loadData(false);
    }

    protected void createModel(){
        model = new ViewModelProvider(this).get(JobListModel.class);
    }

    /**
     * A silent load skips the spinner. Bounds are null when the extent setting is off, so the
     * model is not limited to the visible map.
     */
    public void loadData(boolean isSilent) {
        showLoading(!isSilent);
        MapBounds bounds = JJobSettings.getInstance().useMapExtent() ? getMapFragment().getCurrentMapBounds() : null;
        model.loadJobList(lastFilter, bounds);
    }

    public boolean onQueryTextSubmit(String s) {
        // Submitting an empty query clears both the submitted filter and the local query.
        if(s.isEmpty()){
            filtered =  false;
            lastFilter = "";
            lastQuery = s;
        }else {
            filtered = true;
            lastFilter = lastQuery.toLowerCase();
        }
        model.resetPage();
        loadData(false);
        // Returning false lets the SearchView carry out its default submit handling.
        return false;
    }

    public boolean onQueryTextChange(String s) {
        // Each keystroke filters the loaded page locally without a reload. Open swipe rows are
        // closed first, because their positions change.
        lastQuery = s;

        if(jobAdapter != null) {
            jobAdapter.closeAllItems();
            jobAdapter.getFilter().filter(s);
        }
        return false;
    }

    public void onFilterChanged(String event) {
        switch (event){
            // Only the "JP" event restarts paging and reloads; any other event is ignored.
            case "JP":
                model.resetPage();
                loadData(false);
                break;
        }
    }

    public void onSyncFinished() {
        // Reloads silently, keeping the current page.
        loadData(true);
    }

    /**
     * Binds rows from currentList, and for editable jobs offers swipe-to-delete that goes through
     * the delete dialog back to this adapter.
     */
    private class JobAdapter extends RecyclerSwipeAdapter<JJobViewHolder> implements Filterable, ComponentDeleteDialog.JDeleteCallback{

        private Filter filter;

        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JJob> filterList = new ArrayList<>();
                    // An empty or null query copies the whole loaded page.
                    if(constraint == null || constraint.length() == 0){
                        filterList.addAll(model.jobList.getValue());
                    }else {
                        // A case-insensitive substring match across nine job fields, so "ab" keeps
                        // a job whose topic is "Abc".
                        String filterPattern = constraint.toString().toLowerCase();
                        for (JJob job : model.jobList.getValue()){
                            if(job.getName().toLowerCase().contains(filterPattern)
                            || job.getResponsibilityName().toLowerCase().contains(filterPattern)
                            || job.getResponsibility().toLowerCase().contains(filterPattern)
                            || job.getInfo().toLowerCase().contains(filterPattern)
                            || job.getCreatedByName().toLowerCase().contains(filterPattern)
                            || job.getCreatedBy().toLowerCase().contains(filterPattern)
                            || job.getObjectId().toLowerCase().contains(filterPattern)
                            || job.getTopic().toLowerCase().contains(filterPattern)
                            || job.getDescription().toLowerCase().contains(filterPattern)){
                                filterList.add(job);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filterList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The contents of currentList are replaced in place, then every row is
                    // redrawn.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<JJob>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @NonNull
        public JJobViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JJobViewHolder(getLayoutInflater().inflate(R.layout.item_job_reveal, parent, false));
        }

        public void onBindViewHolder(@NonNull final JJobViewHolder jobViewHolder, final int position) {
            final JJob job = model.getCurrentList().get(position);
            JJobViewHolder.fillHolder(jobViewHolder, job);
            jobViewHolder.cv_item.setOnClickListener(view -> {
                openJobInfoDialog(job.getUuid());
            });
            jobViewHolder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    flashFeature(job);
                    return true;
                }
            });
            // The swipe state and the remove listener are set in both branches, because recycled
            // holders may carry a previous job's settings.
            if(job.isEditable()) {
                jobViewHolder.swipeLayout.setSwipeEnabled(true);
                jobViewHolder.rl_remove.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view) {
                        // The row is closed before the confirmation opens.
                        closeItem(position);
                        openDeleteDialog(job, JobAdapter.this);
                    }
                });
            }else {
                jobViewHolder.swipeLayout.setSwipeEnabled(false);
                jobViewHolder.rl_remove.setOnClickListener(null);
            }
            // The swipe item manager tracks the open or closed state for this position.
            mItemManger.bindView(jobViewHolder.itemView, position);
        }

        public int getItemCount() {
            return model.getCurrentList().size();
        }

        private void removeItem(JJob job) {
            closeAllItems();
            // Removes the first job with the same UUID from jobList, and the same object from
            // currentList with a row-removal animation. The break ends the loop right after the
            // removal from the list being iterated.
            for(JJob compare : model.jobList.getValue()){
                if(!compare.getUuid().equals(job.getUuid())){
                    continue;
                }
                model.jobList.getValue().remove(compare);

                int idx = model.getCurrentList().lastIndexOf(compare);
                if(idx  != -1){
                    model.getCurrentList().remove(compare);
                    notifyItemRemoved(idx);
                }
                break;
            }

        }

        public void deleteConfirmed (JComponent component){
            // The result of the deletion arrives through the componenetDeleted observer registered
            // in onWorkspaceLoaded.
            showLoading(true);
            model.deleteComponent(component);
        }

        /**
         * Every row uses the same swipe layout id.
         */
        public int getSwipeLayoutResourceId (int position){
            return R.id.swipe_layout;
        }
    }
}
