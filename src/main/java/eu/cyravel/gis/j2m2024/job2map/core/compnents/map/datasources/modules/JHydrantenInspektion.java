/*
 * Provides a local vector data source in EPSG:3857 for a hydrant module; the constructor passes
 * only the projection to LocalVectorDataSource and keeps nothing from the module element.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.modules;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.datasources.components.VectorData;
import com.carto.projections.EPSG3857;
import com.carto.renderers.components.CullState;

import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;

public class JHydrantenInspektion extends LocalVectorDataSource {
    private String hydrantenId;
    private JMapLayer hydrantLayer;
    private JMapLayer inspectionLayer;
    private JMapLayer measureLayer;

    public JHydrantenInspektion(JModuleElement moduleElement) {
        super(new EPSG3857());
    }

    public void setHydrantenId(String id) {
    }

    public void getAllInspektions(String id) {
    }

    public void getSingleInspektion() {
    }

    /**
     * Returns whatever elements LocalVectorDataSource itself holds for the given cull state.
     */
    @Override
    public VectorData loadElements(CullState state) {
        return super.loadElements(state);
    }
}
