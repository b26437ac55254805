package eu.cyravel.gis.j2m2024.job2map.ui.fragments;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.MapView;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JEditConfig;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

/**
 * Map screen that switches into one edit mode per object kind: point, task, job, layer feature or
 * WZT. Each mode rebuilds the edit toolbar menu and installs fresh listeners on the edit layer and
 * the map.
 */
public class MapFragment extends JFragment  implements OnJComponentListener {

    // MAP
    private MapView mapView;
    private MapModel mapModel;

    // VIEW
    private Toolbar editToolbar;
    private ActionMenuView editActionMenu;
    private MenuItem addGeometryHole;
    private MenuItem removeGeometryHole;

    /**
     * Makes the clicked element the edit layer's selection. Returning true marks the click as
     * handled.
     */
    private class JVectorElementSelectListener extends VectorElementEventListener {
        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
            mapModel.getEditLayer().setSelectedVectorElement(clickInfo.getVectorElement());
            return true;
        }
    }

    /**
     * Point edit mode: one image marker placed at the map focus position.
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
        // Clearing first keeps items from an earlier edit mode from piling up, since inflate adds
        // to the menu.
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
                // A point cannot be finished without its marker, so done follows delete. Add
                // re-enables it.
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

        // Editing an element that already has geometry allows delete and done but not add.
        boolean geometryNotNull = mapModel.getEditElement().hasGeometry();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        toggleEditMenuEnabled(doneMenuItem, geometryNotNull);

        editToolbar.setVisibility(View.VISIBLE);

        // Existing points skip map editing and open the dialog. A new point that already has
        // geometry gets zoomed to.
        if(!mapModel.getEditElement().isNew()) {
            openPointEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Task edit mode: at most one image marker.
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
        // Task mode keeps done enabled from the start, and add and delete never touch it, so a
        // task can be finished without any geometry.
        toggleEditMenuEnabled(doneMenuItem, true);

        editToolbar.setVisibility(View.VISIBLE);

        if(!mapModel.getEditElement().isNew()) {
            openTaskEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Job edit mode: a marker, then optionally one polygon.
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
                // In job mode the first add always places an image marker and the second adds a
                // view-sized polygon, so a job holds at most two geometries: the marker at index 0
                // and the polygon at index 1.
                final long geometryCount = mapModel.getEditElement().getGeometryCount();
                if(geometryCount == 0) {
                    mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                    toggleEditMenuEnabled(removeGeometryMenuItem, true);
                    toggleEditMenuEnabled(doneMenuItem, true);
                } else if(geometryCount == 1) {
                    Polygon polyon = GeometryHelper.getPolygon(mapView, mapModel.getEditElement().getEditStyle(), getActivity(), 0);
                    PolygonGeometry polyonGeometry = polyon.getGeometry();

                    // A polygon built from the current view is rejected when the text form of its
                    // bounds contains "inf". The click is still reported as handled, and nothing
                    // is added or toggled.
                    if(polyonGeometry.getBounds().toString().contains("inf")){
                        JToast.showToast(R.string.t_geometry_out_of_bounds, false);
                        return true;
                    }

                    mapModel.getEditElement().addVectorElement(polyon);
                    toggleEditMenuEnabled(addGeometryMenuItem, false);
                }
                return true;
            } else if (id == R.id.action_delete_geometry) {
                // Deletion removes the newest geometry. With two it drops the polygon at index 1
                // and adding is allowed again; with one it drops the marker and also disables
                // done.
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
        // Add stays enabled while fewer than two geometries exist, matching the
        // marker-then-polygon limit of the click handler.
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
        // Same as the three-argument form with no edit transaction.
        startFeatureCreationMode(element, mapLayer, null);
    }

    /**
     * Edit mode driven by the layer's geometry type. Polygon layers also get hole editing.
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
        // Any type starting with "multi" in any case counts as multi. For example,
        // "MultiLineString" gives true and "LineString" gives false.
        editConfig.setMulti(mapLayer.getGeometryType().toLowerCase().startsWith("multi"));

        // set Menu
        final Menu menu = editActionMenu.getMenu();
        menu.clear();

        // Both "Polygon" and "MultiPolygon" contain "polygon". Only then are the hole items
        // inflated and the hole fields assigned, so every later use of them is guarded by
        // isPolygon.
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
                    // Matching is exact and case-sensitive. A type string not listed here adds no
                    // element, but the menu toggles after the switch still run.
                    switch (editConfig.getGeometryType()) {
                        case "Point":
                        case "MultiPoint":
                            mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                            break;
                        case "Polygon":
                        case "MultiPolygon":
                            Polygon polyon = GeometryHelper.getPolygon(mapView, mapModel.getEditElement().getEditStyle(), getActivity(), 0);
                            PolygonGeometry polyonGeometry = polyon.getGeometry();

                            if( ! GeometryHelper.isGeomValid(getCurrentMapBounds(), polyonGeometry)){
                                JToast.showToast(R.string.t_geometry_out_of_bounds, false);
                                // Returns before any menu toggle, so an out-of-bounds polygon
                                // leaves the edit element and the menu unchanged.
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

                    // A single-geometry layer allows one add. Multi layers keep add enabled for
                    // further parts.
                    if(! editConfig.isMulti()){
                        toggleEditMenuEnabled(addGeometryMenuItem, false);
                    }
                    toggleEditMenuEnabled(removeGeometryMenuItem, true);
                    toggleEditMenuEnabled(doneMenuItem, true);
                    return true;
                case R.id.action_add_hole:
                    // The edit element is marked changed before the hole is added. The cast
                    // requires the selected vector element to be a polygon.
                    mapModel.getEditElement().setGeometryChanged();
                    GeometryHelper.addHole((Polygon) mapModel.getEditLayer().getSelectedVectorElement());
                    toggleEditMenuEnabled(removeGeometryHole, true);
                    break;
                case R.id.action_delete_geometry:
                    mapModel.getEditElement().removeVectorElement();
                    toggleEditMenuEnabled(removeGeometryMenuItem, false);
                    toggleEditMenuEnabled(addGeometryMenuItem, true);
                    // Done is disabled only when all three hold: a geometry is required, none is
                    // left, and the layer demands a geometry.
                    if (mapModel.getEditElement().isGeometryRequired() && mapModel.getEditElement().getGeometryCount() == 0 && mapModel.getEditElement().getMapLayer().geometryNotNull()) {
                        toggleEditMenuEnabled(doneMenuItem, false);
                    }

                    // After a delete there is no selection to hang holes on, so both hole items
                    // are switched off.
                    if(editConfig.isPolygon()) {
                        toggleEditMenuEnabled(addGeometryHole, false);
                        toggleEditMenuEnabled(removeGeometryHole, false);
                    }

                    return true;
                case R.id.action_remove_hole:
                    final Polygon element = (Polygon) mapModel.getEditLayer().getSelectedVectorElement();
                    // On a polygon without holes this does nothing, and the geometry is not marked
                    // changed.
                    if (element.getHoles().size() > 0){
                        mapModel.getEditElement().setGeometryChanged();

                        // copy all holes except the last one
                        MapPosVectorVector mapPosVectorHoles = new MapPosVectorVector();
                        // Rebuilds the hole list without its last entry, so holes are removed
                        // newest first. For example, 3 holes copies indices 0 and 1, leaving 2;
                        // with 1 hole the loop copies nothing and the polygon ends with none.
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

        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener(
                new JElementSelectionCallback() {
                    @Override
                    public void onSelectionChanged(VectorElement element) {
                        // Menu items are changed only inside runOnUiThread, both here and in the
                        // deselect callback below.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MapFragment.this.toggleEditMenuEnabled(removeGeometryMenuItem, true);

                                if(editConfig.isPolygon() ) {
                                    MapFragment.this.toggleEditMenuEnabled(addGeometryHole, true);

                                    // With a null element, remove-hole keeps its previous state;
                                    // only add-hole and delete are enabled.
                                    if (element != null) {
                                        // The cast requires the selected element's geometry to be
                                        // a PolygonGeometry. This code runs only in polygon mode.
                                        PolygonGeometry polygonGeometry = (PolygonGeometry) element.getGeometry();

                                        // set item enabled if geometry has at least one hole
                                        MapFragment.this.toggleEditMenuEnabled(removeGeometryHole, (polygonGeometry.getHoles().size() > 0));
                                    }
                                }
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

                        if(editConfig.isPolygon() ) {
                            MapFragment.this.toggleEditMenuEnabled(addGeometryHole, false);
                            MapFragment.this.toggleEditMenuEnabled(removeGeometryHole, false);
                        }
                    }
                });
            }
        }));

        // The edit element is created only after the menu and listeners exist, and the initial
        // menu state below is read from it, so this must stay before those toggles.
        mapModel.createEditElement(feature, mapLayer, editTransaction);

        boolean geometryNotNull = mapModel.getEditElement().hasGeometry();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        // Done starts enabled in feature mode even without geometry. Whether it gets disabled
        // later depends on the delete rule above.
        toggleEditMenuEnabled(doneMenuItem, true);

        editToolbar.setVisibility(View.VISIBLE);

        // Existing elements go straight to the attribute dialog. New ones with geometry are zoomed
        // to instead.
        if(!mapModel.getEditElement().isNew() || mapModel.getEditElement().getMapLayer().getGeometryType().isEmpty()) {
            openElementEditDialog();
        }else if(geometryNotNull){
            zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
        }
    }

    /**
     * Edit mode for a single WZT point, prefilled from the "geom_neu" entry when present.
     */
    public synchronized void startWZTCreationMode(final StringVariantMap wztMap) {
        // The map is stored before anything else. An empty "geom_neu" value leaves wztFeature
        // null, and that null is what createEditElement receives below.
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
        // WZT editing always works on a single point, so add is disabled after the first marker.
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
                    // Same done rule as feature mode: disabled only when a geometry is required,
                    // none remains, and the layer demands one.
                    if (mapModel.getEditElement().isGeometryRequired() && mapModel.getEditElement().getGeometryCount() == 0 && mapModel.getEditElement().getMapLayer().geometryNotNull()) {
                        toggleEditMenuEnabled(doneMenuItem, false);
                    }

                    return true;
                case R.id.action_done:
                    // Unlike the other modes, done opens no dialog. It writes the geometry back,
                    // calls hideShowAllDialogs(false) and ends edit mode here.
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
                                // WZT has no hole items, so selection only affects delete.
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

        mapModel.createEditElement(wztFeature, mapModel.getMapLayer("MODULE_WOLFSBERG_ZAEHLERTAUSCH"));

        // The initial state comes from the "geom_neu" string, not from the edit element.
        boolean geometryNotNull = !geometry.isEmpty();

        toggleEditMenuEnabled(removeGeometryMenuItem, geometryNotNull);
        toggleEditMenuEnabled(addGeometryMenuItem, !geometryNotNull);
        toggleEditMenuEnabled(doneMenuItem, true);

        editToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the select and deselect listeners hand the affected element back so each mode can
     * update its own menu items. The element may be null.
     */
    private interface JElementSelectionCallback {
        void onSelectionChanged(VectorElement selectedElement);
    }
}
