/*
 * Shows a paged list of images for a job and task, optionally narrowed to one vector element, and
 * lets the user page, sort, filter, search, add and delete them. createModel builds the
 * ImageListModel from the arguments, and onWorkspaceLoaded wires the LiveData observers and the
 * adapter. Every reload goes through loadData, which asks the model for a page using the submitted
 * search text and, when that option is on, the current map bounds. When the model publishes
 * imageList, loadImages refreshes the navigation, toolbar and search card and reruns the local
 * filter, whose results refill the model's current list that the adapter draws.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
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
import androidx.lifecycle.Observer;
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
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.images.ImageListModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JImageViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the search box listener and as the listener for sort sheet results; the
 * loading flag checked by the menu handler and set by loadData is inherited from JDialogFragment.
 */
public class ImageListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;

    private ImageListModel model;
    private ImageAdapter imageAdapter;

    /**
     * Stays true until the first imageList delivery has set the element title and shown the action
     * menu.
     */
    private boolean firstLoad = true;

    /**
     * lastQuery holds the text typed in the search box and is reapplied as the local filter after
     * every reload; lastFilter is the lowercased text sent to the model, and is empty when no
     * search is submitted.
     */
    private String lastQuery = "";
    private String lastFilter = "";
    /**
     * True while a non-empty search is submitted, which keeps the search card visible even when
     * five or fewer images come back.
     */
    private boolean filtered = false;
    private String multimediaString = null;

    /**
     * The JOB and TASK keys must match those read in createModel; ELEMENT is left out, so
     * createModel takes the branch without a vector element.
     */
    public static ImageListDialog getDialog(String jobName, String taskName) {
        ImageListDialog imageListDialog = new ImageListDialog();
        Bundle arguments = new Bundle();
        arguments.putString("JOB", jobName);
        arguments.putString("TASK", taskName);
        imageListDialog.setArguments(arguments);
        return imageListDialog;
    }

    /**
     * ELEMENT is read once by createModel and then removed from the arguments.
     */
    public static ImageListDialog getDialog(String jobName, String taskName, JVectorElement vectorElement) {
        ImageListDialog imageListDialog = new ImageListDialog();
        Bundle arguments = new Bundle();
        arguments.putString("JOB", jobName);
        arguments.putString("TASK", taskName);
        arguments.putSerializable("ELEMENT", vectorElement);

        imageListDialog.setArguments(arguments);
        return imageListDialog;
    }


    /**
     * Holen des Views und Setzen der View-eigenschaften
     *
     * @return holt das entsprechende Layout als View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    /**
     * Drops the view and adapter references; onQueryTextChange checks imageAdapter for null, so it
     * does nothing while no adapter is set, either before onWorkspaceLoaded or after this call.
     */
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        imageAdapter = null;
    }

    /**
     * The check states of the extent and gallery items are taken from the JImageSettings
     * singleton, so they match what loadData and the menu handler read.
     */
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);

        initToolbar(R.string.d_t_images);

        initActionMenu(R.menu.dialog_imagelist, false);
        getMenuItem(R.id.action_extent).setChecked(JImageSettings.getInstance().useMapExtent());
        getMenuItem(R.id.action_gallery).setChecked(JImageSettings.getInstance().useImageGallery());

    }

    protected void onWorkspaceLoaded() {
        // The sort sheet is shown on this same parent fragment manager and posts its result there
        // under its class name, which routes each sort change to onFragmentResult.
        getParentFragmentManager().setFragmentResultListener(ImageSortBottomDialog.class.getName(), this, this);

        model.onJobTaskError.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // The value is reset to null after handling because LiveData redelivers its latest
                // value to a new observer, which would otherwise dismiss again on an old error.
                if (result != null) {
                    if(result.isError()) {
                        dismiss();
                    }
                    model.onJobTaskError.setValue(null);
                }
            }
        });

        model.imageList.observe(this, new Observer<List<JImage>>() {
            @Override
            public void onChanged(List<JImage> images) {
                // A null list is ignored, so the loading indicator stays until a real list
                // arrives.
                if (images != null) {
                    loadImages();
                    showLoading(false);
                }
            }
        });

        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer containerElement) {
                // After a confirmed delete, the indicator is hidden, the map fragment is told the
                // sync has finished, and onImageChanged is called with null.
                if (containerElement != null) {
                    showLoading(false);
                    getMapFragment().onSyncFinished();
                    onImageChanged(null);
                }
            }
        });

        // createFilter must run before the first loadImages, because getFilter returns null until
        // it does.
        imageAdapter = new ImageAdapter();
        imageAdapter.createFilter();
        recyclerView.setAdapter(imageAdapter);
        // First fetch for the model's current page, which is not reset here.
        loadData(false);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // The sort sheet passes a null bundle, so only the key is checked; the page is kept and
        // reloaded in the new order.
        if(requestKey.equals(ImageSortBottomDialog.class.getName())) {
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu actions are ignored while the loading flag set by loadData is true, so a page
        // cannot be requested twice.
        if(loading) return true;
        switch (item.getItemId()) {
            case R.id.action_back:
                // Back never goes below page 1, but the current page is still reloaded.
                if (model.getPage() > 1) {
                    model.pageDown();
                }
                loadData(false);
                return true;
            case R.id.action_camera:
                // The object id is the layer name, a space and the element id; for example, layer
                // Trees and id 42 give "Trees 42".
                if (model.getJVectorElement() != null) {
                    JWorkspace.getInstance().setObjectId(model.getJVectorElement().getJMapLayer().getLayerName() + " " + model.getJVectorElement().getId());
                }
                Pair<String, String> jobTask = model.getJobTask();
                JWorkspace.getInstance().setMultimediaJobTask(jobTask.first, jobTask.second);
                // Unlike the import path, the camera path calls hideShowAllDialogs(true) before
                // handing over to the map fragment.
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewImage();
                return true;
            case R.id.action_extent:
                // The check state is flipped by hand and then stored, and paging restarts because
                // a different extent gives a different result set.
                item.setChecked(!item.isChecked());
                JImageSettings.getInstance().useMapExtent(item.isChecked());
                model.resetPage();
                loadData(false);
                return true;
            case R.id.action_filter:
                ImageFilterDialog imageFilterDialog = new ImageFilterDialog();
                imageFilterDialog.show(getParentFragmentManager(), ImageFilterDialog.class.getName());
                return true;
            case R.id.action_forward:
                // Forward is shown only when model.hasMore() was true at the last loadImages, so
                // pageUp is not guarded here.
                model.pageUp();
                loadData(false);
                return true;
            case R.id.action_gallery:
                // Unlike the extent toggle, this keeps the current page.
                item.setChecked(!item.isChecked());
                JImageSettings.getInstance().useImageGallery(item.isChecked());
                loadData(false);
                return true;
            case R.id.action_import:
                if (model.getJVectorElement() != null) {
                    JWorkspace.getInstance().setObjectId(model.getJVectorElement().getJMapLayer().getLayerName() + " " + model.getJVectorElement().getId());
                }
                Pair<String, String> jobTask2 = model.getJobTask();
                JWorkspace.getInstance().setMultimediaJobTask(jobTask2.first, jobTask2.second);
                ((MapFragment) getParentFragment()).requestImportImage();
                return true;
            case R.id.action_sort:
                new ImageSortBottomDialog().show(getParentFragmentManager(), ImageSortBottomDialog.class.getName());
                return true;
            default:
                return false;
        }
    }

    private void loadImages() {

        prepareListNavigation();

        // The adapter draws model.getCurrentList, which only the filter's publishResults refills,
        // so the typed text must be reapplied to every freshly loaded list.
        imageAdapter.getFilter().filter(lastQuery);


        // With a submitted search the card stays visible so the search can be cleared; otherwise
        // it appears only for more than five images, so 5 hides it and 6 shows it.
        if(filtered) {
            cv_search.setVisibility(View.VISIBLE);
        } else {
            if(model.imageList.getValue().size() > 5) {
                cv_search.setVisibility(View.VISIBLE);
            } else {
                cv_search.setVisibility(View.GONE);
            }
        }

        setToolbarSubtitle(model.getSubTitle());

        // Runs once per dialog instance: the title gets the element id in small accent-colored
        // text, and the action menu is shown.
        if (firstLoad) {
            if (model.getJVectorElement() != null) {
                JSpanBuilder jSpanBuilder = new JSpanBuilder();
                jSpanBuilder.appendWithSpace(getString(R.string.d_t_images))
                        .append(model.getJVectorElement().getId(),
                                new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall),
                                new ForegroundColorSpan(ResourceHelper.getInstance().colorAccent));
                setToolbarTitle(jSpanBuilder.build());
            }
            showHideActionMenu(true);
            firstLoad = false;
        }

        toggleFilterIndicator();
    }

    private void prepareListNavigation() {
        // Back is offered only beyond page 1, and forward only when the model reports more
        // results.
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator() {
        // The overflow icon turns accent when a filter or the map extent limits the list, while
        // the filter item itself is highlighted only for an active filter.
        if (JImageSettings.getInstance().isFiltered()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor(JImageSettings.getInstance().useMapExtent() ? R.color.colorAccent : android.R.color.white);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    /*
    OnJComponentListener
     */
    @Override
    public void refresh(Object o) {
        // Any refresh from a component listener restarts at page 1.
        model.resetPage();
        loadData(false);
    }

    /*
JDialogFragment
 */
    @Override
    protected void createModel() {


        // ELEMENT is removed once the model is built, so a later call takes the first branch;
        // ViewModelProvider uses the factory only when no ImageListModel is already stored for
        // this fragment.
        JVectorElement vectorElement = (JVectorElement) getArguments().getSerializable("ELEMENT");
        if (vectorElement == null) {
            model = new ViewModelProvider(this, new ImageListModel.ImageListModelFactory(getArguments().getString("JOB"), getArguments().getString("TASK"))).get(ImageListModel.class);
        } else {
            model = new ViewModelProvider(this, new ImageListModel.ImageListModelFactory(getArguments().getString("JOB"), getArguments().getString("TASK"), vectorElement)).get(ImageListModel.class);
            getArguments().remove("ELEMENT");
        }
    }

    public void loadData(boolean silent) {
        // With silent set, no indicator is shown, but the loading flag is still set, which blocks
        // menu actions; mapBounds stays null while the extent option is off.
        showLoading(!silent);
        loading = true;
        MapBounds mapBounds = null;
        if (JImageSettings.getInstance().useMapExtent()) {
            mapBounds = getMapFragment().getCurrentMapBounds();
        }

        model.loadImageList(lastFilter, mapBounds);
    }

    public boolean onQueryTextSubmit(String query) {
        // An empty submit clears both filters, while a non-empty one copies lastFilter from
        // lastQuery, lowercased, since onQueryTextChange already stored that text; in both cases
        // paging restarts at 1, and returning false leaves default handling to SearchView.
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

    public boolean onQueryTextChange(String newText) {
        // Stored so that loadImages can reapply it after the next reload; open rows are closed
        // first so that no swipe menu stays open on a row that now shows another image.
        lastQuery = newText;
        if (imageAdapter != null) {
            imageAdapter.closeAllItems();
            imageAdapter.getFilter().filter(newText);
        }
        return false;
    }

    /*
    OnJComponentListener
     */

    @Override
    public void onFilterChanged(String imageDate) {
        // Only the codes JP, IMG and TSK cause a reload from page 1, and other codes are ignored;
        // a null argument would throw NullPointerException in the String switch.
        switch (imageDate) {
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
        // The reload keeps the current page and shows no loading indicator.
        loadData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
       Adapter
     */
    private class ImageAdapter extends RecyclerSwipeAdapter<JImageViewHolder> implements Filterable, ComponentDeleteDialog.JDeleteCallback {

        private Filter filter;
        /**
         * Read once when the adapter is created, and decides whether job name, task name and task
         * type are searched too.
         */
        private final boolean useJob2Map = JWorkspace.getInstance().useJob2Map();


        public void createFilter() {
            filter = new Filter() {
                // Runs on the Filter's worker thread over model.imageList as a case-insensitive
                // substring test, so every getter used must return non-null; for example, "ROOF"
                // matches the category "Roof damage". Empty or null text keeps every image.
                protected FilterResults performFiltering(CharSequence charSequence) {
                    List<JImage> searchList = new ArrayList<>();
                    if (charSequence != null && charSequence.length() != 0) {
                        String constraint = charSequence.toString().toLowerCase();

                        for (JImage image : model.imageList.getValue()) {
                            if (image.getCategory().toLowerCase().contains(constraint)
                                    || image.getFileName().toLowerCase().contains(constraint)
                                    || image.getInfo().toLowerCase().contains(constraint)
                                    || image.getCreatedByName().toLowerCase().contains(constraint)
                                    || image.getCreatedBy().toLowerCase().contains(constraint)
                                    || image.getObjectId().toLowerCase().contains(constraint)

                                    || (useJob2Map && (image.getJobName().toLowerCase().contains(constraint)
                                    || image.getTaskName().toLowerCase().contains(constraint)
                                    || image.getTaskType().toLowerCase().contains(constraint)))
                            ) {
                                searchList.add(image);
                            }
                        }
                    } else {
                        searchList.addAll(model.imageList.getValue());
                    }

                    FilterResults results = new FilterResults();
                    results.values = searchList;
                    return results;
                }

                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread, refills the model's current list in place and redraws
                    // the whole list.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<JImage>) filterResults.values);
                    notifyDataSetChanged();
                }
            };
        }

        public Filter getFilter() {
            return filter;
        }

        @NonNull
        @Override
        public JImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new JImageViewHolder(getLayoutInflater().inflate(R.layout.item_image_reveal, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final JImageViewHolder holder, int i) {
            JImage image = model.getCurrentList().get(i);
            // Holders are reused, so swipe starts disabled and is enabled only once the preview
            // has loaded and the image is editable.
            holder.swipeLayout.setSwipeEnabled(false);

            JImageViewHolder.fillHolder(holder, image, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                    // Handlers that an earlier bind of this holder may have set are removed, so a
                    // row whose preview failed cannot open, share or delete.
                    holder.iv_preview.setOnClickListener(null);
                    holder.iv_preview.setOnLongClickListener(null);
                    holder.swipeLayout.setSwipeEnabled(false);
                    holder.rl_remove.setOnClickListener(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                    // A tap opens the file and a long press shares it.
                    holder.iv_preview.setOnClickListener(view -> shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.OPEN));

                    holder.iv_preview.setOnLongClickListener(view -> {
                        shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                        return true;
                    });

                    if (image.isEditable()) {
                        holder.swipeLayout.setSwipeEnabled(true);
                        holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Closes the row at its bind-time position before asking; a
                                // confirmed delete comes back through deleteConfirmed.
                                closeItem(i);
                                openDeleteDialog(image, ImageAdapter.this);
                            }
                        });
                    } else {
                        holder.swipeLayout.setSwipeEnabled(false);
                        holder.rl_remove.setOnClickListener(null);
                    }
                    // Returning false lets Glide still put the drawable into the target.
                    return false;
                }
            }, true);

            // These handlers are set whether or not the preview loads.
            holder.cv_item.setOnClickListener(view -> openImageInfoDialog(image.getUuid()));

            holder.cv_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    flashFeature(image);
                    return true;
                }
            });

            // Lets the swipe library restore the open or closed state for position i on this
            // reused view.
            mItemManger.bindView(holder.itemView, i);
        }

        @Override
        public int getItemCount() {
            return model.getCurrentList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @Override
        public void deleteConfirmed(JComponent component) {
            // The result comes back through the componenetDeleted observer, which hides the
            // indicator again.
            showLoading(true);
            model.deleteComponent(component);
        }
    }

}
