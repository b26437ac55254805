package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import android.app.Activity;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.LineGeometry;
import com.carto.layers.EditableVectorLayer;
import com.carto.projections.EPSG4326;
import com.carto.ui.MapView;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a temporary Layer (with temporary data source) used while the user measures
 * and cleared after the measure has finished
 * The length of a line can be measured using this layer
 */

public class JMeasureLayer extends EditableVectorLayer {

    /**
     * Each entry is a snapshot of the line; the first one is the starting line from
     * startLineMeasure.
     */
    private List<String> wktList = new ArrayList<>();       // Stores previous geometries to recover the line after the last element has been removed
    private LocalVectorDataSource dataSource;               // The Layer's DataSource
    private JStyle jStyle = new JStyle();                   // The Layer's Style

    /** Constructor of the measure layer
     * - create a new data source
     * - load the layer (invisible by default)
     */
    public JMeasureLayer() {
        // The data source uses EPSG:4326 so it matches the WGS84 line built in startLineMeasure.
        super(new LocalVectorDataSource(new EPSG4326()));
        // The cast holds because the constructor passes a LocalVectorDataSource.
        dataSource = (LocalVectorDataSource) getDataSource();
        setVisible(false);
    }

    /** Starts measuring a new line using the map view
     * @param mapView The Map view
     * @param context Activity context
     * @param map_orientation Current map orientation
     * @param jMeasureEventListener The Listener for vector edit events of the measure
     */
    public void startLineMeasure(MapView mapView, Activity context, int map_orientation, MapFragment.JMeasureEventListener jMeasureEventListener){
        setVectorEditEventListener(jMeasureEventListener);
        // Clearing first keeps a single measured line in the data source.
        dataSource.clear();
        Line line = GeometryHelper.getWgs84Line(mapView, jStyle, context, map_orientation);
        // The starting geometry is recorded so resetLastElement can always fall back to it.
        wktList.add(GeometryHelper.getWktString(line, "LineString"));
        dataSource.add(line);
        setVisible(true);
        setSelectedVectorElement(line);         // Now the line can be edited
    }

    public void addNewElement(VectorElement element) {
        wktList.add(GeometryHelper.getWktString(element, "LineString"));
    }

    /** Restores the previous geometry and removes the last stored one
     */
    public void resetLastElement() {
        // At least two snapshots are needed; the first is never removed. Example: with [A, B, C],
        // B is restored and C dropped, leaving [A, B].
        if (wktList.size() > 1) {
            String wkt = wktList.get(wktList.size() - 2);
            dataSource.clear();
            LineGeometry lineGeometry = (LineGeometry) (GeometryHelper.getGeometryFromWkt(wkt));
            Line line = new Line(lineGeometry, jStyle.getLineStyle());
            dataSource.add(line);
            // The old line was cleared from the data source, so the restored line has to be
            // selected again to stay editable.
            setSelectedVectorElement(line);                 // Now the line can be edited
            // Delete last wkt in temp linestring list
            wktList.remove(wktList.size() - 1);
        }
    }

    public void endEditMode() {
        // Clearing the history and detaching the listener make the next startLineMeasure begin
        // with no old snapshots.
        wktList.clear();
        setVectorEditEventListener(null);
        dataSource.clear();
        setVisible(false);
    }

}
