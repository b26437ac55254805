/*
 * Shows a pageable, searchable list of a job's or task's images in a dialog, backed by an
 * ImageListModel built from the JOB and TASK arguments. Once the workspace is loaded, the dialog
 * observes the model's error, list and deletion signals, builds the adapter and requests the first
 * page. Requests go through loadData, which passes the submitted search text and, when the
 * map-extent setting is on, the map's current bounds. Each list that arrives is narrowed locally
 * by the typed query through the adapter's Filter, whose results replace the model's current list
 * that the adapter renders. Menu actions page through results, toggle settings, open the sort and
 * filter dialogs, or hand image capture and import to the parent MapFragment.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.images.ImageListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JImageViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * The `loading` flag used here is inherited; loadData sets it and onOptionsItemSelected checks it
 * before acting.
 */
public class ElementImageListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    private ImageListModel model;
    private ImageAdapter imageAdapter;
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;
    /**
     * True until the first image list is shown; loadImages then reveals the action menu once and
     * clears the flag.
     */
    private boolean firstLoad = true;

    /**
     * The JOB and TASK arguments are set only here, and createModel reads them back from
     * getArguments.
     */
    public static ElementImageListDialog getDialog(String jobID, String taskID) {
        ElementImageListDialog dialog = new ElementImageListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("JOB", jobID);
        bundle.putString("TASK", taskID);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        // The adapter is dropped along with the views, which is one reason onQueryTextChange
        // checks it for null.
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        imageAdapter = null;
    }

    @Override
    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = v.findViewById(R.id.cv_search);
        sv_search = v.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        initToolbar(R.string.d_t_images);
        initActionMenu(R.menu.dialog_imagelist, false);
        // The check marks mirror the settings singleton, which the extent and gallery actions
        // update when toggled.
        getMenuItem(R.id.action_extent).setChecked(JImageSettings.getInstance().useMapExtent());
        getMenuItem(R.id.action_gallery).setChecked(JImageSettings.getInstance().useImageGallery());
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The sort sheet's result is registered under its class name, the same key that
        // onFragmentResult compares.
        getParentFragmentManager().setFragmentResultListener(ImageSortBottomDialog.class.getName(), this, this);
        model.onJobTaskError.observe(this, result -> {
            if (result != null) {
                if (result.isError()) dismiss();
                // Resetting to null stops an error that has already been handled from reaching a
                // later observer, since LiveData replays its last value.
                model.onJobTaskError.setValue(null);
            }
        });
        model.imageList.observe(this, imageList -> {
            if (imageList != null) {
                // A null list is skipped; a real one is narrowed by the current query before the
                // loading indicator is hidden.
                loadImages();
                showLoading(false);
            }
        });
        model.componenetDeleted.observe(this, componenetDeleted -> {
            if (componenetDeleted != null) {
                showLoading(false);
                // After a delete, the map fragment is asked to run its sync-finished handling.
                getMapFragment().onSyncFinished();
            }
        });
        imageAdapter = new ImageAdapter();
        // createFilter must run before getFilter is used, because getFilter only returns the field
        // it sets.
        imageAdapter.createFilter();
        recyclerView.setAdapter(imageAdapter);
        loadData(false);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(ImageSortBottomDialog.class.getName())) {
            // A new sort order reloads the data but keeps the current page.
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Taps are consumed without acting while a load is pending.
        if (loading) return true;
        switch (item.getItemId()) {
            case R.id.action_back:
                // On page one there is no page to go back to, so this only reloads the same page.
                if (model.getPage() > 1) model.pageDown();
                loadData(false);
                return true;
            case R.id.action_camera:
                // The cast assumes the parent fragment is a MapFragment; dialogs are hidden before
                // the capture request is handed over.
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewImage();
                return true;
            case R.id.action_extent:
                item.setChecked(!item.isChecked());
                JImageSettings.getInstance().useMapExtent(item.isChecked());
                // Toggling the extent restarts from page one, while the gallery toggle below keeps
                // the current page.
                model.resetPage();
                loadData(false);
                return true;
            case R.id.action_filter:
                new ImageFilterDialog().show(getParentFragmentManager(), ImageFilterDialog.class.getName());
                return true;
            case R.id.action_forward:
                model.pageUp();
                loadData(false);
                return true;
            case R.id.action_gallery:
                item.setChecked(!item.isChecked());
                JImageSettings.getInstance().useImageGallery(item.isChecked());
                loadData(false);
                return true;
            case R.id.action_import:
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestImportImage();
                return true;
            case R.id.action_sort:
                new ImageSortBottomDialog().show(getParentFragmentManager(), ImageSortBottomDialog.class.getName());
                return true;
            default:
                return false;
        }
    }

    /**
     * lastQuery holds the live search text used for local filtering; lastFilter holds the
     * lowercased submitted text sent to the model; filtered records that a non-empty search was
     * submitted.
     */
    private String lastQuery = "";
    private String lastFilter = "";
    private boolean filtered = false;

    private void loadImages() {
        prepareListNavigation();
        imageAdapter.getFilter().filter(lastQuery);
        if (filtered) cv_search.setVisibility(View.VISIBLE);
        else {
            // With six images the search card is shown, and with five it is hidden, unless a
            // submitted search is active.
            if (model.imageList.getValue().size() > 5) cv_search.setVisibility(View.VISIBLE);
            else cv_search.setVisibility(View.GONE);
        }
        setToolbarSubtitle(model.getSubTitle());
        if (firstLoad) {
            showHideActionMenu(true);
            firstLoad = false;
        }
        toggleFilterIndicator();
    }

    private void prepareListNavigation() {
        // Back is shown only above page 1, and forward only while the model reports more pages.
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator() {
        // The overflow icon is tinted when either a filter or the map extent is active, but the
        // filter item's text is tinted only for a filter.
        if(JImageSettings.getInstance().isFiltered()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor(JImageSettings.getInstance().useMapExtent() ? R.color.colorAccent : android.R.color.white);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }

    }


    @Override
    public void refresh(@Nullable Object extra) {
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this, new ImageListModel.ImageListModelFactory(getArguments().getString("JOB"), getArguments().getString("TASK"))).get(ImageListModel.class);
    }

    public void loadData(boolean silent) {
        showLoading(!silent);
        loading = true;
        // Null bounds means the model gets no area restriction.
        MapBounds mapBounds = JImageSettings.getInstance().useMapExtent() ? getMapFragment().getCurrentMapBounds() : null;
        model.loadImageList(lastFilter, mapBounds);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit clears the model-side filter as well as the local query.
        if (query.isEmpty()) {
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        } else {
            filtered = true;
            // The value is taken from lastQuery, which onQueryTextChange has already set to the
            // typed text.
            lastFilter = lastQuery.toLowerCase();
        }
        model.resetPage();
        loadData(false);
        // Returning false leaves SearchView to do its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing narrows only the list already loaded and does not call the model; only a submit
        // does that.
        this.lastQuery = newText;
        if (imageAdapter != null) {
            imageAdapter.closeAllItems();
            imageAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void onFilterChanged(String type) {
        // Only these three filter types reset the page and reload; any other type is ignored.
        switch (type) {
            case "JP":
            case "IMG":
            case "TSK":
                model.resetPage();
                loadData(false);
                break;
        }
    }

    @Override
    public void onSyncFinished() {
        // A silent reload hides no list behind a loading indicator, but still sets the loading
        // flag.
        loadData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class ImageAdapter extends RecyclerSwipeAdapter<JImageViewHolder> implements Filterable, ComponentDeleteDialog.JDeleteCallback {

        private Filter filter;
        /**
         * This is read once when the adapter is constructed, so the job and task fields count only
         * if the setting was on at that point.
         */
        private final boolean useJob2Map = JWorkspace.getInstance().useJob2Map();

        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JImage> filteredList = new ArrayList<>();
                    // A null or empty constraint copies the whole loaded list; otherwise each
                    // field is matched case-insensitively, so "ab" matches a file named "LAB.jpg".
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(model.imageList.getValue());
                    } else {
                        String filter = constraint.toString().toLowerCase();
                        for (JImage image : model.imageList.getValue()) {
                            // Every field read here is expected to be non-null, since each one is
                            // lowercased directly.
                            if (
                                    image.getCategory().toLowerCase().contains(filter) ||
                                    image.getFileName().toLowerCase().contains(filter) ||
                                    image.getInfo().toLowerCase().contains(filter) ||
                                    image.getCreatedByName().toLowerCase().contains(filter) ||
                                    image.getCreatedBy().toLowerCase().contains(filter) ||
                                            image.getObjectId().toLowerCase().contains(filter) ||
                                            (useJob2Map &&
                                                    (image.getJobName().toLowerCase().contains(filter) ||
                                                            image.getTaskName().toLowerCase().contains(filter) ||
                                                            image.getTaskType().toLowerCase().contains(filter)
                                                    )
                                            )
                            ) filteredList.add(image);
                        }
                    }
                    // Android runs performFiltering on a worker thread and publishResults on the
                    // UI thread.
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The model's current list is what the adapter renders, so its contents are
                    // replaced in place before the redraw.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @NonNull
        @Override
        public JImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JImageViewHolder(getLayoutInflater().inflate(R.layout.item_image_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(final JImageViewHolder holder, final int position) {
            final JImage image = model.getCurrentList().get(position);
            // Swipe stays off until the preview has loaded. Holders are reused, so the failure
            // branch also clears listeners left over from a previous image.
            holder.swipeLayout.setSwipeEnabled(false);
            JImageViewHolder.fillHolder(holder, image, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.iv_preview.setOnClickListener(null);
                    holder.iv_preview.setOnLongClickListener(null);
                    holder.swipeLayout.setSwipeEnabled(false);
                    holder.rl_remove.setOnClickListener(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Opening on tap and sharing on long press are enabled only after the preview
                    // has loaded successfully.
                    holder.iv_preview.setOnClickListener(view -> shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.OPEN));
                    holder.iv_preview.setOnLongClickListener(view -> {
                        shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                        // Consumes the long press so the click that opens the image does not
                        // also fire.
                        return true;
                    });
                    // Swipe-to-delete is enabled only for editable images; otherwise any remove
                    // listener from a reused holder is cleared.
                    if (image.isEditable()) {
                        holder.swipeLayout.setSwipeEnabled(true);
                        holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row is closed before the confirmation dialog opens, and this
                                // adapter receives the answer through deleteConfirmed.
                                closeItem(position);
                                openDeleteDialog(image, ImageAdapter.this);
                            }
                        });
                    } else {
                        holder.swipeLayout.setSwipeEnabled(false);
                        holder.rl_remove.setOnClickListener(null);
                    }
                    // Returning false lets Glide place the drawable into the target itself.
                    return false;
                }
            });
            // Tapping the card opens the info dialog by uuid, and a long press flashes the feature
            // while consuming the event.
            holder.cv_item.setOnClickListener(view -> openImageInfoDialog(image.getUuid()));
            holder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    flashFeature(image);
                    return true;
                }
            });
            // The swipe library's item manager tracks which row is open by its adapter position.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getCurrentList().size();
        }

        @Override
        public void deleteConfirmed(JComponent component) {
            // The loading indicator is hidden again when the model signals the deletion through
            // componenetDeleted.
            showLoading(true);
            model.deleteComponent(component);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Each row's swipe container uses the same view id, whatever the position.
            return R.id.swipe_layout;
        }
    }
}
