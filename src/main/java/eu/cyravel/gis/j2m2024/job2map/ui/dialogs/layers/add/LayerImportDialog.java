/*
 * Shows the layer configurations saved for a project, so the user can tick some and add them to
 * the layer list of the parent fragment. Once the workspace is loaded, the project spinner is
 * filled. Each project choice asks LayerImportModel for that project's layers, and the result
 * comes back through loadListFinished into a new LayerAdapter. Rename, share and delete go from
 * the adapter to the same model, and their results come back through LiveData observers that
 * refresh or reload the list. A back press saves the ticked layers and passes them to the shared
 * LayerListModel before dismissing.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayerContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.LayerImportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JCheckedLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LayerImportDialog extends JDialogFragment implements SearchView.OnQueryTextListener {
    private LayerAdapter layerAdapter;
    /**
     * Scoped to the parent fragment, so the layers chosen here reach the parent through addLayers.
     */
    private LayerListModel layerListModel;
    /**
     * Scoped to this dialog; every async result comes back through its LiveData fields, which the
     * observers in onWorkspaceLoaded handle.
     */
    private LayerImportModel model;

    private RecyclerView recyclerView;
    private CardView cv_search;
    private JSearchView sv_search;
    private JSpinner sp_project;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_importlayer, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops every view reference, and the adapter that uses them, so nothing keeps pointing at
        // a destroyed layout.
        recyclerView = null;
        cv_search = null;
        sv_search = null;
        sp_project = null;
        layerAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        // The list is vertical; its adapter is set only later, when a layer list arrives in
        // inflateList.
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        // The dialog itself takes query changes and passes them on to the adapter's filter.
        sv_search.setOnQueryTextListener(this);
        sp_project = view.findViewById(R.id.sp_project);
        initToolbar(R.string.d_t_import_layers);

        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    //----------------------------Menu Start---------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes the dialog without saving; only onCustomBackPressed hands ticked layers to
        // the parent.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    //----------------------------Menu End-----------------------------


    @Override
    protected void onWorkspaceLoaded() {
        //Show layers
        model.loadListFinished.observe(this, result -> {
            // A null value means a result was already handled or none has arrived yet.
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    // An unchecked cast: a load without error is taken to carry a list of layer
                    // containers.
                    List<JMapLayerContainer> layers = (List<JMapLayerContainer>) result.getResultObject();
                    // An empty result still goes on to inflateList, so rows from an earlier
                    // project are replaced by an empty list, not left on screen.
                    if (layers.size() == 0)
                        JToast.showToast(R.string.t_no_layers_available, false);
                    inflateList(layers);
                }
            }
        });


        //Update list
        model.sharingFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    // Sharing changes a container in place, so redrawing the rows is enough and
                    // nothing is reloaded.
                    layerAdapter.notifyDataSetChanged();
                }
                // Resetting to null keeps LiveData from handing the same result to this observer
                // again, for example when it is attached anew.
                model.sharingFinished.setValue(null);
            }
        });

        //Postprocess
        model.deleteFinished.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    showLoading(false);
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    // After a delete the whole list is reloaded for the selected project. The
                    // loading indicator stays on until loadListFinished arrives and turns it off.
                    model.loadLayers(sp_project.getSelectedItem().getText());
                }
                // Reset like sharingFinished, so one delete result is handled only once.
                model.deleteFinished.setValue(null);
            }
        });


        // Fires when project data is ready. The spinner opens on the user's current project, and
        // each later choice loads that project's layers.
        model.loadingFinished.observe(this, loadingFinished -> {
            if (loadingFinished) {
                JSpinnerAdapter adapter = JSpinnerAdapter.getProjectAdapter(getActivity(), model.getProjectList());
                sp_project.setAdapter(adapter);
                sp_project.setSelectedObject(adapter.getItemByName(JWorkspace.getInstance().getJUser().getCurrentProjectName()));
                sp_project.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem item) {
                        showLoading(true);
                        model.loadLayers(item.getText());
                    }
                });
            }
        });
        // Every observer is attached first, then the load starts, so the results above reach their
        // handlers.
        model.loadData();
    }

    private void inflateList(List<JMapLayerContainer> layers) {
        // A new adapter for each result, so any earlier filter and full list are thrown away with
        // it.
        layerAdapter = new LayerAdapter(layers);
        if (layers.size() > 0) {
            // The search card and filter exist only for lists of more than three layers. For three
            // or fewer, getFilter stays null, which is why onQueryTextChange checks it.
            if (layers.size() > 3) {
                cv_search.setVisibility(View.VISIBLE);
                layerAdapter.createFilter();
                // Applies a query that is already typed to a freshly loaded list, e.g. after a
                // project change or after a delete reloads it.
                if (!sv_search.getText().toString().isEmpty()) {
                    layerAdapter.getFilter().filter(sv_search.getText());
                }
            }
        }
        recyclerView.setAdapter(layerAdapter);
    }

    @Override
    protected void createModel() {
        layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        model = new ViewModelProvider(this).get(LayerImportModel.class);
    }

    @Override
    protected void onCustomBackPressed() {
        // Ignored while something is loading. Otherwise background work stops, a saving message
        // shows, the menu hides, and the result observer is attached before save starts.
        if (!loading) {
            model.cancelThreads();
            showLoading(true, R.string.message_saving);
            showHideActionMenu(false);
            model.layersToAdd.observe(this, layers -> {
                // A non-null list means saving is done; the layers go to the parent's model and
                // the dialog closes.
                if (layers != null) {
                    layerListModel.addLayers(layers);
                    dismiss();
                }
            });
            model.save();
        }
    }


    /**
     * Keeps two lists. list is what the rows show, and it is the very list passed in, so filtering
     * rewrites that object in place. fullList is a private copy that every filter pass searches.
     */
    public class LayerAdapter extends RecyclerSwipeAdapter<JCheckedLayerViewHolder> implements Filterable {

        /**
         * Shown rows; filtering clears it and fills it again.
         */
        private final List<JMapLayerContainer> list;// Filter
        private final String queryText = "";
        /**
         * Unfiltered copy taken at construction; filtering reads it but never changes it.
         */
        private final List<JMapLayerContainer> fullList;
        /**
         * The current user's email, read once. Rows whose c_email matches it are editable; other
         * rows are read-only.
         */
        private final String email = JWorkspace.getInstance().getJUser().getEmail();
        private final ResourceHelper rs = ResourceHelper.getInstance();
        private Filter filter;

        public LayerAdapter(List<JMapLayerContainer> layerList) {
            this.list = layerList;
            fullList = new ArrayList<>(layerList);
        }

        public void createFilter() {
            // Filter runs performFiltering on a worker thread and publishResults on the main
            // thread, so only publishResults touches the shown list and the adapter.
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JMapLayerContainer> filteredList = new ArrayList<>();
                    // An empty or null query restores every layer from fullList.
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(fullList);
                    } else {
                        // Fields are compared in lower case, so the query is too
                        String query = constraint.toString().toLowerCase();
                        // A layer matches if the lower-cased query is a substring of c_name,
                        // description, layer_type or layer_name. For example, "Roads" becomes
                        // "roads" and matches a c_name of "Main Roads".
                        for (JMapLayerContainer lc : fullList) {
                            JSONObject o = lc.getObject();
                            String buffer = JSONHelper.getString(o, "c_name").toLowerCase();
                            if (buffer.contains(query)) {
                                filteredList.add(lc);
                                // The continue stops at the first matching field, so a layer is
                                // added at most once even if several fields match.
                                continue;
                            }
                            buffer = JSONHelper.getString(o, "description").toLowerCase();
                            if (buffer.contains(query)) {
                                filteredList.add(lc);
                                continue;
                            }
                            buffer = JSONHelper.getString(o, "layer_type").toLowerCase();
                            if (buffer.contains(query)) {
                                filteredList.add(lc);
                                continue;
                            }
                            buffer = JSONHelper.getString(o, "layer_name").toLowerCase();
                            if (buffer.contains(query)) {
                                filteredList.add(lc);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown rows in place, so list keeps its identity for
                    // getItemCount and onBindViewHolder.
                    list.clear();
                    list.addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public JCheckedLayerViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // create a new view
            View v = getLayoutInflater().inflate(R.layout.item_layer_checked_reveal, parent, false);
            return new JCheckedLayerViewHolder(v);

        }

        @Override
        public void onBindViewHolder(JCheckedLayerViewHolder holder, int position) {
            // Reads from the filtered list, so positions are positions among the shown rows.
            JMapLayerContainer container = list.get(position);
            JSONObject o = container.getObject();

            // The row text is built as spans in this order: name, description (small, gray), layer
            // name (bold, small), geometry type in parentheses if it is non-empty, then the URL.
            // Owner details may follow.
            JSpanBuilder sb = new JSpanBuilder();
            sb.appendWithLineBreak(JSONHelper.getString(o, "c_name"));
            sb.appendWithLineBreak(JSONHelper.getString(o, "description"),
                    new AbsoluteSizeSpan(rs.dimenSmall),
                    new ForegroundColorSpan(rs.colorGray));

            //Icon-String(db, j2m)
            holder.tv_type.setText(getLayerIconString(JSONHelper.getString(o, "layer_type")));
            //GeoType
            String geoType = JSONHelper.getString(o, "geometry_type");
            // The type label above is a short code from getLayerIconString, separate from this
            // spanned text.
            sb.appendWithLineBreak(JSONHelper.getString(o, "layer_name"),
                    new StyleSpan(Typeface.BOLD),
                    new AbsoluteSizeSpan(rs.dimenSmall));
            if (!geoType.isEmpty())
                sb.appendWithLineBreak("(" + geoType + ")",
                        new AbsoluteSizeSpan(rs.dimenSmall),
                        new ForegroundColorSpan(rs.colorAccent));
            sb.append(JSONHelper.getString(o, "layer_url"),
                    new ForegroundColorSpan(rs.colorGray),
                    new AbsoluteSizeSpan(rs.dimenSmall));
            // Holders are recycled, so both branches set the swipe, remove and menu state
            // explicitly. Rows owned by another user are read-only and show the owner's full name
            // instead.
            if (!email.equals(JSONHelper.getString(o, "c_email"))) {
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
                holder.iv_menu.setVisibility(View.GONE);
                sb.append("\n");
                sb.append(container.getFullName(),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            } else {
                holder.swipeLayout.setSwipeEnabled(true);
                // For the owner's rows the menu opens openContextMenu, and the swipe-revealed
                // remove area opens the delete confirmation.
                holder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        openContextMenu(container, holder.iv_menu);
                        return true;
                    }
                }, true);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layerAdapter.openDeleteDialog(container);

                    }
                });
            }

            // The old listener is removed before setChecked. Otherwise a recycled holder would
            // write this row's state into the container it showed before.
            holder.cb_selected.setOnCheckedChangeListener(null);
            holder.cb_selected.setChecked(container.isSelected());
            holder.cb_selected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    container.setSelected(isChecked);
                }
            });

            holder.textView.setText(sb.build());
            // Registers the row with the swipe adapter's item manager, which tracks which
            // positions are swiped open.
            mItemManger.bindView(holder.itemView, position);
        }


        /**
         * Asks for confirmation, showing the layer's name and description. The delete itself is
         * reported through deleteFinished, whose observer reloads the list.
         */
        private void openDeleteDialog(JMapLayerContainer lc) {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            ResourceHelper resources = ResourceHelper.getInstance();
            JSpanBuilder sb = new JSpanBuilder();
            sb.appendWithLineBreak(lc.getName(),
                    new ForegroundColorSpan(resources.colorPrimary),
                    new StyleSpan(Typeface.BOLD),
                    new AbsoluteSizeSpan(resources.dimenPrimary));
            sb.append(lc.getDescription(),
                    new ForegroundColorSpan(resources.colorGray),
                    new AbsoluteSizeSpan(resources.dimenSmall));
            builder.setMessage(sb.build());
            builder.setTitle(R.string.d_t_delete_configuration);
            // Passing null here and setting the real listener in onShow replaces the builder's
            // default handling; getButton only returns the button once the dialog is shown.
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            showLoading(true);
                            // The layer is addressed by the uuid in its JSON object, not by its
                            // position in the list.
                            model.deleteMapLayer(JSONHelper.getString(lc.getObject(), "uuid"));
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }

        /**
         * Reuses a layout with name and description fields, filled in advance with the current
         * values.
         */
        private void openRenameDialog(JMapLayerContainer lc) {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            View dialogView = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            builder.setView(dialogView);
            builder.setTitle(R.string.d_t_rename_configuration);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            final JEditText et_name = dialogView.findViewById(R.id.et_name);
            final JEditText et_description = dialogView.findViewById(R.id.et_description);
            et_name.setText(lc.getName());
            et_description.setText(lc.getDescription());
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    // Set in onShow so a failed check leaves the dialog open. An empty name or
                    // description shows a toast and returns without dismissing.
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                                return;
                            }
                            if (et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                                return;
                            }
                            showLoading(true);
                            // Sends the container along with its uuid and the new texts. This file
                            // attaches no observer for the rename's result.
                            model.renameMapLayer(lc, JSONHelper.getString(lc.getObject(), "uuid"), et_name.getString(), et_description.getString());
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }

        private void openContextMenu(JMapLayerContainer container, View iv_menu) {
            // The bold name is added before the menu resource is inflated, so it lands at index 0,
            // which is then disabled as a header.
            PopupMenu popUpMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy), iv_menu);
            popUpMenu.setGravity(Gravity.END);
            //Title
            popUpMenu.getMenu().add(new JSpanBuilder().append(
                    JSONHelper.getString(container.getObject(), "c_name"),
                    new ForegroundColorSpan(rs.colorAccent),
                    new StyleSpan(Typeface.BOLD)).build());

            //Menu
            popUpMenu.inflate(R.menu.item_menu_workspace);
            //Disable title
            popUpMenu.getMenu().getItem(0).setEnabled(false);
            // Edit and share are looked up by id and made visible, since the inflated menu
            // resource serves other screens too.
            Menu menu = popUpMenu.getMenu();
            //Edit
            MenuItem action_edit = menu.findItem(R.id.action_edit);
            action_edit.setVisible(true);
            action_edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openRenameDialog(container);
                    return true;
                }
            });
            //Share
            MenuItem action_share = menu.findItem(R.id.action_share);
            // The check mark starts from the container's shared state.
            action_share.setChecked(container.isShared());
            action_share.setVisible(true);
            action_share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles the check mark and writes the new state into the container before
                    // the model call. The sharingFinished observer then redraws the rows.
                    action_share.setChecked(!action_share.isChecked());
                    container.share(action_share.isChecked());
                    showLoading(true);
                    model.share(container);
                    return true;
                }
            });
            //Show menu
            popUpMenu.show();
        }

        /**
         * Counts the filtered rows, not fullList.
         */
        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Closes swiped rows first, then removes the layer from both lists so a later filter pass
         * cannot bring it back.
         */
        private void removeItem(int position, JMapLayerContainer lc) {
            closeAllItems();
            fullList.remove(lc);
            list.remove(lc);
            notifyItemRemoved(position);
        }

        /**
         * Maps the five known type codes to themselves; any other value shows "J2M".
         */
        public String getLayerIconString(String layerType) {
            switch (layerType) {
                case "WMS":
                    return "WMS";
                case "WFS":
                    return "WFS";
                case "WMTS":
                    return "WMTS";
                case "MF":
                    return "MF";
                case "DB":
                    return "DB";
                default:
                    return "J2M";
            }
        }

        /**
         * The swipe library uses this id to find the swipeable layout inside each row.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }

    /**
     * Returns false so SearchView does its default action; filtering happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter exists only after the first list arrives, and the filter only for lists of
        // more than three layers; otherwise the query is ignored here.
        if (layerAdapter != null && layerAdapter.getFilter() != null)
            layerAdapter.getFilter().filter(newText);
        return false;
    }
}
