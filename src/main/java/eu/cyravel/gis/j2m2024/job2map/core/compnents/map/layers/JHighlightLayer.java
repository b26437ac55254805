/*
 * Keeps at most one highlighted element on the map: setElement clears the local data source, adds
 * a highlight version of the given element and shows the layer, while hideLayer clears the source
 * and hides the layer.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

public class JHighlightLayer extends VectorLayer {

    private LocalVectorDataSource dataSource;

    public JHighlightLayer() {
        super(new LocalVectorDataSource(new EPSG3857()));
        // Kept as the concrete type so that clear and add can be called without a cast each time.
        this.dataSource = (LocalVectorDataSource) getDataSource();
    }

    public void setElement(JVectorElement element) {
        dataSource.clear();
        dataSource.add(GeometryHelper.getHighlightElement(element.getVectorElement()));
        setVisible(true);
    }

    public void hideLayer() {
        dataSource.clear();
        this.setVisible(false);
    }

}
