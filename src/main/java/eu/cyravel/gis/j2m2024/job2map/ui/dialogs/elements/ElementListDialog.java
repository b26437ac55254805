/*
 * Shows a list of map features in a dialog, one row per feature, built either from map click
 * results or from a ready list of vector elements. A static factory puts the input list into the
 * fragment arguments. Once the workspace is loaded, loadData hands that list to ElementListModel,
 * and the model's elementsLoaded signal makes loadElements build the adapter and, when there are
 * enough layers, a layer picker that filters the rows. ElementAdapter picks a row layout from each
 * element's layer type. Row taps open info dialogs or start module queries, and those query
 * results come back through the LiveData observers registered in onWorkspaceLoaded.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.carto.ui.VectorElementClickInfo;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JElementViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JImageViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JJobViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JPointViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTaskViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JVideoViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen.BruckTrassenInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * MapModel is shared with the map fragment, while ElementListModel belongs to this dialog alone.
 * View fields are set in initViews and dropped in clearViews.
 */
public class ElementListDialog extends JDialogFragment {
    private MapModel mapModel;
    private ElementListModel model;
    private RecyclerView recyclerView;
    private JSpinner sp_layer;

    private ElementAdapter elementAdapter;

    private final int page = 1;
    private final String lastQuery = "";
    private final String lastFilter = "";
    private final boolean filtered = false;
    private final boolean fromWms = false;
    /**
     * Is never assigned or read in the shown code.
     */
    private boolean showLayerPicklist;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the input
     * data travels in the arguments Bundle instead.
     */
    public ElementListDialog() {
        super();
    }

