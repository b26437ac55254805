// Stand-in for the Carto Mobile SDK's HTTPTileDataSource: loads each tile from a URL built from the base URL
// ({x}, {y}, {z}/{zoom} replaced), sending the HTTP headers set.
package com.carto.datasources;

import com.carto.core.BinaryData;
import com.carto.core.MapTile;
import com.carto.core.StringMap;
import com.carto.datasources.components.TileData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPTileDataSource extends TileDataSource {
    private String baseURL;
    private StringMap headers = new StringMap();

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        super(minZoom, maxZoom);
        this.baseURL = baseURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
        notifyTilesChanged(false);
    }

    public StringMap getHTTPHeaders() {
        return headers;
    }

    public void setHTTPHeaders(StringMap headers) {
        this.headers = headers;
    }

    /**
     * Only {x}, {y}, {z} and {zoom} are filled in here. Tags the Carto SDK also fills, such as {s}
     * and {quadkey}, stay in the URL as written.
     */
    protected String buildTileURL(String baseURL, MapTile tile) {
        return baseURL.replace("{x}", String.valueOf(tile.getX())).replace("{y}", String.valueOf(tile.getY()))
                .replace("{zoom}", String.valueOf(tile.getZoom())).replace("{z}", String.valueOf(tile.getZoom()));
    }

    // null when the request fails
    @Override
    public TileData loadTile(MapTile mapTile) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(buildTileURL(baseURL, mapTile)).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            StringMap h = headers;
            for (int i = 0; i < h.size(); i++) {
                con.setRequestProperty(h.get_key(i), h.get(h.get_key(i)));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                in.transferTo(out);
            }
            return new TileData(new BinaryData(out.toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }
}
