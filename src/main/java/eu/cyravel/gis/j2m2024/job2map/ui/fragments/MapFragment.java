package eu.cyravel.gis.j2m2024.job2map.ui.fragments;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.ui.MapEventListener;
import com.carto.ui.MapView;
import com.carto.vectorelements.VectorElement;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JAnimatedLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCompassView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JScaleBarView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JScreenshotHelper;

public class MapFragment extends JFragment implements OnJComponentListener {

    private boolean firstLoad = true;

    private Snackbar snackbar;
    private volatile boolean reopenDialogs;

    private JMapEventListener jMapEventListener;
    private MapEventListener editElementListener;
    private JBroadCastReceiver jBroadCastReceiver;

    private int contentViewHeight = 0;
    private DisplayMetrics displayMetrics;
    private final Handler handler = new Handler();
    private boolean imageRotating = false;

    private JAnimatedLayer animatedLayer;
    private VectorElement lastSelectedEditElement;
    private MenuItem addGeometryHole;
    private MenuItem removeGeometryHole;

    private ActivityResultLauncher<String> imagePickResultLauncher;   //Bilder aus Gallerie lesen
    private ActivityResultLauncher<Intent> openCameraLauncher;  //Kamera oeffnen
    private ActivityResultLauncher<Uri> imageResultLauncher;        //Binary-Bilder aufnehmen
    private ActivityResultLauncher<Intent> videoResultLauncher;     //Video aufnehmen


    //Views
    private FrameLayout fl_toolbars;

    private Toolbar editToolbar;
    private ActionMenuView editActionMenu;
    private ExtendedFloatingActionButton bt_rotate;

    private Toolbar featureSelectToolbar;
    private ActionMenuView featureSelectMenu;

    private Toolbar timeToolbar;
    private ActionMenuView timeActionMenu;

    private Toolbar measureToolbar;
    private ActionMenuView measureActionMenu;

    private Toolbar mapExtentToolbar;
    private ActionMenuView mapExtentActionMenu;

    private MapView mapView;
    private TextView tv_location;
    private LinearLayout ll_location;
    private ImageView iv_location;
    private JScaleBarView scaleBarView;
    private JCompassView compassView;

    private JSpinner sp_project;

    private FloatingActionButton bt_menu;
    private FloatingActionButton bt_filter;
    private FloatingActionButton bt_baslayers;
    private FloatingActionButton bt_camera;
    private FloatingActionButton bt_layers;
    private FloatingActionButton bt_new_feature;


    private ActionMenuView actionMenuLayers;

    private ListView lv_menu;

    private DrawerLayout drawerLayout;

    //Models
    private MapModel mapModel;

