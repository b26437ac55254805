package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapBounds;
import com.carto.core.MapVec;
import com.carto.core.ScreenPos;
import com.carto.geometry.Geometry;
import com.carto.graphics.Bitmap;
import com.carto.layers.RasterTileLayer;
import com.carto.renderers.RendererCaptureListener;
import com.carto.ui.MapView;
import com.carto.vectorelements.VectorElement;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFlashLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AblesungFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

public class MapFragment extends JFragment implements OnJComponentListener{

    private DrawerLayout drawerLayout;

    private FloatingActionButton bt_layers;
    private FloatingActionButton bt_baslayers;
    private FloatingActionButton bt_new_feature;
    private FloatingActionButton bt_filter;
    private FloatingActionButton bt_camera;
    private FloatingActionButton bt_menu;

    private MapModel mapModel;

    private MapView mapView;
    private Snackbar snackbar;
    /**
     * Decides whether the dialogs of the caller are shown again or closed when a flash ends.
     */
    private volatile boolean reopenDialogs = false;


    /** ##################################################################
     *  UI ABLAUF
     * ######################################################################### */


    /**
     * Auf der Karte zu eingegebenen Elementen zoomen
     * @param geometry
     */
    public void zoomToGeometry(Geometry geometry) {
        // A null geometry leaves the map view unchanged.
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
        // 75 dp converted to pixels for the current display density. For example, density 2.0
        // gives 150 px. This strip is cut off the bottom of the captured map.
        float bottomBlack = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  75, getActivity().getResources().getDisplayMetrics());
        final ElementPrintDialog elementPrintDialog = dialog;
        //Highlighten oder nicht
        if(flash) {
            // With flash the element is shown on the highlight layer. Otherwise that layer is
            // hidden so an earlier highlight does not appear in the shot.
            mapModel.getHighlightLayer().setElement(element);
        }else {
            mapModel.getHighlightLayer().hideLayer();
        }

        //Zum Element zoomen
        if(zoomTo) {
            // A null geometry is ignored by zoomToGeometry, and the view stays where it is.
            zoomToGeometry(element.getVectorElement().getGeometry());
        }

