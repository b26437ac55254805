/*
 * Fetches WMTS tiles over HTTP, using the layer's zoom range and its URL as the tile URL template,
 * with request headers fixed at construction.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources;

import com.carto.core.StringMap;
import com.carto.datasources.HTTPTileDataSource;

import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;

public class  JWmtsTileDatasource extends HTTPTileDataSource{
    public JWmtsTileDatasource(JMapLayer jmapLayer) {
        super(jmapLayer.getMinZoom(), jmapLayer.getMaxZoom(), jmapLayer.getUrl());
        String authValue = "";
        // Auth mode j or c takes the string from JAuthManager, and f builds it from username and
        // password; any other mode leaves it empty.
        String mode = jmapLayer.getAuthMode();
        if (mode.equalsIgnoreCase("j") || mode.equalsIgnoreCase("c")) {
            authValue = JAuthManager.getInstance().getAuthString(jmapLayer.getAuthCfg());
        } else if (mode.equalsIgnoreCase("f")) {
            authValue = JNetworkHelper.getAuthenticationString(jmapLayer.getUsername(), jmapLayer.getPassword());
        }
        // The header map is installed in every case, because User-Agent is sent even when there is
        // no Authorization value.
        StringMap headers = new StringMap();
        if (!authValue.isEmpty()){
            headers.set("Authorization", authValue);
        }
        headers.set("User-Agent", "eu.cyravel.gis.j2m2021.job2map");
        this.setHTTPHeaders(headers);
    }
}