    /**
     * Stores the element list under the "ELEMENTLIST" key, which loadData reads only when no
     * "ELEMENTCLICKLIST" entry is present.
     */
    public static ElementListDialog getDialogFromWms(ArrayList<JVectorElement> elementList) {
        ElementListDialog dialog = new ElementListDialog();
        Bundle args = new Bundle();
        args.putSerializable("ELEMENTLIST", elementList);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stores the click results under "ELEMENTCLICKLIST", which loadData checks first. The list
     * must hold at least one entry, because loadData reads the layer of element 0.
     */
    public static ElementListDialog getDialogFromClick(ArrayList<VectorElementClickInfo> elementList) {
        ElementListDialog dialog = new ElementListDialog();
        Bundle args = new Bundle();
        args.putSerializable("ELEMENTCLICKLIST", elementList);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_elementlist, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops view and adapter references so the dialog keeps no views once they are torn down.
        // initViews sets them again when new views exist.
        recyclerView = null;
        sp_layer = null;
        elementAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // A vertical linear layout gives one row per element. Without a layout manager, the
        // RecyclerView would show nothing.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sp_layer = view.findViewById(R.id.sp_layer);
        initToolbar(R.string.d_t_features);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each time the model reports its elements as loaded, the adapter and picker are built
        // again from the model's current lists, and the loading indicator is hidden.
        model.elementsLoaded.observe(this, loaded -> {
            if (loaded) {
                loadElements();
                showLoading(false);
            }
        });
        // Handles the reply to a query started by a tap on a MODULE_WOLFSBERG_ row. A null value
        // means nothing is pending.
        model.k5QueryResult.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    String subString = result.getSubString();
                    // The suffix of the sub string picks the dialog: "_multi" opens a list dialog
                    // and "_single" opens an info dialog. Any other suffix only hides the loading
                    // indicator.
                    if (subString.endsWith("_multi")) {
                        WListDialog.getDialog(subString, result.getResultString()).show(fragmentManager, WListDialog.class.getName());
                    } else if (subString.endsWith("_single")) {
                        WInfoDialog.getDialog(subString, result.getResultString()).show(fragmentManager, WListDialog.class.getName());
                    }
                }
                // Clearing the value stops LiveData from delivering this same result again when
                // the observer becomes active once more, for example after a rotation. Without it,
                // the dialog would reopen. The null check above makes this reset a no-op for the
                // observer.
                model.k5QueryResult.setValue(null);
            }
        });
        // Same pattern as the K5 observer, for rows on MODULE_BRUCK_ layers. Only the sub strings
        // "querschnitt", "kabel" and "trasse" open a dialog.
        model.bruckTrassenResult.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    String subString = result.getSubString();
                    if (subString.equals("querschnitt") || subString.equals("kabel") || subString.equals("trasse")) {
                        BruckTrassenInfoDialog.getDialog(subString, result.getResultString()).show(fragmentManager, BruckTrassenInfoDialog.class.getName());
                    }
                }
                model.bruckTrassenResult.setValue(null);
            }
        });
        // Runs after the observers are attached, so the elementsLoaded signal from this load is
        // seen by them.
        loadData();
    }

    @Override
    protected void createModel() {
        // Scoped to the map fragment, so this is the same MapModel instance the map uses, not a
        // new one.
        mapModel = new ViewModelProvider(getMapFragment()).get(MapModel.class);
        model = new ViewModelProvider(this).get(ElementListModel.class);
    }

    private void loadData() {
        // setArguments throws once the fragment's state is saved, so loading is skipped in that
        // case. Clearing the arguments afterwards makes this load run only once: later workspace
        // callbacks find no arguments and do nothing.
        if (!isStateSaved() && getArguments() != null) {
            if (getArguments().getSerializable("ELEMENTCLICKLIST") != null) {
                ArrayList<VectorElementClickInfo> el = (ArrayList<VectorElementClickInfo>) getArguments().getSerializable("ELEMENTCLICKLIST");
                // Reads the layer of the first click result, so an empty click list would throw
                // here. The return value is not used.
                mapModel.getMapLayer(el.get(0).getLayer());
                model.loadElementsFromClick(mapModel, el);
            } else {
                // Reached whenever no click list is present. A Bundle with neither key passes null
                // to loadElementsFromWms.
                ArrayList<JVectorElement> el = (ArrayList<JVectorElement>) getArguments().getSerializable("ELEMENTLIST");
                model.loadElementsFromWms(el);
            }
            setArguments(null);
        }
    }

    private void loadElements() {
        // The count fills both the plural selector and the number placeholder. For example, 7
        // elements give the plural form for 7 with 7 in its text.
        String number = getResources().getQuantityString(R.plurals.d_t_number_of_features_found, model.getJVectorElementList().size(), model.getJVectorElementList().size());
        setToolbarSubtitle(number);

        // The adapter copies the list, so later filtering never changes the model's list.
        elementAdapter = new ElementAdapter(model.getJVectorElementList());

        // With fewer than three entries in the layer list, the picker is hidden and no filter is
        // created. getFilter then returns null, which is fine because nothing calls it. For
        // example, two entries (position 0 plus one layer) hide the picker.
        if (model.getJMapLayerList().size() < 3) {
            sp_layer.setVisibility(View.GONE);
        } else {

            sp_layer.setVisibility(View.VISIBLE);

            // The filter must exist before the selection listener below can call getFilter.
            elementAdapter.createFilter();
            sp_layer.setAdapter(JSpinnerAdapter.getMapLayerAdapter(getActivity(), model.getJMapLayerList(), false));
            // Starts on the first entry, which the listener treats as "no filter".
            sp_layer.setSelectedObject((JSpinnerItem) model.getJMapLayerList().get(0));
            sp_layer.setOnItemSelectListener((spinner, pos, item) -> {
                // Position 0 filters with null, and performFiltering returns every element for
                // null. Any other position filters by the selected layer's uuid.
                if (pos == 0) {
                    elementAdapter.getFilter().filter(null);
                } else {
                    elementAdapter.getFilter().filter((((JMapLayer) item.getContent()).getUuid()));
                }
            });
        }
        recyclerView.setAdapter(elementAdapter);
    }

    @Override
    protected void onCustomBackPressed() {
        // Stops pending workspace background work before the normal back handling closes the
        // dialog, so that work does not finish against a dialog that is gone.
        workspaceModel.cancelThreads();
        super.onCustomBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each element gets a view holder type from its layer type. Swiping is turned off on every
     * row, so the swipe base class is only used for its layouts and item manager. Filtering runs
     * only after createFilter has been called.
     */
    private class ElementAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements Filterable {
        private Filter filter;
        /**
         * Rows are read from this list, and publishResults rewrites it in place.
         */
        private final List<JVectorElement> elementList;
        /**
         * Snapshot of the unfiltered elements. elementList is the adapter's own copy of the
         * model's list and is rewritten in place by each filter pass, so this copy is the only
         * source for widening the filter again.
         */
        private final List<JVectorElement> listFull;
        /**
         * Stay null unless the workspace uses Job2Map, in which case job and task rows get no
         * layer label text.
         */
        private String jobIndicator;
        private String taskIndicator;
        private final String imageIndicator;
        private final String videoIndicator;
        private final String pointIndicator;

        public ElementAdapter(List<JVectorElement> elementList) {
            // Two separate copies: this one is cut down by filtering, while listFull keeps
            // everything.
            this.elementList = new ArrayList<>(elementList);
            listFull = new ArrayList<>(elementList);
            if (JWorkspace.getInstance().useJob2Map()) {
                jobIndicator = getString(R.string.n_job);
                taskIndicator = getString(R.string.Task);
            }
            imageIndicator = getString(R.string.Image);
            videoIndicator = getString(R.string.Video);
            pointIndicator = getString(R.string.Point);
        }

        public void createFilter() {
            // Android runs performFiltering on a worker thread and publishResults on the main
            // thread, so the list is only changed on the main thread.
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    List<JVectorElement> filteredList = new ArrayList<>();
                    // A null or empty constraint restores the full list. This is how the picker's
                    // position 0 clears an earlier layer filter.
                    if (charSequence == null || charSequence.length() == 0) {
                        filteredList.addAll(listFull);
                    } else {
                        for (JVectorElement c : listFull) {
                            // An element stays only when its layer uuid equals the constraint
                            // exactly, so a uuid that matches no element gives an empty list.
                            if (c.getLayerUuid().equals(charSequence)) {
                                filteredList.add(c);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // This replaces the contents of the adapter's own list rather than swapping
                    // the reference; the model's list keeps every element, so a list built again
                    // from it shows them all.
                    elementList.clear();
                    // notifyDataSetChanged is needed because the whole list may change size. Items
                    // at old positions can no longer be mapped.
                    elementList.addAll((List<JVectorElement>) filterResults.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps layer type codes to holder types: "JPT" and "JPO" become 1 (job), "TSK" becomes
            // 2, "IMG" becomes 3, "PT" becomes 4 and "VID" becomes 5. Any other code becomes 6,
            // the generic feature row. onCreateViewHolder and onBindViewHolder depend on these
            // numbers.
            String layerType = elementList.get(position).getLayerType();
            switch (layerType) {
                case "JPT":
                case "JPO":
                    return 1;
                case "TSK":
                    return 2;
                case "IMG":
                    return 3;
                case "PT":
                    return 4;
                case "VID":
                    return 5;
                default:
                    return 6;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 5 inflates the image item layout but wraps it in a video holder. Type 6 and any
            // unknown type get the generic feature layout.
            if (viewType == 1) {
                return new JJobViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_job_reveal, parent, false));
            } else if (viewType == 2) {
                return new JTaskViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_task_reveal, parent, false));
            } else if (viewType == 3) {
                return new JImageViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_image_reveal, parent, false));
            } else if (viewType == 4) {
                return new JPointViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_point_reveal, parent, false));
            } else if (viewType == 5) {
                return new JVideoViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_image_reveal, parent, false));
            } else {
                return new JElementViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_featureinfo, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // In each branch, the element's metadata is wrapped in the matching domain object. A
            // tap opens that object's info dialog by uuid, and a long press flashes the feature on
            // the map.
            JVectorElement jElement = elementList.get(position);

            if (holder instanceof JJobViewHolder) {
                JJobViewHolder jJobViewHolder = (JJobViewHolder) holder;
                jJobViewHolder.tv_layer_name.setVisibility(View.VISIBLE);
                // jobIndicator is null when Job2Map is off.
                jJobViewHolder.tv_layer_name.setText(jobIndicator);

                JJob jJob = new JJob(jElement.getMetaData());
                JJobViewHolder.fillHolder(jJobViewHolder, jJob);
                jJobViewHolder.swipeLayout.setSwipeEnabled(false);
                jJobViewHolder.cv_item.setOnClickListener(v -> openJobInfoDialog(jJob.getUuid()));
                jJobViewHolder.cv_item.setOnLongClickListener(v -> {
                    flashFeature(jJob);
                    return true;
                });

            } else if (holder instanceof JTaskViewHolder) {
                JTaskViewHolder jTaskViewHolder = (JTaskViewHolder) holder;
                JTask jTask = new JTask(jElement.getMetaData());
                jTaskViewHolder.tv_layer_name.setVisibility(View.VISIBLE);
                jTaskViewHolder.tv_layer_name.setText(taskIndicator);
                JTaskViewHolder.fillHolder(jTaskViewHolder, jTask);
                jTaskViewHolder.swipeLayout.setSwipeEnabled(false);
                jTaskViewHolder.cv_item.setOnClickListener(v -> openTaskInfoDialog(jTask.getUuid()));
                jTaskViewHolder.cv_item.setOnLongClickListener(v -> {
                    flashFeature(jTask);
                    return true;
                });
            } else if (holder instanceof JImageViewHolder) {
                JImageViewHolder jImageViewHolder = (JImageViewHolder) holder;
                JImage image = new JImage(jElement.getMetaData());
                jImageViewHolder.tv_layer_name.setVisibility(View.VISIBLE);
                jImageViewHolder.tv_layer_name.setText(imageIndicator);
                jImageViewHolder.swipeLayout.setSwipeEnabled(false);
                // Tapping the preview opens or shares the file only after the image has loaded. On
                // failure the listeners are removed, so a recycled holder keeps no handlers from
                // an earlier row. Returning false lets Glide go on with its normal display of the
                // image or the error state.
                RequestListener listener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        jImageViewHolder.iv_preview.setOnClickListener(null);
                        jImageViewHolder.iv_preview.setOnLongClickListener(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        jImageViewHolder.iv_preview.setOnClickListener(v -> shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.OPEN));
                        jImageViewHolder.iv_preview.setOnLongClickListener(v -> {
                            shareImage(image.getLink(), image.getFileName(), JSharedFile.JShareMode.SHARE);
                            return true;
                        });
                        return false;
                    }
                };
                // The same listener is passed to both the direct load and fillHolder, so whichever
                // load finishes sets the preview handlers.
                JGlide.loadImage(getActivity(), image, jImageViewHolder.iv_preview, listener);
                JImageViewHolder.fillHolder(jImageViewHolder, image, listener, true);
                jImageViewHolder.swipeLayout.setSwipeEnabled(false);
                jImageViewHolder.cv_item.setOnClickListener(v -> openImageInfoDialog(image.getUuid()));
                jImageViewHolder.cv_item.setOnLongClickListener(v -> {
                    flashFeature(image);
                    return true;
                });
            } else if (holder instanceof JVideoViewHolder) {
                JVideoViewHolder jVideoViewHolder = (JVideoViewHolder) holder;
                JVideo video = new JVideo(jElement.getMetaData());
                jVideoViewHolder.tv_layer_name.setVisibility(View.VISIBLE);
                jVideoViewHolder.tv_layer_name.setText(videoIndicator);
                jVideoViewHolder.swipeLayout.setSwipeEnabled(false);
                // Same load-gated preview handlers as the image branch, applied to the video
                // thumbnail.
                RequestListener listener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        jVideoViewHolder.iv_preview.setOnClickListener(null);
                        jVideoViewHolder.iv_preview.setOnLongClickListener(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        jVideoViewHolder.iv_preview.setOnClickListener(v -> shareVideo(video.getLink(), video.getFileName(), JSharedFile.JShareMode.OPEN));
                        jVideoViewHolder.iv_preview.setOnLongClickListener(v -> {
                            shareImage(video.getLink(), video.getFileName(), JSharedFile.JShareMode.SHARE);
                            return true;
                        });
                        return false;
                    }
                };
                JGlide.loadVideoThumb(getActivity(), video, jVideoViewHolder.iv_preview, listener);
                JVideoViewHolder.fillHolder(jVideoViewHolder, video, listener);
                jVideoViewHolder.swipeLayout.setSwipeEnabled(false);
                jVideoViewHolder.cv_item.setOnClickListener(v -> openVideoInfoDialog(video.getUuid()));
                jVideoViewHolder.cv_item.setOnLongClickListener(v -> {
                    flashFeature(video);
                    return true;
                });
            } else if (holder instanceof JPointViewHolder) {
                JPointViewHolder jPointViewHolder = (JPointViewHolder) holder;
                JPoint point = new JPoint(jElement.getMetaData());
                jPointViewHolder.tv_layer_name.setVisibility(View.VISIBLE);
                jPointViewHolder.tv_layer_name.setText(pointIndicator);
                JPointViewHolder.fillHolder(jPointViewHolder, point);
                jPointViewHolder.swipeLayout.setSwipeEnabled(false);
                jPointViewHolder.cv_item.setOnClickListener(v -> openPointInfoDialog(point.getUuid()));
                jPointViewHolder.cv_item.setOnLongClickListener(v -> {
                    flashFeature(point);
                    return true;
                });
            } else {
                JElementViewHolder vh = (JElementViewHolder) holder;
                vh.swipeLayout.setSwipeEnabled(false);
                // auth and listener stay null when the element has no image to show, and
                // fillHolder then receives a null listener.
                String auth = null;
                RequestListener listener = null;
                if (jElement.hasImageToShow()) {
                    vh.iv_image.setVisibility(View.VISIBLE);
                    JField imageField = jElement.getImageField();
                    // An auth string is requested only when the image field is configured to use
                    // authentication. Otherwise the share calls get null.
                    if (imageField.useAuth()) {
                        auth = JAuthManager.getInstance().getAuthString(imageField.getAuthCfg());
                    }
                    // The image link is the metadata value stored under the image field's name.
                    String link = jElement.getMetaData().get(jElement.getImageField().getFieldName()).getString();
                    // auth is reassigned above, so the lambdas below cannot capture it. authString
                    // is the effectively final copy they use.
                    String authString = auth;
                    listener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            vh.iv_image.setOnClickListener(null);
                            vh.iv_image.setOnLongClickListener(null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            vh.iv_image.setOnClickListener(v -> shareImage(link, null, authString, JSharedFile.JShareMode.OPEN));
                            vh.iv_image.setOnLongClickListener(v -> {
                                shareImage(link, null, authString, JSharedFile.JShareMode.SHARE);
                                return true;
                            });
                            return false;
                        }
                    };
                }
                JElementViewHolder.fillHolder(vh, jElement, listener);
                vh.cv_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The three exact uuid checks must come before the "MODULE_WOLFSBERG_"
                        // prefix check, because those uuids also start with that prefix. For
                        // example, "MODULE_WOLFSBERG_ZAEHLERCHECK" opens CheckInfoDialog here, but
                        // with the prefix check first it would start a K5 query instead. The
                        // element's "uuid" metadata falls back to an empty string.
                        if (jElement.getJMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                            TauschInfoDialog.getDialog(StringVariantMapHelper.getString(jElement.getMetaData(), "uuid", "")).show(fragmentManager, TauschInfoDialog.class.getName());
                        } else if (jElement.getJMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                            CheckInfoDialog.getDialog(StringVariantMapHelper.getString(jElement.getMetaData(), "uuid", "")).show(fragmentManager, CheckInfoDialog.class.getName());
                        } else if (jElement.getJMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
                            AbleseEditDialog.getDialog(StringVariantMapHelper.getString(jElement.getMetaData(), "uuid", "")).show(fragmentManager, AbleseEditDialog.class.getName());
                        } else if (jElement.getJMapLayer().getUuid().startsWith("MODULE_WOLFSBERG_")) {
                            // The loading indicator stays visible until the k5QueryResult observer
                            // receives a reply.
                            showLoading(true);
                            model.queryK5Object(jElement.getVectorElement(), jElement.getJMapLayer());
                        } else if (jElement.getJMapLayer().getUuid().startsWith("MODULE_BRUCK_")) {
                            // The bruckTrassenResult observer hides this loading indicator when
                            // the reply arrives.
                            showLoading(true);
                            model.queryBruckObject(jElement.getVectorElement(), jElement.getJMapLayer());
                        } else {
                            // Rows on layers matching no module rule open the generic element info
                            // dialog.
                            ElementInfoDialog.getDialog(jElement).show(fragmentManager, ElementInfoDialog.class.getName());
                        }
                    }
                });
                vh.cv_item.setOnLongClickListener(v -> {
                    flashFeature(jElement.getVectorElement());
                    return true;
                });
            }

            // Registers the row with the swipe library's item manager, which tracks swipe open and
            // closed state by position. This runs for every holder type.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return elementList.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.swipe_layout;
        }
    }
}
