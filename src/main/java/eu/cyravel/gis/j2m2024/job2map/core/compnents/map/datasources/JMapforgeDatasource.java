/*
 * Renders tiles of an offline Mapsforge map file into bitmaps for the Carto map on request. The
 * constructor opens the map file at the layer URL, picks a render theme, builds a renderer with a
 * zero-capacity tile cache and starts parsing the theme on a background thread. loadTile then
 * renders each requested tile with that renderer and theme.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources;

import android.graphics.Bitmap;

import com.carto.core.MapTile;
import com.carto.datasources.TileDataSource;
import com.carto.datasources.components.TileData;
import com.carto.utils.BitmapUtils;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.io.IOException;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class JMapforgeDatasource extends TileDataSource {

    private static final float DEFAULT_TEXT_SCALE = 2.0f;

    private final MapDataStore mapDataStore;
    private final DatabaseRenderer databaseRenderer;
    private final RenderThemeFuture renderThemeFuture;
    /**
     * Read once per instance, so a changed setting only affects newly created sources.
     */
    private final int TILE_SIZE_PIXELS = JMapSettings.getInstance().getMapforgeSize();
    private XmlRenderTheme renderTheme;

    public JMapforgeDatasource(JMapLayer jMapLayer) {
        mapDataStore = new MapFile(jMapLayer.getUrl());
        renderTheme = InternalRenderTheme.OSMARENDER;
        try {
            // "default" in any casing selects the built-in theme. Any other value names an asset
            // under styles/, whose stream is opened and closed only to detect a missing file,
            // which falls back to the built-in theme.
            if (jMapLayer.getWmsStyle().equalsIgnoreCase("default")) {
                renderTheme = InternalRenderTheme.OSMARENDER;
            }
            else {
                 renderTheme = new AssetsRenderTheme(JApplication.instance.getAssets(),"", "styles/" + jMapLayer.getWmsStyle());
                 renderTheme.getRenderThemeAsStream().close();
            }
        } catch (IOException e) {
            renderTheme = InternalRenderTheme.OSMARENDER;
            e.printStackTrace();
        }

        // Must run before the renderer and the theme future below use
        // AndroidGraphicFactory.INSTANCE.
        AndroidGraphicFactory.createInstance(JApplication.instance);

        InMemoryTileCache inMemoryTileCache = new InMemoryTileCache(0);
        databaseRenderer = new DatabaseRenderer(
            mapDataStore,
            AndroidGraphicFactory.INSTANCE,
            inMemoryTileCache,
                 new TileBasedLabelStore(inMemoryTileCache.getCapacityFirstLevel()),
            jMapLayer.showMapforgeLables(),
            true,
            null
        );

        renderThemeFuture =
            new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, renderTheme, new DisplayModel());

        new Thread(renderThemeFuture).start();
    }

    @Override
    public TileData loadTile(MapTile mapTile) {

        // Carto tile coordinates pass straight through, with zoom cast to byte; text is scaled by
        // 2, and the output is transparent and not labels-only.
        RendererJob rendererJob =
            new RendererJob(
                new Tile(
                mapTile.getX(),
                mapTile.getY(),
                (byte) mapTile.getZoom(),
                TILE_SIZE_PIXELS), mapDataStore, renderThemeFuture, new DisplayModel(), DEFAULT_TEXT_SCALE,
                true,
                false
            );

        Bitmap tileBitmap =
            AndroidGraphicFactory.getBitmap(databaseRenderer.executeJob(rendererJob));
        com.carto.graphics.Bitmap cartoBitmap = BitmapUtils.createBitmapFromAndroidBitmap(tileBitmap);
        // The Android bitmap is converted to a Carto bitmap and compressed to Carto's internal
        // format as the tile data.
        return new TileData(cartoBitmap.compressToInternal());

    }
}