        //Map Rendern
        final float offsetMarginBottom= bottomBlack;
        RendererCaptureListener listener = new RendererCaptureListener() {
            @Override
            public void onMapRendered(final Bitmap bitmap) {
                // The dialog's view is updated through runOnUiThread, so it runs on the main
                // thread whichever thread delivers the capture.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the full width and cuts bottomBlack pixels from the height. For
                        // example, a 1080x1920 capture at density 2.0 loses 150 px and becomes
                        // 1080x1770. The float difference is cast to int, so a fractional pixel is
                        // dropped.
                        elementPrintDialog.setMap(bitmap.getSubBitmap(
                            0,
                            0,
                            (int) bitmap.getWidth(),
                            (int)(bitmap.getHeight()-offsetMarginBottom)), mapView);
                    }
                });
            }
        };
        // Highlight and zoom are set above, before the capture is requested, so the captured frame
        // is meant to show them.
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
        // The first shot always zooms to the element and highlights it, whatever flash is.
        getMapScreenShot(dialog, element, true, true);
    }


    /**
     * Set Button Visiblility
     */
    private void setButtonVisibility(boolean visibility) {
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
        // ztwkt is consumed once. Null means nothing is pending. An empty string means the feature
        // has no geometry. Edit mode blocks the display. In every non-null case the value is
        // cleared afterwards.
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
        // The buttons are hidden and the drawer is closed and locked so nothing else can be
        // started during the flash.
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
        // Without a calling dialog, or in selection mode, stop only reopens dialogs when selection
        // mode is active. The other branch always plans to reopen the dialogs of fm.
        if(fm == null || mapModel.isSelectionMode()){
            snackbar = Snackbar
                    .make(getView(), stopFlashText, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.b_stop, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // reopenDialogs is read by the animation handler when the flash ends.
                            // It is volatile because the snackbar action and the handler both
                            // write it.
                            reopenDialogs = mapModel.isSelectionMode();
                            flashLayer.stopAnimation();
                            flashLayer.setVisible(false);
                            snackbar = null;

                            lockDrawer(false);
                            setButtonVisibility(true);
                            // In selection mode the dialogs hidden for the flash are brought back
                            // via hideShowAllDialogs(false).
                            if(mapModel.isSelectionMode()){
                                hideShowAllDialogs(false);
                            }
                        }
                    });
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
            snackbar.show();
        }else {
            // In this branch the dialogs of fm come back when the animation ends. Pressing stop
            // sets the flag to false, so they are closed instead and the user stays on the map.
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
            // Stretches the snackbar to at least the width of the map view.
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

                    loading = false;

                    // With a calling dialog, the snackbar is removed and fm either restores its
                    // dialogs or closes them, depending on reopenDialogs. Without one, only the
                    // snackbar is removed.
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
        // Only layers of type "WMS" that already have a map layer are touched. Their map layer is
        // treated as a RasterTileLayer. Clearing the cache and notifying the data source forces
        // the tiles to be fetched again before the redraw.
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
        // Panning by a zero vector with zero duration leaves the view where it is but makes the
        // map redraw.
        mapView.pan(new MapVec(0,0),0);
    }

    /**
     * Gibt die Sichtbare Grenze der Karte aus
     * @return MapBounds | Grenzen der MapView
     */
    public MapBounds getCurrentMapBounds() {
        // The bounds are spanned by the map positions of the top-left and bottom-right screen
        // corners.
        MapBounds mb = new MapBounds(
                mapView.screenToMap(new ScreenPos(0,0)),
                mapView.screenToMap(new ScreenPos(mapView.getWidth(),mapView.getHeight()))
        );
        return mb;
    }


    @Override
    public void onFilterChanged(String cause) {
        // First the filter button color is updated, then the J2M layers are rebuilt, then the map
        // is redrawn so the change becomes visible.
        toggleFilterIndicator();
        //Anzeige der geänderten Elemente
        mapModel.refreshJ2MLayers();
        refreshMap();
    }

    @Override
    public void onSyncFinished() {
        mapModel.checkJobTask();
    }

    /***********************************************************************************************
     *                                                                                             *
     *          -> MENÜS    *
     *                                                                                             *
     ***********************************************************************************************/


    private void toggleFilterIndicator() {
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_circle_new).getConstantState().newDrawable();

        // Accent color when any J2M filter is active, green when none is.
        if(mapModel.hasJ2MFilter()){
            drawable.setColor(ResourceHelper.getInstance().colorAccent);
            bt_filter.setImageDrawable(drawable);
        }else{
            drawable.setColor(Color.GREEN); //Farbe wenn kein Filter aktiv ist
            bt_filter.setImageDrawable(drawable);
        }

    }

    /**
     * Aktiviert oder deaktiviert einen Menüeintrag und färbt Icon und Titel entsprechend ein.
     * @param searchButton MenuItem
     * @param enable boolean
     */
    protected void toggleEditMenuEnabled(MenuItem searchButton, boolean enable) {
        // A disabled item gets a gray icon tint and a gray title, an enabled one the primary
        // color. The title is rebuilt from its plain text, so earlier spans on it are dropped.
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

    private void setMenuItemTexctColor(MenuItem item, int res){
        SpannableString s = new SpannableString(item.getTitle());
        // The color span covers the whole title, from 0 to its length.
        s.setSpan(new ForegroundColorSpan(getActivity().getColor(res)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(s);
    }

    /**
     * Menü zum Anlegen neuer Features öffnen
     */
    private void openCreateFeatureDialog(){
        ResourceHelper rh = ResourceHelper.getInstance();

        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy), bt_new_feature);
        Menu menu = popup.getMenu();
        MenuItem m;

        // The first item is a bold heading in the accent color. It is disabled so it cannot be
        // clicked.
        JSpanBuilder spanBuilder = new JSpanBuilder().append(getString(R.string.m_create_feature),new ForegroundColorSpan(rh.colorAccent), new StyleSpan(Typeface.BOLD));
        menu.add(spanBuilder.build());
        menu.getItem(0).setEnabled(false); //Deactivate title

        // Job2Map entries depend on workspace state. A job can be created only while no job is
        // open, and a task only while a job is open but no task is. With both open, neither entry
        // is shown.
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

        // One entry per vector layer. The lambda captures the layer of its own iteration.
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
        ResourceHelper rh = ResourceHelper.getInstance();

        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy),bt_filter);
        popup.setGravity(Gravity.END);
        popup.inflate(R.menu.menu_filter);
        Menu menu = popup.getMenu();
        MenuItem m;

        // Set when any filter is active. Each active filter has its title shown in the accent
        // color, and the "disable filter" entry is only made visible if at least one filter is
        // active.
        boolean filterset = false;
        JSpanBuilder spanBuilder = new JSpanBuilder().append(getString(R.string.m_filter),new ForegroundColorSpan(rh.colorAccent), new StyleSpan(Typeface.BOLD));
        menu.add(spanBuilder.build());
        menu.getItem(0).setEnabled(false); //Deactivate title


        if(JWorkspace.getInstance().useJob2Map()){
            // The task filter is offered only while no task is open, and the job filter only while
            // no job is open.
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

        if(filterset) {
            m = menu.findItem(R.id.action_disable_filter);
            // Resets every filter group. Job and task filters are reset only with Job2Map, and the
            // counter filters only when the water module is present. onFilterChanged then recolors
            // the button and redraws the layers.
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

        // The OK button has no listener, so it only closes the dialog. Bookmarks are added through
        // the add menu of the name field.
        adb.setPositiveButton(R.string.b_ok, null);
        AlertDialog alertDialog = adb.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The add action is attached once the dialog is shown. It uses the dialog instance
                // to dismiss after a successful add.
                et_bookmark.inflateRightMenu(MapFragment.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                    @Override
                    public void onClick(View v, MenuItem item) {
                        // An empty name only shows a toast, and the dialog stays open.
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

}
