/*
 * Shows a paged list of the videos for a job and task, loaded through VideoListModel and displayed
 * by the inner swipe-enabled adapter. Once the workspace is loaded, the dialog observes the
 * model's LiveData, and each new video list runs loadVideos, which updates the paging buttons,
 * reapplies the local text filter and sets the toolbar. Typed search text filters the loaded page
 * locally on each keystroke, while a submitted query becomes the filter string that loadData
 * passes to the model together with optional map bounds. Paging, the extent toggle, sort results,
 * filter changes, refresh and sync callbacks all reload through loadData.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos;

import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.carto.core.MapBounds;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.videos.VideoListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JVideoViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;

import java.util.ArrayList;
import java.util.List;

public class VideoListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    private CardView cv_search;
    private JSearchView sv_search;
    private VideoAdapter videoAdapter;
    private RecyclerView recyclerView;
    /**
     * Stays true until the first list arrives, so the action menu is revealed only once, after
     * data exists.
     */
    private boolean firstLoad = true;
    /**
     * Text last seen by onQueryTextChange; it is reapplied as the local filter whenever a new list
     * is loaded.
     */
    private String lastQuery = "";
    /**
     * Lowercased filter string sent to the model; empty means no filter.
     */
    private String lastFilter = "";
    /**
     * True while a non-empty query is submitted; it keeps the search card visible even when the
     * filtered result is short.
     */
    private boolean filtered = false;
    private VideoListModel model;

    /**
     * Job and task ids travel in the arguments bundle, so createModel can read them again after
     * the fragment is recreated.
     */
    public static VideoListDialog getDialog(String jobUuid, String taskUuid) {
        VideoListDialog videoListDialog = new VideoListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("JOB", jobUuid);
        bundle.putString("TASK", taskUuid);
        videoListDialog.setArguments(bundle);
        return videoListDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        videoAdapter = null;
    }

    @Override
    protected void initViews(View parent) {
        recyclerView = parent.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = parent.findViewById(R.id.cv_search);
        sv_search = parent.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        initToolbar(R.string.d_t_videos);
        initActionMenu(R.menu.dialog_videolist, false);
        // The checkbox starts from the stored extent setting, so the menu matches the bounds that
        // loadData will use.
        getMenuItem(R.id.action_extent).setChecked(JVideoSettings.getInstance().useMapExtent());
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The key is VideoSortBottomDialog's class name, which is the same key that dialog's
        // notifySort posts, so sort changes arrive in onFragmentResult.
        fragmentManager.setFragmentResultListener(VideoSortBottomDialog.class.getName(), this, this);
        // A failed job or task load closes the dialog. The value is then reset to null so the same
        // error is not handled again when the observer is re-attached.
        model.onJobTaskError.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    dismiss();
                }
                model.onJobTaskError.setValue(null);
            }
        });
        // A non-null list means loading finished: the view is rebuilt and the loading indicator is
        // hidden.
        model.videoList.observe(this, videoList -> {
            if (videoList != null){
                loadVideos();
                showLoading(false);
            }
        });
        // After a deletion the map fragment is told that syncing is done, so it can redraw its own
        // data.
        model.componenetDeleted.observe(this, deleted -> {
            if (deleted != null) {
                showLoading(false);
                getMapFragment().onSyncFinished();
            }
        });
        // The adapter and its filter must exist before loadData, because loadVideos calls
        // getFilter().filter on the first list that arrives.
        videoAdapter = new VideoAdapter();
        videoAdapter.createFilter();
        recyclerView.setAdapter(videoAdapter);
        loadData(false);
    }

    @Override
    public void onFragmentResult(@NonNull String s, @NonNull Bundle bundle) {
        if (s.equals(VideoSortBottomDialog.class.getName())) {
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu actions are ignored while a load is running, so pages and settings cannot change in
        // the middle of a request.
        if (loading) return true;
        switch (item.getItemId()) {
            case R.id.action_video:
                // Other dialogs are hidden so the map fragment can take over for recording a new
                // video.
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewVideo();
                return true;
            case R.id.action_sort:
                new VideoSortBottomDialog().show(fragmentManager, VideoSortBottomDialog.class.getName());
                return true;
            case R.id.action_filter:
                new VideoFilterDialog().show(fragmentManager, VideoFilterDialog.class.getName());
                return true;
            case R.id.action_extent:
                // The checked state is flipped by hand and then saved, so the next loadData reads
                // the new extent setting.
                item.setChecked(!item.isChecked());
                JVideoSettings.getInstance().useMapExtent(item.isChecked());
                loadData(false);
                return true;
            case R.id.action_back:
                // The page count never drops below 1. On page 1 the back action simply reloads the
                // same page.
                if (model.getPage() > 1) {
                    model.pageDown();
                }
                loadData(false);
                return true;
            case R.id.action_forward:
                model.pageUp();
                loadData(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * With sync true the loading overlay is not shown, so a background refresh after syncing stays
     * silent. Bounds stay null unless extent mode is on; otherwise the current map view limits the
     * query.
     */
    public void loadData(boolean sync) {
        showLoading(!sync);
        MapBounds bounds = null;
        if (JVideoSettings.getInstance().useMapExtent()) {
            bounds = getMapFragment().getCurrentMapBounds();
        }
        model.loadVideoList(lastFilter, bounds);
    }

    @Override
    protected void onCustomBackPressed() {
        // Pending model threads are cancelled so no result lands after the dialog has closed.
        workspaceModel.cancelThreads();
        super.onCustomBackPressed();
    }

    private void loadVideos() {
        prepareListNavigation();
        // The new page is passed through the current search text, which refills
        // model.getCurrentList() before it is shown.
        videoAdapter.getFilter().filter(lastQuery);
        if (filtered) {
            cv_search.setVisibility(View.VISIBLE);
        } else {
            // Unfiltered lists show the search card only when more than five videos arrive, for
            // example six videos show it and three hide it.
            if (model.videoList.getValue().size() > 5) {
                cv_search.setVisibility(View.VISIBLE);
            } else {
                cv_search.setVisibility(View.GONE);
            }
        }
        setToolbarSubtitle(model.getSubTitle());
        if (firstLoad) {
            showHideActionMenu(true);
            firstLoad = false;
        }
        toggleFilterIndicator();
    }

    private void prepareListNavigation() {
        // Back is shown only past page 1, and forward only when the model reports more results.
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator() {
        // An active filter tints both the overflow icon and the filter item. Without a filter, the
        // overflow icon is still tinted when extent mode is on.
        if (JVideoSettings.getInstance().isFiltered()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor(JVideoSettings.getInstance().useMapExtent() ? R.color.colorAccent : android.R.color.white);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    @Override
    public void refresh(Object obj) {
        // The page is reset to the first one, because the previous page index may not exist in the
        // refreshed result.
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this, new VideoListModel.VideoListModelFactory(getArguments().getString("JOB"), getArguments().getString("TASK"))).get(VideoListModel.class);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submission clears the filter. A non-empty one takes its filter from lastQuery,
        // the text stored by onQueryTextChange, lowercased. The page is then reset and the list
        // reloaded.
        if (query.isEmpty()) {
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        } else {
            filtered = true;
            lastFilter = lastQuery.toLowerCase();
        }
        model.resetPage();
        loadData(false);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        lastQuery = newText;
        if (videoAdapter != null) {
            // Open swipe rows are closed before the list is filtered, so a revealed delete button
            // never stays on a row that has moved.
            videoAdapter.closeAllItems();
            videoAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void onFilterChanged(String filter) {
        // Only the "TSK", "JP" and "VID" keys reload the list, starting from page one. Any other
        // key is ignored.
        switch (filter) {
            case "TSK":
            case "JP":
            case "VID":
                model.resetPage();
                loadData(false);
                break;
        }
    }

    @Override
    public void onSyncFinished() {
        loadData(true);
    }

    private class VideoAdapter extends RecyclerSwipeAdapter<JVideoViewHolder> implements Filterable, ComponentDeleteDialog.JDeleteCallback {

        private Filter filter;
        /**
         * Read once when the adapter is built, this value decides whether job and task fields take
         * part in the text search.
         */
        private final boolean useJob2Map = JWorkspace.getInstance().useJob2Map();

        public VideoAdapter() {
        }

        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matching is a case-insensitive substring test on the video fields. Because
                    // && binds tighter than ||, job name, task name and task type are tested only
                    // when useJob2Map is true. An empty or null constraint copies the whole loaded
                    // list.
                    List<JVideo> filteredList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(model.videoList.getValue());
                    } else {
                        String filterPattern = constraint.toString().toLowerCase();
                        for (JVideo video : model.videoList.getValue()) {
                            if (video.getCategory().toLowerCase().contains(filterPattern)
                                    || video.getFileName().toLowerCase().contains(filterPattern)
                                    || video.getInfo().toLowerCase().contains(filterPattern)
                                    || video.getCreatedByName().toLowerCase().contains(filterPattern)
                                    || video.getCreatedBy().toLowerCase().contains(filterPattern)
                                    || video.getObjectId().toLowerCase().contains(filterPattern)
                                    || useJob2Map
                                    && (video.getJobName().toLowerCase().contains(filterPattern)
                                    || video.getTaskName().toLowerCase().contains(filterPattern)
                                    || video.getTaskType().toLowerCase().contains(filterPattern))) {
                                filteredList.add(video);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The model's current list is replaced in place, and the adapter reads it
                    // directly for its count and its rows.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<JVideo>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public JVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new JVideoViewHolder(getLayoutInflater().inflate(R.layout.item_video_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(JVideoViewHolder holder, int position) {
            JVideo video = model.getCurrentList().get(position);
            // Swiping stays off until the preview image loads. The Glide callbacks then decide
            // whether this row can be deleted.
            holder.swipeLayout.setSwipeEnabled(false);
            JVideoViewHolder.fillHolder(holder, video, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // On a failed load, listeners are cleared because a recycled holder may still
                    // carry the handlers of an earlier video. Returning false lets Glide handle
                    // the error display as usual.
                    holder.iv_preview.setOnClickListener(null);
                    holder.iv_preview.setOnLongClickListener(null);
                    holder.swipeLayout.setSwipeEnabled(false);
                    holder.rl_remove.setOnClickListener(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // A tap opens the video and a long press shares it. The long press returns
                    // true, so the event is consumed and no click follows.
                    holder.iv_preview.setOnClickListener(v -> shareVideo(video.getLink(), video.getFileName(), JSharedFile.JShareMode.OPEN));
                    holder.iv_preview.setOnLongClickListener(v -> {
                        shareVideo(video.getLink(), video.getFileName(), JSharedFile.JShareMode.SHARE);
                        return true;
                    });
                    if (video.isEditable()) {
                        holder.swipeLayout.setSwipeEnabled(true);
                        holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // close item and call delete feature
                                closeItem(position);
                                openDeleteDialog(video, VideoAdapter.this);
                            }
                        });
                    } else {
                        holder.swipeLayout.setSwipeEnabled(false);
                        holder.rl_remove.setOnClickListener(null);
                    }
                    return false;
                }
            });
            // Tapping the card opens the video details, and a long press highlights the video's
            // feature, returning true to consume the event.
            holder.cv_item.setOnClickListener(v -> openVideoInfoDialog(video.getUuid()));
            holder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    flashFeature(video);
                    return true;
                }
            });
            // The swipe library keeps the open or closed state per position, so a recycled view
            // shows the right state.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getCurrentList().size();
        }

        @Override
        public void deleteConfirmed(JComponent jComponent) {
            // The loading state stays on until the componenetDeleted observer clears it.
            showLoading(true);
            model.deleteComponent(jComponent);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

    }

}
