/*
 * Shows the map legend as a dialog: a list of layer-tree entries from the shared MapModel, where
 * groups expand into their layers and vector layers expand into their styles, each with a
 * visibility checkbox that writes back to the layer objects and refreshes the map. After the
 * workspace has loaded outside edit mode, a table-layer spinner and per-layer overflow menus open
 * tables, searches, feature counts, filters, opacity, styles, elevation, time and creation modes
 * on the map fragment. Feature counts are requested from MapModel and come back through its
 * featureCountResult LiveData. The SQL editor for non-vector layers returns its result through the
 * fragment result key FILTERRESULT, which the layer filter dialog listens for. The adapter
 * remembers the last expanded top-level and nested entries, so opening one collapses the previous
 * one.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JExpandable;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFeatureCountContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.DialogHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen.BruckTrassenSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.BaselayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GpsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.StyleIconHelper;

import java.util.List;

/**
 * Legend dialog bound to the MapModel of the map fragment; the adapter reads the model's layer
 * tree on every count and item call, so rows follow the current model state.
 */
public class LayerTreeDialog extends JDialogFragment {

    /**
     * Spinner of table layers; set up, filled and made visible only when the workspace loads
     * outside edit mode and at least one table layer exists.
     */
    private JSpinner sp_tables;
    /**
     * Expand-state icons shared by all rows: collapsDrawable is drawn for an entry that is
     * currently expanded, expandDrawable for one that is collapsed.
     */
    private Drawable expandDrawable, collapsDrawable;
    private ListView listView;
    /**
     * The same MapModel instance the map fragment gets from its own ViewModelProvider scope, so
     * layer tree, edit mode and count results are shared with the map.
     */
    private MapModel mapModel;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_layertree, container, false);
    }

    @Override
    protected void clearViews() {
        // Releases the spinner and the two expand icons held by this dialog.
        sp_tables = null;
        collapsDrawable = null;
        expandDrawable = null;
    }

    @Override
    protected void initViews(View toolsView) {
        sp_tables = toolsView.findViewById(R.id.sp_tables);
        // Drawables are loaded through the activity, so this must run while the dialog is attached
        // to it.
        expandDrawable = getActivity().getDrawable(R.drawable.ic_expand_minimized);
        collapsDrawable = getActivity().getDrawable(R.drawable.ic_expand_maximized);
        listView = toolsView.findViewById(R.id.listView);
        initToolbar(R.string.d_t_map_legend);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The transaction is begun before the switch but committed only in the two handled cases;
        // any other item returns false so the framework can pass it on.
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        switch (item.getItemId()) {
            case R.id.action_layers:
                // The layer list replaces the container content after this dialog is dismissed;
                // the transaction goes on the back stack under the fragment's class name, so Back
                // undoes it.
                dismiss();
                ft.replace(R.id.container, new LayerListFragment(), LayerListFragment.class.getName());
                ft.addToBackStack(LayerListFragment.class.getName());
                ft.commit();
                return true;
            case R.id.action_baselayers:
                // The base layer list is shown the same way and also put on the back stack, while
                // this dialog is left open.
                ft.replace(R.id.container, new BaselayerListFragment(), BaselayerListFragment.class.getName());
                ft.addToBackStack(BaselayerListFragment.class.getName());
                ft.commit();
                return true;
        }
        return false;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Turns the loading indicator off before the legend is built.
        showLoading(false);
        // In edit mode the action menu, table spinner and count observer are not set up; only the
        // legend list at the end is filled.
        if (!mapModel.isEditMode()) {
            initActionMenu(R.menu.dialog_layerlegend, true);
            // With an empty table layer list the spinner block is skipped, so view_line and the
            // spinner keep the visibility they have in the layout.
            if (mapModel.getTableLayerList().size() > 0) {
                sp_tables.inflateRightMenu(this, R.menu.menu_legend_layer_spinner, new JViewMenuCallback() {
                    @Override
                    public void onClick(View v, MenuItem menuItem) {
                        // Every spinner menu action works on the layer currently selected in the
                        // spinner, which is filled further down before the user can click.
                        JMapLayer mapLayer = (JMapLayer) sp_tables.getSelectedItem().getContent();
                        switch (menuItem.getItemId()) {
                            case R.id.action_new_feature:
                                dismiss();
                                // The legend is dismissed before the map enters feature creation
                                // for the selected layer.
                                getMapFragment().startFeatureCreationMode(null, mapLayer);
                                return;
                            case R.id.action_attribute_table:
                                // The attribute table is limited to the map bounds taken at the
                                // moment of the click.
                                ElementTableDialog edf = ElementTableDialog.getDialog(new JTableConfig(mapLayer, getMapFragment().getCurrentMapBounds()));
                                edf.show(fragmentManager, ElementTableDialog.class.getName());
                                return;
                            case R.id.action_search:
                                ElementSearchDialog esd = ElementSearchDialog.getDialog(mapLayer);
                                esd.show(fragmentManager, ElementSearchDialog.class.getName());
                                return;
                            case R.id.action_count:
                                // Counting is asynchronous: the indicator stays on until the
                                // featureCountResult observer below receives a non-null value. The
                                // ECQL query is passed only while the layer's ECQL filter is in
                                // use, as getCurrentQuerry decides.
                                showLoading(true);
                                mapModel.getFeatureCount(mapLayer, getCurrentQuerry(mapLayer), true);
                        }
                    }
                });
                sp_tables.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View v, int position, JSpinnerItem selectedItem) {
                        // Stores the chosen layer's uuid in the map settings so the next load
                        // preselects it; a null selection is ignored.
                        if (selectedItem != null) {
                            JMapSettings.getInstance().setLastUsedVectorLayer(((JMapLayer) selectedItem.getContent()).getUuid());
                        }
                    }
                });
                sp_tables.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press is a shortcut to the attribute table of the selected layer
                        // within the current map bounds, and returns true to consume the event.
                        ElementTableDialog edf = ElementTableDialog.getDialog(new JTableConfig((JMapLayer) sp_tables.getSelectedItem().getContent(), getMapFragment().getCurrentMapBounds()));
                        edf.show(fragmentManager, ElementTableDialog.class.getName());
                        return true;
                    }
                });
                // The divider line and the spinner become visible together.
                getView().findViewById(R.id.view_line).setVisibility(View.VISIBLE);
                sp_tables.setVisibility(View.VISIBLE);
                sp_tables.setAdapter(JSpinnerAdapter.getMapLayerAdapter(getActivity(), mapModel.getTableLayerList(), true));
                // Selection restore: the first table layer is selected as a fallback, then the
                // loop switches to the layer whose uuid matches the saved one. With layers A, B, C
                // and B saved, A is selected first and B replaces it; with no match or no saved
                // value, equals never succeeds and A stays.
                String lastLayerUuid = JMapSettings.getInstance().getLastUsedVectorLayer();
                sp_tables.setSelectedObject(mapModel.getTableLayerList().get(0));
                for (JSpinnerItem layerItem : mapModel.getTableLayerList()) {
                    if (((JMapLayer) layerItem.getContent()).getUuid().equals(lastLayerUuid)) {
                        sp_tables.setSelectedObject(layerItem);
                        break;
                    }
                }
                // The observer is tied to this dialog's lifecycle. A non-null result turns the
                // indicator off, shows either the full error message as a toast or the count
                // dialog, and then resets the LiveData to null; that reset itself calls onChanged
                // with null, which the null check skips, so the same result is not shown again.
                mapModel.featureCountResult.observe(this, new Observer<JFeatureCountContainer>() {
                    @Override
                    public void onChanged(@Nullable JFeatureCountContainer result) {
                        if (result != null) {
                            showLoading(false);
                            JResult jResult = result.getResult();
                            if (result.getResult().isError()) {
                                JToast.showToast(jResult.getFullErrorMessage(), false);
                            } else {
                                DialogHelper.getFeatureCountDialog(getActivity(), result).show();
                            }
                            mapModel.featureCountResult.setValue(null);
                        }
                    }
                });
            }
        }
        // The legend list is filled in both modes; each row is built from the model's layer tree
        // list.
        listView.setAdapter(new LayerTreeAdapter());
    }

    @Override
    protected void createModel() {
        // The model is scoped to the map fragment rather than to this dialog, so it lives beyond
        // the dialog and is shared with the map.
        mapModel = new ViewModelProvider(getMapFragment()).get(MapModel.class);
    }

    /**
     * Returns the current ECQL query only while the layer's ECQL filter is switched on, and null
     * otherwise, so an unused filter does not restrict the count.
     */
    private String getCurrentQuerry(JMapLayer mapLayer) {
        if (!mapLayer.getEcqlFilter().useFilter()) {
            return null;
        } else {
            return mapLayer.getEcqlFilter().getCurrentQuery();
        }
    }

    // Adapter

    private class LayerTreeAdapter extends BaseAdapter {
        /**
         * Adapter over the model's layer tree; it reuses no views, and each bind builds a new row
         * with all nested layer and style rows inside it.
         */
        private final LayoutInflater inflater;
        private final StyleIconHelper styleIconHelper;
        /**
         * Last expanded top-level entry (group or root layer) and last expanded nested layer; both
         * are typed JExpandable so groups and layers can share them. Opening another entry
         * collapses the recorded one first.
         */
        private JExpandable rootExpandible = null, childExpandible = null;

        public LayerTreeAdapter() {
            this.inflater = getActivity().getLayoutInflater();
            this.styleIconHelper = StyleIconHelper.getInstansce();
        }

        @Override
        public int getCount() {
            // Size and items are read live from the model on each call, so notifyDataSetChanged is
            // enough to pick up changes in the tree.
            return mapModel.getLayerTreeList().size();
        }

        @Override
        public JLayerTreeElement getItem(int position) {
            return mapModel.getLayerTreeList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across changes of the list.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The recycled view argument is ignored and a fresh row is inflated, so expand and
            // check state are taken from the model objects on every bind.
            return getRootView(getItem(position), position);
        }

        /**
         * A group gets a checkbox, an expand icon and a nested list of its layers built with
         * rootLayer false; a non-group element is rendered directly as a root layer row.
         */
        public View getRootView(final JLayerTreeElement layerTreeElement, int position) {
            if (layerTreeElement.isGroup()) {
                View layerGroupView = inflater.inflate(R.layout.item_legendgroup, null);

                ImageView iv_expand = layerGroupView.findViewById(R.id.iv_expand);
                LinearLayout ll_layers = layerGroupView.findViewById(R.id.ll_layers);
                CheckBox cb_name = layerGroupView.findViewById(R.id.cb_group_name);
                cb_name.setText(layerTreeElement.getLegendName());
                cb_name.setChecked(layerTreeElement.isVisible());
                // The listener is attached after setChecked so filling the row does not fire it; a
                // toggle goes to the element's group visibility handling and then the map is
                // redrawn.
                cb_name.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    layerTreeElement.onGroupVisibilityChanged(isChecked);
                    getMapFragment().refreshMap();
                });
                // Child layer rows are built up front even while the group is collapsed; expanding
                // only changes the container's visibility.
                final int expanded = layerTreeElement.isExpanded() ? View.VISIBLE : View.GONE;
                ll_layers.setVisibility(expanded);
                for(JMapLayer mapLayer:layerTreeElement.getMapLayerList()){
                    ll_layers.addView(getLayerView(layerTreeElement, mapLayer, false, position));
                }
                iv_expand.setImageDrawable(layerTreeElement.isExpanded() ? collapsDrawable : expandDrawable);
                iv_expand.setOnClickListener(v -> {
                    // If a different entry was open, it and the last open nested layer are
                    // collapsed in the model before this group toggles; clicking the same group
                    // again only toggles it.
                    if (rootExpandible != layerTreeElement && rootExpandible != null) {
                        rootExpandible.setExpanded(false);
                        if (childExpandible != null) {
                            childExpandible.setExpanded(false);
                        }
                    }
                    // Toggles from the state read here: an expanded group becomes collapsed, hides
                    // its layers and shows expandDrawable; a collapsed one turns visible with
                    // collapsDrawable.
                    boolean isExpanded = layerTreeElement.isExpanded();
                    layerTreeElement.setExpanded(!isExpanded);
                    ll_layers.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
                    iv_expand.setImageDrawable(isExpanded ? expandDrawable : collapsDrawable);
                    //*SCROLL*//
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollToPosition(position);
                        }
                    }, 150);
                    // Records this group as the open top-level entry and clears the nested one.
                    rootExpandible = layerTreeElement;
                    childExpandible = null;
                    // Rebuilds all rows so an entry collapsed above is redrawn from its new model
                    // state.
                    notifyDataSetChanged();
                });
                return layerGroupView;
            } else {
                // rootLayer true makes the checkbox act on the map layer directly and the expand
                // icon work with rootExpandible.
                return getLayerView(layerTreeElement, layerTreeElement.getJMapLayer(), true, position);
            }
        }

        /**
         * Context menu for one fixed module uuid (matched in getLayerView): a bold accent header
         * with the legend name, the opacity entry, and one fixed-label entry that opens
         * CheckEditDialog with a null argument. The two methods below follow the same shape with
         * AbleseEditDialog and TauschEditDialog.
         */
        private void openWZCContextMenu(JMapLayer mapLayer, View view) {
            // The popup uses a themed context so it takes the JPopUpStyle look; it is anchored at
            // the given view and aligned to its end.
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);
            // The first entry is only a title: it carries the legend name as an accent, bold span
            // and has no click listener.
            popupMenu.getMenu().add(new JSpanBuilder().append(mapLayer.getLegendName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorAccent)), new StyleSpan(Typeface.BOLD)).build());
            MenuItem menuItem = popupMenu.getMenu().add(R.string.m_opacity);
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(item -> {
                // The legend dialog is hidden rather than dismissed and is passed to
                // openOpacityDialog together with the layer. Returning false leaves the click
                // unconsumed by this listener.
                getDialog().hide();
                getMapFragment().openOpacityDialog(mapLayer, LayerTreeDialog.this);
                return false;
            });
            // The extra entry opens the check dialog while the legend stays open underneath.
            MenuItem menuItem1 = popupMenu.getMenu().add("Überprüfung durchführen");
            menuItem1.setVisible(true);
            menuItem1.setOnMenuItemClickListener(item -> {
                CheckEditDialog.getDialog(null).show(fragmentManager, CheckEditDialog.class.getName());
                return false;
            });
            popupMenu.show();
        }

        /**
         * Same layout as the check menu; its extra entry opens AbleseEditDialog.
         */
        private void openWZAContextMenu(JMapLayer mapLayer, View view) {
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);
            popupMenu.getMenu().add(new JSpanBuilder().append(mapLayer.getLegendName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorAccent)), new StyleSpan(Typeface.BOLD)).build());
            MenuItem menuItem = popupMenu.getMenu().add(R.string.m_opacity);
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(item -> {
                getDialog().hide();
                getMapFragment().openOpacityDialog(mapLayer, LayerTreeDialog.this);
                return false;
            });
            MenuItem menuItem1 = popupMenu.getMenu().add("Zähler ablesen");
            menuItem1.setVisible(true);
            menuItem1.setOnMenuItemClickListener(item -> {
                AbleseEditDialog.getDialog(null).show(fragmentManager, AbleseEditDialog.class.getName());
                return false;
            });
            popupMenu.show();
        }

        /**
         * Same layout again; its extra entry opens TauschEditDialog.
         */
        private void openWZTContextMenu(JMapLayer mapLayer, View view) {
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);
            popupMenu.getMenu().add(new JSpanBuilder().append(mapLayer.getLegendName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorAccent)), new StyleSpan(Typeface.BOLD)).build());
            MenuItem menuItem = popupMenu.getMenu().add(R.string.m_opacity);
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(item -> {
                getDialog().hide();
                getMapFragment().openOpacityDialog(mapLayer, LayerTreeDialog.this);
                return false;
            });
            MenuItem menuItem1 = popupMenu.getMenu().add("Tausch durchführen");
            menuItem1.setVisible(true);
            menuItem1.setOnMenuItemClickListener(item -> {
                TauschEditDialog.getDialog(null).show(fragmentManager, TauschEditDialog.class.getName());
                return false;
            });
            popupMenu.show();
        }

        /**
         * Menu for the PT, IMG, JPO, JPT, TSK and VID layer types: after the header and the
         * opacity entry from menu_legend_layer, the layer type decides which of the filter, list
         * and create entries are set up and what they open. For any other type only the header and
         * opacity are set up.
         */
        private void openJ2MContextMenu(final JMapLayer mapLayer, View view) {
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);
            Menu menu = popupMenu.getMenu();
            menu.add(new JSpanBuilder().append(mapLayer.getLegendName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorAccent)), new StyleSpan(Typeface.BOLD)).build());
            // Entries are looked up by id after inflating, and each entry used is made visible
            // explicitly.
            popupMenu.inflate(R.menu.menu_legend_layer);
            MenuItem opacityItem = menu.findItem(R.id.action_opacity);
            opacityItem.setVisible(true);
            opacityItem.setOnMenuItemClickListener(item -> {
                getDialog().hide();
                getMapFragment().openOpacityDialog(mapLayer, LayerTreeDialog.this);
                return false;
            });

            switch (mapLayer.getLayerType()) {
                case "PT":
                    // The filter entry text turns accent while the point settings report an active
                    // filter and primary otherwise, so the menu shows the filter state at a
                    // glance.
                    MenuItem filterItem = menu.findItem(R.id.action_filter);
                    boolean isFiltered = JPointSettings.getInstance().isFiltered();
                    setMenuItemTexctColor(filterItem, isFiltered ? R.color.colorAccent : R.color.colorPrimary);
                    filterItem.setVisible(true);
                    filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            PointFilterDialog filterDialog = new PointFilterDialog();
                            filterDialog.show(fragmentManager, PointFilterDialog.class.getName());
                            return false;
                        }
                    });
                    MenuItem listItem = menu.findItem(R.id.action_attribute_table);
                    // The attribute table entry is reused and retitled as the point list.
                    listItem.setTitle(R.string.m_point_list);
                    listItem.setVisible(true);
                    listItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The point list is scoped to the job and task uuids currently held by
                            // the workspace.
                            PointListDialog pointListDialog = PointListDialog.getDialog(JWorkspace.getInstance().getJobUuid(), JWorkspace.getInstance().getTaskUuid());
                            pointListDialog.show(fragmentManager, PointListDialog.class.getName());
                            return false;
                        }
                    });
                    MenuItem createItem = menu.findItem(R.id.action_new_feature);
                    createItem.setTitle(R.string.m_create_point);
                    createItem.setVisible(true);
                    createItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Creation entries in this menu call hideShowAllDialogs(true) first
                            // and then start a map mode or capture request, instead of dismissing
                            // the legend as the other menus do.
                            hideShowAllDialogs(true);
                            getMapFragment().startPointCreationMode(null);
                            return false;
                        }
                    });

                    break;
                case "IMG":
                    // IMG mirrors PT with the image settings, the image filter and list dialogs,
                    // and a new image request in place of a creation mode.
                    MenuItem imgFilterItem = menu.findItem(R.id.action_filter);
                    boolean isImageFiltered = JImageSettings.getInstance().isFiltered();
                    setMenuItemTexctColor(imgFilterItem, isImageFiltered ? R.color.colorAccent : R.color.colorPrimary);
                    imgFilterItem.setVisible(true);
                    imgFilterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ImageFilterDialog imageFilterDialog = new ImageFilterDialog();
                            imageFilterDialog.show(fragmentManager, ImageFilterDialog.class.getName());
                            return false;
                        }
                    });
                    MenuItem imageItem = menu.findItem(R.id.action_new_feature);
                    imageItem.setTitle(R.string.m_take_picture);
                    imageItem.setVisible(true);
                    imageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            hideShowAllDialogs(true);
                            getMapFragment().requestNewImage();
                            return false;
                        }
                    });
                    MenuItem imageListItem = menu.findItem(R.id.action_attribute_table);
                    imageListItem.setTitle(R.string.m_image_list);
                    imageListItem.setVisible(true);
                    imageListItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ImageListDialog imageListDialog = ImageListDialog.getDialog(JWorkspace.getInstance().getJobUuid(), JWorkspace.getInstance().getTaskUuid());
                            imageListDialog.show(fragmentManager, ImageListDialog.class.getName());
                            return false;
                        }
                    });

                    break;
                case "JPO":
                case "JPT":
                    // Job entries are set up only while no job is open; with a job open this case
                    // leaves just the header and opacity.
                    if (!JWorkspace.getInstance().isJobOpen()) {
                        MenuItem jobFilterItem = menu.findItem(R.id.action_filter);
                        boolean isJobFiltered = JJobSettings.getInstance().isFiltered();
                        setMenuItemTexctColor(jobFilterItem, isJobFiltered ? R.color.colorAccent : R.color.colorPrimary);
                        jobFilterItem.setVisible(true);
                        jobFilterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                JobFilterDialog jobFilterDialog = new JobFilterDialog();
                                jobFilterDialog.show(fragmentManager, JobFilterDialog.class.getName());
                                return false;
                            }
                        });
                        MenuItem listJobItem = menu.findItem(R.id.action_attribute_table);
                        listJobItem.setTitle(R.string.m_job_list);
                        listJobItem.setVisible(true);
                        listJobItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                JobListDialog dialog = new JobListDialog();
                                dialog.show(fragmentManager, JobListDialog.class.getName());
                                return false;
                            }
                        });
                        MenuItem createJobItem = menu.findItem(R.id.action_new_feature);
                        createJobItem.setTitle(R.string.m_create_job);
                        createJobItem.setVisible(true);
                        createJobItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                hideShowAllDialogs(true);
                                getMapFragment().startJobCreationMode(null);
                                return false;
                            }
                        });
                    }
                    break;
                case "TSK":
                    // Task filter and list depend on no task being open, while task creation also
                    // needs an open job. Worked cases: job open and no task open gives filter,
                    // list and create; no job and no task gives filter and list; an open task
                    // gives header and opacity only.
                    if (!JWorkspace.getInstance().isTaskOpen()) {
                        MenuItem taskFilterItem = menu.findItem(R.id.action_filter);
                        boolean isTaskFiltered = JTaskSettings.getInstance().isFiltered();
                        setMenuItemTexctColor(taskFilterItem, isTaskFiltered ? R.color.colorAccent : R.color.colorPrimary);
                        taskFilterItem.setVisible(true);
                        taskFilterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                TaskFilterDialog jobFilterDialog = new TaskFilterDialog();
                                jobFilterDialog.show(fragmentManager, TaskFilterDialog.class.getName());
                                return false;
                            }
                        });
                        MenuItem taskListItem = menu.findItem(R.id.action_attribute_table);
                        taskListItem.setTitle(R.string.m_task_list);
                        taskListItem.setVisible(true);
                        taskListItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The task list is scoped to the workspace's current job uuid.
                                TaskListDialog dialog = TaskListDialog.getDialog(JWorkspace.getInstance().getJobUuid());
                                dialog.show(fragmentManager, TaskListDialog.class.getName());
                                return false;
                            }
                        });
                    }
                    if (!JWorkspace.getInstance().isTaskOpen() && JWorkspace.getInstance().isJobOpen()) {
                        MenuItem createTaskItem = menu.findItem(R.id.action_new_feature);
                        createTaskItem.setTitle(R.string.m_create_task);
                        createTaskItem.setVisible(true);
                        createTaskItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                hideShowAllDialogs(true);
                                getMapFragment().startTaskCreationMode(null);
                                return false;
                            }
                        });
                    }
                    break;
                case "VID":
                    // VID follows the PT pattern with the video settings and dialogs, and requests
                    // a new video for creation.
                    MenuItem vidFilterItem = menu.findItem(R.id.action_filter);
                    boolean isVideoFiltered = JVideoSettings.getInstance().isFiltered();
                    setMenuItemTexctColor(vidFilterItem, isVideoFiltered ? R.color.colorAccent : R.color.colorPrimary);
                    vidFilterItem.setVisible(true);
                    vidFilterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VideoFilterDialog videoFilterDialog = new VideoFilterDialog();
                            videoFilterDialog.show(fragmentManager, VideoFilterDialog.class.getName());
                            return false;
                        }
                    });
                    MenuItem listVidItem = menu.findItem(R.id.action_attribute_table);
                    listVidItem.setTitle(R.string.m_video_list);
                    listVidItem.setVisible(true);
                    listVidItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VideoListDialog videoListDialog = VideoListDialog.getDialog(JWorkspace.getInstance().getJobUuid(), JWorkspace.getInstance().getTaskUuid());
                            videoListDialog.show(fragmentManager, VideoListDialog.class.getName());
                            return false;
                        }
                    });
                    MenuItem createVidItem = menu.findItem(R.id.action_new_feature);
                    createVidItem.setTitle(R.string.m_capture_video);
                    createVidItem.setVisible(true);
                    createVidItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            hideShowAllDialogs(true);
                            getMapFragment().requestNewVideo();
                            return false;
                        }
                    });
                    break;

            }
            popupMenu.show();
        }


        /**
         * Reduced menu, used for WMS layers that are not vector or are module layers and for WMTS
         * layers: opacity always, a style choice for WMS layers with several styles, a search for
         * layers with a fixed uuid prefix, the layer filter for all types but WMTS, and elevation
         * or time modes where the layer enables them.
         */
        private void openReducedContextMenu(final JMapLayer mapLayer, View view) {
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);
            Menu menu = popupMenu.getMenu();
            menu.add(new JSpanBuilder().append(mapLayer.getLegendName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorAccent)), new StyleSpan(Typeface.BOLD)).build());
            popupMenu.inflate(R.menu.menu_legend_layer_reduced);
            MenuItem opacityItem = menu.findItem(R.id.action_opacity);
            opacityItem.setVisible(true);
            opacityItem.setOnMenuItemClickListener(item -> {
                getDialog().hide();
                getMapFragment().openOpacityDialog(mapLayer, LayerTreeDialog.this);
                return false;
            });
            // The style entry appears only when the layer's WMS style array holds at least two
            // entries; with one there is nothing to choose.
            if(mapLayer.getLayerType().equals("WMS")) {
                if(mapLayer.getWmsStyleArray().length()>1){
                    MenuItem styleItem = menu.findItem(R.id.action_style);
                    styleItem.setVisible(true);
                    styleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Hidden rather than dismissed, as with opacity, and passed to the
                            // style dialog.
                            getDialog().hide();
                            getMapFragment().openWmsStyleDialog(mapLayer, LayerTreeDialog.this);
                            return false;
                        }
                    });
                }
            }
            // Bruck //
            if(mapLayer.getUuid().startsWith("MODULE_BRUCK_")){
                // This search entry is added directly instead of being taken from the inflated
                // menu, and its listener returns true to consume the click.
                menu.add(getResources().getString(R.string.m_search)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        BruckTrassenSearchDialog bruckTrassenSearchDialog = BruckTrassenSearchDialog.getDialog(mapLayer);
                        bruckTrassenSearchDialog.show(fragmentManager, BruckTrassenSearchDialog.class.getName());
                        return true;
                    }
                });
            }
            // The filter entry reads the layer's own filter rather than a settings singleton;
            // accent means that filter is in use.
            if(!mapLayer.getLayerType().equals("WMTS")) {
                MenuItem filterItem = menu.findItem(R.id.action_filter);
                boolean isFiltered = mapLayer.getLayerFilter().useFilter();
                setMenuItemTexctColor(filterItem, !isFiltered ? R.color.colorPrimary : R.color.colorAccent);
                filterItem.setVisible(true);
                filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openLayerFilterDialog(mapLayer);
                        return false;
                    }
                });
            }
            if(mapLayer.isElevationEnabled()) {
                MenuItem elevationItem = menu.findItem(R.id.action_elevation);
                elevationItem.setVisible(true);
                elevationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Elevation and time modes dismiss the legend before switching the map
                        // fragment into the mode for this layer.
                        dismiss();
                        getMapFragment().startElevationMode(mapLayer);
                        return false;
                    }
                });
            }
            if(mapLayer.isTimeEnabled()) {
                MenuItem timeItem = menu.findItem(R.id.action_time);
                timeItem.setVisible(true);
                timeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        dismiss();
                        getMapFragment().startTimeMode(mapLayer);
                        return false;
                    }
                });
            }
            popupMenu.show();
        }
        /**
         * Full menu for vector layers from WMS, WFS or DB sources: new feature, attribute table,
         * search, feature count, opacity and layer filter, plus WMS style, elevation and time
         * entries when they apply.
         */
        private void openContextMenu(final JMapLayer mapLayer, View view) {
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(),R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);
            Menu menu = popupMenu.getMenu();
            menu.add(new JSpanBuilder().append(mapLayer.getLegendName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorAccent)), new StyleSpan(Typeface.BOLD)).build());
            popupMenu.inflate(R.menu.menu_legend_layer);
            MenuItem newFeatureItem = menu.findItem(R.id.action_new_feature);
            newFeatureItem.setVisible(true);
            newFeatureItem.setOnMenuItemClickListener(item -> {
                // The legend is dismissed before the map enters feature creation for the layer.
                dismiss();
                getMapFragment().startFeatureCreationMode(null, mapLayer);
                return false;
            });
            MenuItem tableItem = menu.findItem(R.id.action_attribute_table);
            tableItem.setVisible(true);
            tableItem.setOnMenuItemClickListener(item -> {
                // Unlike the spinner menu in onWorkspaceLoaded, this path dismisses the legend
                // before opening the table over the current map bounds.
                dismiss();
                ElementTableDialog edf = ElementTableDialog.getDialog(new JTableConfig(mapLayer, getMapFragment().getCurrentMapBounds()));
                edf.show(fragmentManager, ElementTableDialog.class.getName());
                return false;
            });
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(true);
            searchItem.setOnMenuItemClickListener(item -> {
                ElementSearchDialog esd = ElementSearchDialog.getDialog(mapLayer);
                esd.show(fragmentManager, ElementSearchDialog.class.getName());
                return false;
            });
            MenuItem countItem = menu.findItem(R.id.action_count);
            countItem.setVisible(true);
            countItem.setOnMenuItemClickListener(item -> {
                // Same count request as the spinner menu; the result arrives through
                // mapModel.featureCountResult, which is observed in onWorkspaceLoaded.
                showLoading(true);
                mapModel.getFeatureCount(mapLayer, getCurrentQuerry(mapLayer), true);
                return false;
            });
            if(mapLayer.getLayerType().equals("WMS")) {
                if(mapLayer.getWmsStyleArray().length()>1){
                    MenuItem styleItem = menu.findItem(R.id.action_style);
                    styleItem.setVisible(true);
                    styleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            getDialog().hide();
                            getMapFragment().openWmsStyleDialog(mapLayer, LayerTreeDialog.this);
                            return false;
                        }
                    });
                }
            }
            MenuItem opacityItem = menu.findItem(R.id.action_opacity);
            opacityItem.setVisible(true);
            opacityItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    getDialog().hide();
                    getMapFragment().openOpacityDialog(mapLayer, LayerTreeDialog.this);
                    return false;
                }
            });
            MenuItem filterItem = menu.findItem(R.id.action_filter);
            // The filter entry color comes from the layer filter's useFilter flag: primary while
            // off, accent while on.
            boolean isFiltered = mapLayer.getLayerFilter().useFilter();
            setMenuItemTexctColor(filterItem,!isFiltered ?R.color.colorPrimary :R.color.colorAccent);
            filterItem.setVisible(true);
            filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openLayerFilterDialog(mapLayer);
                    return false;
                }
            });
            // Elevation and time entries appear only when the layer enables them, and both dismiss
            // the legend first.
            if(mapLayer.isElevationEnabled()) {
                MenuItem elevationItem = menu.findItem(R.id.action_elevation);
                elevationItem.setVisible(true);
                elevationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        dismiss();
                        getMapFragment().startElevationMode(mapLayer);
                        return false;
                    }
                });
            }
            if(mapLayer.isTimeEnabled()) {
                MenuItem eleelevationItem = menu.findItem(R.id.action_time);
                eleelevationItem.setVisible(true);
                eleelevationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        dismiss();
                        getMapFragment().startTimeMode(mapLayer);
                        return false;
                    }
                });
            }
            popupMenu.show();
        }

        /**
         * Edit and delete are offered only when the checkbox is checked and a query is selected.
         * Checked with a selection shows both; unchecked hides both even with a selection; checked
         * with nothing selected also hides both.
         */
        private void toggleFilterSpinnerMenu(JSpinner sp_filter) {
            boolean checked = sp_filter.isChecked();
            sp_filter.showHideRightMenuItem(R.id.action_delete, (checked && sp_filter.getSelectedItem() != null));
            sp_filter.showHideRightMenuItem(R.id.action_edit, (checked && sp_filter.getSelectedItem() != null));
        }

        /**
         * SQL editor for non-vector layers: a null item means a new filter, otherwise name and
         * query are prefilled from the item's JQuery. A valid result is posted as the FILTERRESULT
         * fragment result, which openLayerFilterDialog listens for.
         */
        private void openSqlFilterDialogDialog(JSpinnerItem<JQuery> filterItem) {
            boolean newFilter = filterItem == null;
            final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.d_t_sql_editor);
            // The buttons start with null listeners; the OK button gets its real listener in
            // onShow so that invalid input does not close the dialog.
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_sql, null);
            builder.setView(layout);

            JEditText et_name = layout.findViewById(R.id.et_name);
            JEditText et_query = layout.findViewById(R.id.et_query);

            if (!newFilter) {
                et_name.setText(filterItem.getContent().getName());
                et_query.setText(filterItem.getContent().getQueryString());
            }

            final AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The positive button exists only once the dialog is shown, hence the
                        // lookup here; replacing its click listener keeps the dialog open until
                        // both fields are filled.
                        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The name is checked before the query, so with both empty only
                                // the name toast is shown.
                                if (et_name.isEmpty()) {
                                    JToast.showToast(R.string.t_enter_name, false);
                                } else if (et_query.isEmpty()) {
                                    JToast.showToast(R.string.t_enter_query, false);
                                } else {
                                    Bundle result = new Bundle();
                                    // The keys NEW and QUERY are read back by the FILTERRESULT
                                    // listener in openLayerFilterDialog.
                                    result.putBoolean("NEW", newFilter);
                                    if (newFilter) {
                                        result.putSerializable("QUERY", new JQuery(et_name.getString(), et_query.getString()));
                                    } else {
                                        // Editing writes the new name and query into the selected
                                        // JQuery itself before it is put into the result, so the
                                        // spinner item already holds the new values.
                                        filterItem.getContent().setName(et_name.getString());
                                        filterItem.getContent().setQueryString(et_query.getString());
                                        result.putSerializable("QUERY", filterItem.getContent());
                                    }
                                    // The editor closes only after the result has been posted.
                                    fragmentManager.setFragmentResult("FILTERRESULT", result);
                                    alertDialog.dismiss();
                                }
                            }
                        });
                    }
                });

            alertDialog.show();
        }


        /**
         * Filter dialog for one layer: a checkable spinner of the layer's saved queries with a
         * right-hand menu to add, edit and delete them. Pressing OK writes the enabled flag, the
         * current query and the query list into the layer filter, stores that filter on the layer
         * and redraws the map.
         */
        private void openLayerFilterDialog(final JMapLayer mapLayer) {

            final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(getString(R.string.d_t_filter));
            builder.setTitleSubtitle(mapLayer.getLegendName());
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_filter_layer, null, false);
            builder.setView(layout);

            final JFilter layerQuery = mapLayer.getLayerFilter();
            final List<JSpinnerItem<JQuery>> queryList = layerQuery.getFilterList();

            final JSpinner sp_layer_filter = layout.findViewById(R.id.sp_layer_filter);
            // Checking or unchecking the spinner re-evaluates which of edit and delete are shown.
            sp_layer_filter.setOnCheckChangeListener((button, isChecked) -> toggleFilterSpinnerMenu(sp_layer_filter));

            final JSpinnerAdapter queryAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), queryList);
            sp_layer_filter.setAdapter(queryAdapter);
            // The checkbox starts from the filter's useFilter state.
            sp_layer_filter.setChecked(layerQuery.useFilter());

            // With no saved queries the checkbox is disabled and edit and delete are hidden.
            if (queryList.size() == 0) {
                sp_layer_filter.setCheckboxEnabled(false);
                sp_layer_filter.showHideRightMenuItem(R.id.action_delete, false);
                sp_layer_filter.showHideRightMenuItem(R.id.action_edit, false);
            } else {

                // Preselects the query whose uuid matches the filter's current query uuid; with an
                // empty current uuid or no match the spinner keeps its default selection.
                if (!layerQuery.getCurrentQueryUuid().isEmpty()) {
                    for (JSpinnerItem query : queryList) {
                        if (((JQuery) query.getContent()).getUuid().equals(layerQuery.getCurrentQueryUuid())) {
                            sp_layer_filter.setSelectedObject(query);
                            break;
                        }
                    }
                }
                toggleFilterSpinnerMenu(sp_layer_filter);
            }

            // Selecting another query also re-evaluates edit and delete.
            sp_layer_filter.setOnItemSelectListener((View v, int position, JSpinnerItem item) -> toggleFilterSpinnerMenu(sp_layer_filter));
            sp_layer_filter.inflateRightMenu(LayerTreeDialog.this, R.menu.menu_spinner_filter, new JViewMenuCallback() {
                @Override
                public void onClick(View v, MenuItem actionMenuItem) {
                    switch (actionMenuItem.getItemId()) {
                        case R.id.action_new:
                            // Non-vector layers use the SQL editor above; vector layers open
                            // SqlFilterDialog with the layer and null for a new query.
                            if (!mapLayer.isVector()) {
                                openSqlFilterDialogDialog(null);
                            } else {
                                SqlFilterDialog.getDialog(mapLayer,0, null,0).show(fragmentManager, SqlFilterDialog.class.getName());
                            }
                            break;
                        case R.id.action_edit:
                            if (!mapLayer.isVector()) {
                                openSqlFilterDialogDialog(sp_layer_filter.getSelectedItem());
                            } else {
                                // For vector layers the selected query is handed to
                                // SqlFilterDialog for editing.
                                SqlFilterDialog.getDialog(mapLayer,0,(JQuery) sp_layer_filter.getSelectedItem().getContent(),0).show(fragmentManager, SqlFilterDialog.class.getName());
                            }

                            break;
                        case R.id.action_delete:
                            // After removal the first remaining query is selected; when none
                            // remain the filter is unchecked and its checkbox disabled, and the
                            // menu is re-evaluated either way.
                            JSpinnerItem filterItem = sp_layer_filter.getSelectedItem();
                            queryAdapter.removeItem(filterItem);
                            if (queryList.size() == 0) {
                                sp_layer_filter.setChecked(false);
                                sp_layer_filter.setCheckboxEnabled(false);
                            } else {
                                sp_layer_filter.setSelectedObject(queryList.get(0));
                            }
                            toggleFilterSpinnerMenu(sp_layer_filter);
                    }
                }
            });

            // Registered each time a filter dialog opens, with this legend as lifecycle owner;
            // FragmentManager keeps one listener per request key, so the newest filter dialog
            // receives the results.
            fragmentManager.setFragmentResultListener("FILTERRESULT", LayerTreeDialog.this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    if (requestKey.equals("FILTERRESULT")) {
                        if (result != null) {
                            JQuery filter = (JQuery) result.getSerializable("QUERY");
                            boolean newFilter = result.getBoolean("NEW");
                            // A new query is added, selected and switched on, with the checkbox
                            // enabled again in case the list had been empty. An edited query only
                            // needs the adapter to redraw and the selection to be set again so the
                            // spinner shows the new name.
                            if (newFilter) {
                                JSpinnerItem item = new JSpinnerItem(filter.getName(), filter);
                                queryAdapter.addItem(item);
                                sp_layer_filter.setSelectedObject(item);
                                sp_layer_filter.setCheckboxEnabled(true);
                                toggleFilterSpinnerMenu(sp_layer_filter);
                                sp_layer_filter.setChecked(true);
                            } else {
                                queryAdapter.notifyDataSetChanged();
                                sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
                            }
                        }
                    }
                }
            });

            // Final pass over edit and delete once the listeners and the initial selection are in
            // place.
            toggleFilterSpinnerMenu(sp_layer_filter);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With nothing selected the filter is switched off and an empty JQuery
                            // becomes current; otherwise the enabled flag follows the checkbox and
                            // the selected query becomes current. Either way the list is stored on
                            // the filter, the filter on the layer, and the map is refreshed before
                            // closing.
                            if (sp_layer_filter.getSelectedItem() == null) {
                                layerQuery.setEnabled(false);
                                layerQuery.setCurrentFilter(new JQuery());
                            } else {
                                layerQuery.setEnabled(sp_layer_filter.isChecked());
                                layerQuery.setCurrentFilter((JQuery) sp_layer_filter.getSelectedItem().getContent());
                            }
                            layerQuery.setFilterList(queryList);
                            mapLayer.setLayerFilter(layerQuery);
                            getMapFragment().refreshMap();
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }

        /**
         * Builds one layer row. Outside edit mode the layer type picks the overflow menu: WMS uses
         * the full menu for non-module vector layers and the reduced one otherwise, WFS and DB use
         * the full menu except for three module uuids with their own menus, the six J2M types use
         * openJ2MContextMenu, WMTS the reduced menu, and LOC gets no menu. Types not listed get no
         * menu.
         */
        public View getLayerView(final JLayerTreeElement layerTreeElement,final JMapLayer mapLayer, boolean rootLayer, final int position) {
            View layerView = inflater.inflate(R.layout.item_legendlayer, null);

            ActionMenuView mv = layerView.findViewById(R.id.iv_menu);
            CheckBox cb_name = layerView.findViewById(R.id.cb_layer_name);

            if (!mapModel.isEditMode()) {
                switch (mapLayer.getLayerType()) {
                    case "WMS":
                        if (mapLayer.isVector() && !mapLayer.isModuleLayer()) {
                            // Each menu-bearing type inflates the same single overflow entry and
                            // opens its popup anchored at the menu view.
                            getActivity().getMenuInflater().inflate(R.menu.menu_single_over_flow_gray, mv.getMenu());
                            mv.setVisibility(View.VISIBLE);
                            mv.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    openContextMenu(mapLayer, mv);
                                    return false;
                                }
                            });
                        }else{
                            getActivity().getMenuInflater().inflate(R.menu.menu_single_over_flow_gray, mv.getMenu());
                            mv.setVisibility(View.VISIBLE);
                            mv.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    openReducedContextMenu(mapLayer, mv);
                                    return false;
                                }
                            });
                        }
                        break;
                    case "WFS":
                    case "DB":
                        getActivity().getMenuInflater().inflate(R.menu.menu_single_over_flow_gray, mv.getMenu());
                        mv.setVisibility(View.VISIBLE);
                        mv.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Three fixed module uuids are matched exactly; any other WFS or
                                // DB layer gets the full context menu.
                                if(mapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                                    openWZTContextMenu(mapLayer, mv);
                                } else if(mapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                                    openWZCContextMenu(mapLayer, mv);
                                } else if(mapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
                                    openWZAContextMenu(mapLayer, mv);
                                } else {
                                    openContextMenu(mapLayer, mv);
                                }
                                return false;
                            }
                        });
                        break;
                    case "PT":
                    case "IMG":
                    case "JPO":
                    case "JPT":
                    case "TSK":
                    case "VID":
                        getActivity().getMenuInflater().inflate(R.menu.menu_single_over_flow_gray, mv.getMenu());
                        mv.setVisibility(View.VISIBLE);
                        mv.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                openJ2MContextMenu(mapLayer, mv);
                                return false;
                            }
                        });
                        break;
                    case "LOC":
                        // Without GPS the LOC checkbox is disabled, though it still shows the
                        // layer's stored visibility.
                        if(!GpsHelper.isGPSAvailable()){
                            cb_name.setEnabled(false);
                        }
                        break;
                    case "WMTS":
                        getActivity().getMenuInflater().inflate(R.menu.menu_single_over_flow_gray, mv.getMenu());
                        mv.setVisibility(View.VISIBLE);
                        mv.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                openReducedContextMenu(mapLayer, mv);
                                return false;
                            }
                        });
                        break;
                }
            }
            cb_name.setText(mapLayer.getLegendName());
            cb_name.setChecked(mapLayer.isVisible());
            // Added after setChecked so binding does not fire it. The layer's own flag always
            // follows the checkbox. A root LOC layer starts or stops GPS through the model instead
            // of touching a map layer; other root layers pass the value to their map layer. A
            // nested layer passes it on only while its group is visible, so with the group hidden,
            // checking a child changes just its flag.
            cb_name.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapLayer.setVisible(isChecked);
                if (rootLayer) {
                    if(mapLayer.getLayerType().equalsIgnoreCase("LOC")){
                        mapModel.startGps(isChecked);
                    }else {
                        mapLayer.getMapLayer().setVisible(isChecked);
                    }
                } else {
                    if (layerTreeElement.isVisible()) {
                        // DEFAULT
                        mapLayer.getMapLayer().setVisible(isChecked);
                    }
                }
                getMapFragment().refreshMap();
            });

            ImageView iv_exp = layerView.findViewById(R.id.iv_expand);
            // WMS and WMTS rows have no style list; INVISIBLE rather than GONE keeps the icon's
            // space so the row layout does not shift.
            if (mapLayer.getLayerType().equals("WMS")||mapLayer.getLayerType().equals("WMTS")) {
                iv_exp.setVisibility(View.INVISIBLE);
            } else {
                LinearLayout ll_styles = layerView.findViewById(R.id.ll_styles);
                ll_styles.setVisibility(mapLayer.isExpanded() ? View.VISIBLE : View.GONE);
                iv_exp.setImageDrawable(mapLayer.isExpanded() ? collapsDrawable : expandDrawable);
                // Style rows are built for every vector style even while collapsed; expanding only
                // changes the container's visibility.
                for (JStyle style : mapLayer.getVectorStyleList()) {
                    ll_styles.addView(getStyleView(style, mapLayer));
                }
                iv_exp.setOnClickListener(view -> {
                    // Root rows track the open top-level entry in rootExpandible and nested rows
                    // the open nested layer in childExpandible, so opening a nested layer
                    // collapses only the previously opened nested layer and leaves its group open.
                    // The icon is not changed here; notifyDataSetChanged rebuilds the row with the
                    // icon for the new state.
                    if (rootLayer) {
                        if (rootExpandible != mapLayer && rootExpandible != null) {
                            rootExpandible.setExpanded(false);
                        }
                        final boolean isExpanded = mapLayer.isExpanded();
                        mapLayer.setExpanded(!isExpanded);
                        ll_styles.setVisibility(!isExpanded ? View.VISIBLE : View.GONE);
                        //*SCROLL*//
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(position);
                            }
                        }, 150);
                        rootExpandible = mapLayer;
                        notifyDataSetChanged();
                    } else {
                        if (childExpandible != mapLayer && childExpandible != null) {
                            childExpandible.setExpanded(false);
                        }
                        final boolean isExpanded = mapLayer.isExpanded();
                        mapLayer.setExpanded(!isExpanded);
                        ll_styles.setVisibility(!isExpanded ? View.VISIBLE : View.GONE);
                        //*SCROLL*//
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(position);
                            }
                        }, 150);
                        childExpandible = mapLayer;
                        notifyDataSetChanged();
                    }
                });
            }

            return layerView;
        }

        /**
         * Builds one style row under a layer: the style name, a symbol drawn by StyleIconHelper
         * from the parent's geometry type and the style, and a visibility checkbox.
         */
        public View getStyleView(final JStyle style, JMapLayer parent) {
            View styleView = inflater.inflate(R.layout.item_legendstyle, null);
            TextView tv_name = styleView.findViewById(R.id.tv_style_name);
            tv_name.setText(style.getStyleName());
            ImageView iv_icon = styleView.findViewById(R.id.iv_symbol);
            iv_icon.setImageDrawable(styleIconHelper.getDrawable(parent.getGeometryType(), style));
            CheckBox cb_visible = styleView.findViewById(R.id.cb_visible);
            // For non-LOC layers the checkbox toggles the style's visibility and redraws the map;
            // tapping anywhere on the row flips the checkbox, which runs the same listener.
            if (!parent.getLayerType().equals("LOC")) {
                cb_visible.setChecked(style.isVisible());
                cb_visible.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    style.setVisible(isChecked);
                    getMapFragment().refreshMap();
                });
                styleView.setOnClickListener(view -> cb_visible.setChecked(!cb_visible.isChecked()));
            } else {
                //GPS//
                cb_visible.setChecked(true);
                // LOC styles are always shown checked and cannot be changed, and no listener is
                // attached.
                cb_visible.setEnabled(false);
            }
            return styleView;

        }


    }

}
