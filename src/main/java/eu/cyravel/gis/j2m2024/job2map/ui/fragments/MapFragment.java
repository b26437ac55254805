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
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.DkmAutModel;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.LoginActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.TransactionListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.AdminStatesDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.FullUserListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.LocationSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.AdrAutDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.DkmAutDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AnschlussEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TasuchSettingsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.workspaces.WorkspaceOpenDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.ListHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;
import java.util.List;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.core.Variant;
import com.carto.datasources.GeoJSONVectorTileDataSource;
import com.carto.layers.VectorTileLayer;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.vectortiles.MBVectorTileDecoder;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.WebViewDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen.BruckTrassenInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.utils.GpsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.ListIterator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapVec;
import com.carto.geometry.Geometry;
import com.carto.graphics.Bitmap;
import com.carto.layers.RasterTileLayer;
import com.carto.renderers.RendererCaptureListener;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFlashLayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AblesungFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import android.provider.MediaStore;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import androidx.core.content.FileProvider;
import com.carto.datasources.TileDataSource;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.VectorElementClickInfo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWmsTileDatasource;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JVideoFileProvider;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JEditConfig;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import android.text.InputType;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnFeatureSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import java.util.Arrays;
import java.util.StringJoiner;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.widget.BaseAdapter;
import com.carto.layers.EditableVectorLayer;
import com.carto.ui.MapClickInfo;
import com.carto.vectorelements.VectorElementVector;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.JMenu;
import java.util.HashMap;
import android.content.ActivityNotFoundException;
import androidx.annotation.NonNull;
import com.carto.geometry.LineGeometryVector;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PointGeometryVector;
import com.carto.geometry.PolygonGeometryVector;
import com.carto.graphics.Color;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.ui.VectorElementDragInfo;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import eu.cyravel.gis.j2m2024.job2map.core.JLayerError;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.BookmarkViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.WmsLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import android.widget.SpinnerAdapter;
import com.carto.utils.BitmapUtils;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import java.text.DecimalFormat;

/**
 * Map screen that switches into one edit mode per object kind: point, task, job, layer feature or
 * WZT. Each mode rebuilds the edit toolbar menu and installs fresh listeners on the edit layer and
 * the map.
 *
 * The inner adapters and listeners read mapModel when they are constructed, so it must be set
 * before any of them is created.
 */
public class MapFragment extends JFragment implements OnJComponentListener {

    /**
     * Gates the one-time wiring in onWorkspaceLoaded. onStop sets it back to true, so the next
     * workspace load wires the observers and the project spinner again.
     */
    private boolean firstLoad = true;

    /**
     * Snackbar of the running flash animation. Both the stop action and the animation handler set
     * it to null after dismissing it, so a non-null value means a snackbar is still on screen.
     */
    private Snackbar snackbar;
    /**
     * Decides what happens to the calling dialog when a flash animation ends: true shows its
     * dialogs again, false closes them all. The snackbar action writes it and the animation
     * handler reads it.
     */
    private volatile boolean reopenDialogs = false;

    /**
     * Default map listener for browsing. Edit modes replace it on the MapView, and endEditMode and
     * endFeatureSelectMode put it back; endEditMode deletes any other listener but keeps this one
     * because it is reused.
     */
    private JMapEventListener jMapEventListener;
    /**
     * Map listener of a running edit mode, parked here by prepareSelectMode while feature
     * selection temporarily uses jMapEventListener, and reinstalled by endFeatureSelectMode.
     */
    private MapEventListener editElementListener;
    /**
     * Created lazily in onStart and kept across restarts; the same instance is registered for five
     * actions and removed with a single unregisterReceiver call in onStop.
     */
    private JBroadCastReceiver jBroadCastReceiver;

    private int contentViewHeight = 0;
    /**
     * Filled from the default display at the end of initViews; the WMS layer adapter passes it to
     * GeometryHelper.getTouchBuffer to size the query area around a tap.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Created with the looper of the thread that constructs the fragment; AutoRotator reposts
     * itself through it while the rotate button is held.
     */
    private final Handler handler = new Handler();

    /**
     * True only between a long click on bt_rotate and the following ACTION_UP or ACTION_CANCEL;
     * AutoRotator stops reposting as soon as it reads false.
     */
    private boolean imageRotating = false;

    /**
     * Created each time play is pressed in time or elevation mode; endTimeMode stops its animation
     * and sets it back to null.
     */
    private JAnimatedLayer animatedLayer;
    /**
     * Edit-layer selection saved by prepareSelectMode so endFeatureSelectMode can select the same
     * element again when editing resumes.
     */
    private VectorElement lastSelectedEditElement;
    /**
     * Hole menu items exist only while a polygon feature is edited; they are assigned in
     * startFeatureCreationMode and set to null by endEditMode.
     */
    private MenuItem addGeometryHole;
    private MenuItem removeGeometryHole;

    /**
     * All four launchers are registered in initViews, before the fragment is started, which
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> imagePickResultLauncher;   //Bilder aus Gallerie lesen
    private ActivityResultLauncher<Intent> openCameraLauncher;  //Kamera oeffnen
    private ActivityResultLauncher<Uri> imageResultLauncher;        //Binary-Bilder aufnehmen
    private ActivityResultLauncher<Intent> videoResultLauncher;     //Video aufnehmen


    //Views
    private FrameLayout fl_toolbars;

    /**
     * Each mode owns one of these toolbars inside fl_toolbars; a start method shows fl_toolbars
     * and its toolbar, and the matching end method hides both.
     */
    private Toolbar editToolbar;
    private ActionMenuView editActionMenu;
    /**
     * Visible only while an image marker is being edited; prepareSelectMode records its visibility
     * so the image state can be restored after feature selection.
     */
    private ExtendedFloatingActionButton bt_rotate;

    private Toolbar featureSelectToolbar;
    private ActionMenuView featureSelectMenu;

    private Toolbar timeToolbar;
    private ActionMenuView timeActionMenu;

    private Toolbar measureToolbar;
    private ActionMenuView measureActionMenu;

    private Toolbar mapExtentToolbar;
    private ActionMenuView mapExtentActionMenu;


    // MapView is fundamental view for BaseMap SDK
    private MapView mapView;
    private TextView tv_location;
    private LinearLayout ll_location;
    private ImageView iv_location;
    private JScaleBarView scaleBarView;
    private JCompassView compassView;

    /**
     * Disabled by every mode's start method and enabled again by the end methods, so the project
     * cannot be switched while a mode holds map state.
     */
    private JSpinner sp_project;

    private FloatingActionButton bt_menu;
    private FloatingActionButton bt_filter;
    private FloatingActionButton bt_baslayers;
    private FloatingActionButton bt_camera;
    private FloatingActionButton bt_layers;
    /**
     * Shown only when the quick-button setting is on; every mode start and end checks that setting
     * before changing its visibility.
     */
    private FloatingActionButton bt_new_feature;


    private ActionMenuView actionMenuLayers;

    private ListView lv_menu;

    private DrawerLayout drawerLayout;

    //Models
    private MapModel mapModel;

    //Dialogs
    private AlertDialog selectLayerDialog;
    /**
     * Built for each tap that opens it and set to null when dismissed, whereas selectLayerDialog
     * is built once and reused.
     */
    private AlertDialog wmsLayerDialog;

    /**
     * Only inflates the layout; view lookup and listener wiring happen in initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_new_design, container, false);
    }

    @Override
    protected void initViews(View view) {

        //Karte initialisieren
        mapView = view.findViewById(R.id.myMapView);

        //Leeren Vektorlayer hinzufuegen
        VectorLayer tmpLayer = new VectorLayer(new LocalVectorDataSource(new EPSG3857()));
        // Reserves layer index 0. setupBaseLayers and the base-layer popup later overwrite that
        // slot with set(0, ...), which needs an existing entry.
        mapView.getLayers().add(tmpLayer);

        drawerLayout = view.findViewById(R.id.drawerLayout);
        sp_project = drawerLayout.findViewById(R.id.sp_project);

        fl_toolbars = view.findViewById(R.id.fl_toolbars);

        // Test users see their email in a banner over the map; for other users the banner stays in
        // its layout state.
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
        // Hidden until onWorkspaceLoaded makes it visible; taps are ignored while the loading flag
        // is set.
        bt_filter.setVisibility(View.GONE);
        bt_filter.setOnClickListener(v -> {
            if (!loading)
                openFilterMenu();
        });

        featureSelectToolbar = view.findViewById(R.id.toolbar_feature_select);
        featureSelectMenu = featureSelectToolbar.findViewById(R.id.actionMenu_feature_select);
        featureSelectToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        // Closing feature selection passes true to hideShowAllDialogs, the value that the mode
        // start paths pass, before endFeatureSelectMode restores edit or browse state.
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
        // Closing the measure toolbar only ends measure mode and leaves open dialogs untouched.
        measureToolbar.setNavigationOnClickListener(v -> endMeasureMode());

        mapExtentToolbar = view.findViewById(R.id.toolbar_map_extent);
        mapExtentActionMenu = mapExtentToolbar.findViewById(R.id.actionMenu_map_extent);
        mapExtentToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        // The close icon ends map-extent selection without capturing anything; capturing runs only
        // through the menu item below.
        mapExtentToolbar.setNavigationOnClickListener(v -> endScreenSelectMode());

        getActivity().getMenuInflater().inflate(R.menu.menu_screencapture, mapExtentActionMenu.getMenu());
        // The first item of menu_screencapture runs the back handling, which in screen-select mode
        // captures the rendered map for the print dialog and then ends the mode; returning false
        // leaves the event to default handling as well.
        MenuItem item = mapExtentActionMenu.getMenu().getItem(0);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onCustomBackPressed();
                return false;
            }
        });

        editToolbar = view.findViewById(R.id.toolbar_edit);
        bt_rotate = view.findViewById(R.id.bt_rotate);

        editActionMenu = editToolbar.findViewById(R.id.actionMenu_edit);
        editToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        // Edit dialogs are dismissed first so none stays open over a map whose edit layer
        // endEditMode is about to clear.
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
                // Opens the end-side drawer only when it is closed, so repeated taps do nothing.
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
        bt_menu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press steps out one level: with a task open it reopens only the task's job,
                // with only a job open it opens nothing, and with neither it returns false so the
                // event is not consumed.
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

        // The quick button exists only when the setting is on; otherwise it stays hidden and gets
        // no listeners.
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
                    // Long press repeats creation for the layer last used with the quick button.
                    // "JOB_POINT", "TASK", "POINT" and two module UUIDs are special keys; any
                    // other value is matched against vector layer UUIDs.
                    String activeLayer = JMapSettings.getInstance().getLastQuickButtonLayer();
                    if (!activeLayer.isEmpty()) {
                        if (activeLayer.equals("JOB_POINT")) {
                            // A job is created only when Job2Map is used and no job is open yet;
                            // otherwise the press is not consumed.
                            if (JWorkspace.getInstance().useJob2Map() && !JWorkspace.getInstance().isJobOpen()) {
                                startJobCreationMode(null);
                                return true;
                            } else
                                return false;
                        } else if (activeLayer.equals("TASK")) {
                            // Task creation needs Job2Map, no open task and an open job, so all
                            // three checks must pass before the press is consumed.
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
                            // The first vector layer whose UUID equals the key starts feature
                            // creation; with no match the loop ends and the method returns false.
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

        // Does nothing until the model has a last location. The location-zoom setting decides
        // whether the map is also zoomed in to the point zoom level or only recentred.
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
        // Long press recentres on the last location without changing zoom and is consumed even
        // when no location is known.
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
        // Toggles follow mode. While selected, the location observer keeps recentring the map;
        // selecting also recentres at once. Without a known location the toggle is not changed.
        iv_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location location;
                if (mapModel != null) {
                    location = mapModel.getLastLocation();
                    if (location == null)
                        return;

                    iv_location.setSelected(!iv_location.isSelected());
                    if (iv_location.isSelected())
                        zoomToLocation(location, false);
                }
            }
        });

        displayMetrics = new DisplayMetrics();

        // A null URI means the picker was cancelled, so dialogs are restored. createImageFile(uri)
        // returning null is treated as a failed import.
        imagePickResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                if (uri != null) {
                    // On a successful import the dialogs are passed true first, the same value the
                    // mode start paths use, and image creation mode starts with a new image.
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
        // Result of the configured external camera app; any result other than RESULT_OK deletes
        // the temp file that requestNewImage created.
        openCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                //Handle callback result for camera activity
                if (result.getResultCode() == Activity.RESULT_OK) {
                    startImageCreationMode(null);
                } else {
                    mapModel.deleteImageTempFile();
                    hideShowAllDialogs(false);
                }
            }
        });
        // TakePicture reports success as a Boolean; on failure the temp file from requestNewImage
        // is deleted and dialogs are restored.
        imageResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isSuccess) {
                if (isSuccess) {
                    startImageCreationMode(null);
                } else {
                    mapModel.deleteImageTempFile();
                    hideShowAllDialogs(false);
                }
            }
        });
        // Video result; on anything but RESULT_OK the temp video file from requestNewVideo is
        // deleted.
        videoResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                //Handle callback result for record video activity
                if (result.getResultCode() == Activity.RESULT_OK) {
                    startVideoCreationMode(null);
                } else {
                    mapModel.deleteVideoTempFile();
                    hideShowAllDialogs(false);
                }
            }
        });

        // Display metrics are read once here and not refreshed on rotation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        initActionMenu(R.id.actionMenuMain, R.menu.fragment_map, false);

    }

    /**
     * Rebuilds the drawer from mapModel.menu. Callers run it after prepareEditMenu,
     * dismissEditMenu or a job/task change, so the drawer reflects the model's current menu state.
     */
    private void createDrawerMenu() {
        JMenuAdapter adapter = new JMenuAdapter(mapModel.menu);
        lv_menu = drawerLayout.findViewById(R.id.lv_menu);
        lv_menu.setAdapter(adapter);
    }

    /**
     * Scoped to this fragment, so the same MapModel instance survives configuration changes and
     * keeps its firstLoad state.
     */
    @Override
    protected void createModel() {
        mapModel = new ViewModelProvider(this).get(MapModel.class);
    }

