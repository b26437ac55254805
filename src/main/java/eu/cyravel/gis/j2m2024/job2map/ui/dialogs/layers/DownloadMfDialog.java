/*
 * Shows the downloadable maps delivered by DownloadMfModel, lets the user narrow the list by
 * region and queues a background download for the chosen map. onWorkspaceLoaded registers two
 * observers and then calls model.loadLinks(). The mapList result builds the adapter and the region
 * spinner. The mapToDownload result answers the file size request made when a row is tapped. The
 * spinner drives the adapter's Filter, and the chosen region is saved in JMapSettings so the next
 * opening restores it; confirming the download records it in DownloadDbHelper, posts a pending
 * notification and enqueues DownloadMapWorker as unique work.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.DownloadMapWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DownloadMfModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.JMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadMfDialog extends JDialogFragment {

    // Models
    private DownloadMfModel model;

    // Adapters
    private JMapAdapter mapAdapter;

    // Views
    private RecyclerView recyclerView;
    private JSpinner sp_datasource;

    // Vars
    private final boolean firstLoad = true;

    @Override
    protected void clearViews() {
        // Drops the view and adapter references; the spinner listener checks mapAdapter for null,
        // so a selection arriving after this point leaves the list alone.
        recyclerView = null;
        sp_datasource = null;
        mapAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_downloadmflayer, container, false);
    }

    @Override
    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sp_datasource = v.findViewById(R.id.sp_datasource);
        initToolbar(R.string.d_t_download_map);
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Answers a row tap: the row click showed the loading indicator and called fetchFileSize,
        // and this observer hides it again for every non-null result.
        model.mapToDownload.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {
                if(jResult != null) {
                    if(jResult.isError()) {
                        JToast.showToast(jResult.getFullErrorMessage(), false);
                    } else {
                        JMap map = (JMap) jResult.getResultObject();
                        // A size of -1 marks a failed size lookup, so no confirmation dialog is
                        // offered.
                        if(map.size == -1L) {
                            JToast.showToast(R.string.t_error_downloading_file, false);
                        } else {
                            openDownloadDialog(map);
                        }
                    }
                    // Resetting to null consumes the result so it is not delivered again to a
                    // later observer, for example after the view is recreated; the null callback
                    // this triggers is skipped by the check above.
                    model.mapToDownload.setValue(null);
                    showLoading(false);
                }
            }
        });

        // Fires when the map list requested by loadLinks arrives; an error closes the dialog,
        // since there is nothing to choose from.
        model.mapList.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {
                if (jResult != null) {
                    if (jResult.isError()) {
                        JToast.showToast(jResult.getFullErrorMessage(), false);
                        dismiss();
                    } else {
                        // Initialize Adapter
                        mapAdapter = new JMapAdapter((List<JMap>) jResult.getResultObject());
                        // Must run before any getFilter() call, because getFilter only returns the
                        // field that createFilter sets.
                        mapAdapter.createFilter();
                        recyclerView.setAdapter(mapAdapter);

                        // The region list must hold at least one entry: entry 0 is preselected and
                        // stands for no region filter.
                        sp_datasource.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_project, model.getRegionList(), false, false));
                        sp_datasource.setSelectedObject(model.getRegionList().get(0)); // Preselect
                        sp_datasource.setOnItemSelectListener(new JOnItemSelectListener() {
                            @Override
                            public void onItemSelected(View view, int pos, JSpinnerItem item) {
                                // The text is stored for every pick, including entry 0, so the
                                // restore step below may also see the text of the unfiltered
                                // entry.
                                JMapSettings.getInstance().setLastMfRegion(item.getText());
                                if (mapAdapter != null) {
                                    // Position 0 clears the filter and shows the full list; any
                                    // other position keeps only maps whose region equals the item
                                    // text.
                                    if (pos==0) {
                                        mapAdapter.getFilter().filter(null);
                                    } else {
                                        mapAdapter.getFilter().filter(item.getText());
                                    }
                                }
                            }
                        });

                        // Restores the region saved on a previous opening by searching the spinner
                        // entries for the same text; with entries [first, North, South] and a
                        // saved South, the loop stops at pos 2, selects that entry and filters the
                        // list to South.
                        String lastMfRegion = JMapSettings.getInstance().getLastMfRegion();
                        if (!lastMfRegion.isEmpty()) {
                            int pos = 0;
                            for (JSpinnerItem<String> rg : model.getRegionList()) {
                                if (lastMfRegion.equals(rg.getText())) {
                                    // A match at pos 0 needs no action, because entry 0 is already
                                    // selected and the list unfiltered; finding no match leaves
                                    // that same state.
                                    if (pos > 0) {
                                        sp_datasource.setSelectedObject(rg);
                                        mapAdapter.getFilter().filter(rg.getText());
                                    }
                                    break;
                                }
                                pos++;
                            }
                        }
                        showLoading(false);
                    }
                }
            }
        });
        // Starts loading the map list; its result arrives through the mapList observer registered
        // above.
        model.loadLinks();
    }

    @Override
    protected void createModel() {
        // Scoped to this dialog, so the model and its loaded list live as long as the dialog and
        // survive a configuration change.
        model = new ViewModelProvider(this).get(DownloadMfModel.class);
    }

    @Override
    protected void onCustomBackPressed() {
        // Lets the model cancel its running work before the base class handles the back press.
        model.cancelThreads();
        super.onCustomBackPressed();
    }

    // ############################# Adapter MapList ############################//

    private class JMapAdapter extends RecyclerView.Adapter<JMapViewHolder> implements Filterable {

        // Vars
        private final List<JMap> mapList;
        /**
         * Full copy of the initial list. mapList is a separate copy that is cleared and
         * refilled on every filter pass, so this copy is the only complete set.
         */
        private final List<JMap> listFull;
        private Filter filter;
        /**
         * Both lists start as separate copies, so clearing mapList during a filter pass leaves the
         * caller's list untouched.
         */
        public JMapAdapter (List<JMap> jMaps) {
            mapList = new ArrayList<>(jMaps);
            listFull = new ArrayList<>(jMaps);
        }

        @Override
        public Filter getFilter() {
            // Stays null until createFilter has been called.
            return filter;
        }

        private void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) { // Background Thread
                    // Builds a new list instead of touching mapList, because this runs off the UI
                    // thread while the adapter may still be reading mapList.
                    List<JMap> filteredList = new ArrayList<>();
                    if (prefix == null || prefix.length() == 0) {
                        filteredList.addAll(listFull);
                    } else {
                        String searchText = prefix.toString();
                        for (JMap item : listFull) {
                            // Whole, case-sensitive match rather than a prefix match: the text
                            // North keeps a map whose region is North and drops one whose region
                            // is north.
                            if (item.region.equals( searchText)) {
                                filteredList.add(item);
                            }
                        }
                    }
                    FilterResults result = new FilterResults();
                    result.values = filteredList;
                    return result;
                }

                @Override
                protected void publishResults(CharSequence prefix, FilterResults results) { // UI Thread
                    // Swapping the contents on the UI thread and then calling notifyDataSetChanged
                    // keeps getItemCount and the bound rows consistent.
                    mapList.clear();
                    mapList.addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public JMapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JMapViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_mfmap, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JMapViewHolder holder, int position) {
            JMap map = mapList.get(position);
            holder.tv_map_name.setText(map.name);
            holder.tv_description.setText(map.name_ext);

            // Holders are recycled, so the click handler from a previously bound map is removed
            // first; it is set again only once this map's coverage image has loaded.
            holder.iv_coverage.setOnClickListener(null);
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.iv_coverage.setOnClickListener(null);
                    // Returning false lets Glide carry on updating the target as it normally
                    // would.
                    return false;
                }
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.iv_coverage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reachable only after a successful image load, since the listener is
                            // attached in onResourceReady.
                            shareImage(map.coverage, map.name, JSharedFile.JShareMode.OPEN);
                        }
                    });
                    return false;
                }
            };
            JGlide.loadImage(JApplication.instance, map.coverage, map.name, holder.iv_coverage, requestListener);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The indicator is hidden again by the mapToDownload observer once the size
                    // lookup answers.
                    showLoading(true);
                    model.fetchFileSize(map);
                }
            });
        }

        private void openDownloadDialog(JMap map) {
            model.fetchFileSize(map);
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, not listFull.
            return mapList.size();
        }
    }

    // ###########################################################################//

    private class JMapViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        ImageView iv_coverage;
        TextView tv_map_name;
        TextView tv_description;

        public JMapViewHolder (View v) {
            super(v);
            itemView = v;
            iv_coverage = v.findViewById(R.id.iv_coverage);
            tv_map_name = v.findViewById(R.id.tv_map_name);
            tv_description = v.findViewById(R.id.tv_description);
        }
    }

    // ###########################################################################//

    // Opens Download Dialog
    private void openDownloadDialog(JMap map) {
        // Builds a confirmation naming the map and its size; nothing is queued until the user
        // presses OK.
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getActivity());
        dialog.setTitle(R.string.d_t_download_map);

        JSpanBuilder sp = new JSpanBuilder();
        // An existing file named after the map with the .map extension in the external map
        // directory switches the wording from download to update.
        if(new File(JApplication.instance.getExternalMapDirectory(), map.name + ".map").exists()) {
            sp.appendWithSpace(getString(R.string.txt_update));
        } else {
            sp.appendWithSpace(getString(R.string.txt_download));
        }
        // The message reads as the update or download word, the map name, the size formatted by
        // getFileSizeString in bold, and then the closing text.
        sp.appendWithSpace(map.name).appendWithSpace("(" + JFileHelper.getFileSizeString(map.size) + ")", JSpanBuilder.getBoldSpan()).append(getString(R.string.s_m_download_map_ending));

        dialog.setMessage(sp.build());
        dialog.setNegativeButton(R.string.b_cancel, null);
        dialog.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The notification is posted first because its id is stored with the download row
                // written next.
                String pushId = JNotificationHelper.getInstance().pushPendingMapDownloadNotification(map.name, JFileHelper.getFileSizeString(map.size));
                DownloadDbHelper.getInstance().insertMapDownload(50, pushId, map.path4, map.name);
                // The request carries no input data; what to download is recorded only in the
                // DownloadDbHelper row above, and the network constraint holds the work back until
                // a connection exists.
                OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(DownloadMapWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build();

                // With ExistingWorkPolicy.KEEP, if unfinished work named MAPDOWNLOAD already
                // exists, this request is dropped and the existing work continues; the row for
                // this map has still been inserted.
                WorkManager.getInstance(JApplication.instance).beginUniqueWork("MAPDOWNLOAD", ExistingWorkPolicy.KEEP, downloadRequest).enqueue();
                dismiss();
            }
        });
        dialog.create().show();
    }
}
