/*
 * Serves map tiles by turning each requested tile into a WMS 1.1.1 GetMap URL, which
 * HTTPTileDataSource then fetches. The constructor copies the zoom range, URL, layer name, style
 * and filter from a JMapLayer and installs an Authorization header when an auth string is
 * available. For each tile, buildTileURL computes the tile's EPSG:3857 bounding box with
 * tileBounds. It appends that box to the common query from createBaseUri, plus optional ELEVATION
 * and TIME values read live from the layer. startAnimation runs a background thread that steps the
 * layer's TIME through a list and signals a Handler after each step, so tiles requested later
 * carry the new time.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources;

import android.net.Uri;
import android.os.Handler;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.core.StringMap;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.datasources.components.TileData;
import com.carto.layers.RasterTileLayer;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;

public class JWmsTileDatasource extends HTTPTileDataSource {
    private final String baseUrl;
    private final String layerName;
    /**
     * Read on every URL build, so changes to its query or to its on/off state apply to tiles
     * requested afterwards.
     */
    private final JFilter ecqlFilter;
    private final JMapLayer jMapLayer;
    /**
     * Not final: onStyleChanged and setStyle replace it, and the new value goes into the STYLES
     * parameter of the next tile URL built.
     */
    private String style;
    private final Projection projection;
    /**
     * Sent as WIDTH and HEIGHT and also used in tileBounds, whose scale uses a fixed 256, so both
     * must stay equal for a bbox to span exactly one tile.
     */
    private final int tileSize = 256;
    private Handler handler;

    /**
     * Re-reads the style name from the layer; call it after the layer's WMS style changes so that
     * new tiles use it.
     */
    public void onStyleChanged() {
        style = jMapLayer.getWmsStyle();
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Copies the layer's URL, style, layer name and filter once. It then picks the credential
     * source by auth mode, compared case-insensitively: j or c ask JAuthManager with the layer's
     * auth config, f builds the string from username and password, and any other mode sends no
     * credentials.
     */
    public JWmsTileDatasource(JMapLayer jLayer) {
        super(jLayer.getMinZoom(), jLayer.getMaxZoom(), jLayer.getUrl());
        this.projection = new EPSG3857();
        this.baseUrl = jLayer.getUrl();
        this.style = jLayer.getWmsStyle();
        this.layerName = jLayer.getLayerName();
        this.ecqlFilter = jLayer.getEcqlFilter();
        this.jMapLayer = jLayer;
        String authValue = "";
        String mode = jLayer.getAuthMode();
        if (mode.equalsIgnoreCase("j") || mode.equalsIgnoreCase("c")) {
            authValue = JAuthManager.getInstance().getAuthString(jLayer.getAuthCfg());
        } else if (mode.equalsIgnoreCase("f")) {
            authValue = JNetworkHelper.getAuthenticationString(jLayer.getUsername(), jLayer.getPassword());
        }
        // An empty auth string leaves the default headers untouched, so no Authorization header is
        // sent.
        if (!authValue.isEmpty()) {
            StringMap headers = new StringMap();
            headers.set("Authorization", authValue);
            this.setHTTPHeaders(headers);
        }
    }

    @Override
    public TileData loadTile(MapTile mapTile) {
        return super.loadTile(mapTile);
    }

    /**
     * Builds the URL from the stored baseUrl rather than the baseURL argument, adding this tile's
     * BBOX to the common GetMap parameters.
     */
    @Override
    protected String buildTileURL(String baseURL, MapTile mapTile) {
        String bbox = getTileBbox(mapTile);
        Uri.Builder builder = createBaseUri("GetMap", "EPSG:3857");
        builder.appendQueryParameter("BBOX", bbox);
        // Elevation and time are read from the layer on each call, so a value changed by the
        // animation thread shows up in tiles fetched after that change.
        if (jMapLayer.isElevationEnabled()) {
            builder.appendQueryParameter("ELEVATION", jMapLayer.getElevation());
        }
        if (jMapLayer.isTimeEnabled()) {
            builder.appendQueryParameter("TIME", jMapLayer.getTime());
        }
        return builder.build().toString();
    }

    /**
     * Returns a builder holding every GetMap parameter except BBOX and the optional dimensions;
     * appendQueryParameter percent-encodes each value, so filter text with spaces or quotes stays
     * one parameter.
     */
    private Uri.Builder createBaseUri(String request, String srs) {
        Uri.Builder uri = Uri.parse(baseUrl).buildUpon();
        uri.appendQueryParameter("LAYERS", layerName);
        uri.appendQueryParameter("FORMAT", "image/png");
        uri.appendQueryParameter("SERVICE", "WMS");
        // CQL_FILTER is added only while the filter reports that it is in use.
        if (ecqlFilter.useFilter()) {
            uri.appendQueryParameter("CQL_FILTER", ecqlFilter.getCurrentQuery());
        }
        // With version 1.1.1 the projection goes in SRS rather than the CRS parameter of WMS
        // 1.3.0, and BBOX is read in minX,minY,maxX,maxY order.
        uri.appendQueryParameter("VERSION", "1.1.1");
        uri.appendQueryParameter("REQUEST", request);
        uri.appendQueryParameter("STYLES", this.style);
        // Asks the server to draw errors into the returned image, so a failing request still
        // yields a picture instead of an XML error document.
        uri.appendQueryParameter("EXCEPTIONS", "application/vnd.ogc.se_inimage");
        uri.appendQueryParameter("SRS", srs);
        uri.appendQueryParameter("TRANSPARENT", "true");
        uri.appendQueryParameter("WIDTH", Integer.toString(tileSize));
        uri.appendQueryParameter("HEIGHT", Integer.toString(tileSize));

        return uri;
    }

    private String getMapTileOrigin(MapTile mapTile) {
        MapPos origin = ((RasterTileLayer)jMapLayer.getMapLayer()).calculateMapTileOrigin(mapTile);
        return origin.getX() + "," + origin.getY();
    }

    private String getExtent() {
        MapBounds bounds = this.getDataExtent();
        return bounds.getMin().getX() + "," + bounds.getMin().getY() + "," + bounds.getMax().getX() + "," + bounds.getMax().getY();
    }

    /**
     * Formats the tile's bounds as minX,minY,maxX,maxY in projection units.
     */
    private String getTileBbox(MapTile tile) {
        MapBounds env = tileBounds(tile.getX(), tile.getY(), tile.getZoom(), projection);
        return env.getMin().getX() + "," + env.getMin().getY() + "," + env.getMax().getX() + "," + env.getMax().getY();
    }

    /**
     * Computes a tile's extent within the projection bounds, with x counted from the left edge and
     * y counted from the top edge.
     */
    public MapBounds tileBounds(int x, int y, int zoom, Projection projection) {
        MapBounds bounds = projection.getBounds();
        double boundsWidth = bounds.getMax().getX() - bounds.getMin().getX();
        double boundsHeight = bounds.getMax().getY() - bounds.getMin().getY();

        // These count the root tiles across each axis: a 2:1 wide extent gives xLevels 2 and
        // yLevels 1, and a square extent gives 1 and 1.
        int xLevels = Math.max(1, (int) Math.round(boundsWidth / boundsHeight));
        int yLevels = Math.max(1, (int) Math.round(boundsHeight / boundsWidth));
        // map size in pixels at this zoom level
        double scale = (1 << zoom) * 256.0;
        // Map units per pixel at this zoom.
        double tileWidth = boundsWidth / xLevels / scale;
        double tileHeight = boundsHeight / yLevels / scale;

        // For the square EPSG:3857 extent of ±20037508.34 at zoom 1, scale is 512 and one tile
        // spans 40075016.68 / 512 * 256 = 20037508.34, so x 1 gives minX 0 and maxX 20037508.34.
        double minX = bounds.getMin().getX() + (x + 0.0) * tileSize * tileWidth;
        double maxX = bounds.getMin().getX() + (x + 1.0) * tileSize * tileWidth;
        // Tile rows count downward, so y is subtracted from the top edge; with the same numbers, y
        // 0 gives maxY 20037508.34 and minY 0.
        double maxY = bounds.getMax().getY() - (y + 0.0) * tileSize * tileHeight;
        double minY = bounds.getMax().getY() - (y + 1.0) * tileSize * tileHeight;

        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }

    /**
     * Each call starts a new thread; the handler is stored in a field and also handed to the
     * runnable.
     */
    public void startAnimation(Handler handle) {
        this.handler = handle;
        Thread thread = new Thread(getRunnable(handler));
        thread.start();
    }

    private Runnable getRunnable(Handler handle) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Time values come from the layer as one comma-separated string and are applied in
                // list order.
                String[] strings = jMapLayer.getTimeList().split(",");

                for (String s : strings) {
                    try {
                        // Waits five seconds before each value, so the first change lands five
                        // seconds after the start and a run takes five seconds per entry.
                        Thread.sleep(5000);
                        jMapLayer.setTime(s);
                        // Message code 1 tells the handler's thread that the layer time has
                        // changed; TIME is taken from the layer at the next URL build.
                        handle.sendEmptyMessage(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        return r;
    }
}