    /**
     * Drops every view reference after the view is destroyed, including the workspace's MapView,
     * so none of them outlives its hierarchy. jMapEventListener is also cleared;
     * setMapConfigurations creates a new one.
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

    /**
     * The screenshot action is registered through ContextCompat as not exported; the other four
     * actions use plain registerReceiver on the same receiver instance.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (jBroadCastReceiver == null)
            jBroadCastReceiver = new JBroadCastReceiver();

        ContextCompat.registerReceiver(getActivity(), jBroadCastReceiver, new IntentFilter(JScreenshotHelper.BC_SCREENSHOT), ContextCompat.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.firstname"));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.LAYERDOWNLOADED"));
        getActivity().registerReceiver(jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.services.projectsync"));
    }

    /**
     * One unregisterReceiver call removes the receiver from every filter it was registered with.
     * save reads mapView, so it must run while the views still exist.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (jBroadCastReceiver != null)
            getActivity().unregisterReceiver(jBroadCastReceiver);

        firstLoad = true;

        save();
    }

    /**
     * Entry point after every workspace or project load. First-time wiring is followed by
     * refreshing the filter indicator, applying the stored map settings and asking the model to
     * load; results arrive through the loadingFinished observer.
     */
    @Override
    protected void onWorkspaceLoaded() {
        if (firstLoad) {
            initObservers();

            // The spinner preselects the entry whose project name matches the workspace's current
            // project.
            List<JSpinnerItem<JProject>> projectList = workspaceModel.getProjectPickList();
            JSpinnerAdapter adapter = JSpinnerAdapter.getProjectAdapter(getActivity(), projectList);

            sp_project.setAdapter(adapter);
            sp_project.setSelectedObject(ListHelper.getProjectSpinnerItem(projectList, JWorkspace.getInstance().getProjectName()));
            sp_project.setOnItemSelectListener(new JOnItemSelectListener<JProject>() {
                @Override
                public void onItemSelected(View view, int pos, JSpinnerItem<JProject> item) {
                    // Switching project saves the old view first, then clears all layers and
                    // re-adds the placeholder so index 0 exists again before the new project is
                    // loaded.
                    MapFragment.this.showLoading(true);
                    bt_filter.setVisibility(View.GONE);
                    drawerLayout.closeDrawers();

                    MapFragment.this.save();

                    mapView.getLayers().clear();
                    mapView.getLayers().add(new VectorLayer(new LocalVectorDataSource(new EPSG3857())));

                    mapModel.clearOpenJobTask();

                    // The live location service is stopped only when it is enabled, so a new
                    // project starts without a running position service.
                    if (mapModel.locationLiveListener != null && mapModel.locationLiveListener.getLastLocation().isEnabled())
                        mapModel.locationLiveListener.stopService();

                    workspaceModel.loadNewProject(item.getContent());
                    // Re-entering onWorkspaceLoaded rewires the spinner and restarts the model
                    // load for the new project.
                    MapFragment.this.onWorkspaceLoaded();
                }
            });
            sp_project.inflateRightMenu(this, R.menu.menu_spinner_project, new JViewMenuCallback() {
                @Override
                public void onClick(View v, MenuItem item) {
                    // Menu taps are ignored while loading; only the open-workspace entry acts.
                    if (loading) return;

                    drawerLayout.closeDrawers();

                    if (item.getItemId() == R.id.action_open_workspace) {
                        // Registered before the dialog is shown; a newer listener for the
                        // "OPENCONFIG" key replaces this one. The chosen configuration UUID
                        // arrives under "c_uuid".
                        fragmentManager.setFragmentResultListener("OPENCONFIG", MapFragment.this, new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String key, Bundle result) {
                                if (result != null) {
                                    String uuid = result.getString("c_uuid");

                                    bt_filter.setVisibility(View.GONE);

                                    MapFragment.this.save();

                                    mapView.getLayers().clear();
                                    mapView.getLayers().add(new VectorLayer(new LocalVectorDataSource(new EPSG3857())));

                                    mapModel.clearOpenJobTask();

                                    if (mapModel.locationLiveListener != null && mapModel.locationLiveListener.getLastLocation().isEnabled())
                                        mapModel.locationLiveListener.stopService();

                                    workspaceModel.loadNewConfig(uuid);
                                    MapFragment.this.onWorkspaceLoaded();
                                }
                            }
                        });
                        // The current workspace is saved before the picker opens, so the state of
                        // the old configuration is stored even if a new one is chosen.
                        workspaceModel.saveWorkspace();

                        WorkspaceOpenDialog dialog = new WorkspaceOpenDialog();
                        dialog.show(fragmentManager, WorkspaceOpenDialog.class.getName());
                    }
                }
            });
            sp_project.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press on the project spinner starts a data sync and is consumed.
                    SyncHelper.startDataSync(null);
                    return true;
                }
            });
        }

        // Runs on every load, not only the first, so the indicator and filter button follow the
        // newly loaded project.
        toggleFilterIndicator();

        bt_filter.setVisibility(View.VISIBLE);

        setMapConfigurations();
        showLoading(true);
        mapModel.loadData();
    }

    /**
     * Persists the visible map state into JMapSettings, then saves the workspace.
     * setMapConfigurations reads the focus, zoom, rotation and tilt back on the next load; mapView
     * must still be set when this runs.
     */
    public void save() {
        JMapSettings s = JMapSettings.getInstance();
        s.setLastMapPosition(mapView.getFocusPos());
        s.setLastMapZoomLevel(mapView.getZoom());
        s.setLastMapRotation(mapView.getMapRotation());
        s.setLastMapTilt(mapView.getTilt());
        s.setLastMapBounds(getCurrentMapBounds());

        workspaceModel.saveWorkspace();
    }

    /**
     * Collects the UUIDs of the open job and task only when Job2Map is used and a job is open; the
     * task UUID is read only when a job exists. List dialogs receive null for anything not open.
     */
    private void onMenuItemClicked(MenuModel menu) {
        String jUuid = null;
        String tUuid = null;
        if (JWorkspace.getInstance().useJob2Map() && mapModel.getOpenJobTask() != null) {
            JJob job = mapModel.getOpenJobTask().first;
            if (job != null) {
                jUuid = job.getUuid();

                JTask task = mapModel.getOpenJobTask().second;
                if (task != null) {
                    tUuid = task.getUuid();
                }
            }
        }

        // The drawer closes without animation before navigation, so it does not slide over the new
        // screen.
        drawerLayout.closeDrawer(Gravity.RIGHT, false);
        // A transaction is started for every click; only the screen cases commit it, and an
        // uncommitted transaction has no effect.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        switch (menu.menuId) {
            case 8:
                // Screen entries replace the container and add themselves to the back stack under
                // their class name, so back returns to the map.
                transaction.replace(R.id.container, new AppSettingsFragment(), AppSettingsFragment.class.getName());
                transaction.addToBackStack(AppSettingsFragment.class.getName());
                transaction.commit();
                break;
            case 7:
                transaction.replace(R.id.container, new AuthenticationFragment(), AuthenticationFragment.class.getName());
                transaction.addToBackStack(AuthenticationFragment.class.getName());
                transaction.commit();
                break;
            case 24:
                transaction.replace(R.id.container, new WorkspaceManagerFragment(), WorkspaceManagerFragment.class.getName());
                transaction.addToBackStack(WorkspaceManagerFragment.class.getName());
                transaction.commit();
                break;
            case 5:
                transaction.replace(R.id.container, new ProjectSettingsFragment(), ProjectSettingsFragment.class.getName());
                transaction.addToBackStack(ProjectSettingsFragment.class.getName());
                transaction.commit();
                break;
            case 4:
                transaction.replace(R.id.container, new DatasourceFragment(), DatasourceFragment.class.getName());
                transaction.addToBackStack(DatasourceFragment.class.getName());
                transaction.commit();
                break;
            case 1:
                transaction.replace(R.id.container, new LayerListFragment(), LayerListFragment.class.getName());
                transaction.addToBackStack(LayerListFragment.class.getName());
                transaction.commit();
                break;
            case 2:
                transaction.replace(R.id.container, new BaselayerListFragment(), BaselayerListFragment.class.getName());
                transaction.addToBackStack(BaselayerListFragment.class.getName());
                transaction.commit();
                break;
            case 201:
                // The map state is saved before the user list opens.
                save();
                FullUserListDialog.getInstance().show(fragmentManager, FullUserListDialog.class.getName());
                break;
            case 25:
                TransactionListDialog dialog2 = new TransactionListDialog();
                dialog2.show(fragmentManager, TransactionListDialog.class.getName());
                break;
            case 200:
                AdminStatesDialog dialog3 = new AdminStatesDialog();
                dialog3.show(fragmentManager, AdminStatesDialog.class.getName());
                break;
            case 12:
                JobListDialog dialog4 = new JobListDialog();
                dialog4.show(fragmentManager, JobListDialog.class.getName());
                break;
            case 11:
                openJobTask(null, null);
                break;
            case 9:
                openSignoutDialog();
                break;
            case 13:
                startJobCreationMode(null);
                break;
            case 10:
                JobInfoDialog dialog1 = JobInfoDialog.getDialog(JWorkspace.getInstance().getJobUuid());
                dialog1.show(fragmentManager, JobInfoDialog.class.getName());
                break;
            case 17:
                startTaskCreationMode(null);
                break;
            case 16:
                TaskListDialog dialog5 = TaskListDialog.getDialog(jUuid);
                dialog5.show(fragmentManager, TaskListDialog.class.getName());
                break;
            case 15:
                openJobTask(JWorkspace.getInstance().getJobUuid(), null);
                break;
            case 14:
                TaskInfoDialog dialog6 = TaskInfoDialog.getDialog(JWorkspace.getInstance().getTaskUuid());
                dialog6.show(fragmentManager, TaskInfoDialog.class.getName());
                break;
            case 23:
                startPointCreationMode(null);
                break;
            case 22:
                PointListDialog dialog7 = PointListDialog.getDialog(jUuid, tUuid);
                dialog7.show(fragmentManager, PointListDialog.class.getName());
                break;
            case 21:
                requestNewVideo();
                break;
            case 20:
                VideoListDialog dialog9 = VideoListDialog.getDialog(jUuid, tUuid);
                dialog9.show(fragmentManager, VideoListDialog.class.getName());
                break;
            case 19:
                requestNewImage();
                break;
            case 18:
                ImageListDialog dialog8 = ImageListDialog.getDialog(jUuid, tUuid);
                dialog8.show(fragmentManager, ImageListDialog.class.getName());
                break;
            case 131:
                reloadMap();
                break;
            case 124:
                openBookmarkDialog();
                break;
            case 125:
                LocationSearchDialog dialog10 = new LocationSearchDialog();
                dialog10.show(fragmentManager, LocationSearchDialog.class.getName());
                break;
            case 126:
                // leave 75dp of the map edge out of the screenshot
                float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getActivity().getResources().getDisplayMetrics());
                // The same 75 dp bottom strip is also cut from print captures in getMapScreenShot
                // and onCustomBackPressed.
                JScreenshotHelper.takeShot(mapView, Math.round(size));
                break;
            case 127:
                new AdrAutDialog().show(fragmentManager, AdrAutDialog.class.getName());
                break;
            case 128:
                new DkmAutDialog().show(fragmentManager, DkmAutModel.class.getName());
                break;
            case 130:
                new WSearchDialog().show(fragmentManager, WSearchDialog.class.getName());
                break;
            case 132:
                new TauschListDialog().show(fragmentManager, TauschListDialog.class.getName());
                break;
            case 133:
                new CheckListDialog().show(fragmentManager, CheckListDialog.class.getName());
                break;
            case 134:
                new AnschlussEditDialog().show(fragmentManager, AnschlussEditDialog.class.getName());
                break;
            case 135:
                new TasuchSettingsDialog().show(fragmentManager, TasuchSettingsDialog.class.getName());
                break;
            case 136:
                new AbleseListDialog().show(fragmentManager, AbleseListDialog.class.getName());
                break;
            case 129:
                // Measure mode is started with false; startMeasureMode does not read that flag.
                startMeasureMode(false);
                break;
            default:
        }
    }

    /**
     * Redraws the map and filter indicator, then tints the menu button accent while a job or task
     * is open and white otherwise, so the button shows whether a job context is active.
     */
    private void updateJobView() {
        refreshMap();
        toggleFilterIndicator();

        switch (JWorkspace.getInstance().getJobTaskStatus()) {
            case OPEN_JOB:
            case OPEN_TASK:
                bt_menu.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.colorAccent)));
                break;
            default:
                bt_menu.setImageTintList(ColorStateList.valueOf(android.graphics.Color.WHITE));
                break;
        }
    }

    /**
     * Sign-out confirmation. On confirm it saves, clears the test-user flag, resets the current
     * user with two empty strings, runs the base class back handling directly so this fragment's
     * edit checks are skipped, then starts LoginActivity and finishes the activity.
     */
    private void openSignoutDialog() {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getActivity());
        dialog.setTitle(R.string.d_t_sign_out);
        dialog.setMessage(R.string.d_m_sign_out);
        dialog.setPositiveButton(R.string.b_sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MapFragment.this.save();

                CurrentUser.getInstance().resetUserTest();
                CurrentUser.getInstance().setUser("", "");

                MapFragment.super.onCustomBackPressed();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        });
        dialog.setNegativeButton(R.string.b_cancel, null);
        dialog.create().show();
    }

    /**
     * Registers model observers only on the model's first load; since MapModel outlives the view,
     * they must not be added again. Most observers reset their LiveData after handling, because
     * LiveData delivers its last value again to each new observer.
     */
    private void initObservers() {
        if (mapModel.firstLoad.get()) {
            //model
            mapModel.greetingMessage.observe(this, new Observer<>() {
                @Override
                public void onChanged(String s) {
                    // The greeting text fills the drawer header once and is cleared so it is not
                    // applied again.
                    if (s != null) {
                        ((TextView) drawerLayout.findViewById(R.id.tv_name_drawer)).setText(s);
                        mapModel.greetingMessage.setValue(null);
                    }
                }
            });

            // New layers are inserted three positions before the end, directly after the flash
            // layer and before the edit, measure and highlight layers. With base, two layers and
            // the four overlays (7 layers) the new layer goes to index 4, right after flash at
            // index 3.
            mapModel.onModelLayerAdded.observe(this, new Observer<>() {
                @Override
                public void onChanged(List<JMapLayer> newLayers) {
                    if (newLayers != null) {
                        for (JMapLayer newLayer : newLayers) {
                            newLayer.getMapLayer().setVisible(true);
                            mapView.getLayers().insert(mapView.getLayers().count() - 3, newLayer.getMapLayer());
                        }
                        mapModel.onModelLayerAdded.setValue(null);
                    }
                }
            });

            // After a job/task reload the drawer and job view are rebuilt and every fragment that
            // implements OnJComponentListener is notified, walking the list from last to first.
            mapModel.jobTaskReloadingFinished.observe(this, new Observer<>() {
                @Override
                public void onChanged(Boolean finished) {
                    if (finished) {
                        updateJobView();
                        createDrawerMenu();
                        List<Fragment> fragmentList = fragmentManager.getFragments();
                        ListIterator<Fragment> fragmentListIterator = fragmentList.listIterator(fragmentList.size());
                        while (fragmentListIterator.hasPrevious()) {
                            Fragment fragment = fragmentListIterator.previous();
                            if (fragment instanceof OnJComponentListener) {
                                ((OnJComponentListener) fragment).onSyncFinished();
                            }
                        }
                        mapModel.jobTaskReloadingFinished.setValue(false);
                    }
                }
            });

            // The pair carries a message and a flag; when the flag is true the loading indicator
            // is also hidden.
            mapModel.toastMessage.observe(this, pair -> {
                if (pair != null) {
                    JToast.showToast(pair.first, false);
                    if (pair.second) {
                        showLoading(false);
                    }
                    mapModel.toastMessage.setValue(null);
                }
            });

            // After loading, base layers are set up before map layers, because setupBaseLayers
            // fills index 0 and setupMapLayers appends the rest in order.
            mapModel.loadingFinished.observe(this, new Observer<>() {
                @Override
                public void onChanged(Boolean finished) {
                    if (finished) {
                        setupBaseLayers();
                        setupMapLayers();

                        // On the very first start with Job2Map the last open job and task are
                        // reopened; in that branch loading is hidden later by the
                        // jobTaskLoadingFinished observer.
                        if (mapModel.isFirstStart() && JWorkspace.getInstance().useJob2Map()) {
                            String jobUuid = JWorkspace.getInstance().getLastOpenJobUuid();
                            String taskUuid = JWorkspace.getInstance().getLastOpenTaskUuid();

                            // Stored UUIDs may hold the text "null", which is turned into a real
                            // null so openJobTask treats it as nothing open.
                            if (jobUuid.equals("null")) {
                                jobUuid = null;
                            }
                            if (taskUuid.equals("null")) {
                                taskUuid = null;
                            }
                            openJobTask(jobUuid, taskUuid);
                        } else {
                            createDrawerMenu();
                            updateJobView();
                            showLoading(false);
                        }

                        if (mapModel.isHasWaterModule()) {
                            // With the water module a geometry handed over by the activity is
                            // flashed once the layers exist.
                            flashZTGeom();
                        }

                        mapModel.firstLoadFinished();
                        showHideActionMenu(true);
                        mapModel.loadingFinished.setValue(false);
                    }
                }
            });

            // Job/task activation ends here; the drawer and menu button are refreshed and the
            // loading indicator opened by openJobTask is hidden.
            mapModel.jobTaskLoadingFinished.observe(this, new Observer<>() {
                @Override
                public void onChanged(Boolean finished) {
                    if (finished) {
                        updateJobView();
                        createDrawerMenu();
                        mapModel.jobTaskLoadingFinished.setValue(false);
                        showLoading(false);
                    }
                }
            });

            mapModel.locationLiveListener.observe(this, geoListenerManager -> {
                if (geoListenerManager != null) {
                    if (geoListenerManager.isEnabled()) {
                        // Device positions come in WGS84 and are projected into EPSG:3857, the
                        // projection the map uses.
                        MapPos mapPos = new EPSG3857().fromWgs84(new MapPos(geoListenerManager.getLocation().getLongitude(), geoListenerManager.getLocation().getLatitude()));
                        mapModel.setLocation(mapPos);
                        mapModel.showHideLocationLayer(true);

                        Location location = geoListenerManager.getLocation();
                        float accuracy = location.getAccuracy();

                        // Accuracy of 100 m or more is shown in km with two decimals, below that
                        // in metres: 250 gives "+/- 0.25 km", 12.5 gives "+/- 12.50 m".
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        if (accuracy >= 100) {
                            tv_location.setText("+/- " + String.format("%.2f", accuracy / 1000) + " km ");
                        } else {
                            tv_location.setText("+/- " + String.format("%.2f", accuracy) + " m ");
                        }
                        ll_location.setVisibility(View.VISIBLE);
                        // Follow mode recentres only when the location button is selected and no
                        // edit mode is active, so editing is not disturbed by position updates.
                        if (iv_location.isSelected() && !mapModel.isEditMode()) {
                            mapPos = new EPSG3857().fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
                            ScreenPos screenPos = mapView.mapToScreen(mapPos);
                            screenPos = new ScreenPos(screenPos.getX(), screenPos.getY());
                            mapPos = mapView.screenToMap(screenPos);
                            mapView.setFocusPos(mapPos, 0);
                        }
                    } else {
                        ll_location.setVisibility(View.GONE);
                        mapModel.showHideLocationLayer(false);
                    }
                }
            });

            // Results of a WMS vector query. An empty list shows a toast, a single hit from a
            // layer prefixed "MODULE_WOLFSBERG_" or "MODULE_BRUCK_" is sent to that module's
            // query, another single hit opens its info dialog, and several hits open a list.
            mapModel.wmsVectorResultList.observe(this, new Observer<>() {
                @Override
                public void onChanged(ArrayList<JVectorElement> jVectorElementArrayList) {
                    if (jVectorElementArrayList != null) {
                        showLoading(false);
                        if (jVectorElementArrayList.isEmpty()) {
                            JToast.showToast(R.string.t_no_features_found, false);
                            mapModel.wmsVectorResultList.setValue(null);
                        } else if (jVectorElementArrayList.size() == 1) {
                            if (jVectorElementArrayList.get(0).getJMapLayer().getUuid().startsWith("MODULE_WOLFSBERG_")) {
                                // The loading indicator turns on again because the module query
                                // runs next; its result observer hides it.
                                showLoading(true);
                                JVectorElement jVectorElement = jVectorElementArrayList.get(0);
                                mapModel.queryK5Object(jVectorElement.getVectorElement(), jVectorElement.getJMapLayer());
                            } else if (jVectorElementArrayList.get(0).getJMapLayer().getUuid().startsWith("MODULE_BRUCK_")) {
                                showLoading(true);
                                JVectorElement jVectorElement = jVectorElementArrayList.get(0);
                                mapModel.queryBruckObject(jVectorElement.getVectorElement(), jVectorElement.getJMapLayer());
                            } else {
                                ElementInfoDialog.getDialog(jVectorElementArrayList.get(0)).show(fragmentManager, ElementInfoDialog.class.getName());
                            }
                        } else {
                            ElementListDialog.getDialogFromWms(jVectorElementArrayList).show(fragmentManager, ElementListDialog.class.getName());
                        }
                    }
                }
            });

            // A failed feature-info request shows its full error; a successful one shows the
            // result string in a web view with the layer.
            mapModel.wmsFeatureInfoResult.observe(this, new Observer<>() {
                @Override
                public void onChanged(Pair<JMapLayer, JResult> resultPair) {
                    if (resultPair != null) {
                        showLoading(false);
                        if (resultPair.second.isError()) {
                            JToast.showToast(resultPair.second.getFullErrorMessage(), false);
                        } else {
                            WebViewDialog.getDialog(resultPair.second.getResultString(), resultPair.first)
                                    .show(fragmentManager, WebViewDialog.class.getName());
                        }
                        mapModel.wmsFeatureInfoResult.setValue(null);
                    }
                }
            });

            // The result object of a successful address lookup is a VectorElement;
            // openAddressDialog reads its "adr" metadata.
            mapModel.fetchAddressResult.observe(this, jResult -> {
                if (jResult != null) {
                    showLoading(false);
                    if (jResult.isError()) {
                        JToast.showToast(jResult.getFullErrorMessage(), false);
                    } else {
                        openAddressDialog((VectorElement) jResult.getResultObject());
                    }
                    mapModel.fetchAddressResult.setValue(null);
                }
            });

            // Set by JMapEventListener when a tap hits no vector element; the value stays set
            // until the WMS dialog is dismissed.
            mapModel.lastClickedMapPos.observe(this, mapPos -> {
                if (mapPos != null) {
                    openWmsLayerDialog();
                }
            });

            mapModel.refreshMap.observe(this, refresh -> {
                if (refresh) {
                    refreshMap();
                    mapModel.refreshMap.setValue(false);
                }
            });

            // The result's substring decides the view: an id ending in "_multi" opens a list
            // dialog, one ending in "_single" an info dialog, and other suffixes show nothing.
            mapModel.k5QueryResult.observe(this, new Observer<>() {
                @Override
                public void onChanged(JResult jResult) {
                    if (jResult != null) {
                        showLoading(false);
                        if (jResult.isError()) {
                            JToast.showToast(jResult.getFullErrorMessage(), false);
                        } else {
                            String k5IDUuid = jResult.getSubString();
                            if (k5IDUuid.endsWith("_multi")) {
                                WListDialog.getDialog(k5IDUuid, jResult.getResultString())
                                        .show(fragmentManager, WListDialog.class.getName());
                            } else if (k5IDUuid.endsWith("_single")) {
                                WInfoDialog.getDialog(k5IDUuid, jResult.getResultString())
                                        .show(fragmentManager, WListDialog.class.getName());
                            }
                        }
                        mapModel.k5QueryResult.setValue(null);
                    }
                }
            });

            mapModel.bruckTrassenResult.observe(this, new Observer<>() {
                @Override
                public void onChanged(JResult jResult) {
                    if (jResult != null) {
                        showLoading(false);
                        if (jResult.isError()) {
                            String errorMessage;
                            // Response code 204 is reported as "no features found" instead of a
                            // raw error message.
                            if (jResult.getResponseCode() == 204) {
                                errorMessage = getString(R.string.t_no_features_found);
                            } else {
                                errorMessage = jResult.getFullErrorMessage();
                            }
                            JToast.showToast(errorMessage, false);
                        } else {
                            // "querschnitt", "trasse" and "kabel" all open the same info dialog
                            // with the result; other types show nothing.
                            String type = jResult.getSubString();
                            if (type.equals("querschnitt")) {
                                BruckTrassenInfoDialog.getDialog(type, jResult.getResultString())
                                        .show(fragmentManager, BruckTrassenInfoDialog.class.getName());
                            } else if (type.equals("trasse") || type.equals("kabel")) {
                                BruckTrassenInfoDialog.getDialog(type, jResult.getResultString())
                                        .show(fragmentManager, BruckTrassenInfoDialog.class.getName());
                            }
                        }
                        mapModel.bruckTrassenResult.setValue(null);
                    }
                }
            });

            // Marks the first load so the guard at the top of this method skips registration next
            // time.
            mapModel.firstLoadFinished();

            // Any dialog can post "ENEDITMODE" to leave edit mode; dialogs are then shown again
            // with false, the value the end paths pass.
            fragmentManager.setFragmentResultListener("ENEDITMODE", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(String requestKey, Bundle result) {
                    if (mapModel.isEditMode()) {
                        endEditMode();
                    }
                    hideShowAllDialogs(false);
                }
            });
        }
    }

    /**
     * Loading starts before the request and is hidden by the jobTaskLoadingFinished observer. Null
     * job closes both, a job with null task opens only the job.
     */
    public void openJobTask(String jobUuid, String taskUuid) {
        showLoading(true);
        mapModel.activateJobTask(jobUuid, taskUuid);
        drawerLayout.closeDrawers();
    }

    /**
     * Restores the last map view and applies scale-bar, rotation and tilt settings. A new
     * JMapEventListener is created here because clearViews drops the old one.
     */
    private void setMapConfigurations() {
        JMapSettings jMapSettings = JMapSettings.getInstance();

        jMapEventListener = new JMapEventListener();
        scaleBarView.setMeasurementUnit(jMapSettings.getScalebarUnit());
        scaleBarView.setColor(jMapSettings.getScalebarColor(), 255);
        scaleBarView.notifyScaleBar();

        mapView.setMapEventListener(jMapEventListener);
        mapView.getOptions().setTileThreadPoolSize(4);
        mapView.setZoom(jMapSettings.getLastZoomLevel(), 0);
        mapView.setFocusPos(jMapSettings.getLastMapPosition(), 0);

        // With rotation disabled the map is made non-rotatable and the compass is hidden;
        // otherwise the stored rotation is restored.
        if (jMapSettings.useRotation()) {
            mapView.setMapRotation(jMapSettings.getLastMapRotation(), 0);
        } else {
            mapView.getOptions().setRotatable(false);
            compassView.setVisibility(View.GONE);
        }
        if (jMapSettings.useTilt()) {
            mapView.setTilt(jMapSettings.getLastMapTilt(), 0);
        } else {
            // With tilt disabled the tilt range is fixed at 90 to 90 degrees, so the map keeps one
            // view angle.
            mapView.getOptions().setTiltRange(new MapRange(90, 90));
        }
    }

    private void setupBaseLayers() {

        // The base-layer popup starts with a disabled title; the active base layer is shown bold
        // and opens the opacity dialog, any other entry replaces layer index 0.
        bt_baslayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMapLayer activeBaseMapLayer = mapModel.getLastBaseMapLayer();
                Context wrapper = new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle);
                PopupMenu popup = new PopupMenu(wrapper, bt_baslayers);
                popup.setGravity(Gravity.END);
                popup.getMenu().add(new JSpanBuilder().append(getString(R.string.d_t_base_layers), new ForegroundColorSpan(ResourceHelper.getInstance().colorAccent), new StyleSpan(Typeface.BOLD)).build());
                popup.getMenu().getItem(0).setEnabled(false);
                MenuItem menuItem;
                for (JMapLayer mapLayer : mapModel.getBaseLayerList()) {
                    if (mapLayer == activeBaseMapLayer) {
                        menuItem = popup.getMenu().add(new JSpanBuilder().append(mapLayer.getLayerName(), new StyleSpan(Typeface.BOLD)).build());
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The "emptybaselayer" entry has no opacity dialog.
                                if (!mapLayer.getUuid().equals("emptybaselayer")) {
                                    openOpacityDialog(mapLayer, null);
                                }
                                return true;
                            }
                        });
                    } else {
                        menuItem = popup.getMenu().add(mapLayer.getLayerName());
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                mapView.getLayers().set(0, mapModel.getBaseLayer(mapLayer));
                                return true;
                            }
                        });
                    }
                }
                popup.show();
            }
        });

        bt_baslayers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In edit mode the long press is consumed but does nothing, so the layer list
                // cannot replace the map while editing.
                if (mapModel.isEditMode()) {
                    return true;
                }

                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new BaselayerListFragment(), BaselayerListFragment.class.getName());
                transaction.addToBackStack(BaselayerListFragment.class.getName());
                transaction.commit();
                return true;
            }
        });

        // Puts the last used base layer into the placeholder slot at index 0.
        mapView.getLayers().set(0, mapModel.getBaseLayer(mapModel.getLastBaseMapLayer()));
    }

    private void setupMapLayers() {
        // Layers with a geometry type are added directly; WFS layers are labelled and a visible
        // LOC layer starts GPS when it is available. Layers without a geometry type are added only
        // as raster WMS or as WMTS.
        for (JMapLayer mapLayer : mapModel.getMapLayerList()) {
            if (mapLayer.getMapLayer() != null) {
                if (!mapLayer.getGeometryType().isEmpty()) {
                    mapView.getLayers().add(mapLayer.getMapLayer());
                    if (mapLayer.getLayerType().equals("WFS")) {
                        mapLayer.doLabel(true);
                    }
                    if (mapLayer.getLayerType().equals("LOC") && mapLayer.isVisible() && GpsHelper.isGPSAvailable()) {
                        mapModel.startGps(true);
                    }
                } else {
                    if (mapLayer.getLayerType().equals("WMS") && !mapLayer.isVector()) {
                        mapView.getLayers().add(mapLayer.getMapLayer());
                    } else if (mapLayer.getLayerType().equals("WMTS")) {
                        mapView.getLayers().add(mapLayer.getMapLayer());
                    }
                }
            }
        }

        //Add Flash, Edit, Measure & Highlight
        mapView.getLayers().add(mapModel.getFlashLayer());
        mapView.getLayers().add(mapModel.getEditLayer());
        mapView.getLayers().add(mapModel.getMeasureLayer());
        mapView.getLayers().add(mapModel.getHighlightLayer());

        // A tap opens the layer tree; a long press opens the layer list screen except in edit
        // mode.
        bt_layers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayerTreeDialog().show(fragmentManager, LayerTreeDialog.class.getName());
            }
        });

        bt_layers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mapModel.isEditMode()) {
                    return true;
                }
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new LayerListFragment(), LayerListFragment.class.getName());
                transaction.addToBackStack(LayerListFragment.class.getName());
                transaction.commit();
                return true;
            }
        });
    }

    /**
     * Loads a GeoJSON file from external storage into a vector tile layer (zoom 0 to 24) styled by
     * inline CartoCSS and appends it to the map. Any exception, such as a missing file, is
     * swallowed and adds nothing.
     */
    private void testLayer() {
        try {
            String geoJson = new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getAbsolutePath() + "/job2Map/grab_test.geojson")));
            GeoJSONVectorTileDataSource dataSourceGeoJson = new GeoJSONVectorTileDataSource(0, 24);
            int layerID = dataSourceGeoJson.createLayer("grab_test");

            String cartoCSS = "#layer {\n" +
                    " marker-width: 20;\n" +
                    " marker-fill: teal;\n" +
                    " marker-fill-opacity: 1;\n" +
                    " marker-line-color: #FFF;\n" +
                    " marker-line-width: 0;\n" +
                    " marker-line-opacity: 1;\n" +
                    " marker-placement: point;\n" +
                    " marker-type: ellipse;\n" +
                    " marker-allow-overlap: true;\n" +
                    "}";

            CartoCSSStyleSet cartoCSSStyleSet = new CartoCSSStyleSet(cartoCSS);
            MBVectorTileDecoder vectorTileDecoder = new MBVectorTileDecoder(cartoCSSStyleSet);
            VectorTileLayer vectorTileLayer = new VectorTileLayer(dataSourceGeoJson, vectorTileDecoder);
            vectorTileLayer.setVisible(true);
            Variant variant = Variant.fromString(geoJson);
            dataSourceGeoJson.setLayerGeoJSON(layerID, variant);
            mapView.getLayers().add(vectorTileLayer);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the shared loading flag that click handlers check, closes the drawers while loading and
     * locks them closed; unlocking happens with false.
     */
    private void lockDrawer(boolean loading) {
        this.loading = loading;
        if (loading) {
            drawerLayout.closeDrawers();
        }
        drawerLayout.setDrawerLockMode(loading ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Recentres on the location; with zoomIn the zoom is only raised to the point zoom level,
     * never lowered. The screen round trip maps the same coordinates back, leaving the focus
     * unchanged.
     */
    private void zoomToLocation(Location location, boolean zoomIn) {

        MapPos mapPos = new EPSG3857().fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));

        mapView.setFocusPos(mapPos, 0);
        if (zoomIn && mapView.getZoom() < JMapSettings.getInstance().getPointZoomLevel()) {
            mapView.setZoom(JMapSettings.getInstance().getPointZoomLevel(), 0);
        }
        ScreenPos screenPos = mapView.mapToScreen(mapPos);
        screenPos = new ScreenPos(screenPos.getX(), screenPos.getY());
        mapPos = mapView.screenToMap(screenPos);
        mapView.setFocusPos(mapPos, 0);
    }

    /**
     * Zooms to the edit element's selected geometry; nothing happens when none is selected.
     */
    public void zoomToSelectedEditGeometry() {
        if (mapModel.getEditElement().getSelectedGeometry() != null) {
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Bounds under 2 map units in both directions are treated as a point: the map centres on them
     * and zoom is raised to the point zoom level. A single point has delta 0 and takes this
     * branch.
     */
    private void zoomToBounds(MapBounds mapBounds) {
        if (mapBounds.getDelta().getX() < 2 && mapBounds.getDelta().getY() < 2) {

            mapView.setFocusPos(mapBounds.getCenter(), 0);
            if (mapView.getZoom() < JMapSettings.getInstance().getPointZoomLevel()) {
                mapView.setZoom(JMapSettings.getInstance().getPointZoomLevel(), 0);
            }
            ScreenPos screenPos = mapView.mapToScreen(mapView.getFocusPos());
            screenPos = new ScreenPos(screenPos.getX(), screenPos.getY());
            MapPos mapPos = mapView.screenToMap(screenPos);

            mapView.setFocusPos(mapPos, 0);
        } else {
            // Larger bounds are fitted inside the content view, inset by 20 dp on each side, using
            // the content view's height instead of the map's own.
            final float mapPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());

            ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(mapPadding, mapPadding),
                    new ScreenPos(mapView.getWidth() - mapPadding, getView().findViewById(R.id.content_view).getHeight() - mapPadding));

            mapView.moveToFitBounds(mapBounds, screenBounds, false, 0);
        }
    }


    /** ##################################################################
     *  UI ABLAUF
     * ######################################################################### */


    /**
     * Auf der Karte zu eingegebenen Elementen zoomen
     * @param geometry
     */
    public void zoomToGeometry(Geometry geometry) {
        // A null geometry is ignored.
        if(geometry != null) {
            MapBounds extent = geometry.getBounds();
            zoomToBounds(extent);
        }
    }

    /**
     * Erstellt einen Kartenausschnitt für den Druck eines Elements.
     * Der untere Rand der Karte wird dabei abgeschnitten.
     * @param dialog ElementPrintDialog | Druckvorlage für eine Karte
     * @param element VectorElement | das zu druckende VectorElement
     * @param zoomTo boolean | soll auf das Element gezoomt werden
     * @param flash boolean | soll das Element hervorgehoben werden
     */
    public void getMapScreenShot(ElementPrintDialog dialog, JVectorElement element, boolean zoomTo, boolean flash) {
        // 75 dp converted to pixels for the current density; this bottom strip is cut from the
        // captured bitmap.
        float bottomBlack = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  75, getActivity().getResources().getDisplayMetrics());
        final ElementPrintDialog elementPrintDialog = dialog;
        //Highlighten oder nicht
        if(flash) {
            mapModel.getHighlightLayer().setElement(element);
        }else {
            mapModel.getHighlightLayer().hideLayer();
        }

        //Zum Element zoomen
        if(zoomTo) {
            zoomToGeometry(element.getVectorElement().getGeometry());
        }

        //Map Rendern
        final float offsetMarginBottom= bottomBlack;
        // The capture callback hands the bitmap to the dialog on the UI thread. With a 1920 px
        // bitmap and 75 dp at density 2.625 (196.875 px) the kept height is (int)(1723.125) =
        // 1723.
        RendererCaptureListener listener = new RendererCaptureListener() {
            @Override
            public void onMapRendered(final Bitmap bitmap) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        elementPrintDialog.setMap(bitmap.getSubBitmap(
                            0,
                            0,
                            (int) bitmap.getWidth(),
                            (int)(bitmap.getHeight()-offsetMarginBottom)), mapView);
                    }
                });
            }
        };
        mapView.getMapRenderer().captureRendering(listener,true);
    }

    /**
     * Erzeugt den ersten Kartenausschnitt für den Druck; das Element wird dabei immer
     * hervorgehoben und es wird darauf gezoomt.
     * @param dialog ElementPrintDialog | Druckvorlage für eine Karte
     * @param element VectorElement |  das zu druckende VectorElement
     * @param flash boolean |  wird nicht ausgewertet
     */
    public void getFirstMapScreenShot(ElementPrintDialog dialog, JVectorElement element, boolean flash) {
        // Delegates with zoom and highlight forced on; the flash argument is not passed on.
        getMapScreenShot(dialog, element, true, true);
    }


    /**
     * Set Button Visiblility
     */
    private void setButtonVisibility(boolean visibility) {
        // Shows or hides the layer, base-layer, camera, filter and menu buttons together;
        // bt_new_feature is not changed here.
        if(visibility){
            bt_layers.setVisibility(View.VISIBLE);
            bt_baslayers.setVisibility(View.VISIBLE);
            bt_camera.setVisibility(View.VISIBLE);
            bt_filter.setVisibility(View.VISIBLE);
            bt_menu.setVisibility(View.VISIBLE);
            if(JMapSettings.getInstance().useQuickButton()){
                bt_menu.setVisibility(View.VISIBLE);
            }

        }else{
            bt_layers.setVisibility(View.GONE);
            bt_baslayers.setVisibility(View.GONE);
            bt_camera.setVisibility(View.GONE);
            bt_filter.setVisibility(View.GONE);
            bt_menu.setVisibility(View.GONE);

            if(JMapSettings.getInstance().useQuickButton()){
                bt_menu.setVisibility(View.GONE);
            }
        }
    }


    private void lockScreenOrientation(boolean lock) {
        if(lock){
            int currentOrientation = getResources().getConfiguration().orientation;
        }
    }




    /***********************************************************************************************
     *                                                                                             *
     *          ->  Zentrale Methoden   *
     *                                                                                             *
     ***********************************************************************************************/

    public void flashZTGeom() {
        // The activity's pending WKT is handled once and then cleared in every branch. An empty
        // string shows a toast, edit mode refuses to flash, otherwise the geometry is flashed over
        // the topmost dialog.
        String ztwkt = getMainActivity().ztwkt;
        if(ztwkt != null) {
            if (ztwkt.isEmpty()) {
                JToast.showToast(R.string.t_feature_has_no_geometry,false);
            } else {
                if (mapModel.isEditMode()) {
                    String string = "Feature kann nicht angezeigt werden. (Editiermodus aktiv)";
                    JToast.showToast(string,false);
                } else {
                    flashFeature(GeometryHelper.getVectorElement(getMainActivity().ztwkt), getTopMostDialogFragment());
                }
            }
            getMainActivity().ztwkt = null;
        }
    }

    /**
     * Zeigt ein Feature mithilfe von Flash auf der Karte an. Zusätzlich schließt es alle offenen
     * Auswahldialoge oder reaktiviert diese.
     * @param ve VectorElement | Feature, auf das gezoomt werden soll
     * @param fm JDialogFragment | ein Dialogfragment der soeben einen View gestartet hat.
     */
    public void flashFeature(VectorElement ve, final JDialogFragment fm) {

        //Einschränkung der Funktionen
        lockDrawer(true);
        // While the flash runs the drawer is locked and the main buttons are hidden; both are
        // restored by the stop action or by the animation end.
        setButtonVisibility(false);
        drawerLayout.closeDrawers();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //Layer einzeichnen
        final JFlashLayer flashLayer = this.mapModel.getFlashLayer();
        flashLayer.setFlashElement(ve);

        //Auf Layer zoomen
        MapBounds mb = flashLayer.getDataSource().getDataExtent();
        zoomToBounds(mb);
        flashLayer.setVisible(true);

        //Snackbar Meldung
        int stopFlashText = R.string.Stopflash;
        // Without a calling dialog, or in selection mode, the stop action only ends the flash; in
        // selection mode it also shows the dialogs again with false.
        if(fm == null || mapModel.isSelectionMode()){
            snackbar = Snackbar
                    .make(getView(), stopFlashText, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.b_stop, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reopenDialogs = mapModel.isSelectionMode();
                            flashLayer.stopAnimation();
                            flashLayer.setVisible(false);
                            snackbar = null;

                            lockDrawer(false);
                            setButtonVisibility(true);
                            if(mapModel.isSelectionMode()){
                                hideShowAllDialogs(false);
                            }
                        }
                    });
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
            snackbar.show();
        }else {
            // With a calling dialog, reopenDialogs starts true and the snackbar reads "stop and
            // stay on map"; pressing stop sets it false so the animation end closes the dialogs
            // instead of showing them.
            reopenDialogs = true;

            stopFlashText = (reopenDialogs) ? R.string.Stopandstayonmap : stopFlashText;
            snackbar = Snackbar
                    .make(getView(), stopFlashText, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.b_stop, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reopenDialogs = false;
                            flashLayer.stopAnimation();
                            flashLayer.setVisible(false);
                            snackbar = null;

                            lockDrawer(false);
                            setButtonVisibility(true);
                        }
                    });
            View sbView = snackbar.getView();
            // The snackbar is stretched to the map width.
            sbView.setMinimumWidth(mapView.getWidth());
            sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
            snackbar.show();
        }

        //Animation starten
        flashLayer.startAnimation(new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if(msg.what == -1) {
                    lockDrawer(false);
                    setButtonVisibility(true);
                    flashLayer.setVisible(false);

                    // The shared loading flag is cleared at the end, whatever set it.
                    loading = false;

                    // At the end a calling dialog is shown again when reopenDialogs is still true
                    // and closed otherwise; any open snackbar is dismissed first.
                    if(fm != null) {
                        if(snackbar != null){
                            snackbar.dismiss();
                            snackbar = null;
                        }

                        if(reopenDialogs){
                            fm.hideShowAllDialogs(false);
                        }else {
                            fm.closeAllDialogs();
                        }
                    }else{
                        if(snackbar != null){
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }
                }else {
                    flashLayer.setOpacity(msg.what);
                    super.handleMessage(msg);
                }
            }
        });
    }

    /**
     * wms layer neu Laden
     */
    private void reloadMap() {
        // Only WMS raster layers are reloaded: their tile caches are cleared and the data source
        // reports all tiles changed, so tiles are fetched again on the next redraw.
        for (JMapLayer layer : mapModel.getWmsLayerList()) {
            if(layer.getLayerType().equals("WMS")) {
                if(layer.getMapLayer() != null) {
                    ((RasterTileLayer) layer.getMapLayer()).clearTileCaches(true);
                    ((RasterTileLayer) layer.getMapLayer()).getDataSource().notifyTilesChanged(true);
                }
            }
        }
        refreshMap();
    }

    /**
     * Map Refreshen
     */
    public void refreshMap() {
        // A zero pan with no duration triggers a redraw without moving the map.
        mapView.pan(new MapVec(0,0),0);
    }

    /**
     * Gibt die Sichtbare Grenze der Karte aus
     * @return MapBounds | Grenzen der MapView
     */
    public MapBounds getCurrentMapBounds() {
        // Bounds from the top-left and bottom-right screen corners projected into map coordinates.
        MapBounds mb = new MapBounds(
                mapView.screenToMap(new ScreenPos(0,0)),
                mapView.screenToMap(new ScreenPos(mapView.getWidth(),mapView.getHeight()))
        );
        return mb;
    }


    @Override
    public void onFilterChanged(String cause) {
        // After a filter change the filter button colour and the Job2Map layers are refreshed
        // before the map redraw.
        toggleFilterIndicator();
        //Anzeige der geänderten Elemente
        mapModel.refreshJ2MLayers();
        refreshMap();
    }

    @Override
    public void onSyncFinished() {
        // A finished sync makes the model check whether the open job and task are still valid.
        mapModel.checkJobTask();
    }

    /***********************************************************************************************
     *                                                                                             *
     *          -> MENÜS    *
     *                                                                                             *
     ***********************************************************************************************/


    private void toggleFilterIndicator() {
        // Accent colour when any Job2Map filter is active, green when none is.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_circle_new).getConstantState().newDrawable();

        if(mapModel.hasJ2MFilter()){
            drawable.setColor(ResourceHelper.getInstance().colorAccent);
            bt_filter.setImageDrawable(drawable);
        }else{
            drawable.setColor(android.graphics.Color.GREEN); //Farbe wenn kein Filter aktiv ist
            bt_filter.setImageDrawable(drawable);
        }

    }

    /**
     * Aktiviert oder deaktiviert einen Menüeintrag und färbt Icon und Titel entsprechend ein.
     * @param searchButton MenuItem
     * @param enable boolean
     */
    protected void toggleEditMenuEnabled(MenuItem searchButton, boolean enable) {
        // Besides enabling, tints the icon with a colour filter and rewrites the title as a
        // coloured span: primary colour when enabled, gray when disabled. Menu handlers call this
        // after every change, so visual state follows the enabled flag.
        searchButton.setEnabled(enable);
        Drawable drawable = searchButton.getIcon();
        int tintColor = ResourceHelper.getInstance().colorPrimary;
        if(!enable){
            tintColor = ResourceHelper.getInstance().colorGray;
        }
        if (drawable != null) {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        JSpanBuilder nameBuilder = new JSpanBuilder();
        nameBuilder.append(searchButton.getTitle().toString(), new ForegroundColorSpan(tintColor));
        searchButton.setTitle(nameBuilder.build());
    }

    /**
     * Colours the whole title with the given colour resource; the filter menu uses it to mark
     * active filters.
     */
    private void setMenuItemTexctColor(MenuItem item, int res){
        SpannableString s = new SpannableString(item.getTitle());
        s.setSpan(new ForegroundColorSpan(getActivity().getColor(res)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(s);
    }

    /**
     * Menü zum Anlegen neuer Features öffnen
     */
    private void openCreateFeatureDialog(){
        // Builds the creation popup: a disabled title, then a job entry when no job is open, else
        // a task entry when no task is open, a point entry, and one entry per vector layer.
        ResourceHelper rh = ResourceHelper.getInstance();

        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy), bt_new_feature);
        Menu menu = popup.getMenu();
        MenuItem m;

        JSpanBuilder spanBuilder = new JSpanBuilder().append(getString(R.string.m_create_feature),new ForegroundColorSpan(rh.colorAccent), new StyleSpan(Typeface.BOLD));
        menu.add(spanBuilder.build());
        menu.getItem(0).setEnabled(false); //Deactivate title

        if(JWorkspace.getInstance().useJob2Map()){
            if(!JWorkspace.getInstance().isJobOpen()) {
                m = menu.add(getString(R.string.m_job));
                m.setOnMenuItemClickListener(item -> {
                    startJobCreationMode(null);
                    return true;
                });
            } else if(!JWorkspace.getInstance().isTaskOpen()) {
                m = menu.add(getString(R.string.m_task));
                m.setOnMenuItemClickListener(item -> {
                    startTaskCreationMode(null);
                    return true;
                });
            }
        }

        m = menu.add(getString(R.string.m_point));
        m.setOnMenuItemClickListener(item -> {
            startPointCreationMode(null);
            return true;
        });

        for(JMapLayer layer : mapModel.getVectorLayerList()){
            String name = layer.getLegendName();
            m = menu.add(name);
            m.setOnMenuItemClickListener(item -> {
                // Zähler-Module öffnen eigene Dialoge
                if(layer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")){
                    TauschEditDialog td = TauschEditDialog.getDialog(null);
                    td.show(fragmentManager, TauschEditDialog.class.getName());
                    return true;
                }else if(layer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")){
                    CheckEditDialog cd = CheckEditDialog.getDialog(null);
                    cd.show(fragmentManager, CheckEditDialog.class.getName());
                    return true;
                }
                startFeatureCreationMode(null, layer);
                return true;
            });
        }
        popup.show();
    }

    /**
     * Alle verwendbaren Filter anzeigen
     */
    private void openFilterMenu() {
        // Builds the filter popup from menu_filter; entries are made visible only when they apply,
        // and filters that are on are coloured accent.
        ResourceHelper rh = ResourceHelper.getInstance();

        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy),bt_filter);
        popup.setGravity(Gravity.END);
        popup.inflate(R.menu.menu_filter);
        Menu menu = popup.getMenu();
        MenuItem m;

        boolean filterset = false;
        JSpanBuilder spanBuilder = new JSpanBuilder().append(getString(R.string.m_filter),new ForegroundColorSpan(rh.colorAccent), new StyleSpan(Typeface.BOLD));
        menu.add(spanBuilder.build());
        menu.getItem(0).setEnabled(false); //Deactivate title


        if(JWorkspace.getInstance().useJob2Map()){
            // The task filter is offered only when no task is open, the job filter only when no
            // job is open.
            if(!JWorkspace.getInstance().isTaskOpen()) {
                m = menu.findItem(R.id.action_task_filter);
                if (JTaskSettings.getInstance().isFiltered()) {
                    setMenuItemTexctColor(m, R.color.colorAccent);
                    filterset = true;
                }
                m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        TaskFilterDialog mf = new TaskFilterDialog();
                        mf.show(fragmentManager, TaskFilterDialog.class.getName());
                        return true;
                    }
                });
                m.setVisible(true);
            }

            if(!JWorkspace.getInstance().isJobOpen()) {
                m = menu.findItem(R.id.action_job_filter);
                if (JJobSettings.getInstance().isFiltered()) {
                    setMenuItemTexctColor(m, R.color.colorAccent);
                    filterset = true;
                }
                m.setOnMenuItemClickListener(item -> {
                    JobFilterDialog jf = new JobFilterDialog();
                    jf.show(fragmentManager, JobFilterDialog.class.getName());
                    return true;
                });
                m.setVisible(true);
            }
        }

        // Wasser-Modul
        if(mapModel.isHasWaterModule()){
            m = menu.findItem(R.id.action_wz_filter);
            m.setVisible(true);
            if(mapModel.getJk5Settings().useFilterTausch()){
                setMenuItemTexctColor(m, R.color.colorAccent);
                filterset = true;
            }
            m.setOnMenuItemClickListener(item -> {
                TauschFilterDialog mf = new TauschFilterDialog();
                mf.show(fragmentManager, TauschFilterDialog.class.getName());
                return true;
            });
            m = menu.findItem(R.id.action_wc_filter);
            m.setVisible(true);
            if(mapModel.getJk5Settings().useFilterCheck()){
                setMenuItemTexctColor(m, R.color.colorAccent);
                filterset = true;
            }
            m.setOnMenuItemClickListener(item -> {
                CheckFilterDialog mf = new CheckFilterDialog();
                mf.show(fragmentManager, CheckFilterDialog.class.getName());
                return true;
            });
            m = menu.findItem(R.id.action_wa_filter);
            m.setVisible(true);
            if(mapModel.getJk5Settings().useFilterAblesung()){
                setMenuItemTexctColor(m, R.color.colorAccent);
                filterset = true;
            }
            m.setOnMenuItemClickListener(item -> {
                AblesungFilterDialog mf = new AblesungFilterDialog();
                mf.show(fragmentManager, AblesungFilterDialog.class.getName());
                return true;
            });
        }

        m = menu.findItem(R.id.action_image_filter);
        if(JImageSettings.getInstance().isFiltered()) {
            setMenuItemTexctColor(m, R.color.colorAccent);
            filterset = true;
        }
        m.setOnMenuItemClickListener(item -> {
            ImageFilterDialog mf = new ImageFilterDialog();
            mf.show(fragmentManager, ImageFilterDialog.class.getName());
            return true;
        });

        m = menu.findItem(R.id.action_video_filter);
        if(JVideoSettings.getInstance().isFiltered()){
            setMenuItemTexctColor(m, R.color.colorAccent);
            filterset = true;
        }
        m.setOnMenuItemClickListener(item -> {
            VideoFilterDialog mf = new VideoFilterDialog();
            mf.show(fragmentManager, VideoFilterDialog.class.getName());
            return true;
        });

        m = menu.findItem(R.id.action_point_filter);
        if(JPointSettings.getInstance().isFiltered()){
            setMenuItemTexctColor(m, R.color.colorAccent);
            filterset = true;
        }
        m.setOnMenuItemClickListener(item -> {
            PointFilterDialog mf = new PointFilterDialog();
            mf.show(fragmentManager, PointFilterDialog.class.getName());
            return true;
        });

        // The "disable all" entry is shown only when at least one filter is active. It switches
        // off every filter type that can apply and then runs onFilterChanged to redraw.
        if(filterset) {
            m = menu.findItem(R.id.action_disable_filter);
            m.setOnMenuItemClickListener(item -> {
               if(JWorkspace.getInstance().useJob2Map()){
                   JJobSettings.getInstance().useJobFilter(false);
                   JTaskSettings.getInstance().useTaskFilter(false);
               }
                JImageSettings.getInstance().useImageFilter(false);
                JVideoSettings.getInstance().useVideoFilter(false);
                JPointSettings.getInstance().usePointFilter(false);

                if(mapModel.isHasWaterModule()){
                    mapModel.getJk5Settings().useFilterTausch(false);
                    mapModel.getJk5Settings().useFilterCheck(false);
                    mapModel.getJk5Settings().useFilterAblesung(false);
                }
                onFilterChanged(null);
                return true;
            });
            m.setVisible(true);
        }
        popup.show();
    }


    /** ##################################################################
     *  LESEZEICHEN
     * ######################################################################### */
    private void openBookmarkDialog() {
        // Bookmark dialog: the list shows the model's bookmark array, and the add button on the
        // name field stores the current map view under the entered name.
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getActivity());
        adb.setTitle(R.string.d_t_bookmarks);
        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.alertdialog_bookmark, null);
        adb.setView(layout);
        RecyclerView recyclerView = layout.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        JEditText et_bookmark = layout.findViewById(R.id.et_bookmark);

        BookmarkAdapter adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);

        adb.setPositiveButton(R.string.b_ok, null);
        AlertDialog alertDialog = adb.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The add action is attached after the dialog is shown. An empty name shows a
                // toast; otherwise the bookmark is added and the dialog closes, so the list needs
                // no refresh.
                et_bookmark.inflateRightMenu(MapFragment.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View v, MenuItem item) {
                        if(et_bookmark.getString().isEmpty()){
                            JToast.showToast(R.string.t_enter_name,false);
                        }else{
                            adapter.addItem(et_bookmark.getString());
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * While the rotate button is held, rotates the edit marker by 1 every 10 ms; each run posts a
     * new instance and stops once imageRotating is false.
     */
    private class AutoRotator implements Runnable {
        @Override
        public void run() {
            if (imageRotating) {
                mapModel.getEditElement().rotateMarker(1);
                handler.postDelayed(new AutoRotator(), 10);
            }
        }
    }

    /**
     * A tap on an element of the edit layer selects it; returning true consumes the click.
     */
    private class JVectorElementSelectListener extends VectorElementEventListener {
        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
            mapModel.getEditLayer().setSelectedVectorElement(clickInfo.getVectorElement());
            return true;
        }
    }


    /**
     * Lets the user pick the WMS style of a layer; cancel restores the previous style.
     * @param jMapLayer layer whose style is changed
     * @param layerTreeDialog layer tree dialog shown again when closing, may be null
     */
    public void openWmsStyleDialog(JMapLayer jMapLayer, LayerTreeDialog layerTreeDialog) {
        // Style picker with live preview: choosing an entry sets the style on the layer and
        // reloads its tiles. Cancel restores the style read when the dialog opened. Needs a
        // non-empty style list and a RasterTileLayer with a JWmsTileDatasource.
        ResourceHelper rs = ResourceHelper.getInstance();
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(jMapLayer.getLegendName());
        String currentStyle = jMapLayer.getWmsStyle();
        float currentOpacity = jMapLayer.getOpacity();
        LayoutInflater layoutInflater = getLayoutInflater();
        View contentView = layoutInflater.inflate(R.layout.alertdialog_wmsstyle, null);
        JSpinner sp_style = contentView.findViewById(R.id.sp_style);
        List<JSpinnerItem<String>> items = jMapLayer.getWmsStyleList();
        sp_style.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_style,
                items, new JSpinnerAdapter.JSpinnerConfig<String>() {
            @Override
            public CharSequence getText(JSpinnerItem<String> element) {
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithLineBreak(element.getText());
                String text = element.getContent();
                builder.append(text, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return builder.build();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> element) {
                return element.getText();
            }

            @Override
            public boolean validate(JSpinnerItem<String> element, String filter) {
                return true;
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> element) {
                return null;
            }
        }, false, false));
        // The first style is preselected, then replaced by the entry whose content equals the
        // current style, if there is one.
        sp_style.setSelectedObject(items.get(0));

        for (JSpinnerItem<String> style : items) {
            String s = style.getContent();
            if (s.equals(currentStyle)) {
                sp_style.setSelectedObject(style);
                break;
            }
        }

        sp_style.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem element) {
                jMapLayer.setWmsStyle((String) sp_style.getSelectedItem().getContent());
                TileDataSource dataSource = ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource();
                ((JWmsTileDatasource) dataSource).onStyleChanged();
                ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            }
        });

        builder.setView(contentView);
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK keeps the new style and shows the layer tree dialog again when one was
                // passed.
                if (layerTreeDialog != null) layerTreeDialog.getDialog().show();
            }
        });
        builder.setNegativeButton(R.string.b_cancel, ((dialog, which) -> {
            jMapLayer.setWmsStyle(currentStyle);
            TileDataSource dataSource = ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource();
            ((JWmsTileDatasource) dataSource).onStyleChanged();
            ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            if (layerTreeDialog != null) layerTreeDialog.getDialog().show();
        }));
        AlertDialog d = builder.create();
        d.show();
    }






    /**
     * Opacity dialog with live preview. The right pin index divided by 100 becomes the opacity, so
     * pin 35 gives 0.35. Base layers are changed on map layer 0, where the base layer lives, other
     * layers on their own map layer; cancel restores the value read at open.
     */
    public void openOpacityDialog(JMapLayer jMapLayer, LayerTreeDialog layerTreeDialog) {
        JAlertDialogBuilder builder =  new JAlertDialogBuilder(getActivity());
        builder.setTitle(jMapLayer.getLegendName());
        float currentOpacity = jMapLayer.getOpacity();
        LayoutInflater layoutInflater = getLayoutInflater();
        View contentView = layoutInflater.inflate(R.layout.alertdialog_opacity,null);
        RangeBar rb_opacity = contentView.findViewById(R.id.rb_opacity);
        rb_opacity.setSeekPinByValue((int)((jMapLayer).getOpacity()*100));
        rb_opacity.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {}
            @Override
            public void onTouchEnded(RangeBar rangeBar) {}
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                jMapLayer.setOpacity((float) rightPinIndex / 100);
                if(jMapLayer.isBaseLayer()) mapView.getLayers().get(0).setOpacity(jMapLayer.getOpacity());
                else jMapLayer.getMapLayer().setOpacity(jMapLayer.getOpacity());
                refreshMap();
            }});

        builder.setView(contentView);
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(layerTreeDialog!=null)layerTreeDialog.getDialog().show();
            }
        });
        builder.setNegativeButton(R.string.b_cancel, ((dialog, which) -> {
            jMapLayer.setOpacity(currentOpacity);
            if (jMapLayer.isBaseLayer()) mapView.getLayers().get(0).setOpacity(jMapLayer.getOpacity());
            else jMapLayer.getMapLayer().setOpacity(jMapLayer.getOpacity());
            if(layerTreeDialog!=null)layerTreeDialog.getDialog().show();
            refreshMap();
        }));
        AlertDialog d = builder.create();
        d.show();
    }


    /**
     * Shows the address from the element's "adr" metadata. The flash button closes the dialog and
     * flashes the element with no calling dialog.
     */
    private void openAddressDialog(VectorElement vectorElement) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setNegativeButton(R.string.b_close, null);
        builder.setNeutralButton(R.string.b_flash, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                flashFeature(vectorElement,null);
            }
        });
        View view = getLayoutInflater().inflate(R.layout.alertdialog_address,null,false);
        TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
        tv_address.setText(vectorElement.getMetaData().get("adr").getString());
        builder.setView(view);
        builder.setTitle(R.string.d_t_address);
        AlertDialog d = builder.create();
        d.show();
    }


    /**
     * Built once and shown again on later calls; its adapter reads the table layer list on every
     * bind.
     */
    private synchronized void openLayerSelectDialog() {
        if(selectLayerDialog==null){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.d_t_select_layer);
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
            builder.setView(contentView);
            builder.setNegativeButton(R.string.b_close, null);
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            LayerAdapter adapter = new LayerAdapter();
            recyclerView.setAdapter(adapter);
            selectLayerDialog = builder.create();
        }
        selectLayerDialog.show();
    }



    /**
     * Only one WMS dialog exists at a time. Dismissing it clears the tapped position and this
     * field, so the next tap builds a fresh list; clearing loading unblocks the map-click handler
     * that set it.
     */
    private synchronized void openWmsLayerDialog() {
        if(wmsLayerDialog==null){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.d_t_query_wms_layer);
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
            builder.setView(contentView);
            builder.setNegativeButton(R.string.b_close, null);
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            WmsLayerAdapter adapter = new WmsLayerAdapter();
            recyclerView.setAdapter(adapter);
            wmsLayerDialog = builder.create();
            wmsLayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mapModel.lastClickedMapPos.setValue(null);
                    wmsLayerDialog = null;
                }
            });
            wmsLayerDialog.show();
            loading =false;
        }
    }

    /**
     * Reuses an existing fragment found by its class-name tag instead of adding a second one; the
     * image dialog is shown via its Dialog, the others with toggleVisibility(true).
     */
    public synchronized void openImageEditDialog(){
        ImageEditDialog fragment = (ImageEditDialog) fragmentManager.findFragmentByTag(ImageEditDialog.class.getName());
        if(fragment!=null) fragment.getDialog().show();
        else new ImageEditDialog().show(fragmentManager,ImageEditDialog.class.getName());
    }

    public synchronized void openVideoEditDialog(){
        VideoEditDialog fragment = (VideoEditDialog) fragmentManager.findFragmentByTag(VideoEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new VideoEditDialog().show(fragmentManager,VideoEditDialog.class.getName());
    }

    public synchronized void openPointEditDialog(){
        PointEditDialog fragment = (PointEditDialog) fragmentManager.findFragmentByTag(PointEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new PointEditDialog().show(fragmentManager,PointEditDialog.class.getName());
    }

    public synchronized void openTaskEditDialog(){
        TaskEditDialog fragment = (TaskEditDialog) fragmentManager.findFragmentByTag(TaskEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new TaskEditDialog().show(fragmentManager,TaskEditDialog.class.getName());
    }

    public synchronized void openJobEditDialog(){
        JobEditDialog fragment = (JobEditDialog) fragmentManager.findFragmentByTag(JobEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new JobEditDialog().show(fragmentManager,JobEditDialog.class.getName());
    }

    public synchronized void openElementEditDialog(){
        ElementEditDialog fragment = (ElementEditDialog) fragmentManager.findFragmentByTag(ElementEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new ElementEditDialog().show(fragmentManager,ElementEditDialog.class.getName());
    }

    /**
     * Dismisses every open dialog fragment that is also an IEdit.
     */
    private void dismissEditDialogs(){
        for (Fragment fragment:fragmentManager.getFragments()) {
            if(fragment instanceof IEdit && fragment instanceof JDialogFragment) ((JDialogFragment)fragment).dismiss();
        }
    }

    /**
     * Opens the content picker for JPEG images; the result goes to imagePickResultLauncher.
     */
    public synchronized void requestImportImage(){ imagePickResultLauncher.launch("image/jpeg");}

    public synchronized void requestNewImage(){
        // The temp file is created first, and its FileProvider URI is passed as the output, so the
        // result callbacks only check success. A configured camera app is used when it is
        // available and enabled; otherwise the TakePicture contract runs.
        Uri photoURI = FileProvider.getUriForFile(getActivity(),JFileProvider.AUTHORITY,mapModel.createImageFile());
        CurrentUser currentUser = CurrentUser.getInstance();
        if(currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()){
            Intent cameraIntent = new Intent();
            cameraIntent.setPackage(currentUser.getCamaraPackage());
            cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openCameraLauncher.launch(cameraIntent);
        }else imageResultLauncher.launch(photoURI);
    }

    public synchronized void requestNewVideo(){
        // Video goes into a temp file from the model. Quality 0 asks for low quality, and the size
        // limit of 50*1024*1024 bytes is 52,428,800 bytes.
        Uri videoUri = FileProvider.getUriForFile(getActivity(),JVideoFileProvider.AUTHORITY,mapModel.createVideoFile());
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        CurrentUser currentUser = CurrentUser.getInstance();
        if(currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()) takeVideoIntent.setPackage(currentUser.getCamaraPackage());
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,videoUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,50*1024*1024L);
        takeVideoIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        videoResultLauncher.launch(takeVideoIntent);
    }


    /**
     * Image edit mode: enters edit mode, installs selection, edit and deselect listeners, creates
     * the edit element (null makes a new image) and fills the toolbar. Add places a marker at the
     * map focus and shows the rotate button; delete removes it; done opens the image dialog.
     */
    public synchronized void startImageCreationMode(JImage jImage){
        prepareEditMode();
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());
        mapModel.createEditElement(jImage);
        editToolbar.setTitle(R.string.m_image);
        Menu menu = editActionMenu.getMenu();
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);
        MenuItem mi_add = menu.findItem(R.id.action_add_geometry);
        MenuItem mi_delete = menu.findItem(R.id.action_delete_geometry);
        MenuItem mi_done = menu.findItem(R.id.action_done);
        MenuItem.OnMenuItemClickListener listener = menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.action_add_geometry) {
                mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                toggleEditMenuEnabled(mi_add,false);
                toggleEditMenuEnabled(mi_delete,true);
                toggleEditMenuEnabled(mi_done,true);
                bt_rotate.setVisibility(View.VISIBLE);
                return true;
            } else if (itemId == R.id.action_delete_geometry) {
                mapModel.getEditElement().removeVectorElement();
                toggleEditMenuEnabled(mi_delete,false);
                toggleEditMenuEnabled(mi_add,true);
                toggleEditMenuEnabled(mi_done,false);
                bt_rotate.setVisibility(View.GONE);
                return true;
            } else if (itemId == R.id.action_done) {
                openImageEditDialog();
                return true;
            }
            return true;
        };
        mi_add.setOnMenuItemClickListener(listener);
        mi_delete.setOnMenuItemClickListener(listener);
        mi_done.setOnMenuItemClickListener(listener);
        // The touch listener returns false so the long click is still detected; release or cancel
        // ends auto-rotation.
        bt_rotate.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) imageRotating = false;
            return false;
        });
        bt_rotate.setOnLongClickListener(v -> {
            imageRotating = true;
            handler.post(new AutoRotator());
            return false;
        });
        // A single tap rotates the marker by 5, a long press rotates continuously through
        // AutoRotator.
        bt_rotate.setOnClickListener(v ->  mapModel.getEditElement().rotateMarker(5));
        boolean hasGeometry = mapModel.getEditElement().hasGeometry();
        // Initial state follows the element: rotation and delete are available only with a
        // geometry, add only without.
        showHideView(bt_rotate,hasGeometry);
        toggleEditMenuEnabled(mi_delete,hasGeometry);
        toggleEditMenuEnabled(mi_add,!hasGeometry);
        toggleEditMenuEnabled(mi_done,hasGeometry);
        editToolbar.setVisibility(View.VISIBLE);
        // An existing image goes straight to its dialog; a new one with a geometry is zoomed to
        // instead.
        if(!mapModel.getEditElement().isNew()) openImageEditDialog();
        else if(hasGeometry)zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
    }

    /**
     * Video edit mode works like image mode, but the marker is placed at
     * GeometryHelper.getEditCenterMapPos and there is no rotate button.
     */
    public synchronized void startVideoCreationMode(JVideo jVideo){
        prepareEditMode();
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());
        mapModel.createEditElement(jVideo);
        editToolbar.setTitle(R.string.m_video);
        Menu menu = editActionMenu.getMenu();
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);
        MenuItem mi_add = menu.findItem(R.id.action_add_geometry);
        MenuItem mi_delete = menu.findItem(R.id.action_delete_geometry);
        MenuItem mi_done = menu.findItem(R.id.action_done);
        MenuItem.OnMenuItemClickListener listener = menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.action_add_geometry) {
                mapModel.getEditElement().addImageMarker(GeometryHelper.getEditCenterMapPos(mapView,0));
                toggleEditMenuEnabled(mi_add,false);
                toggleEditMenuEnabled(mi_delete,true);
                toggleEditMenuEnabled(mi_done,true);
                return true;
            } else if (itemId == R.id.action_delete_geometry) {
                mapModel.getEditElement().removeVectorElement();
                toggleEditMenuEnabled(mi_delete,false);
                toggleEditMenuEnabled(mi_add,true);
                toggleEditMenuEnabled(mi_done,false);
                return true;
            } else if (itemId == R.id.action_done) {
                openVideoEditDialog();
                return true;
            }
            return true;
        };
        mi_add.setOnMenuItemClickListener(listener);
        mi_delete.setOnMenuItemClickListener(listener);
        mi_done.setOnMenuItemClickListener(listener);
        boolean hasGeometry = mapModel.getEditElement().hasGeometry();
        toggleEditMenuEnabled(mi_delete,hasGeometry);
        toggleEditMenuEnabled(mi_add,!hasGeometry);
        toggleEditMenuEnabled(mi_done,hasGeometry);
        editToolbar.setVisibility(View.VISIBLE);
        if(!mapModel.getEditElement().isNew()) openVideoEditDialog();
        else if(hasGeometry)zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
    }

    /**
     * Point edit mode: one marker at the map focus; done is enabled only while a geometry exists
     * and opens the point dialog.
     */
    public synchronized void startPointCreationMode(JPoint point) {
        this.prepareEditMode();

        // set EventListener
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());

        mapModel.createEditElement(point);

        editToolbar.setTitle(R.string.m_point);

        // set Menu
        final Menu menu = editActionMenu.getMenu();
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);

        final MenuItem addGeometryMenuItem = menu.findItem(R.id.action_add_geometry);
        final MenuItem removeGeometryMenuItem = menu.findItem(R.id.action_delete_geometry);
        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);

        MenuItem.OnMenuItemClickListener mapMenuListener = menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_add_geometry) {
                mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                toggleEditMenuEnabled(addGeometryMenuItem, false);
                toggleEditMenuEnabled(removeGeometryMenuItem, true);
                toggleEditMenuEnabled(doneMenuItem, true);
                return true;
            } else if (id == R.id.action_delete_geometry) {
                mapModel.getEditElement().removeVectorElement();
                toggleEditMenuEnabled(removeGeometryMenuItem, false);
                toggleEditMenuEnabled(addGeometryMenuItem, true);
                toggleEditMenuEnabled(doneMenuItem, false);
                return true;
            } else if (id == R.id.action_done) {
                openPointEditDialog();
                return true;
            }
            return true;
        };

        addGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        removeGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        doneMenuItem.setOnMenuItemClickListener(mapMenuListener);

        boolean geometryNotNull = mapModel.getEditElement().hasGeometry();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        toggleEditMenuEnabled(doneMenuItem, geometryNotNull);

        editToolbar.setVisibility(View.VISIBLE);

        if(!mapModel.getEditElement().isNew()) {
            openPointEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Task edit mode: add and delete swap the marker, while done stays enabled even without a
     * geometry.
     */
    public synchronized void startTaskCreationMode(JTask task) {
        this.prepareEditMode();

        // set EventListener
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());

        mapModel.createEditElement(task);

        editToolbar.setTitle(R.string.m_task);

        // set Menu
        final Menu menu = editActionMenu.getMenu();
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);

        final MenuItem addGeometryMenuItem = menu.findItem(R.id.action_add_geometry);
        final MenuItem removeGeometryMenuItem = menu.findItem(R.id.action_delete_geometry);
        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);

        MenuItem.OnMenuItemClickListener mapMenuListener = menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_add_geometry) {
                mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                toggleEditMenuEnabled(addGeometryMenuItem, false);
                toggleEditMenuEnabled(removeGeometryMenuItem, true);

                return true;
            } else if (id == R.id.action_delete_geometry) {
                mapModel.getEditElement().removeVectorElement();
                toggleEditMenuEnabled(removeGeometryMenuItem, false);

                toggleEditMenuEnabled(addGeometryMenuItem, true);
                return true;
            } else if (id == R.id.action_done) {
                openTaskEditDialog();
                return true;
            }
            return true;
        };

        addGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        removeGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        doneMenuItem.setOnMenuItemClickListener(mapMenuListener);

        boolean geometryNotNull = mapModel.getEditElement().hasGeometry();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        toggleEditMenuEnabled(doneMenuItem, true);

        editToolbar.setVisibility(View.VISIBLE);

        if(!mapModel.getEditElement().isNew()) {
            openTaskEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Job edit mode allows up to two geometries: a marker first, then a polygon. Add is enabled
     * while fewer than two exist.
     */
    public synchronized void startJobCreationMode(JJob job) {
        this.prepareEditMode();

        // set EventListener
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());

        mapModel.createEditElement(job);

        editToolbar.setTitle(R.string.m_job);

        // set Menu
        final Menu menu = editActionMenu.getMenu();
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);

        final MenuItem addGeometryMenuItem = menu.findItem(R.id.action_add_geometry);
        final MenuItem removeGeometryMenuItem = menu.findItem(R.id.action_delete_geometry);
        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);

        MenuItem.OnMenuItemClickListener mapMenuListener = menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_add_geometry) {
                final long geometryCount = mapModel.getEditElement().getGeometryCount();
                if(geometryCount == 0) {
                    mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                    toggleEditMenuEnabled(removeGeometryMenuItem, true);
                    toggleEditMenuEnabled(doneMenuItem, true);
                } else if(geometryCount == 1) {
                    // The second geometry is a polygon built from the current view; bounds whose
                    // text contains "inf" are rejected with a toast.
                    Polygon polyon = GeometryHelper.getPolygon(mapView, mapModel.getEditElement().getEditStyle(), getActivity(), 0);
                    PolygonGeometry polyonGeometry = polyon.getGeometry();

                    if(polyonGeometry.getBounds().toString().contains("inf")){
                        JToast.showToast(R.string.t_geometry_out_of_bounds, false);
                        return true;
                    }

                    mapModel.getEditElement().addVectorElement(polyon);
                    toggleEditMenuEnabled(addGeometryMenuItem, false);
                }
                return true;
            } else if (id == R.id.action_delete_geometry) {
                // Delete removes the last geometry: with one left the marker goes and done is
                // disabled, with two the polygon goes and add is enabled again.
                final long geometryCount = mapModel.getEditElement().getGeometryCount();
                if(geometryCount == 1) {
                    mapModel.getEditElement().removeJobVectorElement(0);
                    toggleEditMenuEnabled(removeGeometryMenuItem, false);
                    toggleEditMenuEnabled(addGeometryMenuItem, true);
                    toggleEditMenuEnabled(doneMenuItem, false);
                } else if(geometryCount == 2) {
                    mapModel.getEditElement().removeJobVectorElement(1);
                    toggleEditMenuEnabled(addGeometryMenuItem, true);
                }
                return true;
            } else if (id == R.id.action_done) {
                openJobEditDialog();
                return true;
            }
            return true;
        };

        addGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        removeGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        doneMenuItem.setOnMenuItemClickListener(mapMenuListener);

        boolean geometryNotNull = mapModel.getEditElement().hasGeometry();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        // Add stays enabled with zero or one geometry, e.g. a job with only a marker can still get
        // its polygon.
        toggleEditMenuEnabled(addGeometryMenuItem, mapModel.getEditElement().getGeometryCount() < 2);
        toggleEditMenuEnabled(doneMenuItem, geometryNotNull);

        editToolbar.setVisibility(View.VISIBLE);

        if(!mapModel.getEditElement().isNew()) {
            openJobEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    public synchronized void startFeatureCreationMode(JVectorElement element, JMapLayer mapLayer) {
        startFeatureCreationMode(element, mapLayer, null);
    }

    /**
     * Feature edit mode for a layer. Layers without a geometry type skip map editing and open the
     * element dialog at once. Otherwise the toolbar is built for polygons or for points and lines,
     * listeners are installed, then the edit element is created, optionally with an existing
     * transaction.
     */
    public synchronized void startFeatureCreationMode(final JVectorElement feature, final JMapLayer mapLayer, JTransaction editTransaction) {
        // layers without geometry go straight to the edit dialog
        if(mapLayer.getGeometryType().isEmpty()) {
            mapModel.createEditElement(feature, mapLayer);

            openElementEditDialog();
            return;
        }

        this.prepareEditMode();

        // VIEW
        editToolbar.setTitle(mapLayer.getLegendName());

        // load extended config
        final JEditConfig editConfig = new JEditConfig(mapLayer.getGeometryType());
        // Lowercasing makes "MultiPolygon", "MultiLineString" and "MultiPoint" count as multi; a
        // multi layer keeps add enabled after each geometry.
        editConfig.setMulti(mapLayer.getGeometryType().toLowerCase().startsWith("multi"));

        // set Menu
        final Menu menu = editActionMenu.getMenu();
        menu.clear();

        // "Polygon" and "MultiPolygon" both contain "polygon", so both get the hole items, which
        // start disabled until a polygon is selected.
        if(editConfig.getGeometryType().toLowerCase().contains("polygon")) {
            editConfig.setPolygon(true);
            getActivity().getMenuInflater().inflate(R.menu.menu_edit_polygon, menu);

            addGeometryHole = menu.findItem(R.id.action_add_hole);
            removeGeometryHole = menu.findItem(R.id.action_remove_hole);

            toggleEditMenuEnabled(addGeometryHole, false);
            toggleEditMenuEnabled(removeGeometryHole, false);
        } else{
            getActivity().getMenuInflater().inflate(R.menu.menu_edit_point_line, menu);
        }

        final MenuItem addGeometryMenuItem = menu.findItem(R.id.action_add_geometry);
        final MenuItem removeGeometryMenuItem = menu.findItem(R.id.action_delete_geometry);
        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);

        MenuItem.OnMenuItemClickListener mapMenuListener = menuItem -> {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.action_add_geometry:
                    // The geometry type is matched exactly and case-sensitively: points become
                    // markers at the focus, polygons and lines are built from the current view.
                    switch (editConfig.getGeometryType()) {
                        case "Point":
                        case "MultiPoint":
                            mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                            break;
                        case "Polygon":
                        case "MultiPolygon":
                            Polygon polyon = GeometryHelper.getPolygon(mapView, mapModel.getEditElement().getEditStyle(), getActivity(), 0);
                            PolygonGeometry polyonGeometry = polyon.getGeometry();

                            // Geometries that GeometryHelper.isGeomValid rejects against the
                            // visible bounds are not added; a toast explains and false is
                            // returned.
                            if( ! GeometryHelper.isGeomValid(getCurrentMapBounds(), polyonGeometry)){
                                JToast.showToast(R.string.t_geometry_out_of_bounds, false);
                                return false;
                            }

                            mapModel.getEditElement().addVectorElement(polyon);
                            break;
                        case "LineString":
                        case "MultiLineString":
                            Line line = GeometryHelper.getLine(mapView, mapModel.getEditElement().getEditStyle(), getActivity(), 0);
                            LineGeometry lineGeometry = line.getGeometry();


                            if( ! GeometryHelper.isGeomValid(getCurrentMapBounds(), lineGeometry)){
                                JToast.showToast(R.string.t_geometry_out_of_bounds, false);
                                return false;
                            }

                            mapModel.getEditElement().addVectorElement(line);
                            break;
                    }

                    if(! editConfig.isMulti()){
                        toggleEditMenuEnabled(addGeometryMenuItem, false);
                    }
                    toggleEditMenuEnabled(removeGeometryMenuItem, true);
                    toggleEditMenuEnabled(doneMenuItem, true);
                    return true;
                case R.id.action_add_hole:
                    // Adding a hole marks the geometry changed and cuts a hole into the selected
                    // polygon, which must be a Polygon; the item is enabled only after a polygon
                    // was selected.
                    mapModel.getEditElement().setGeometryChanged();
                    GeometryHelper.addHole((Polygon) mapModel.getEditLayer().getSelectedVectorElement());
                    toggleEditMenuEnabled(removeGeometryHole, true);
                    break;
                case R.id.action_delete_geometry:
                    mapModel.getEditElement().removeVectorElement();
                    toggleEditMenuEnabled(removeGeometryMenuItem, false);
                    toggleEditMenuEnabled(addGeometryMenuItem, true);
                    // Done is disabled only when the element needs a geometry, none is left and
                    // the layer requires a non-null geometry.
                    if (mapModel.getEditElement().isGeometryRequired() && mapModel.getEditElement().getGeometryCount() == 0 && mapModel.getEditElement().getMapLayer().geometryNotNull()) {
                        toggleEditMenuEnabled(doneMenuItem, false);
                    }

                    if(editConfig.isPolygon()) {
                        toggleEditMenuEnabled(addGeometryHole, false);
                        toggleEditMenuEnabled(removeGeometryHole, false);
                    }

                    return true;
                case R.id.action_remove_hole:
                    // Removes the last hole by copying all others into a new vector: with 3 holes
                    // indices 0 and 1 are kept. When none remain the remove-hole item is disabled.
                    final Polygon element = (Polygon) mapModel.getEditLayer().getSelectedVectorElement();
                    if (element.getHoles().size() > 0){
                        mapModel.getEditElement().setGeometryChanged();

                        // copy all holes except the last one
                        MapPosVectorVector mapPosVectorHoles = new MapPosVectorVector();
                        for (int i = 0; i < element.getHoles().size() -1; i++) {
                            mapPosVectorHoles.add(element.getHoles().get(i));
                        }

                        // override by new Vector
                        element.setHoles(mapPosVectorHoles);
                        // set item disabled if no holes available
                        if(element.getHoles().size() == 0 ){
                            toggleEditMenuEnabled(removeGeometryHole, false);
                        }
                    }
                    break;
                case R.id.action_done:
                    openElementEditDialog();
                    return true;
            }
            return true;
        };

        addGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        removeGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        doneMenuItem.setOnMenuItemClickListener(mapMenuListener);

        if(editConfig.isPolygon()) {
            removeGeometryHole.setOnMenuItemClickListener(mapMenuListener);
            addGeometryHole.setOnMenuItemClickListener(mapMenuListener);
        }

        // set EventListener
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());

        // Selection callbacks change menu items on the UI thread. Selecting a polygon enables
        // add-hole, and remove-hole only when it has at least one hole.
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener(
                new JElementSelectionCallback() {
                    @Override
                    public void onSelectionChanged(VectorElement element) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MapFragment.this.toggleEditMenuEnabled(removeGeometryMenuItem, true);

                                if(editConfig.isPolygon() ) {
                                    MapFragment.this.toggleEditMenuEnabled(addGeometryHole, true);

                                    if (element != null) {
                                        PolygonGeometry polygonGeometry = (PolygonGeometry) element.getGeometry();

                                        // set item enabled if geometry has at least one hole
                                        MapFragment.this.toggleEditMenuEnabled(removeGeometryHole, (polygonGeometry.getHoles().size() > 0));
                                    }
                                }
                            }
                        });
                    }
                }));

        // A tap that deselects disables delete and both hole items.
        mapView.setMapEventListener(new JVectorElementDeselectListener(new JElementSelectionCallback() {
            @Override
            public void onSelectionChanged(VectorElement element) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MapFragment.this.toggleEditMenuEnabled(removeGeometryMenuItem, false);

                        if(editConfig.isPolygon() ) {
                            MapFragment.this.toggleEditMenuEnabled(addGeometryHole, false);
                            MapFragment.this.toggleEditMenuEnabled(removeGeometryHole, false);
                        }
                    }
                });
            }
        }));

        mapModel.createEditElement(feature, mapLayer, editTransaction);

        boolean geometryNotNull = mapModel.getEditElement().hasGeometry();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        toggleEditMenuEnabled(doneMenuItem, true);

        editToolbar.setVisibility(View.VISIBLE);

        // Existing features open their dialog at once; new ones with a geometry are zoomed to.
        if(!mapModel.getEditElement().isNew() || mapModel.getEditElement().getMapLayer().getGeometryType().isEmpty()) {
            openElementEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Point editor for a record map of the MODULE_WOLFSBERG_ZAEHLERTAUSCH layer. An existing
     * position is read as WKT from "geom_neu"; done writes the position back into the same map,
     * shows the dialogs again and ends edit mode without opening an element dialog.
     */
    public synchronized void startWZTCreationMode(final StringVariantMap wztMap) {
        mapModel.setCurrentWTZMap(wztMap);

        // WZT-Layer-Info
        final String geometry = StringVariantMapHelper.getString(wztMap, "geom_neu", "");
        JVectorElement wztFeature = null;
        if( ! geometry.isEmpty()) {
            wztFeature = new JVectorElement(GeometryHelper.getVectorElement(geometry), mapModel.getMapLayer("MODULE_WOLFSBERG_ZAEHLERTAUSCH"));
        }

        this.prepareEditMode();

        // VIEW
        editToolbar.setTitle("Zähler Position");

        // load extended config
        final JEditConfig editConfig = new JEditConfig("Point");
        // Fixed to a single point, so add is disabled once a marker exists.
        editConfig.setMulti(false);

        // set Menu
        final Menu menu = editActionMenu.getMenu();
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.menu_edit_point_line, menu);

        final MenuItem addGeometryMenuItem = menu.findItem(R.id.action_add_geometry);
        final MenuItem removeGeometryMenuItem = menu.findItem(R.id.action_delete_geometry);
        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);

        MenuItem.OnMenuItemClickListener mapMenuListener = menuItem -> {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.action_add_geometry:
                    mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                    toggleEditMenuEnabled(addGeometryMenuItem, false);
                    toggleEditMenuEnabled(removeGeometryMenuItem, true);
                    toggleEditMenuEnabled(doneMenuItem, true);

                    return true;
                case R.id.action_delete_geometry:
                    mapModel.getEditElement().removeVectorElement();
                    toggleEditMenuEnabled(removeGeometryMenuItem, false);
                    toggleEditMenuEnabled(addGeometryMenuItem, true);
                    if (mapModel.getEditElement().isGeometryRequired() && mapModel.getEditElement().getGeometryCount() == 0 && mapModel.getEditElement().getMapLayer().geometryNotNull()) {
                        toggleEditMenuEnabled(doneMenuItem, false);
                    }

                    return true;
                case R.id.action_done:
                    setWZTGeom();
                    hideShowAllDialogs(false);
                    endEditMode();
                    return true;
            }
            return true;

        };

        addGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        removeGeometryMenuItem.setOnMenuItemClickListener(mapMenuListener);
        doneMenuItem.setOnMenuItemClickListener(mapMenuListener);

        // set EventListener
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());

        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener(
                new JElementSelectionCallback() {
                    @Override
                    public void onSelectionChanged(VectorElement element) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MapFragment.this.toggleEditMenuEnabled(removeGeometryMenuItem, true);
                            }
                        });
                    }
                }));

        mapView.setMapEventListener(new JVectorElementDeselectListener(new JElementSelectionCallback() {
            @Override
            public void onSelectionChanged(VectorElement element) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MapFragment.this.toggleEditMenuEnabled(removeGeometryMenuItem, false);
                    }
                });
            }
        }));

        // The edit element is created after the listeners are set; a null feature starts without a
        // geometry.
        mapModel.createEditElement(wztFeature, mapModel.getMapLayer("MODULE_WOLFSBERG_ZAEHLERTAUSCH"));

        // Initial menu state comes from the WKT string, not from the edit element.
        boolean geometryNotNull = !geometry.isEmpty();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        toggleEditMenuEnabled(doneMenuItem, true);

        editToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the edit and deselect listeners with the selected element, or null on deselection.
     */
    private interface JElementSelectionCallback {
        void onSelectionChanged(VectorElement selectedElement);
    }

    /**
     * Animation settings; mode 0 edits the time values, any other mode the elevation values. Every
     * available value becomes a checkable item, preselected when it is in the stored selection;
     * duration and loops are prefilled.
     */
    private void openAnimationSettingsDialog(JMapLayer jMapLayer, int mode) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_elevation_time, null);
        JEditText et_duration = layout.findViewById(R.id.et_duration);
        JEditText et_loops = layout.findViewById(R.id.et_loops);
        JCheckboxSpinner sp_values = layout.findViewById(R.id.sp_values);

        et_loops.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_duration.setInputType(InputType.TYPE_CLASS_NUMBER);

        List<JCheckedSpinnerItem> itemList = new ArrayList<>();
        if (mode==0) {
            List<String> list = Arrays.asList(jMapLayer.getTimeValues().split(","));
            for (String time : jMapLayer.getTimeList().split(",")) {
                String itemLabel = JDataTypeHelper.getJ2MDateStringFromLocal(time);
                // Time labels drop a trailing " 00:00", so dates without a time show only the
                // date.
                if (itemLabel.endsWith(" 00:00")) itemLabel = itemLabel.replace(" 00:00", "");
                itemList.add(new JCheckedSpinnerItem(itemLabel, time, list.contains(time)));
            }
            et_duration.setText(String.valueOf(jMapLayer.getTimeDuration()));
            et_loops.setText(String.valueOf(jMapLayer.getTimeLoops()));
        } else {
            List<String> list = Arrays.asList(jMapLayer.getElevationValues().split(","));
            String unit = jMapLayer.getElevationUnit();
            for (String elevation : jMapLayer.getElevationList().split(",")) {
                double elevationValue = Double.parseDouble(elevation);
                // Whole elevations are shown without decimals: "250.0" becomes "250 m", while
                // "12.5" stays "12.5 m".
                String itemLabel = ((elevationValue % 1 == 0) ? String.valueOf((int) elevationValue) : elevation) + " " + unit;
                itemList.add(new JCheckedSpinnerItem(itemLabel, elevation, list.contains(elevation)));
            }
            et_duration.setText(String.valueOf(jMapLayer.getElevationDuration()));
            et_loops.setText(String.valueOf(jMapLayer.getElevationLoops()));
        }
        sp_values.setAdapter(new JCheckedSpinnerAdapter(getActivity(), R.string.sp_select_values, itemList, false, false));

        builder.setView(layout);
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        AlertDialog alert = builder.create();

        // The positive button's click listener is replaced after show, so invalid input keeps the
        // dialog open instead of closing it automatically.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (et_duration.isEmpty()) {
                            JToast.showToast(R.string.t_enter_duration, false);
                            return;
                        }
                        if (et_loops.isEmpty()) {
                            JToast.showToast(R.string.t_enter_number_of_loops, false);
                            return;
                        }

                        // Checks in order: duration at most 10000, loops from 1 to 25, and at
                        // least two selected values; the first failure shows a toast and keeps the
                        // dialog.
                        int duration = Integer.parseInt(et_duration.getString());
                        if (duration>10000) {
                            JToast.showToast(R.string.t_max_10000_duration_allowed, false);
                            return;
                        }

                        int loops = Integer.parseInt(et_loops.getString());
                        if (loops<1) {
                            JToast.showToast(R.string.t_min_loops_is_one, false);
                            return;
                        }
                        if (loops>25) {
                            JToast.showToast(R.string.t_max_25_loops_allowed, false);
                            return;
                        }
                        // Selected values are joined with commas in list order and stored on the
                        // layer together with loops and duration.
                        StringJoiner sj = new StringJoiner(",");
                        int selected = 0;
                        for (JCheckedSpinnerItem item : itemList) {
                            if (item.isSelected()) {
                                sj.add((CharSequence) item.getContent());
                                selected++;
                            }
                        }
                        if (selected<2) {
                            JToast.showToast(R.string.t_min_two_values_required, false);
                            return;
                        }
                        if (mode==0) {
                            jMapLayer.setTimeLoops(loops);
                            jMapLayer.setTimeDuration(duration);
                            jMapLayer.setTimeValues(sj.toString());
                        } else {
                            jMapLayer.setElevationLoops(loops);
                            jMapLayer.setElevationDuration(duration);
                            jMapLayer.setElevationValues(sj.toString());
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Elevation browsing mode: the spinner selects a layer elevation and WMS layers reload their
     * tiles. The current map listener must be the JMapEventListener, whose edit flag is flipped so
     * taps are ignored; endTimeMode flips it back, so the calls must pair.
     */
    public void startElevationMode(JMapLayer jMapLayer) {
        Spinner sp_time = timeToolbar.findViewById(R.id.sp_time);
        sp_time.setEnabled(true);
        ElevationSpinnerAdapter adapter = new ElevationSpinnerAdapter(jMapLayer);
        sp_time.setAdapter(adapter);
        // getItemPosition returns -1 when the current elevation is not in the list.
        sp_time.setSelection(adapter.getItemPosition(jMapLayer.getElevation()));
        sp_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                jMapLayer.setElevation((String) adapter.getItem(position));
                if (jMapLayer.getLayerType().equals("WMS"))
                    ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);
        createDrawerMenu();
        hideShowAllDialogs(true);
        mapModel.setEditMode(true);

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);
        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        timeToolbar.setVisibility(View.VISIBLE);
        Menu menu = timeActionMenu.getMenu();
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_timemode, menu);
        MenuItem actionPlay = menu.findItem(R.id.action_play);
        MenuItem actionStop = menu.findItem(R.id.action_stop);
        MenuItem actionSettings = menu.findItem(R.id.action_settings);
        // Play disables the spinner, swaps play and settings for stop, and starts a new animated
        // layer whose updates move the spinner; "finished" restores the controls.
        actionPlay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sp_time.setEnabled(false);
                actionPlay.setVisible(false);
                actionSettings.setVisible(false);
                actionStop.setVisible(true);
                animatedLayer = new JAnimatedLayer(jMapLayer);
                animatedLayer.onChangeTime.observe(MapFragment.this, new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        if (s!=null) {
                            sp_time.setSelection(adapter.getItemPosition(jMapLayer.getElevation()));
                            if (s.equals("finished")) {
                                animatedLayer.stopAnimation(MapFragment.this);
                                actionPlay.setVisible(true);
                                actionSettings.setVisible(true);
                                actionStop.setVisible(false);
                                sp_time.setEnabled(true);
                            }
                        }
                    }
                });
                animatedLayer.startElevationAnimation();
                return false;
            }
        });
        actionStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                animatedLayer.stopAnimation(MapFragment.this);
                actionPlay.setVisible(true);
                actionSettings.setVisible(true);
                actionStop.setVisible(false);
                sp_time.setSelection(adapter.getItemPosition(jMapLayer.getElevation()));
                sp_time.setEnabled(true);
                return false;
            }
        });
        actionSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAnimationSettingsDialog(jMapLayer, 1);
                return false;
            }
        });
    }

    /**
     * Time browsing mode, built the same way as elevation mode but driven by the layer's time list
     * and time animation.
     */
    public void startTimeMode(JMapLayer jMapLayer) {
        Spinner sp_time = timeToolbar.findViewById(R.id.sp_time);
        sp_time.setEnabled(true);
        TimeSpinnerAdapter adapter = new TimeSpinnerAdapter(jMapLayer);
        sp_time.setAdapter(adapter);
        sp_time.setSelection(adapter.getItemPosition(jMapLayer.getTime()));
        sp_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                jMapLayer.setTime((String) adapter.getItem(position));
                if (jMapLayer.getLayerType().equals("WMS"))
                    ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);
        createDrawerMenu();
        hideShowAllDialogs(true);
        mapModel.setEditMode(true);

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);
        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        timeToolbar.setVisibility(View.VISIBLE);
        Menu menu = timeActionMenu.getMenu();
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_timemode, menu);
        MenuItem actionPlay = menu.findItem(R.id.action_play);
        MenuItem actionStop = menu.findItem(R.id.action_stop);
        MenuItem actionSettings = menu.findItem(R.id.action_settings);
        actionPlay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sp_time.setEnabled(false);
                actionPlay.setVisible(false);
                actionSettings.setVisible(false);
                actionStop.setVisible(true);
                animatedLayer = new JAnimatedLayer(jMapLayer);
                animatedLayer.onChangeTime.observe(MapFragment.this, new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        if (s!=null) {
                            sp_time.setSelection(adapter.getItemPosition(jMapLayer.getTime()));
                            if (s.equals("finished")) {
                                animatedLayer.stopAnimation(MapFragment.this);
                                actionPlay.setVisible(true);
                                actionSettings.setVisible(true);
                                actionStop.setVisible(false);
                                sp_time.setEnabled(true);
                            }
                        }
                    }
                });
                animatedLayer.startTimeAnimation();
                return false;
            }
        });
        actionStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                animatedLayer.stopAnimation(MapFragment.this);
                actionPlay.setVisible(true);
                actionSettings.setVisible(true);
                actionStop.setVisible(false);
                sp_time.setSelection(adapter.getItemPosition(jMapLayer.getTime()));
                sp_time.setEnabled(true);
                return false;
            }
        });
        actionSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAnimationSettingsDialog(jMapLayer, 0);
                return false;
            }
        });
    }



    /**
     * Measure mode: starts line measuring on the measure layer with JMeasureEventListener, which
     * shows the length in the toolbar title; the back item removes the last measured element.
     */
    private void startMeasureMode(boolean addStart) {
        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);

        mapModel.setEditMode(true);

        createDrawerMenu();

        mapModel.getMeasureLayer().startLineMeasure(mapView, getActivity(), 0, new JMeasureEventListener());

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);

        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        measureToolbar.setVisibility(View.VISIBLE);

        Menu menu = measureActionMenu.getMenu();
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.menu_single_back_blue, menu);
        menu.findItem(R.id.action_back).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mapModel.getMeasureLayer().resetLastElement();
                return true;
            }
        });

    }

    /**
     * Ends measuring and restores the browse UI; the toolbar title holding the last length is
     * cleared.
     */
    private void endMeasureMode() {
        mapModel.getMeasureLayer().endEditMode();
        mapModel.setEditMode(false);

        bt_filter.setVisibility(View.VISIBLE);
        fl_toolbars.setVisibility(View.GONE);
        measureToolbar.setVisibility(View.GONE);
        measureToolbar.setTitle("");

        bt_camera.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);

        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
    }

    public void disableSelectionLayer() {
        mapModel.getHighlightLayer().hideLayer();
    }

    /**
     * Lets the user frame the map for a print; capture happens in onCustomBackPressed. With
     * showBounds the element is highlighted while framing.
     */
    public void startScreenSelectMode(ElementPrintDialog elementPrintDialogRef, JVectorElement element, boolean showBounds) {
        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);

        mapModel.setEditMode(true);

        createDrawerMenu();

        mapModel.setScreenSelectMode(true);

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);

        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        mapExtentToolbar.setVisibility(View.VISIBLE);
        mapExtentToolbar.setTitle(R.string.m_select_map_extent);

        if (showBounds) {
            mapModel.getHighlightLayer().setElement(element);
        }
    }

    /**
     * Hides the highlight, ends the measure layer's edit mode, restores the browse UI and shows
     * dialogs again.
     */
    public void endScreenSelectMode() {
        mapModel.getHighlightLayer().hideLayer();

        mapModel.getMeasureLayer().endEditMode();
        mapModel.setEditMode(false);

        bt_filter.setVisibility(View.VISIBLE);
        fl_toolbars.setVisibility(View.GONE);
        mapExtentToolbar.setVisibility(View.GONE);
        mapExtentToolbar.setTitle("");
        mapExtentToolbar.setSubtitle("");

        mapModel.setScreenSelectMode(false);

        bt_camera.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);

        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();

        hideShowAllDialogs(false);
    }

    /**
     * Stops any running animation before leaving, then restores the browse UI and flips the
     * listener's edit flag back.
     */
    private void endTimeMode() {
        if (animatedLayer!=null) {
            animatedLayer.stopAnimation(MapFragment.this);
            animatedLayer = null;
        }
        mapModel.setEditMode(false);

        bt_filter.setVisibility(View.VISIBLE);
        fl_toolbars.setVisibility(View.GONE);
        timeToolbar.setVisibility(View.GONE);

        bt_camera.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);

        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        hideShowAllDialogs(false);

        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
    }

    /**
     * Feature selection mode with two toolbar actions: choose the selection layer, or open the
     * attribute table for that layer within the visible bounds.
     */
    public void startFeatureSelectionMode(OnFeatureSelectListener callback) {
        prepareSelectMode();

        Menu menu = featureSelectMenu.getMenu();
        menu.clear();
        MenuItem item = menu.add(getString(R.string.m_select_layer));
        item.setIcon(R.drawable.ic_layers_blue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openLayerSelectDialog();
                return true;
            }
        });
        item = menu.add(getString(R.string.m_attribute_table));
        item.setIcon(R.drawable.ic_table_blue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                JTableConfig config = new JTableConfig(mapModel.getLastSelectionLayer(), getCurrentMapBounds());
                ElementTableDialog.getDialog(config).show(fragmentManager, ElementTableDialog.class.getName());
                return true;
            }
        });

        // The starting layer is the stored last selection layer when it is still among the table
        // layers, otherwise the first one; the list must not be empty.
        String layerSelection = JMapSettings.getInstance().getLastSelectionLayer();
        JMapLayer selectionLayer = mapModel.getTableLayerList().get(0).getContent();
        for (JSpinnerItem<JMapLayer> layer : mapModel.getTableLayerList()) {
            if (layer.getContent().getUuid().equals(layerSelection)) {
                selectionLayer = layer.getContent();
                break;
            }
        }
        mapModel.setLastSelectionLayer(selectionLayer);
        featureSelectToolbar.setTitle(R.string.d_st_select_feature);
        featureSelectToolbar.setSubtitle(selectionLayer.getLegendName());
    }


    /**
     * Leaving selection during an edit restores the edit layer, toolbar, rotate button, edit
     * listener and previous selection; otherwise the browse buttons return.
     */
    private void endFeatureSelectMode() {
        mapModel.setSelectionMode(false);
        featureSelectToolbar.setVisibility(View.GONE);
        if (mapModel.isEditMode()) {
            mapModel.getEditLayer().setVisible(true);
            editToolbar.setVisibility(View.VISIBLE);
            if (mapModel.isImageEditMode()) {
                mapModel.setImageEditMode(false);
                bt_rotate.setVisibility(View.VISIBLE);
            }
            if (editElementListener!=null) mapView.setMapEventListener(editElementListener);
            mapModel.getEditLayer().setSelectedVectorElement(lastSelectedEditElement);
        } else {
            bt_rotate.setVisibility(View.GONE);
            bt_camera.setVisibility(View.VISIBLE);
            bt_filter.setVisibility(View.VISIBLE);
            if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);
            fl_toolbars.setVisibility(View.GONE);
        }
        refreshMap();
    }

    /**
     * Entering selection from an edit mode parks the edit state: image mode is inferred from the
     * rotate button, the selection and edit listener are saved, and the browse listener takes over
     * while the edit layer is hidden.
     */
    private void prepareSelectMode() {
        mapModel.setSelectionMode(true);
        featureSelectToolbar.setVisibility(View.VISIBLE);
        if (mapModel.isEditMode()) {
            // remember whether the image rotation was active before switching
            mapModel.setImageEditMode(bt_rotate.getVisibility() == View.VISIBLE);
            editToolbar.setVisibility(View.GONE);
            bt_rotate.setVisibility(View.GONE);
            lastSelectedEditElement = mapModel.getEditLayer().getSelectedVectorElement();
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
     * Shared start of the object edit modes: edit menu, locked project spinner, hidden dialogs,
     * edit flag, visible edit layer and hidden browse buttons.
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
     * Tears down any object edit mode: clears the edit data and filter, detaches and deletes the
     * edit listeners and any other map listener, then restores jMapEventListener, the browse
     * buttons and the dialogs. The workspace's object id and multimedia job/task are reset.
     */
    public void endEditMode() {
        EditableVectorLayer editLayer = mapModel.getEditLayer();
        mapModel.setEditMode(false);
        mapModel.getEditElement().removeEditFilter();
        ((LocalVectorDataSource) editLayer.getDataSource()).clear();
        mapModel.getEditLayer().setVisible(false);
        if (editLayer.getVectorEditEventListener() != null) {
            // delete() is called on the edit listener and on the selected element before they are
            // detached from the layer.
            editLayer.getVectorEditEventListener().delete();
        }
        if (editLayer.getSelectedVectorElement() != null) {
            editLayer.getSelectedVectorElement().delete();
        }
        editLayer.setVectorElementEventListener(null);
        editLayer.setVectorEditEventListener(null);

        // release the edit listener, but keep the fragment's own map listener
        MapEventListener mapEventListener = mapView.getMapEventListener();
        if (mapEventListener != null && mapEventListener != jMapEventListener) {
            mapEventListener.delete();
        }
        addGeometryHole = null;
        removeGeometryHole = null;
        mapModel.deleteImageTempFile();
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
        JWorkspace.getInstance().setObjectId(null);
        JWorkspace.getInstance().setMultimediaJobTask(null, null);
        refreshMap();
    }

    /**
     * Writes the first edit-layer element back as point WKT under "geom_neu", the key read in
     * startWZTCreationMode; with no element an empty string is stored.
     */
    private void setWZTGeom() {
        StringVariantMap currentWTZMap = mapModel.getCurrentWTZMap();
        if (currentWTZMap != null) {
            VectorElementVector all = ((LocalVectorDataSource) mapModel.getEditLayer().getDataSource()).getAll();
            String wkt = all.size() > 0 ? GeometryHelper.getWktString(all.get(0), "Point") : "";
            currentWTZMap.set("geom_neu", new Variant(wkt));
        }
    }

    /**
     * Back handling in priority order: close the drawer, capture the map in screen-select mode, or
     * in edit mode route to the matching edit dialog. Back is ignored while loading, and each path
     * ends with resetBackPressed.
     */
    @Override
    public void onCustomBackPressed() {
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
                showLoading(true);
                mapView.getMapRenderer().captureRendering(captureListener, true);
                return;
            }
            // Back does not discard an edit: the MODULE_WOLFSBERG_ZAEHLERTAUSCH editor stores its
            // position and ends, a required but missing geometry is refused, and other kinds open
            // their edit dialog by layer type.
            if (mapModel.isEditMode()) {
                if (mapModel.getEditElement().getMapLayer().getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                    setWZTGeom();
                    hideShowAllDialogs(false);
                    endEditMode();
                    resetBackPressed();
                    return;
                }
                if (mapModel.getEditElement().isGeometryRequired() && !mapModel.getEditElement().hasGeometry()) {
                    JToast.showToast(R.string.t_geometry_required, false);
                    resetBackPressed();
                    return;
                }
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

    /**
     * Default tap handler. Taps that hit vector elements open an info dialog chosen by layer type
     * and a metadata UUID, or a list for several hits; taps on empty map post the position, which
     * opens the WMS query dialog.
     */
    private class JMapEventListener extends MapEventListener {

        private boolean isEditMode = false;

        /**
         * Flipped by each mode start and end; while true, taps are ignored, so the calls must
         * always come in pairs.
         */
        private void toggleEditMode() {
            isEditMode = !isEditMode;
        }

        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            if (!loading && !isEditMode) {
                ArrayList<VectorElementClickInfo> vectorClickInfos = mapModel.getClickInfoList();
                if (mapModel.isVectorElementClicked() && !vectorClickInfos.isEmpty()) {
                    // Only single hits open a typed dialog, and each type reads its own metadata
                    // key such as "point_uuid" or "job_uuid".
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
                    // Loading blocks further taps until openWmsLayerDialog clears it; postValue is
                    // used because it can be called from any thread.
                    loading = true;
                    mapModel.lastClickedMapPos.postValue(mapClickInfo.getClickPos());
                }
                // The model's collected click results are reset after each tap so the next tap
                // starts empty.
                mapModel.resetVectorQuery();
            }
        }

        @Override
        public void onMapMoved() {
            // The compass is only redrawn while the map is rotated; the scale bar is redrawn on
            // every move.
            if (compassView != null && 0f != mapView.getMapRotation()) {
                compassView.notifyCompass();
            }
            if (scaleBarView != null) {
                scaleBarView.notifyScaleBar();
            }
        }

    }

    /**
     * Drawer menu as a flat list of headers. A group header renders its children inline and
     * expands like an accordion, collapsing all others; separators and single items render
     * directly. Views are inflated fresh on each getView.
     */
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

        /**
         * Looks up a child through its group header in the child map.
         */
        public MenuModel getChildItem(int groupPosition, int childPosition) {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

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

            MenuModel menuModel = getItem(groupPosition);

            // For groups, all children are added to ll_children and only its visibility follows
            // the expanded flag.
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

                ivExpand.setImageDrawable(menuModel.isExpanded() ? collapsDrawable : expandDrawable);

                linearLayout.setVisibility(menuModel.isExpanded() ? View.VISIBLE : View.GONE);

                View cl_group = groupView.findViewById(R.id.cl_group);
                cl_group.setOnClickListener(new View.OnClickListener() {

                    // Expanding one group collapses the others and rebuilds the list.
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
                itemView.setPadding(ResourceHelper.getInstance().dimenMenuPadding, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
                return itemView;
            }

        }

        /**
         * Child rows show a badge only when the model asks for it; taps go to onMenuItemClicked
         * with this row's model.
         */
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

    /**
     * Reacts to the five registered actions: name updates for the drawer, GPS provider changes,
     * finished layer downloads, project syncs and screenshots.
     */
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

                // GPS is restarted when a provider becomes available and the location layer is
                // visible, and stopped when GPS is gone.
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
                // Sync broadcasts for other projects are ignored.
                if (sync_project.equals(JWorkspace.getInstance().getProjectName())) {
                    onSyncFinished();
                }
            } else if (action.equals(JScreenshotHelper.BC_SCREENSHOT)) {

                // The share action sends the screenshot URI carried in the broadcast's
                // EXTRA_STREAM to a chooser.
                Snackbar snackbar = Snackbar.make(getView(), R.string.screenshot_taken, Snackbar.LENGTH_LONG).setAction(R.string.b_share, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpg");
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_STREAM, (Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
                        startActivity(Intent.createChooser(share, "Share Screenshot using"));
                    }
                });
                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                snackbarLayout.setMinimumWidth(mapView.getWidth());
                snackbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                snackbar.show();
            }
        }

    }

    // region RECYCLERVIEW
    private class BookmarkAdapter extends RecyclerSwipeAdapter<BookmarkViewHolder> {
        /**
         * Works directly on the model's bookmark array. Each entry holds "name", "x", "y" (map
         * coordinates) and "zoom".
         */
        private final JSONArray array = mapModel.getBookmarkArray();
        public BookmarkAdapter() {

        }
        @NonNull
        @Override
        public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BookmarkViewHolder(getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {
            //Arrays de objectek lekérése
            JSONObject object = JSONHelper.getObjectFromArray(array, position);
            String name = JSONHelper.getString(object, "name");
            holder.textView.setText(name);
            holder.cv_item.setOnClickListener(v -> {
                // Tap animates to the bookmark: focus over 0.4 s and zoom over 0.3 s, with zoom 18
                // when none is stored. Long press only pans, over 0.7 s.
                mapView.setFocusPos(new MapPos(JSONHelper.getFloat(object, "x", 0), JSONHelper.getFloat(object, "y", 0)), 0.4f);
                mapView.setZoom(JSONHelper.getFloat(object, "zoom", 18), 0.3f);
            });

            holder.cv_item.setOnLongClickListener(v -> {
                mapView.setFocusPos(new MapPos(JSONHelper.getFloat(object, "x", 0), JSONHelper.getFloat(object, "y", 0)), 0.7f);
                return true;
            });

            holder.rl_remove.setOnClickListener(v -> removeItem(holder, position));
            mItemManger.bindView(holder.itemView, position);
        }

        /**
         * After removal, the rows behind are rebound so their click handlers get their new
         * positions, and open swipe layouts are closed.
         */
        private void removeItem(BookmarkViewHolder holder, int position) {
            mItemManger.removeShownLayouts(holder.swipeLayout);
            array.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, array.length());
            mItemManger.closeAllItems();
        }

        /**
         * Stores the current focus and zoom as floats; no change notification is needed because
         * the dialog closes right after.
         */
        private void addItem(String name) {
            JSONObject object = new JSONObject();
            JSONHelper.setString(object, "name", name);
            MapPos pos = mapView.getFocusPos();
            JSONHelper.setFloat(object, "x", (float) pos.getX());
            JSONHelper.setFloat(object, "y", (float) pos.getY());
            JSONHelper.setFloat(object, "zoom", mapView.getZoom());
            array.put(object);
        }

        @Override
        public int getItemCount() {
            return array.length();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }

    /**
     * The visible WMS layer list is taken when the dialog is built. Position 0 looks up an
     * address, position 1 opens navigation, and later positions query that layer at the tapped
     * spot.
     */
    private class WmsLayerAdapter extends RecyclerView.Adapter<WmsLayerViewHolder> {
        private final List<JMapLayer> layers = mapModel.getVisibleWmsLayerList();

        public WmsLayerAdapter() {

        }

        @NonNull
        @Override
        public WmsLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WmsLayerViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WmsLayerViewHolder holder, final int position) {
            ResourceHelper rs = ResourceHelper.getInstance();
            JSpanBuilder spanBuilder = new JSpanBuilder();
            JMapLayer layer = layers.get(position);
            spanBuilder.appendWithLineBreak(layer.getLegendName(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            if (!layer.isModuleLayer()) {
                spanBuilder.append(layer.getLayerName(), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            else
            {
                spanBuilder.append(layer.getModuleName(), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            holder.textView.setText(spanBuilder.build());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0)
                    {
                        showLoading(true);
                        mapModel.fetchAddress(mapModel.lastClickedMapPos.getValue());
                    }
                    else if (position == 1)
                    {
                        try {
                            EPSG3857 proj = new EPSG3857();
                            MapPos wgsPos = proj.toWgs84(mapModel.lastClickedMapPos.getValue());
                            // Navigation gets "lat,lng": after toWgs84, Y is latitude and X
                            // longitude.
                            String uri = "google.navigation:ll=" + wgsPos.getY() + "," + wgsPos.getX();
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            intent = Intent.createChooser(intent, "Choose navigationApp");
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            JToast.showToast(ex.getLocalizedMessage(), false);
                        }
                    }
                    else {
                        JMapLayer layer = layers.get(position);
                        showLoading(true);
                        // Vector layers that request objects get a vector query with touch buffer
                        // factor 0.1; others get a feature-info request with factor 1.0.
                        if (layer.isVector() && layer.requestObjects()) {
                            mapModel.fetchWmsVectorList(layer, mapModel.lastClickedMapPos.getValue(), GeometryHelper.getTouchBuffer(mapView, displayMetrics, 0.1f));
                        } else {
                            mapModel.fetchWmsFeatureInfo(layer, mapModel.lastClickedMapPos.getValue(), GeometryHelper.getTouchBuffer(mapView, displayMetrics, 1.0f));
                        }
                    }
                    // The dismiss listener clears lastClickedMapPos, so each branch reads the
                    // position before this call.
                    wmsLayerDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }
    }

    /**
     * Rows for the selection-layer picker built from the table layer list; swiping is disabled. A
     * tap sets the selection layer, updates the toolbar subtitle and closes the picker.
     */
    private class LayerAdapter extends RecyclerSwipeAdapter<JLayerViewHolder> {

        private final ResourceHelper rs = ResourceHelper.getInstance();
        private final String queryText = "";

        public LayerAdapter() {

        }

        @NonNull
        @Override
        public JLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JLayerViewHolder(getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JLayerViewHolder holder, final int position) {
            final JMapLayer layer = (JMapLayer) ((JSpinnerItem) mapModel.getTableLayerList().get(position)).getContent();
            holder.swipeLayout.setSwipeEnabled(false);
            holder.rl_remove.setOnClickListener(null);

            JSpanBuilder spanBuilder = getTitleSpan(layer);
            if (!layer.isModuleLayer()) {
                spanBuilder.appendWithLineBreak("");
                // Inactive layers show their name and details in gray; for non-module layers with
                // a URL the geometry type, or a "no geometry" text for vector layers without one,
                // comes before the URL.
                if (layer.isActive())
                    spanBuilder.append(layer.getLayerName(), new AbsoluteSizeSpan(rs.dimenSmall));
                else
                    spanBuilder.append(layer.getLayerName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }

            holder.tv_type.setText(getLayerIconString(layer.getLayerType()));
            String userLabel = layer.getUrl();
            if (!userLabel.isEmpty() && !layer.isModuleLayer())
            {
                spanBuilder.appendWithLineBreak("");
                if (layer.isVector())
                {
                    String geometry = layer.getGeometryType();
                    if (geometry.isEmpty())
                    {
                        geometry = getString(R.string.Nogeometry);
                    }
                    spanBuilder.appendWithLineBreak(geometry, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                }
                spanBuilder.append(userLabel, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            else if (layer.isModuleLayer())
            {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append(layer.getModuleName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }

            holder.textView.setText(spanBuilder.build());

            holder.cv_item.setOnClickListener(v -> {
                mapModel.setLastSelectionLayer(layer);
                featureSelectToolbar.setSubtitle(layer.getLegendName());
                selectLayerDialog.dismiss();
            });
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return mapModel.getTableLayerList().size();
        }

        private JSpanBuilder getTitleSpan(JMapLayer layer) {
            JSpanBuilder spanBuilder = new JSpanBuilder();
            // A layer error is shown in red above the name, except for module layers.
            if (layer.getError() != JLayerError.NONE && !layer.isModuleLayer()) {
                spanBuilder.appendWithLineBreak(JLayerError.getMessage(layer.getError()), new ForegroundColorSpan(android.graphics.Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            if (layer.isActive()) {
                spanBuilder.append(layer.getLegendName());
            } else {
                spanBuilder.append(layer.getLegendName(), new ForegroundColorSpan(rs.colorGray));
            }
            return  spanBuilder;
        }


        /**
         * Short tag for a layer type; unknown types show "J2M".
         */
        public String getLayerIconString(String type) {
            switch (type) {
                case "WMS": return "WMS";
                case "WFS": return "WFS";
                case "WMTS": return "WMTS";
                case "MF": return "MF";
                case "DB": return "DB";
                default: return "J2M";
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }
    // endregion

    // region LISTENERS
    private class JVectorEditEventListener extends VectorEditEventListener {
        /**
         * Drag-point styles are built lazily on the first onSelectDragPointStyle call and reused
         * for the listener's lifetime.
         */
        PointStyle styleNormal;
        PointStyle styleNormalPoint;
        PointStyle styleSelected;
        PointStyle styleSelectedPoint;
        PointStyle styleVirtual;
        LocalVectorDataSource source;
        /**
         * Read once at construction, so a changed setting applies from the next edit mode.
         */
        private final float editSize;
        private JElementSelectionCallback callback;

        public JVectorEditEventListener() {
            source = (LocalVectorDataSource) mapModel.getEditLayer().getDataSource();
            editSize = JMapSettings.getInstance().getEditSize();
        }

        public JVectorEditEventListener(JElementSelectionCallback callback) {
            source = (LocalVectorDataSource) mapModel.getEditLayer().getDataSource();
            editSize = JMapSettings.getInstance().getEditSize();
            this.callback = callback;
        }

        /**
         * Marks the geometry changed and writes the dragged geometry back into the element of
         * matching type. A generic MultiGeometry is rebuilt as the typed multi geometry of its
         * first part: two polygons become a MultiPolygonGeometry of two.
         */
        @Override
        public void onElementModify(VectorElement element, Geometry geometry) {
            mapModel.getEditElement().setGeometryChanged();
            if (element instanceof Marker && geometry instanceof PointGeometry) {
                ((Marker) element).setGeometry((PointGeometry) geometry);
            }
            if (element instanceof Point && geometry instanceof PointGeometry) {
                ((Point) element).setGeometry((PointGeometry) geometry);
            }
            if (element instanceof Line && geometry instanceof LineGeometry) {
                ((Line) element).setGeometry((LineGeometry) geometry);
            }
            if (element instanceof Polygon && geometry instanceof PolygonGeometry) {
                ((Polygon) element).setGeometry((PolygonGeometry) geometry);
            }
            boolean isCollection = element instanceof GeometryCollection;
            // A generic multi geometry is rebuilt as the typed multi geometry of its first part
            if (isCollection && geometry instanceof MultiGeometry) {
                MultiGeometry multiGeometry = (MultiGeometry) geometry;
                if (multiGeometry.getGeometry(0) instanceof PolygonGeometry) {
                    PolygonGeometryVector vector = new PolygonGeometryVector();
                    for (int i = 0; i < multiGeometry.getGeometryCount(); i++) {
                        vector.add((PolygonGeometry) multiGeometry.getGeometry(i));
                    }
                    ((GeometryCollection) element).setGeometry(new MultiPolygonGeometry(vector));
                } else if (multiGeometry.getGeometry(0) instanceof LineGeometry) {
                    LineGeometryVector vector = new LineGeometryVector();
                    for (int i = 0; i < multiGeometry.getGeometryCount(); i++) {
                        vector.add((LineGeometry) multiGeometry.getGeometry(i));
                    }
                    ((GeometryCollection) element).setGeometry(new MultiLineGeometry(vector));
                } else if (multiGeometry.getGeometry(0) instanceof PointGeometry) {
                    PointGeometryVector vector = new PointGeometryVector();
                    for (int i = 0; i < multiGeometry.getGeometryCount(); i++) {
                        vector.add((PointGeometry) multiGeometry.getGeometry(i));
                    }
                    ((GeometryCollection) element).setGeometry(new MultiPointGeometry(vector));
                }
            }
            if (isCollection && geometry instanceof MultiPointGeometry) {
                ((GeometryCollection) element).setGeometry((MultiPointGeometry) geometry);
            }
            if (isCollection && geometry instanceof MultiLineGeometry) {
                ((GeometryCollection) element).setGeometry((MultiLineGeometry) geometry);
            }
            if (isCollection && geometry instanceof MultiPolygonGeometry) {
                ((GeometryCollection) element).setGeometry((MultiPolygonGeometry) geometry);
            }
        }

        @Override
        public void onElementDelete(VectorElement element) {
            // Deleted elements are removed from the edit layer's data source.
            source.remove(element);
        }

        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo info) {
            // Every drag start, move and end is accepted as a modification.
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo info) {
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo info) {
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public boolean onElementSelect(VectorElement element) {
            // The selection callback runs before the default handling, letting the edit menu react
            // to the selection.
            if (callback != null) {
                callback.onSelectionChanged(element);
            }
            return super.onElementSelect(element);
        }

        /**
         * Point elements use editSize × 1.4 for their handles, e.g. editSize 20 gives 28; line and
         * polygon vertices are 20 normal and 30 selected, and virtual midpoints 15.
         */
        @Override
        public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle style) {
            // Styles are built lazily on first use
            if (styleNormalPoint == null) {
                PointStyleBuilder builder = new PointStyleBuilder();
                builder.setColor(new Color(-16711681));
                builder.setSize(editSize * 1.4f);
                styleNormalPoint = builder.buildStyle();
                builder.setSize(20.0f);
                styleNormal = builder.buildStyle();
                builder.setSize(15.0f);
                styleVirtual = builder.buildStyle();
                builder.setColor(new Color(-256));
                builder.setSize(30.0f);
                styleSelected = builder.buildStyle();
                builder.setSize(editSize * 1.4f);
                styleSelectedPoint = builder.buildStyle();
            }
            if (style == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED) {
                if (!(element instanceof Marker) && !(element instanceof Point)) {
                    return styleSelected;
                }
                return styleSelectedPoint;
            }
            if (style == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL) {
                return styleVirtual;
            }
            if (!(element instanceof Marker) && !(element instanceof Point)) {
                return styleNormal;
            }
            return styleNormalPoint;
        }
    }

    /**
     * Edit-mode tap handler. A tap moves a selected marker to the tapped position and marks the
     * geometry changed; otherwise it clears the selection and reports null to the callback.
     */
    private class JVectorElementDeselectListener extends MapEventListener {
        private JElementSelectionCallback callback;

        public JVectorElementDeselectListener() {

        }

        public JVectorElementDeselectListener(JElementSelectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onMapClicked(MapClickInfo info) {
            EditableVectorLayer editLayer = mapModel.getEditLayer();
            // A selected marker is moved to the clicked position instead of being deselected
            if (editLayer.getSelectedVectorElement() instanceof Marker) {
                ((Marker) editLayer.getSelectedVectorElement()).setPos(info.getClickPos());
                mapModel.getEditElement().setGeometryChanged();
            } else {
                editLayer.setSelectedVectorElement(null);
                if (callback != null) {
                    callback.onSelectionChanged(null);
                }
            }
        }

        /**
         * Keeps compass and scale bar in step while this listener replaces the browse listener.
         */
        @Override
        public void onMapMoved() {
            if (compassView != null && 0.0f != mapView.getMapRotation()) {
                mapView.getMapRotation();
                compassView.notifyCompass();
            }
            if (scaleBarView != null) {
                scaleBarView.notifyScaleBar();
            }
        }
    }
    // endregion


    private class ElevationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        /**
         * Parallel lists: valueList holds raw elevations for the layer, elevList the labels shown,
         * with whole numbers without decimals.
         */
        private final List<String> elevList = new ArrayList<>();
        private final List<String> valueList = new ArrayList<>();
        private final LayoutInflater inflater;

        public ElevationSpinnerAdapter(JMapLayer layer) {
            String elevationUnit = layer.getElevationUnit();
            inflater = getActivity().getLayoutInflater();
            for (String elevation : layer.getElevationList().split(",")) {
                valueList.add(elevation);
                double elev = Double.parseDouble(elevation);
                if (elev % 1 == 0) {
                    elevation = String.valueOf((int) elev);
                }
                elevList.add(elevation + " " + elevationUnit);
            }
        }

        /**
         * Index of the raw value, or -1 when absent: for "10,20,30", "20" gives 1 and "40" gives
         * -1.
         */
        public int getItemPosition(String value) {
            int position = 0;
            for (String s : valueList) {
                if (s.equals(value)) {
                    break;
                } else {
                    position++;
                }
            }
            if (position == valueList.size()) {
                return -1;
            } else {
                return position;
            }
        }

        @Override
        public int getCount() {
            return valueList.size();
        }

        /**
         * Returns the raw value, which the spinner listener passes to setElevation.
         */
        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_elev = row.findViewById(R.id.tv_name);
            tv_elev.setText(elevList.get(position));
            return row;
        }

        /**
         * Dropdown rows use the primary text colour on the edit overlay background.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_elev = row.findViewById(R.id.tv_name);
            tv_elev.setTextColor(getActivity().getColor(R.color.colorPrimary));
            tv_elev.setText(elevList.get(position));
            View layout = row.findViewById(R.id.cl_itemview);
            layout.setBackgroundColor(getActivity().getColor(R.color.edit_overlay));
            return row;
        }
    }

    /**
     * Like the elevation adapter, but labels are local date strings with a trailing " 00:00"
     * removed.
     */
    private class TimeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<String> timeList = new ArrayList<>();
        private final List<String> valueList = new ArrayList<>();
        private final LayoutInflater inflater;

        public TimeSpinnerAdapter(JMapLayer layer) {
            inflater = getActivity().getLayoutInflater();
            for (String time : layer.getTimeList().split(",")) {
                valueList.add(time);
                String itemTime = JDataTypeHelper.getJ2MDateStringFromLocal(time);
                if (itemTime.endsWith(" 00:00")) {
                    itemTime = itemTime.replace(" 00:00", "");
                }
                timeList.add(itemTime);
            }
        }

        /**
         * Same search as the elevation adapter: position of the raw time, or -1 when absent.
         */
        public int getItemPosition(String value) {
            int position = 0;
            for (String s : valueList) {
                if (s.equals(value)) {
                    break;
                } else {
                    position++;
                }
            }
            if (position == valueList.size()) {
                return -1;
            } else {
                return position;
            }
        }

        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_time = row.findViewById(R.id.tv_name);
            tv_time.setText(timeList.get(position));
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_time, null);
            TextView tv_time = row.findViewById(R.id.tv_name);
            tv_time.setTextColor(getActivity().getColor(R.color.colorPrimary));
            tv_time.setText(timeList.get(position));
            View layout = row.findViewById(R.id.cl_itemview);
            layout.setBackgroundColor(getActivity().getColor(R.color.edit_overlay));
            return row;
        }
    }

    /**
     * Edit listener for measure mode: it keeps dragged geometry in sync and shows the current line
     * length in the measure toolbar title.
     */
    public class JMeasureEventListener extends VectorEditEventListener {

        PointStyle styleNormal; // Normale Punkte
        PointStyle styleNormalPoint; // Normale Marker, und andere Punkte
        PointStyle styleVirtual; // Für die Erstellung der Punkte (virtuelle Punkte)
        PointStyle styleSelected; // Die standardmäßig gewählten Punkte
        PointStyle styleSelectedPoint; // Die Wahl der Marker und anderen Punkte
        VirtualDbHelper dbHelper = VirtualDbHelper.getInstance();
        LocalVectorDataSource source = (LocalVectorDataSource) mapModel.getMeasureLayer().getDataSource();

        private final float editSize = JMapSettings.getInstance().getEditSize();

        /**
         * Berechnet die Länge der Linie und zeigt sie im Titel der Mess-Toolbar an.
         *
         * @param line VectorElement
         */
        private void calculateDistance(Line line) {
            double distance = dbHelper.getLineLength(line);
            StringBuilder builder = new StringBuilder(getString(R.string.d_t_length) + ": ");
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            if (distance < 1000) {
                builder.append(decimalFormat.format(distance))
                        .append(" m");
            } else {
                builder.append(decimalFormat.format(distance / 1000))
                        .append(" km");
            }
            measureToolbar.setTitle(builder.toString());
        }

        @Override
        public void onElementModify(VectorElement vectorElement, Geometry geometry) {
            // Only polygons and lines take the new geometry; other element types keep theirs.
            if (vectorElement instanceof Polygon && geometry instanceof PolygonGeometry) {
                ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
            } else if (vectorElement instanceof Line && geometry instanceof LineGeometry) {
                ((Line) vectorElement).setGeometry((LineGeometry) geometry);
            }
        }

        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
            // Length updates during the drag and again at the end; the end also hands the element
            // to the measure layer.
            VectorElement vectorElement = dragInfo.getVectorElement();
            if (vectorElement instanceof Line) {
                calculateDistance((Line) vectorElement);
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
            VectorElement vectorElement = dragInfo.getVectorElement();
            if (vectorElement instanceof Line) {
                calculateDistance((Line) vectorElement);
            }
            mapModel.getMeasureLayer().addNewElement(vectorElement);
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public void onElementDelete(VectorElement vectorElement) {
        }

        @Override
        public boolean onElementSelect(VectorElement vectorElement) {
            // Selecting a line shows its length; for polygons no value is computed.
            if (vectorElement instanceof Line) {
                calculateDistance((Line) vectorElement);
            } else if (vectorElement instanceof Polygon) {
                // Für Polygone wird keine Fläche berechnet
            }
            return super.onElementSelect(vectorElement);
        }

        @Override
        public PointStyle onSelectDragPointStyle(VectorElement vectorElement, VectorElementDragPointStyle vectorElementDragPointStyle) {
            // Styles are built lazily with bitmaps from the app assets: a filled circle for normal
            // handles, an open circle for virtual points and a square for selected vertices.
            if (styleNormalPoint == null) {
                PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
                pointStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("j2m_symbols/standard/circle.png"));
                pointStyleBuilder.setColor(new Color(0xff00ffff));
                pointStyleBuilder.setSize(editSize * 1.4f);
                styleNormalPoint = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setSize(20);
                styleNormal = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setSize(15);
                pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                        JStyle.getBitmapFromAssets("j2m_symbols/standard/circle_open.png")));
                styleVirtual = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setColor(new Color(0xffffff00));
                pointStyleBuilder.setSize(30);
                pointStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("j2m_symbols/standard/square.png"));
                styleSelected = pointStyleBuilder.buildStyle();

                pointStyleBuilder.setSize(editSize * 1.4f);
                styleSelectedPoint = pointStyleBuilder.buildStyle();
            }

            PointStyle pointStyle;
            // Selected handles use the square style, or the point-sized style for markers and
            // points; virtual handles use the open circle; others use the normal styles.
            if (vectorElementDragPointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED) {
                if (vectorElement instanceof Marker || vectorElement instanceof Point) {
                    pointStyle = styleSelectedPoint;
                } else {
                    pointStyle = styleSelected;
                }
            } else if (vectorElementDragPointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL) {
                pointStyle = styleVirtual;
            } else {
                if (vectorElement instanceof Marker || vectorElement instanceof Point) {
                    pointStyle = styleNormalPoint;
                } else {
                    pointStyle = styleNormal;
                }
            }
            return pointStyle;
        }
    }


    /**
     * Rows for the model's vector layers showing name, layer or module name and a type tag;
     * swiping is disabled.
     */
    private class SelectLayerAdapter extends RecyclerView.Adapter<JLayerViewHolder> {

        private List<JMapLayer> selectableLayers = mapModel.getVectorLayerList();


        @NonNull
        @Override
        public JLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false);
            return new JLayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull JLayerViewHolder holder, int position) {
            holder.swipeLayout.setSwipeEnabled(false);
            JMapLayer layer = selectableLayers.get(position);

            JSpanBuilder builder = new JSpanBuilder();
            builder.appendWithLineBreak(layer.getLegendName(),
                    new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary),
                    new StyleSpan(Typeface.BOLD));
            if (!layer.isModuleLayer()) {
                builder.append(layer.getLayerName(),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary),
                        new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
            } else {
                builder.append(layer.getModuleName(),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorPrimary),
                        new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
            }

            holder.tv_type.setText(getLayerIconString(layer.getLayerType()));


            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return selectableLayers.size();
        }

        /**
         * Returns the short tag shown for the layer type.
         *
         * @param layerType short layer tag (e.g. WMTS, MF, J2M)
         * @return layerType String
         */
        public String getLayerIconString(String layerType) {
            // Short tag for a layer type; "J2M" and unknown types both show "J2M".
            switch (layerType) {
                case "DB":
                    return "DB";
                case "MF":
                    return "MF";
                case "WFS":
                    return "WFS";
                case "WMS":
                    return "WMS";
                case "WMTS":
                    return "WMTS";
                case "J2M":
                default:
                    return "J2M";
            }
        }
    }


    /**
     * Spinner over the model's base layers; getItem returns the position itself. Names longer than
     * 16 characters are cut to 13 plus "...", so a 20-character name shows as 16 characters.
     */
    private class BaseLayerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final LayoutInflater inflater;

        public BaseLayerSpinnerAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mapModel.getBaseLayerList().size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the legend name, while the dropdown shows the layer name.
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_baselayer2, null);
            TextView tv_layer = row.findViewById(R.id.tv_name);
            String layer = mapModel.getBaseLayerList().get(position).getLegendName();
            if (layer.length() > 16) {
                layer = layer.substring(0, 13) + "...";
            }
            tv_layer.setText(layer);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.item_baselayer2, null);
            TextView tv_layer = row.findViewById(R.id.tv_name);
            tv_layer.setTextColor(getActivity().getColor(R.color.colorPrimary));
            String layer = mapModel.getBaseLayerList().get(position).getLayerName();
            if (layer.length() > 16) {
                layer = layer.substring(0, 13) + "...";
            }
            tv_layer.setText(layer);
            View layout = row.findViewById(R.id.cl_itemview);
            layout.setBackgroundColor(getActivity().getColor(R.color.colorPrimaryLight));
            return row;
        }
    }
}
