package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Bitmap;
import com.carto.layers.EditableVectorLayer;
import com.carto.layers.VectorLayer;
import com.carto.renderers.RendererCaptureListener;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.MapView;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.JMenu;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCompassView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JScaleBarView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.GpsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JScreenshotHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends JFragment implements OnJComponentListener {

    private MapView mapView;
    private MapModel mapModel;
    private FrameLayout fl_toolbars;
    private JSpinner sp_project;
    private FloatingActionButton bt_camera;
    private FloatingActionButton bt_filter;
    private FloatingActionButton bt_new_feature;
    private ExtendedFloatingActionButton bt_rotate;
    private JCompassView compassView;
    private JScaleBarView scaleBarView;
    private JMapEventListener jMapEventListener;
    private MapEventListener editElementListener;
    private VectorElement lastSelectedEditElement;
    private DrawerLayout drawerLayout;
    private Toolbar featureSelectToolbar;
    private Toolbar editToolbar;
    private MenuItem addGeometryHole;
    private MenuItem removeGeometryHole;
    private Snackbar snackbar;

    /**
     * Puts the map into selection mode. Dialogs are hidden and the map refreshed in both branches.
     */
    private void prepareSelectMode() {
        mapModel.setSelectionMode(true);
        featureSelectToolbar.setVisibility(View.VISIBLE);
        // When selection starts from edit mode, the edit layer is only hidden and its listener set
        // aside. Otherwise the edit-style UI is prepared here instead.
        if (mapModel.isEditMode()) {
            // remember whether the image rotation was active before switching
            mapModel.setImageEditMode(bt_rotate.getVisibility() == View.VISIBLE);
            editToolbar.setVisibility(View.GONE);
            bt_rotate.setVisibility(View.GONE);
            // The selection and the current listener are stored before being replaced. Clearing
            // the selection or setting the listener first would lose the edit state.
            lastSelectedEditElement = mapModel.getEditLayer().getSelectedVectorElement();
            // Clearing the selection keeps the hidden edit layer from keeping an active element
            // while select mode runs.
            mapModel.getEditLayer().setSelectedVectorElement(null);
            editElementListener = mapView.getMapEventListener();
            mapView.setMapEventListener(jMapEventListener);
            mapModel.getEditLayer().setVisible(false);
        } else {
            mapModel.prepareEditMenu();
            createDrawerMenu();
            sp_project.setEnabled(false);
            bt_camera.setVisibility(View.GONE);
            bt_filter.setVisibility(View.GONE);
            if (JMapSettings.getInstance().useQuickButton()) {
                bt_new_feature.setVisibility(View.GONE);
            }
            fl_toolbars.setVisibility(View.VISIBLE);
        }
        refreshMap();
        hideShowAllDialogs(true);
    }

    /**
     * Shares its UI setup with the non-edit branch of prepareSelectMode. The edit layer becomes
     * visible only after the mode flag is set.
     */
    private void prepareEditMode() {
        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);
        createDrawerMenu();
        hideShowAllDialogs(true);
        mapModel.setEditMode(true);
        mapModel.getEditLayer().setVisible(true);
        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) {
            bt_new_feature.setVisibility(View.GONE);
        }
        fl_toolbars.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves edit mode and restores the normal map UI. Edit data is cleared before the listeners
     * are released, and the map is refreshed last so it renders the cleared state.
     */
    public void endEditMode() {
        EditableVectorLayer editLayer = mapModel.getEditLayer();
        mapModel.setEditMode(false);
        mapModel.getEditElement().removeEditFilter();
        ((LocalVectorDataSource) editLayer.getDataSource()).clear();
        mapModel.getEditLayer().setVisible(false);
        // delete() releases the native object behind the Carto wrapper. Each one is released
        // before the layer's reference is cleared below.
        if (editLayer.getVectorEditEventListener() != null) {
            editLayer.getVectorEditEventListener().delete();
        }
        if (editLayer.getSelectedVectorElement() != null) {
            editLayer.getSelectedVectorElement().delete();
        }
        editLayer.setVectorElementEventListener(null);
        editLayer.setVectorEditEventListener(null);

        // release the edit listener, but keep the fragment's own map listener
        MapEventListener mapEventListener = mapView.getMapEventListener();
        // jMapEventListener is reused for every mode, so deleting it would leave the map without
        // its normal click handler.
        if (mapEventListener != null && mapEventListener != jMapEventListener) {
            mapEventListener.delete();
        }
        // These menu items belong to the edit toolbar and are rebuilt the next time edit mode
        // starts.
        addGeometryHole = null;
        removeGeometryHole = null;
        mapModel.deleteImageTempFile();
        // The fragment's own listener is installed only after the previous one has been released.
        mapView.setMapEventListener(jMapEventListener);

        bt_rotate.setVisibility(View.GONE);
        bt_camera.setVisibility(View.VISIBLE);
        bt_filter.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) {
            bt_new_feature.setVisibility(View.VISIBLE);
        }
        fl_toolbars.setVisibility(View.GONE);
        editToolbar.setVisibility(View.GONE);
        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        hideShowAllDialogs(false);
        // Clears the workspace object and job/task context so the next edit does not inherit them.
        JWorkspace.getInstance().setObjectId(null);
        JWorkspace.getInstance().setMultimediaJobTask(null, null);
        refreshMap();
    }

    /**
     * Writes the first edit-layer element as point WKT into "geom_neu". An empty layer writes an
     * empty string, and with no current WTZ map nothing is written.
     */
    private void setWZTGeom() {
        StringVariantMap currentWTZMap = mapModel.getCurrentWTZMap();
        if (currentWTZMap != null) {
            VectorElementVector all = ((LocalVectorDataSource) mapModel.getEditLayer().getDataSource()).getAll();
            String wkt = all.size() > 0 ? GeometryHelper.getWktString(all.get(0), "Point") : "";
            currentWTZMap.set("geom_neu", new Variant(wkt));
        }
    }

    @Override
    public void onCustomBackPressed() {
        // The drawer is handled first, then screen selection, then edit mode. Only the first
        // matching case runs.
        if (!loading) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawers();
                resetBackPressed();
                return;
            }
            if (mapModel.isScreenSelectMode()) {
                ElementPrintDialog elementPrintDialog = (ElementPrintDialog) fragmentManager.findFragmentByTag(ElementPrintDialog.class.getName());
                // the bottom margin of the map is cut off from the captured image
                float offsetMarginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.0f,
                        getActivity().getResources().getDisplayMetrics());
                // The capture callback does not arrive on the UI thread, so dialog and view
                // updates are posted with runOnUiThread. resetBackPressed runs only there, because
                // this branch returns before the final reset.
                RendererCaptureListener captureListener = new RendererCaptureListener() {
                    @Override
                    public void onMapRendered(Bitmap bitmap) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                elementPrintDialog.setMap(bitmap.getSubBitmap(0, 0, (int) bitmap.getWidth(),
                                        (int) (bitmap.getHeight() - offsetMarginBottom)), mapView);
                                showLoading(false);
                                endScreenSelectMode();
                                resetBackPressed();
                            }
                        });
                    }
                };
                // The loading flag is raised before the capture starts, so further back presses
                // and map clicks are ignored until the callback clears it.
                showLoading(true);
                mapView.getMapRenderer().captureRendering(captureListener, true);
                return;
            }
            if (mapModel.isEditMode()) {
                // Zaehlertausch elements keep their geometry in the current WTZ map rather than in
                // an edit dialog, so edit mode ends right after it is copied.
                if (mapModel.getEditElement().getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                    setWZTGeom();
                    hideShowAllDialogs(false);
                    endEditMode();
                    resetBackPressed();
                    return;
                }
                // A missing required geometry keeps edit mode active and consumes the back press
                // without opening a dialog.
                if (mapModel.getEditElement().isGeometryRequired() && !mapModel.getEditElement().hasGeometry()) {
                    JToast.showToast(R.string.t_geometry_required, false);
                    resetBackPressed();
                    return;
                }
                // Unknown layer types open nothing, so edit mode stays active after the back
                // press.
                switch (mapModel.getEditElement().getLayerType()) {
                    case "DB":
                    case "WFS":
                    case "WMS":
                        openElementEditDialog();
                        break;
                    case "PT":
                        openPointEditDialog();
                        break;
                    case "IMG":
                        openImageEditDialog();
                        break;
                    case "JPT":
                        openJobEditDialog();
                        break;
                    case "TSK":
                        openTaskEditDialog();
                        break;
                    case "VID":
                        openVideoEditDialog();
                        break;
                    default:
                        break;
                }
            }
        }
        resetBackPressed();
    }

    public MapModel getMapModel() {
        return mapModel;
    }

    private class JMapEventListener extends MapEventListener {

        private boolean isEditMode = false;

        private void toggleEditMode() {
            isEditMode = !isEditMode;
        }

        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            // This flag belongs to the listener alone and is switched only by toggleEditMode. It
            // is separate from mapModel.isEditMode().
            if (!loading && !isEditMode) {
                ArrayList<VectorElementClickInfo> vectorClickInfos = mapModel.getClickInfoList();
                if (mapModel.isVectorElementClicked() && !vectorClickInfos.isEmpty()) {
                    // Exactly one hit opens the dialog for its layer type, keyed by the uuid
                    // stored in the element's metadata. Two or more hits open the list dialog
                    // instead.
                    if (vectorClickInfos.size() == 1) {
                        VectorElement vectorElement = vectorClickInfos.get(0).getVectorElement();
                        VectorLayer layer = (VectorLayer) vectorClickInfos.get(0).getLayer();
                        JMapLayer jMapLayer = mapModel.getMapLayer(layer);
                        switch (jMapLayer.getLayerType()) {
                            case "PT":
                                PointInfoDialog.getDialog(vectorElement.getMetaDataElement("point_uuid").getString()).show(fragmentManager, PointInfoDialog.class.getName());
                                break;
                            case "IMG": // Single Image
                                ImageInfoDialog.getDialog(vectorElement.getMetaDataElement("image_uuid").getString()).show(fragmentManager, ImageInfoDialog.class.getName());
                                break;
                            case "JPO":
                            case "JPT":
                                JobInfoDialog.getDialog(vectorElement.getMetaDataElement("job_uuid").getString()).show(fragmentManager, JobInfoDialog.class.getName());
                                break;
                            case "TSK":
                                TaskInfoDialog.getDialog(vectorElement.getMetaDataElement("task_uuid").getString()).show(fragmentManager, TaskInfoDialog.class.getName());
                                break;
                            case "VID": // SINGLE Video
                                VideoInfoDialog.getDialog(vectorElement.getMetaDataElement("video_uuid").getString()).show(fragmentManager, VideoInfoDialog.class.getName());
                                break;
                            // other Layer Types
                            default:
                                // Module layers other than the three listed uuids open no dialog.
                                if (jMapLayer.isModuleLayer()) {
                                    if (jMapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                                        TauschInfoDialog.getDialog(vectorElement.getMetaDataElement("uuid").getString()).show(fragmentManager, TauschInfoDialog.class.getName());
                                    } else if (jMapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                                        CheckInfoDialog.getDialog(vectorElement.getMetaDataElement("uuid").getString()).show(fragmentManager, CheckInfoDialog.class.getName());
                                    } else if (jMapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
                                        AbleseEditDialog.getDialog(vectorElement.getMetaDataElement("uuid").getString()).show(fragmentManager, AbleseEditDialog.class.getName());
                                    }
                                } else {
                                    ElementInfoDialog.getDialog(new JVectorElement(vectorElement, jMapLayer)).show(fragmentManager, ElementInfoDialog.class.getName());
                                }
                        }
                    } else {
                        ElementListDialog.getDialogFromClick(vectorClickInfos).show(fragmentManager, ElementListDialog.class.getName());
                    }
                } else {
                    // A click that hit no vector element sets loading first, so later clicks are
                    // ignored while the position is handled. postValue is used because this
                    // callback can run off the main thread.
                    loading = true;
                    mapModel.lastClickedMapPos.postValue(mapClickInfo.getClickPos());
                }
                // The collected click infos are cleared after every handled click, so the next
                // click starts from an empty query.
                mapModel.resetVectorQuery();
            }
        }

        @Override
        public void onMapMoved() {
            // The compass is updated only while the map is rotated. The scale bar is updated on
            // every move.
            if (compassView != null && 0f != mapView.getMapRotation()) {
                compassView.notifyCompass();
            }
            if (scaleBarView != null) {
                scaleBarView.notifyScaleBar();
            }
        }

    }

    private class JMenuAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final HashMap<MenuModel, List<MenuModel>> listDataChild;
        private final List<MenuModel> listDataHeader;
        private final Drawable expandDrawable;
        private final Drawable collapsDrawable;

        public JMenuAdapter(JMenu menu) {

            inflater = getActivity().getLayoutInflater();

            listDataChild = menu.getChildMap();
            listDataHeader = menu.getHeaderList();

            expandDrawable = getActivity().getDrawable(R.drawable.ic_expand_minimized);
            collapsDrawable = getActivity().getDrawable(R.drawable.ic_expand_maximized);

        }

        @Override
        public int getCount() {
            return this.listDataHeader.size();
        }

        @Override
        public MenuModel getItem(int i) {
            return this.listDataHeader.get(i);
        }

        public MenuModel getChildItem(int groupPosition, int childPosition) {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Keeps at most one group expanded at a time.
         */
        private void collapseItems(MenuModel actModel) {
            for (MenuModel menuModel : listDataHeader) {
                if (menuModel != actModel && menuModel.isExpanded()) {
                    menuModel.setExpanded(false);
                }
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int groupPosition, View view, ViewGroup viewGroup) {

            // Headers form a flat list. A group renders its children inline, a separator is a
            // fixed layout, and any other header is shown as an indented child row.
            MenuModel menuModel = getItem(groupPosition);

            // Each call inflates a new view, so the children are added to this view only once.
            if (menuModel.group) {

                View groupView = inflater.inflate(R.layout.item_menu_group, null);

                ImageView ivExpand = (ImageView) groupView.findViewById(R.id.iv_expand);
                TextView tvName = (TextView) groupView.findViewById(R.id.tv_group_name);
                tvName.setText(menuModel.name);

                if (menuModel.hasSubtitle()) {
                    TextView tvSub = (TextView) groupView.findViewById(R.id.tv_group_subtitle);
                    tvSub.setText(menuModel.subtitle);
                    tvSub.setVisibility(View.VISIBLE);
                } else {
                    groupView.findViewById(R.id.tv_group_subtitle).setVisibility(View.GONE);
                }

                LinearLayout linearLayout = (LinearLayout) groupView.findViewById(R.id.ll_children);

                List<MenuModel> children = listDataChild.get(menuModel);
                for (MenuModel model : children) {

                    View childView = getChildView(model);
                    linearLayout.addView(childView);

                }

                // An expanded group shows the collapse icon, and a collapsed group shows the
                // expand icon.
                ivExpand.setImageDrawable(menuModel.isExpanded() ? collapsDrawable : expandDrawable);

                linearLayout.setVisibility(menuModel.isExpanded() ? View.VISIBLE : View.GONE);

                View cl_group = groupView.findViewById(R.id.cl_group);
                cl_group.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // switch expand variable
                        menuModel.setExpanded(!menuModel.isExpanded());
                        // collapse other items
                        collapseItems(menuModel);
                        // refresh data
                        notifyDataSetChanged();

                    }
                });

                return groupView;

            } else if (menuModel.separator) {

                return inflater.inflate(R.layout.item_menu_separator, null);
            } else {
                View itemView = getChildView(menuModel);
                // Extra left padding lines up top-level items with the children shown under
                // groups.
                itemView.setPadding(ResourceHelper.getInstance().dimenMenuPadding, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
                return itemView;
            }

        }

        private View getChildView(MenuModel menuModel) {
            View itemView = inflater.inflate(R.layout.item_menu_child, null);
            TextView tvName = (TextView) itemView.findViewById(R.id.tv_child_name);
            tvName.setText(menuModel.name);

            if (menuModel.showBadge) {
                TextView tv_badge = (TextView) itemView.findViewById(R.id.tv_badge);
                tv_badge.setText(menuModel.badgeText);
                tv_badge.setVisibility(View.VISIBLE);
            }

            View llView = itemView.findViewById(R.id.ll_child);
            llView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMenuItemClicked(menuModel);
                }
            });
            return itemView;
        }

    }

    private class JBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("eu.cyravel.gis.j2m2021.job2map.data.firstname")) {
                String name = intent.getStringExtra("FIRSTNAME");
                if (drawerLayout != null) {
                    TextView tvName = (TextView) drawerLayout.findViewById(R.id.tv_name_drawer);
                    tvName.setText(name);
                }
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                // On a provider change, GPS restarts only if the location layer is shown, and
                // stops whenever GPS becomes unavailable.
                if (GpsHelper.isGPSAvailable()) {
                    if (mapModel.getLocationLayer().isVisible()) {
                        mapModel.startGps(true);
                    }
                } else {
                    mapModel.startGps(false);
                }

            } else if (action.equals("eu.cyravel.gis.j2m2021.job2map.data.LAYERDOWNLOADED")) {
                refreshMap();
            } else if (action.equals("eu.cyravel.gis.j2m2021.job2map.data.services.projectsync")) {

                String sync_project = intent.getStringExtra("PROJECT");
                // Only a sync of the currently open project triggers onSyncFinished.
                if (sync_project.equals(JWorkspace.getInstance().getProjectName())) {
                    onSyncFinished();
                }
            } else if (action.equals(JScreenshotHelper.BC_SCREENSHOT)) {

                Snackbar snackbar = Snackbar.make(getView(), R.string.screenshot_taken, Snackbar.LENGTH_LONG).setAction(R.string.b_share, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpg");
                        // The read grant lets the receiving app open the screenshot URI.
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_STREAM, (Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
                        startActivity(Intent.createChooser(share, "Share Screenshot using"));
                    }
                });
                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                // The snackbar is widened to the full map width.
                snackbarLayout.setMinimumWidth(mapView.getWidth());
                snackbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                snackbar.show();
            }
        }

    }

}
