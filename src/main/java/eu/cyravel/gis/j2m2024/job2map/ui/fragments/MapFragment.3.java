package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.core.Variant;
import com.carto.datasources.GeoJSONVectorTileDataSource;
import com.carto.layers.VectorTileLayer;
import com.carto.projections.EPSG3857;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.ui.MapView;
import com.carto.vectorelements.VectorElement;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.WebViewDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen.BruckTrassenInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCompassView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JScaleBarView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GpsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MapFragment extends JFragment implements OnJComponentListener {
    private DrawerLayout drawerLayout;

    private MapModel mapModel;

    private boolean firstLoad = true;

    private MapView mapView;
    private JMapEventListener jMapEventListener;
    private JCompassView compassView;
    private JScaleBarView scaleBarView;

    private FloatingActionButton bt_baslayers;
    private FloatingActionButton bt_layers;

    private ImageView iv_location;

    private LinearLayout ll_location;
    private TextView tv_location;

    private void initObservers() {
        // The observers are registered only while the model's firstLoad flag is set, so returning
        // to this fragment does not add them twice. They are bound to this fragment's lifecycle.
        if (mapModel.firstLoad.get()) {
            //model
            mapModel.greetingMessage.observe(this, new Observer<>() {
                @Override
                public void onChanged(String s) {
                    if (s != null) {
                        ((TextView) drawerLayout.findViewById(R.id.tv_name_drawer)).setText(s);
                        // Resetting to null makes this a one-shot event. LiveData hands its latest
                        // value to every new observer, and without the reset the name would be set
                        // again.
                        mapModel.greetingMessage.setValue(null);
                    }
                }
            });

            mapModel.onModelLayerAdded.observe(this, new Observer<>() {
                @Override
                public void onChanged(List<JMapLayer> newLayers) {
                    if (newLayers != null) {
                        for (JMapLayer newLayer : newLayers) {
                            newLayer.getMapLayer().setVisible(true);
                            // New layers go in at three from the end, which keeps the edit,
                            // measure and highlight layers on top and puts the new layer just
                            // above the flash layer, since setupMapLayers appends those four last.
                            // Each insert lands right before the edit layer, so several new layers
                            // keep their list order. This needs at least three layers already
                            // present, or the index turns negative.
                            mapView.getLayers().insert(mapView.getLayers().count() - 3, newLayer.getMapLayer());
                        }
                        // Cleared so the same layers are not inserted a second time when the value
                        // is delivered again.
                        mapModel.onModelLayerAdded.setValue(null);
                    }
                }
            });

            mapModel.jobTaskReloadingFinished.observe(this, new Observer<>() {
                @Override
                public void onChanged(Boolean finished) {
                    if (finished) {
                        updateJobView();
                        createDrawerMenu();
                        List<Fragment> fragmentList = fragmentManager.getFragments();
                        // Walks the fragment list from its end, so the most recently added
                        // fragments hear onSyncFinished first.
                        ListIterator<Fragment> fragmentListIterator = fragmentList.listIterator(fragmentList.size());
                        while (fragmentListIterator.hasPrevious()) {
                            Fragment fragment = fragmentListIterator.previous();
                            if (fragment instanceof OnJComponentListener) {
                                ((OnJComponentListener) fragment).onSyncFinished();
                            }
                        }
                        // Set back to false so that a later redelivery of the value does not
                        // rebuild the drawer again.
                        mapModel.jobTaskReloadingFinished.setValue(false);
                    }
                }
            });

            mapModel.toastMessage.observe(this, pair -> {
                if (pair != null) {
                    JToast.showToast(pair.first, false);
                    // The second value of the pair decides whether the toast also ends the loading
                    // indicator.
                    if (pair.second) {
                        showLoading(false);
                    }
                    mapModel.toastMessage.setValue(null);
                }
            });

            mapModel.loadingFinished.observe(this, new Observer<>() {
                @Override
                public void onChanged(Boolean finished) {
                    if (finished) {
                        setupBaseLayers();
                        setupMapLayers();

                        // On the first start with Job2Map active, the last open job and task are
                        // reopened. The loading indicator stays up until jobTaskLoadingFinished
                        // hides it. Otherwise the drawer and job view are built right away and
                        // loading ends here.
                        if (mapModel.isFirstStart() && JWorkspace.getInstance().useJob2Map()) {
                            String jobUuid = JWorkspace.getInstance().getLastOpenJobUuid();
                            String taskUuid = JWorkspace.getInstance().getLastOpenTaskUuid();

                            // The stored UUIDs may hold the literal text "null", which is turned
                            // into a real null before opening. Both getters must return non-null
                            // strings here, or equals throws.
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
                            flashZTGeom();
                        }

                        mapModel.firstLoadFinished();
                        showHideActionMenu(true);
                        // Reset so the layer setup above runs once per load. Running it twice
                        // would add every layer again.
                        mapModel.loadingFinished.setValue(false);
                    }
                }
            });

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
                        // fromWgs84 takes longitude as x and latitude as y.
                        MapPos mapPos = new EPSG3857().fromWgs84(new MapPos(geoListenerManager.getLocation().getLongitude(), geoListenerManager.getLocation().getLatitude()));
                        mapModel.setLocation(mapPos);
                        mapModel.showHideLocationLayer(true);

                        Location location = geoListenerManager.getLocation();
                        float accuracy = location.getAccuracy();

                        // getAccuracy is in metres. From 100 m up it is shown in kilometres, so
                        // 250 becomes "+/- 0.25 km " and 42.5 becomes "+/- 42.50 m ".
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        if (accuracy >= 100) {
                            tv_location.setText("+/- " + String.format("%.2f", accuracy / 1000) + " km ");
                        } else {
                            tv_location.setText("+/- " + String.format("%.2f", accuracy) + " m ");
                        }
                        ll_location.setVisibility(View.VISIBLE);
                        // The map follows the position only while the location button is selected
                        // and no edit is in progress.
                        if (iv_location.isSelected() && !mapModel.isEditMode()) {
                            mapPos = new EPSG3857().fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
                            ScreenPos screenPos = mapView.mapToScreen(mapPos);
                            screenPos = new ScreenPos(screenPos.getX(), screenPos.getY());
                            mapPos = mapView.screenToMap(screenPos);
                            mapView.setFocusPos(mapPos, 0);
                        }
                    } else {
                        // With the listener disabled, the accuracy label and the location layer
                        // are both hidden.
                        ll_location.setVisibility(View.GONE);
                        mapModel.showHideLocationLayer(false);
                    }
                }
            });

            mapModel.wmsVectorResultList.observe(this, new Observer<>() {
                @Override
                public void onChanged(ArrayList<JVectorElement> jVectorElementArrayList) {
                    if (jVectorElementArrayList != null) {
                        showLoading(false);
                        // Of the result branches, only the empty one clears the value. The module
                        // branches keep the loading indicator up because a further query follows.
                        if (jVectorElementArrayList.isEmpty()) {
                            JToast.showToast(R.string.t_no_features_found, false);
                            mapModel.wmsVectorResultList.setValue(null);
                        } else if (jVectorElementArrayList.size() == 1) {
                            // Only the layer of the single element is checked. The prefix picks
                            // the module query, and the Wolfsberg prefix is tested first.
                            if (jVectorElementArrayList.get(0).getJMapLayer().getUuid().startsWith("MODULE_WOLFSBERG_")) {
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

            mapModel.wmsFeatureInfoResult.observe(this, new Observer<>() {
                @Override
                public void onChanged(Pair<JMapLayer, JResult> resultPair) {
                    if (resultPair != null) {
                        showLoading(false);
                        // Expects resultPair.second to be non-null whenever the pair is set.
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

            mapModel.k5QueryResult.observe(this, new Observer<>() {
                @Override
                public void onChanged(JResult jResult) {
                    if (jResult != null) {
                        showLoading(false);
                        if (jResult.isError()) {
                            JToast.showToast(jResult.getFullErrorMessage(), false);
                        } else {
                            String k5IDUuid = jResult.getSubString();
                            // The suffix of the sub string picks a list or a single-item dialog.
                            // Any other suffix shows nothing, but the value is still cleared
                            // below.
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
                            // HTTP 204 (No Content) counts as an empty result, so the user sees
                            // "no features found" rather than an error text.
                            if (jResult.getResponseCode() == 204) {
                                errorMessage = getString(R.string.t_no_features_found);
                            } else {
                                errorMessage = jResult.getFullErrorMessage();
                            }
                            JToast.showToast(errorMessage, false);
                        } else {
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

            mapModel.firstLoadFinished();

            // When a result arrives under "ENEDITMODE", edit mode ends if it is active, and the
            // dialogs are shown again in every case.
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

    public void openJobTask(String jobUuid, String taskUuid) {
        // Loading is shown before activation starts. The jobTaskLoadingFinished observer hides it
        // and rebuilds the drawer.
        showLoading(true);
        mapModel.activateJobTask(jobUuid, taskUuid);
        drawerLayout.closeDrawers();
    }

    private void setMapConfigurations() {
        JMapSettings jMapSettings = JMapSettings.getInstance();

        jMapEventListener = new JMapEventListener();
        scaleBarView.setMeasurementUnit(jMapSettings.getScalebarUnit());
        scaleBarView.setColor(jMapSettings.getScalebarColor(), 255);
        scaleBarView.notifyScaleBar();

        mapView.setMapEventListener(jMapEventListener);
        // Up to four threads load map tiles in parallel.
        mapView.getOptions().setTileThreadPoolSize(4);
        // A duration of 0 restores the last zoom, position, rotation and tilt at once, without
        // animation.
        mapView.setZoom(jMapSettings.getLastZoomLevel(), 0);
        mapView.setFocusPos(jMapSettings.getLastMapPosition(), 0);

        if (jMapSettings.useRotation()) {
            mapView.setMapRotation(jMapSettings.getLastMapRotation(), 0);
        } else {
            // With rotation off, the compass would always point the same way, so it is hidden.
            mapView.getOptions().setRotatable(false);
            compassView.setVisibility(View.GONE);
        }
        if (jMapSettings.useTilt()) {
            mapView.setTilt(jMapSettings.getLastMapTilt(), 0);
        } else {
            // Pinning the tilt range to 90..90 keeps the map in a straight top-down view, so a
            // tilt gesture has no effect.
            mapView.getOptions().setTiltRange(new MapRange(90, 90));
        }
    }

    private void setupBaseLayers() {

        bt_baslayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMapLayer activeBaseMapLayer = mapModel.getLastBaseMapLayer();
                Context wrapper = new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle);
                PopupMenu popup = new PopupMenu(wrapper, bt_baslayers);
                popup.setGravity(Gravity.END);
                popup.getMenu().add(new JSpanBuilder().append(getString(R.string.d_t_base_layers), new ForegroundColorSpan(ResourceHelper.getInstance().colorAccent), new StyleSpan(Typeface.BOLD)).build());
                // The first item is the header, disabled so it cannot be chosen.
                popup.getMenu().getItem(0).setEnabled(false);
                MenuItem menuItem;
                for (JMapLayer mapLayer : mapModel.getBaseLayerList()) {
                    // The active base layer is matched by identity, not equals, and is shown in
                    // bold. Tapping it opens the opacity dialog, except for the layer whose UUID
                    // is "emptybaselayer".
                    if (mapLayer == activeBaseMapLayer) {
                        menuItem = popup.getMenu().add(new JSpanBuilder().append(mapLayer.getLayerName(), new StyleSpan(Typeface.BOLD)).build());
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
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
                                // Choosing another base layer replaces slot 0 in place, so the
                                // layers above it keep their order.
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
                // Long presses are ignored during edit mode. Returning true still consumes the
                // press, so no normal click follows.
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

        // The base layer always lives at index 0, under every other layer. loadingFinished calls
        // this before setupMapLayers, so the data layers are appended above it.
        mapView.getLayers().set(0, mapModel.getBaseLayer(mapModel.getLastBaseMapLayer()));
    }

    private void setupMapLayers() {
        for (JMapLayer mapLayer : mapModel.getMapLayerList()) {
            if (mapLayer.getMapLayer() != null) {
                // A layer with a geometry type is added as a vector layer. WFS layers get labels,
                // and a visible LOC layer starts GPS when GPS is available. Layers without a
                // geometry type are added only if they are raster WMS or WMTS. Every other layer,
                // and any without a map layer, is skipped.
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
        // These four are appended after every data layer so they draw above them. The insert at
        // count() - 3 in the layer-added observer depends on edit, measure and highlight staying
        // the last three.
        mapView.getLayers().add(mapModel.getEditLayer());
        mapView.getLayers().add(mapModel.getMeasureLayer());
        mapView.getLayers().add(mapModel.getHighlightLayer());

        bt_layers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayerTreeDialog().show(fragmentManager, LayerTreeDialog.class.getName());
            }
        });

        bt_layers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // As with the base layer button, long presses are consumed but do nothing during
                // edit mode.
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

    private void lockDrawer(boolean loading) {
        // The flag is stored for the rest of the fragment. While loading, the drawer is closed and
        // locked shut so navigation cannot start during a load.
        this.loading = loading;
        if (loading) {
            drawerLayout.closeDrawers();
        }
        drawerLayout.setDrawerLockMode(loading ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void zoomToLocation(Location location, boolean zoomIn) {

        MapPos mapPos = new EPSG3857().fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));

        mapView.setFocusPos(mapPos, 0);
        // As in zoomToBounds, zoomIn only brings the zoom up to the point zoom level and never
        // zooms out.
        if (zoomIn && mapView.getZoom() < JMapSettings.getInstance().getPointZoomLevel()) {
            mapView.setZoom(JMapSettings.getInstance().getPointZoomLevel(), 0);
        }
        ScreenPos screenPos = mapView.mapToScreen(mapPos);
        screenPos = new ScreenPos(screenPos.getX(), screenPos.getY());
        mapPos = mapView.screenToMap(screenPos);
        mapView.setFocusPos(mapPos, 0);
    }

    public void zoomToSelectedEditGeometry() {
        // Does nothing when no geometry of the edit element is selected.
        if (mapModel.getEditElement().getSelectedGeometry() != null) {
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    private void zoomToBounds(MapBounds mapBounds) {
        // Bounds under 2 map units wide and high, such as a single point with delta 0, are treated
        // as a point. The map centres on it and zooms in to the point zoom level. Anything larger
        // is fitted with padding instead.
        if (mapBounds.getDelta().getX() < 2 && mapBounds.getDelta().getY() < 2) {

            mapView.setFocusPos(mapBounds.getCenter(), 0);
            // The zoom is only ever raised to the point zoom level, never lowered, so a closer
            // view the user already has is kept.
            if (mapView.getZoom() < JMapSettings.getInstance().getPointZoomLevel()) {
                mapView.setZoom(JMapSettings.getInstance().getPointZoomLevel(), 0);
            }
            ScreenPos screenPos = mapView.mapToScreen(mapView.getFocusPos());
            screenPos = new ScreenPos(screenPos.getX(), screenPos.getY());
            MapPos mapPos = mapView.screenToMap(screenPos);

            mapView.setFocusPos(mapPos, 0);
        } else {
            // 20 dp of padding on every side, which is 60 px at a display density of 3. The bottom
            // edge comes from the height of content_view, not from the map view's height.
            final float mapPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());

            ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(mapPadding, mapPadding),
                    new ScreenPos(mapView.getWidth() - mapPadding, getView().findViewById(R.id.content_view).getHeight() - mapPadding));

            mapView.moveToFitBounds(mapBounds, screenBounds, false, 0);
        }
    }
}