    //Dialogs
    private AlertDialog selectLayerDialog;
    private AlertDialog wmsLayerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_map_new_design, container, false);
    }

    @Override
    protected void initViews(View view) {

        //Karte initialisieren
        mapView = view.findViewById(R.id.myMapView);

        //Leeren Vektorlayer hinzufuegen
        VectorLayer tmpLayer = new VectorLayer(new LocalVectorDataSource(new EPSG3857()));
        // An empty EPSG:3857 vector layer is added right after the map view is looked up, before
        // any other setup touches the map.
        mapView.getLayers().add(tmpLayer);

        drawerLayout = view.findViewById(R.id.drawerLayout);
        sp_project = drawerLayout.findViewById(R.id.sp_project);

        fl_toolbars = view.findViewById(R.id.fl_toolbars);

        // For a test user, the account email is shown on the map.
        if (CurrentUser.getInstance().isUserTest()) {
            TextView tv_usertest = view.findViewById(R.id.tv_usertest);
            tv_usertest.setText(CurrentUser.getInstance().getEmail());
            tv_usertest.setVisibility(View.VISIBLE);
        }

        compassView = view.findViewById(R.id.compass_view);
        compassView.setMapView(mapView);

        scaleBarView = view.findViewById(R.id.scale_bar_view);
        scaleBarView.setMapView(mapView);
        scaleBarView.setDrawMode(1);

        bt_filter = view.findViewById(R.id.bt_filter);
        bt_filter.setVisibility(View.GONE);
        bt_filter.setOnClickListener(v -> {
            // Opening the filter menu is ignored while the fragment is still loading.
            if (!loading)
                openFilterMenu();
        });

        featureSelectToolbar = view.findViewById(R.id.toolbar_feature_select);
        featureSelectMenu = featureSelectToolbar.findViewById(R.id.actionMenu_feature_select);
        featureSelectToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        // Leaving feature select or time mode first calls hideShowAllDialogs(true), then ends the
        // mode. The edit toolbar instead dismisses its edit dialogs before ending edit mode.
        featureSelectToolbar.setNavigationOnClickListener(v -> {
            hideShowAllDialogs(true);
            endFeatureSelectMode();
        });

        timeToolbar = view.findViewById(R.id.toolbar_time);
        timeActionMenu = timeToolbar.findViewById(R.id.actionMenu_time);
        timeToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        timeToolbar.setNavigationOnClickListener(v -> {
            hideShowAllDialogs(true);
            endTimeMode();
        });

        measureToolbar = view.findViewById(R.id.toolbar_measure);
        measureActionMenu = measureToolbar.findViewById(R.id.actionMenu_measure);
        measureToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        measureToolbar.setNavigationOnClickListener(v -> endMeasureMode());

        mapExtentToolbar = view.findViewById(R.id.toolbar_map_extent);
        mapExtentActionMenu = mapExtentToolbar.findViewById(R.id.actionMenu_map_extent);
        mapExtentToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        mapExtentToolbar.setNavigationOnClickListener(v -> endScreenSelectMode());

        // The screen-capture menu is inflated at runtime, and its first item is taken by position,
        // so the menu's item order matters.
        getActivity().getMenuInflater().inflate(R.menu.menu_screencapture, mapExtentActionMenu.getMenu());
        MenuItem item = mapExtentActionMenu.getMenu().getItem(0);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The click is routed through the custom back handling. Returning false leaves the
                // click marked as not consumed.
                onCustomBackPressed();
                return false;
            }
        });

        editToolbar = view.findViewById(R.id.toolbar_edit);
        bt_rotate = view.findViewById(R.id.bt_rotate);

        editActionMenu = editToolbar.findViewById(R.id.actionMenu_edit);
        editToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        editToolbar.setNavigationOnClickListener(v -> {
            dismissEditDialogs();
            endEditMode();
        });

        ll_location = view.findViewById(R.id.ll_location);
        tv_location = view.findViewById(R.id.tv_location);
        iv_location = view.findViewById(R.id.iv_location);

        bt_baslayers = view.findViewById(R.id.bt_baslayers);

        bt_menu = view.findViewById(R.id.bt_menu);
        bt_camera = view.findViewById(R.id.bt_camera);
        bt_layers = view.findViewById(R.id.bt_layers);
        bt_new_feature = view.findViewById(R.id.bt_new_feature);

        bt_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the end-side drawer when it is closed, so repeated taps are harmless.
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
        // Long press closes the innermost open context. An open task is checked first: reopening
        // its job with no task drops only the task. Otherwise an open job is closed. With nothing
        // open it returns false, so the long click is not consumed.
        bt_menu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (JWorkspace.getInstance().isTaskOpen()) {
                    openJobTask(JWorkspace.getInstance().getJobUuid(), null);
                    JToast.showToast(R.string.m_task_deactivated, false);
                } else if (JWorkspace.getInstance().isJobOpen()) {
                    openJobTask(null, null);
                    JToast.showToast(R.string.m_job_deactivated, false);
                } else
                    return false;
                return true;
            }
        });

        bt_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewImage();
            }
        });
        bt_camera.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                requestNewVideo();
                return true;
            }
        });

        if (JMapSettings.getInstance().useQuickButton()) {
            bt_new_feature.setVisibility(View.VISIBLE);

            bt_new_feature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCreateFeatureDialog();
                }
            });
            bt_new_feature.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The stored quick-button key is either one of the fixed names below or a
                    // vector layer UUID. Fixed names are matched first, so a layer whose UUID
                    // equals one of them could never be reached. An empty key does nothing.
                    String activeLayer = JMapSettings.getInstance().getLastQuickButtonLayer();
                    if (!activeLayer.isEmpty()) {
                        if (activeLayer.equals("JOB_POINT")) {
                            // A new job point is only started when Job2Map is in use and no job is
                            // open yet.
                            if (JWorkspace.getInstance().useJob2Map() && !JWorkspace.getInstance().isJobOpen()) {
                                startJobCreationMode(null);
                                return true;
                            } else
                                return false;
                        } else if (activeLayer.equals("TASK")) {
                            // A task needs an open job and no open task; in every other case the
                            // long click is left unconsumed.
                            if (JWorkspace.getInstance().useJob2Map() && !JWorkspace.getInstance().isTaskOpen()) {
                                if (JWorkspace.getInstance().isJobOpen()) {
                                    startTaskCreationMode(null);
                                    return true;
                                } else
                                    return false;
                            }
                            else
                                return false;
                        } else if (activeLayer.equals("POINT")) {
                            startPointCreationMode(null);
                            return true;
                        } else if (activeLayer.equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                            TauschEditDialog dialog = TauschEditDialog.getDialog(null);
                            dialog.show(fragmentManager, TauschEditDialog.class.getName());
                            return true;
                        } else if (activeLayer.equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                            CheckEditDialog dialog = CheckEditDialog.getDialog(null);
                            dialog.show(fragmentManager, CheckEditDialog.class.getName());
                            return true;
                        } else {
                            // Falls back to treating the key as a layer UUID. If no current vector
                            // layer matches, for example after the layer was removed, the loop
                            // ends and false is returned.
                            for (JMapLayer layer: mapModel.getVectorLayerList()) {
                                if (layer.getUuid().equals(activeLayer)) {
                                    startFeatureCreationMode(null, layer);
                                    return true;
                                }
                            }
                        }
                    } else
                        return false;

                    return false;
                }
            });
        } else {
            bt_new_feature.setVisibility(View.GONE);
        }

        // A tap zooms according to the location-zoom setting, while a long press below always uses
        // false. Both do nothing until a model and a last location exist.
        tv_location.setOnClickListener(v -> {
            Location location;
            if (mapModel != null) {
                location = mapModel.getLastLocation();
                if (location == null)
                    return;

                if (JMapSettings.getInstance().useLocationZoom()) {
                    zoomToLocation(location, true);
                } else {
                    zoomToLocation(location, false);
                }
            }
        });
        tv_location.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Location location;
                if (mapModel != null) {
                    location = mapModel.getLastLocation();
                    if (location == null)
                        return true;

                    zoomToLocation(location, false);
                }
                return true;
            }
        });
        iv_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location location;
                if (mapModel != null) {
                    location = mapModel.getLastLocation();
                    if (location == null)
                        return;

                    // The location button toggles a selected state and zooms only when switching
                    // it on. Without a known location the state is left unchanged.
                    iv_location.setSelected(!iv_location.isSelected());
                    if (iv_location.isSelected())
                        zoomToLocation(location, false);
                }
            }
        });

        displayMetrics = new DisplayMetrics();

        // Activity-result launchers must be registered before the fragment reaches STARTED, so
        // initViews has to run before onStart; registering them later throws.
        imagePickResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                if (uri != null) {
                    // A null result from createImageFile means the picked content could not be
                    // imported. The user is told, and no image creation mode starts.
                    if (mapModel.createImageFile(uri) != null) {
                        hideShowAllDialogs(true);
                        startImageCreationMode(null);
                    } else {
                        JToast.showToast(R.string.t_import_failed, false);
                        hideShowAllDialogs(false);
                    }
                } else
                    hideShowAllDialogs(false);
            }
        });
        openCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                //Handle callback result for camera activity
                if (result.getResultCode() == Activity.RESULT_OK) {
                    startImageCreationMode(null);
                } else {
                    // A cancelled capture still leaves the prepared temp file behind, so it is
                    // deleted before the dialogs are restored.
                    mapModel.deleteImageTempFile();
                    hideShowAllDialogs(false);
                }
            }
        });
        imageResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isSuccess) {
                if (isSuccess) {
                    startImageCreationMode(null);
                } else {
                    // Same cleanup as the camera intent path: any result other than success
                    // discards the temp image.
                    mapModel.deleteImageTempFile();
                    hideShowAllDialogs(false);
                }
            }
        });
        videoResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                //Handle callback result for record video activity
                if (result.getResultCode() == Activity.RESULT_OK) {
                    startVideoCreationMode(null);
                } else {
                    // A cancelled or failed recording discards the prepared temp video file.
                    mapModel.deleteVideoTempFile();
                    hideShowAllDialogs(false);
                }
            }
        });

        // Fills the metrics object created above with the current default display size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The main action menu is built last, after all views and launchers exist.
        initActionMenu(R.id.actionMenuMain, R.menu.fragment_map, false);

    }

    private void createDrawerMenu() {
        // Requires both mapModel and drawerLayout to be set already; the adapter is built from the
        // model's menu list.
        JMenuAdapter adapter = new JMenuAdapter(mapModel.menu);
        lv_menu = drawerLayout.findViewById(R.id.lv_menu);
        lv_menu.setAdapter(adapter);
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the same MapModel instance survives configuration changes
        // and is shared by every call here.
        mapModel = new ViewModelProvider(this).get(MapModel.class);
    }

    /**
     * Drops view and dialog references so the fragment holds nothing from a destroyed view
     * hierarchy. The map view is also detached from JWorkspace, so the workspace no longer refers
     * to this map.
     */
    @Override
    protected void clearViews() {
        actionMenuLayers = null;

        wmsLayerDialog = null;
        selectLayerDialog = null;

        mapView = null;

        sp_project = null;
        drawerLayout = null;

        snackbar = null;

        jMapEventListener = null;
        editElementListener = null;

        ll_location = null;
        tv_location = null;
        iv_location = null;
        scaleBarView = null;
        compassView = null;
        lv_menu = null;

        editActionMenu = null;
        editToolbar = null;
        bt_rotate = null;

        timeToolbar = null;
        timeActionMenu = null;

        measureToolbar = null;
        measureActionMenu = null;

        mapExtentToolbar = null;
        mapExtentActionMenu = null;

        fl_toolbars = null;

        bt_menu = null;
        bt_filter = null;
        bt_baslayers = null;
        bt_layers = null;
        bt_camera = null;

        JWorkspace.getInstance().setMapView(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is created once and reused, so each onStart registers the same instance
        // that the previous onStop unregistered.
        if (jBroadCastReceiver == null)
            jBroadCastReceiver = new JBroadCastReceiver();

        // One receiver instance is registered for five separate filters; the single
        // unregisterReceiver in onStop removes all of these registrations at once.
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter(JScreenshotHelper.BC_SCREENSHOT));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.firstname"));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.LAYERDOWNLOADED"));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.services.projectsync"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (jBroadCastReceiver != null)
            getActivity().unregisterReceiver(jBroadCastReceiver);

        // Reset on every stop, so the next start is handled as a first load again.
        firstLoad = true;

        // State is saved on every stop, after the receivers are unregistered.
        save();
    }
}
