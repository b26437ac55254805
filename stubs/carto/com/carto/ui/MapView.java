// Stand-in for the Carto Mobile SDK's MapView: a plain surface view that draws no map. It keeps the view state
// (focus, zoom, rotation, tilt; web mercator, 256 px tiles), converts screen and map positions, asks the
// data sources of visible layers for the view area, and reports taps, long presses and point drags.
package com.carto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import com.carto.components.Layers;
import com.carto.components.Options;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.MapRange;
import com.carto.core.MapTile;
import com.carto.core.MapVec;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.TileDataSource;
import com.carto.datasources.VectorDataSource;
import com.carto.datasources.components.VectorData;
import com.carto.geometry.Geometry;
import com.carto.geometry.GeometryVector;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.LineGeometryVector;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PointGeometryVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.PolygonGeometryVector;
import com.carto.graphics.Bitmap;
import com.carto.layers.EditableVectorLayer;
import com.carto.layers.Layer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.renderers.MapRenderer;
import com.carto.renderers.RendererCaptureListener;
import com.carto.renderers.components.CullState;
import com.carto.styles.LineStyle;
import com.carto.styles.MarkerStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PolygonStyle;
import com.carto.styles.TextStyle;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Billboard;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only a flat background colour is painted here, and no layers, tiles or vector elements are
 * drawn; Carto's MapView renders the map itself.
 */
public class MapView extends SurfaceView {
    private static final double HALF = Math.PI * EPSG3857.EARTH_RADIUS;
    private static final float MIN_TOUCH = 12;
    private static final int MAX_TILES = 64;
    private static final int BACKGROUND = 0xFFEEEEEE;

    private final Options options = new Options();
    private final Layers layers = new Layers(this::changed);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<VectorLayer, VectorElementVector> loaded = new IdentityHashMap<>();
    private final AtomicInteger tileGeneration = new AtomicInteger();
    private final Set<Object> pending = new HashSet<>();
    private boolean refreshAll;
    private boolean refreshPosted;
    private boolean movedSinceRefresh;
    private ExecutorService tilePool;
    private MapEventListener mapEventListener;

    private MapPos focusPos = new MapPos(0, 0);
    private float zoom;
    private float rotation;
    private float tilt = 90;

    private float downX;
    private float downY;
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;
    private boolean dragging;
    private boolean longPressed;
    private EditableVectorLayer dragLayer;
    private VectorElement dragElement;
    private int dragVertex;
    private final Runnable longPress = () -> {
        longPressed = true;
        dispatchClick(downX, downY, ClickType.CLICK_TYPE_LONG);
    };

    private final MapRenderer renderer = new MapRenderer() {
        @Override
        public void captureRendering(RendererCaptureListener listener, boolean waitWhileUpdating) {
            // Whatever the map holds, the listener gets an image of the view's size filled with
            // the background colour, and waitWhileUpdating is ignored; Carto's renderer hands over
            // a capture of the drawn map.
            handler.post(() -> {
                android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(Math.max(1, getWidth()),
                        Math.max(1, getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
                new Canvas(image).drawColor(BACKGROUND);
                Bitmap bitmap = BitmapUtils.createBitmapFromAndroidBitmap(image);
                if (listener != null) {
                    listener.onMapRendered(bitmap);
                }
            });
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND);
        setClickable(true);
    }

    public Options getOptions() {
        return options;
    }

    public Layers getLayers() {
        return layers;
    }

    public MapRenderer getMapRenderer() {
        return renderer;
    }

    public MapEventListener getMapEventListener() {
        return mapEventListener;
    }

    public void setMapEventListener(MapEventListener listener) {
        this.mapEventListener = listener;
    }

    // --- view state

    public MapPos getFocusPos() {
        return focusPos;
    }

    public float getZoom() {
        return zoom;
    }

    public float getMapRotation() {
        return rotation;
    }

    public float getTilt() {
        return tilt;
    }

    /**
     * durationSeconds is ignored here, in the other view-state setters, in pan and in
     * moveToFitBounds, so each change takes effect at once; Carto's MapView animates such a change
     * over the given number of seconds.
     */
    public void setFocusPos(MapPos pos, float durationSeconds) {
        focusPos = new MapPos(clamp(pos.getX(), -HALF, HALF), clamp(pos.getY(), -HALF, HALF));
        moved();
    }

    public void setZoom(float zoom, float durationSeconds) {
        MapRange range = options.getZoomRange();
        this.zoom = (float) clamp(zoom, range.getMin(), range.getMax());
        moved();
    }

    public void setMapRotation(float rotation, float durationSeconds) {
        if (options.isRotatable()) {
            this.rotation = ((rotation % 360) + 540) % 360 - 180;
            moved();
        }
    }

    public void setTilt(float tilt, float durationSeconds) {
        MapRange range = options.getTiltRange();
        this.tilt = (float) clamp(tilt, range.getMin(), range.getMax());
        moved();
    }

    public void pan(MapVec delta, float durationSeconds) {
        setFocusPos(focusPos.add(delta), durationSeconds);
    }

    // fits the bounds into the screen area: their centre goes to the area's centre
    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        MapPos center = bounds.getCenter();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double a = Math.toRadians(rotation);
        for (MapPos p : new MapPos[]{bounds.getMin(), bounds.getMax(), new MapPos(bounds.getMin().getX(), bounds.getMax().getY()),
                new MapPos(bounds.getMax().getX(), bounds.getMin().getY())}) {
            double dx = p.getX() - center.getX();
            double dy = p.getY() - center.getY();
            double rx = dx * Math.cos(a) - dy * Math.sin(a);
            double ry = dx * Math.sin(a) + dy * Math.cos(a);
            minX = Math.min(minX, rx);
            maxX = Math.max(maxX, rx);
            minY = Math.min(minY, ry);
            maxY = Math.max(maxY, ry);
        }
        double res = Math.max((maxX - minX) / screenBounds.getWidth(), (maxY - minY) / screenBounds.getHeight());
        if (res > 0 && !Double.isInfinite(res) && !Double.isNaN(res)) {
            float z = (float) (Math.log(2 * HALF / (256 * res)) / Math.log(2));
            setZoom(integerZoom ? (float) Math.floor(z) : z, durationSeconds);
        }
        focusPos = center;
        ScreenPos target = screenBounds.getCenter();
        setFocusPos(getWidth() == 0 ? center : screenToMap(new ScreenPos(getWidth() - target.getX(), getHeight() - target.getY())), durationSeconds);
    }

    // map units (EPSG:3857 metres) per view pixel
    private double resolution() {
        return 2 * HALF / (256 * Math.pow(2, zoom));
    }

    /**
     * This conversion and screenToMap below use only focus, zoom and rotation and leave tilt out,
     * so they match a flat, untilted view; Carto's MapView takes the tilted perspective into
     * account.
     */
    public ScreenPos mapToScreen(MapPos pos) {
        double res = resolution();
        double dx = (pos.getX() - focusPos.getX()) / res;
        double dy = (pos.getY() - focusPos.getY()) / res;
        double a = Math.toRadians(rotation);
        double rx = dx * Math.cos(a) - dy * Math.sin(a);
        double ry = dx * Math.sin(a) + dy * Math.cos(a);
        return new ScreenPos((float) (getWidth() / 2.0 + rx), (float) (getHeight() / 2.0 - ry));
    }

    public MapPos screenToMap(ScreenPos pos) {
        double res = resolution();
        double rx = pos.getX() - getWidth() / 2.0;
        double ry = getHeight() / 2.0 - pos.getY();
        double a = Math.toRadians(rotation);
        double dx = rx * Math.cos(a) + ry * Math.sin(a);
        double dy = -rx * Math.sin(a) + ry * Math.cos(a);
        return new MapPos(focusPos.getX() + dx * res, focusPos.getY() + dy * res);
    }

    private MapBounds viewBounds() {
        MapBounds b = new MapBounds();
        int w = getWidth();
        int h = getHeight();
        for (ScreenPos s : new ScreenPos[]{new ScreenPos(0, 0), new ScreenPos(w, 0), new ScreenPos(0, h), new ScreenPos(w, h)}) {
            b.expandToContain(screenToMap(s));
        }
        return b;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    // --- loading the data of the view area

    private void moved() {
        synchronized (pending) {
            movedSinceRefresh = true;
        }
        changed(null);
    }

    // null: everything; otherwise a layer, data source or layer list that changed
    private void changed(Object source) {
        synchronized (pending) {
            if (source == null || source == layers) {
                refreshAll = true;
            } else {
                pending.add(source);
            }
            if (refreshPosted) {
                return;
            }
            refreshPosted = true;
        }
        handler.post(this::refresh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        changed(null);
    }

    private void refresh() {
        Set<Object> sources;
        boolean all;
        boolean wasMoved;
        synchronized (pending) {
            sources = new HashSet<>(pending);
            all = refreshAll;
            wasMoved = movedSinceRefresh;
            pending.clear();
            refreshAll = false;
            movedSinceRefresh = false;
            refreshPosted = false;
        }
        List<Layer> all0 = layers.getAll();
        loaded.keySet().retainAll(all0);
        if (getWidth() > 0 && getHeight() > 0) {
            if (all) {
                tileGeneration.incrementAndGet();
            }
            CullState cullState = new CullState(viewBounds(), options.getBaseProjection());
            for (Layer layer : all0) {
                Object ds = layer instanceof VectorLayer ? ((VectorLayer) layer).getDataSource()
                        : layer instanceof TileLayer ? ((TileLayer) layer).getDataSource() : null;
                Object inner = ds instanceof PersistentCacheTileDataSource ? ((PersistentCacheTileDataSource) ds).getDataSource() : null;
                if (!all && !sources.contains(layer) && !sources.contains(ds) && (inner == null || !sources.contains(inner))) {
                    continue;
                }
                if (layer instanceof VectorLayer) {
                    if (shown(layer)) {
                        loaded.put((VectorLayer) layer, load((VectorLayer) layer, cullState));
                    } else {
                        loaded.remove(layer);
                    }
                } else if (layer instanceof TileLayer && shown(layer)) {
                    loadTiles(((TileLayer) layer).getDataSource());
                }
            }
        }
        MapEventListener listener = mapEventListener;
        if (listener != null) {
            if (wasMoved) {
                listener.onMapMoved();
            }
            listener.onMapIdle();
            listener.onMapStable();
        }
    }

    private boolean shown(Layer layer) {
        MapRange range = layer.getVisibleZoomRange();
        return layer.isVisible() && zoom >= range.getMin() && zoom <= range.getMax();
    }

    private VectorElementVector load(VectorLayer layer, CullState cullState) {
        try {
            VectorData data = layer.getDataSource().loadElements(cullState);
            if (data != null && data.getElements() != null) {
                return data.getElements();
            }
        } catch (RuntimeException e) {
            Log.w("MapView", "loadElements failed", e);
        }
        return new VectorElementVector();
    }

    /**
     * Tiles are only requested from the data source and the returned data is dropped, and at most
     * MAX_TILES are requested on each refresh; Carto's MapView draws the tiles it loads.
     */
    private void loadTiles(TileDataSource ds) {
        int z = (int) clamp(Math.floor(zoom), ds.getMinZoom(), ds.getMaxZoom());
        int n = 1 << z;
        double size = 2 * HALF / n;
        MapBounds b = viewBounds();
        int x0 = (int) clamp(Math.floor((b.getMin().getX() + HALF) / size), 0, n - 1);
        int x1 = (int) clamp(Math.floor((b.getMax().getX() + HALF) / size), 0, n - 1);
        int y0 = (int) clamp(Math.floor((HALF - b.getMax().getY()) / size), 0, n - 1);
        int y1 = (int) clamp(Math.floor((HALF - b.getMin().getY()) / size), 0, n - 1);
        if (tilePool == null) {
            tilePool = Executors.newFixedThreadPool(options.getTileThreadPoolSize(), r -> {
                Thread t = new Thread(r, "MapView tiles");
                t.setDaemon(true);
                return t;
            });
        }
        int generation = tileGeneration.get();
        int count = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1 && count++ < MAX_TILES; x++) {
                MapTile tile = new MapTile(x, y, z, 0);
                tilePool.execute(() -> {
                    if (generation == tileGeneration.get()) {
                        try {
                            ds.loadTile(tile);
                        } catch (RuntimeException e) {
                            Log.w("MapView", "loadTile failed", e);
                        }
                    }
                });
            }
        }
    }

    // --- touch: tap, long press, panning, dragging points of the selected element of an editable layer

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one pointer is followed, so there is no pinch zoom, two-finger rotation or tilt
        // gesture, and no double or dual click is reported; Carto's MapView handles these
        // gestures.
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                longPressed = false;
                findDragPoint(x, y);
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    handler.removeCallbacks(longPress);
                    if (dragElement != null && !longPressed) {
                        startPointDrag(x, y);
                    }
                }
                if (dragging && !longPressed) {
                    if (dragElement != null) {
                        dragPoint(x, y, false);
                    } else {
                        MapPos from = screenToMap(new ScreenPos(downX, downY));
                        MapPos to = screenToMap(new ScreenPos(x, y));
                        downX = x;
                        downY = y;
                        pan(new MapVec(from.getX() - to.getX(), from.getY() - to.getY()), 0);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (dragElement != null && dragging) {
                    dragPoint(x, y, true);
                } else if (!dragging && !longPressed) {
                    lastX = x;
                    lastY = y;
                    performClick();
                }
                dragElement = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                dragElement = null;
                return true;
            default:
                return true;
        }
    }

    // a click at the last touch position, or at the view centre when there was none
    @Override
    public boolean performClick() {
        super.performClick();
        float x = Float.isNaN(lastX) ? getWidth() / 2f : lastX;
        float y = Float.isNaN(lastY) ? getHeight() / 2f : lastY;
        lastX = Float.NaN;
        lastY = Float.NaN;
        dispatchClick(x, y, ClickType.CLICK_TYPE_SINGLE);
        return true;
    }

    private void dispatchClick(float x, float y, ClickType type) {
        ScreenPos screenPos = new ScreenPos(x, y);
        MapPos clickPos = screenToMap(screenPos);
        CullState cullState = null;
        List<Layer> all = layers.getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!(all.get(i) instanceof VectorLayer) || !shown(all.get(i))) {
                continue;
            }
            VectorLayer layer = (VectorLayer) all.get(i);
            VectorElementEventListener listener = layer.getVectorElementEventListener();
            if (listener == null) {
                continue;
            }
            VectorDataSource ds = layer.getDataSource();
            VectorElementVector elements = loaded.get(layer);
            if (elements == null || ds.getClass() == LocalVectorDataSource.class) {
                cullState = cullState != null ? cullState : new CullState(viewBounds(), options.getBaseProjection());
                elements = load(layer, cullState);
                loaded.put(layer, elements);
            }
            List<VectorElement> hits = new ArrayList<>();
            List<Double> distances = new ArrayList<>();
            for (int j = elements.size() - 1; j >= 0; j--) {
                VectorElement element = elements.get(j);
                double d = element.isVisible() ? distance(element, ds.getProjection(), screenPos) : Double.MAX_VALUE;
                if (d <= tolerance(element)) {
                    int k = 0;
                    while (k < distances.size() && distances.get(k) <= d) {
                        k++;
                    }
                    hits.add(k, element);
                    distances.add(k, d);
                }
            }
            MapPos elementClickPos = ds.getProjection().fromWgs84(options.getBaseProjection().toWgs84(clickPos));
            for (VectorElement element : hits) {
                if (listener.onVectorElementClicked(new VectorElementClickInfo(type, clickPos, elementClickPos, element, layer))) {
                    return;
                }
            }
        }
        MapEventListener listener = mapEventListener;
        if (listener != null) {
            listener.onMapClicked(new MapClickInfo(type, clickPos));
        }
    }

    // hit radius in pixels from the element's style
    private static double tolerance(VectorElement e) {
        float t = 0;
        if (e instanceof Point && ((Point) e).getStyle() != null) {
            PointStyle s = ((Point) e).getStyle();
            t = Math.max(s.getSize(), s.getClickSize()) / 2;
        } else if (e instanceof Marker && ((Marker) e).getStyle() != null) {
            MarkerStyle s = ((Marker) e).getStyle();
            t = Math.max(s.getSize(), s.getClickSize()) / 2;
        } else if (e instanceof Text && ((Text) e).getStyle() != null) {
            TextStyle s = ((Text) e).getStyle();
            t = s.getFontSize();
        } else if (e instanceof Line) {
            t = lineTolerance(((Line) e).getStyle());
        } else if (e instanceof Polygon && ((Polygon) e).getStyle() != null) {
            t = lineTolerance(((Polygon) e).getStyle().getLineStyle());
        } else if (e instanceof GeometryCollection && ((GeometryCollection) e).getStyle() != null) {
            PointStyle ps = ((GeometryCollection) e).getStyle().getPointStyle();
            t = Math.max(ps != null ? Math.max(ps.getSize(), ps.getClickSize()) / 2 : 0, lineTolerance(((GeometryCollection) e).getStyle().getLineStyle()));
            PolygonStyle pg = ((GeometryCollection) e).getStyle().getPolygonStyle();
            t = Math.max(t, pg != null ? lineTolerance(pg.getLineStyle()) : 0);
        }
        return Math.max(t, MIN_TOUCH);
    }

    private static float lineTolerance(LineStyle s) {
        return s == null ? 0 : Math.max(s.getWidth(), s.getClickWidth()) / 2;
    }

    // screen distance in pixels from the element to the position (0 inside a polygon)
    private double distance(VectorElement element, Projection projection, ScreenPos p) {
        Geometry g = element.getGeometry();
        if (g == null) {
            return Double.MAX_VALUE;
        }
        if (element instanceof Billboard && !(g instanceof PointGeometry)) {
            g = new PointGeometry(g.getCenterPos());
        }
        return distance(g, projection, p);
    }

    private double distance(Geometry g, Projection projection, ScreenPos p) {
        if (g instanceof PointGeometry) {
            ScreenPos s = toScreen(((PointGeometry) g).getPos(), projection);
            return Math.hypot(s.getX() - p.getX(), s.getY() - p.getY());
        } else if (g instanceof LineGeometry) {
            return ringDistance(toScreen(((LineGeometry) g).getPoses(), projection), p, false);
        } else if (g instanceof PolygonGeometry) {
            PolygonGeometry pg = (PolygonGeometry) g;
            List<ScreenPos> outer = toScreen(pg.getPoses(), projection);
            double d = ringDistance(outer, p, true);
            boolean inside = contains(outer, p);
            for (MapPosVector hole : pg.getHoles()) {
                List<ScreenPos> h = toScreen(hole, projection);
                d = Math.min(d, ringDistance(h, p, true));
                inside &= !contains(h, p);
            }
            return inside ? 0 : d;
        } else if (g instanceof MultiGeometry) {
            double d = Double.MAX_VALUE;
            for (int i = 0; i < ((MultiGeometry) g).getGeometryCount(); i++) {
                d = Math.min(d, distance(((MultiGeometry) g).getGeometry(i), projection, p));
            }
            return d;
        }
        return Double.MAX_VALUE;
    }

    private ScreenPos toScreen(MapPos pos, Projection projection) {
        Projection base = options.getBaseProjection();
        return mapToScreen(projection.equals(base) ? pos : base.fromWgs84(projection.toWgs84(pos)));
    }

    private List<ScreenPos> toScreen(MapPosVector poses, Projection projection) {
        List<ScreenPos> list = new ArrayList<>();
        for (MapPos pos : poses) {
            list.add(toScreen(pos, projection));
        }
        return list;
    }

    private static double ringDistance(List<ScreenPos> r, ScreenPos p, boolean closed) {
        double d = r.size() == 1 ? Math.hypot(r.get(0).getX() - p.getX(), r.get(0).getY() - p.getY()) : Double.MAX_VALUE;
        for (int i = 0; i + 1 < r.size() + (closed ? 1 : 0) && r.size() > 1; i++) {
            ScreenPos a = r.get(i);
            ScreenPos b = r.get((i + 1) % r.size());
            double vx = b.getX() - a.getX();
            double vy = b.getY() - a.getY();
            double len = vx * vx + vy * vy;
            double t = len == 0 ? 0 : clamp(((p.getX() - a.getX()) * vx + (p.getY() - a.getY()) * vy) / len, 0, 1);
            d = Math.min(d, Math.hypot(a.getX() + t * vx - p.getX(), a.getY() + t * vy - p.getY()));
        }
        return d;
    }

    private static boolean contains(List<ScreenPos> r, ScreenPos p) {
        boolean in = false;
        for (int i = 0, j = r.size() - 1; i < r.size(); j = i++) {
            ScreenPos a = r.get(i);
            ScreenPos b = r.get(j);
            if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                    && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                in = !in;
            }
        }
        return in;
    }

    // a vertex of the selected element of an editable layer under the touch becomes the drag candidate
    private void findDragPoint(float x, float y) {
        dragElement = null;
        List<Layer> all = layers.getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!(all.get(i) instanceof EditableVectorLayer) || !shown(all.get(i))) {
                continue;
            }
            EditableVectorLayer layer = (EditableVectorLayer) all.get(i);
            VectorElement element = layer.getSelectedVectorElement();
            if (element == null || layer.getVectorEditEventListener() == null || element.getGeometry() == null) {
                continue;
            }
            List<MapPos> vertices = new ArrayList<>();
            collect(element.getGeometry(), vertices);
            for (int v = 0; v < vertices.size(); v++) {
                ScreenPos s = toScreen(vertices.get(v), layer.getDataSource().getProjection());
                if (Math.hypot(s.getX() - x, s.getY() - y) <= 2 * MIN_TOUCH) {
                    dragLayer = layer;
                    dragElement = element;
                    dragVertex = v;
                    return;
                }
            }
        }
    }

    // the listener decides whether the point is dragged; otherwise the map pans
    private void startPointDrag(float x, float y) {
        VectorEditEventListener listener = dragLayer.getVectorEditEventListener();
        if (listener == null) {
            dragElement = null;
            return;
        }
        listener.onSelectDragPointStyle(dragElement, VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED);
        VectorElementDragResult result = listener.onDragStart(dragInfo(dragElement, x, y, dragLayer.getDataSource().getProjection()));
        if (result != VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY
                && result != VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_DELETE) {
            dragElement = null;
        }
    }

    private VectorElementDragInfo dragInfo(VectorElement element, float x, float y, Projection projection) {
        MapPos pos = projection.fromWgs84(options.getBaseProjection().toWgs84(screenToMap(new ScreenPos(x, y))));
        return new VectorElementDragInfo(element, new ScreenPos(x, y), pos);
    }

    private void dragPoint(float x, float y, boolean end) {
        VectorEditEventListener listener = dragLayer.getVectorEditEventListener();
        if (listener == null) {
            return;
        }
        VectorElementDragInfo info = dragInfo(dragElement, x, y, dragLayer.getDataSource().getProjection());
        VectorElementDragResult result = end ? listener.onDragEnd(info) : listener.onDragMove(info);
        if (result == VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY) {
            listener.onElementModify(dragElement, moveVertex(dragElement.getGeometry(), new int[1], dragVertex, info.getMapPos()));
        } else if (result == VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_DELETE) {
            listener.onElementDelete(dragElement);
            dragElement = null;
        } else if (result == VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_STOP) {
            dragElement = null;
        }
    }

    // vertices in drag order; the closing point of a ring is left out
    private static void collect(Geometry g, List<MapPos> out) {
        if (g instanceof PointGeometry) {
            out.add(((PointGeometry) g).getPos());
        } else if (g instanceof LineGeometry) {
            out.addAll(((LineGeometry) g).getPoses());
        } else if (g instanceof PolygonGeometry) {
            out.addAll(open(((PolygonGeometry) g).getPoses()));
            for (MapPosVector hole : ((PolygonGeometry) g).getHoles()) {
                out.addAll(open(hole));
            }
        } else if (g instanceof MultiGeometry) {
            for (int i = 0; i < ((MultiGeometry) g).getGeometryCount(); i++) {
                collect(((MultiGeometry) g).getGeometry(i), out);
            }
        }
    }

    private static List<MapPos> open(MapPosVector ring) {
        boolean closed = ring.size() > 1 && ring.get(0).equals(ring.get(ring.size() - 1));
        return closed ? ring.subList(0, ring.size() - 1) : ring;
    }

    private static Geometry moveVertex(Geometry g, int[] n, int target, MapPos p) {
        if (g instanceof PointGeometry) {
            return n[0]++ == target ? new PointGeometry(p) : g;
        } else if (g instanceof LineGeometry) {
            return new LineGeometry(moveIn(((LineGeometry) g).getPoses(), n, target, p, false));
        } else if (g instanceof PolygonGeometry) {
            MapPosVector outer = moveIn(((PolygonGeometry) g).getPoses(), n, target, p, true);
            MapPosVectorVector holes = new MapPosVectorVector();
            for (MapPosVector hole : ((PolygonGeometry) g).getHoles()) {
                holes.add(moveIn(hole, n, target, p, true));
            }
            return new PolygonGeometry(outer, holes);
        }
        MultiGeometry m = (MultiGeometry) g;
        List<Geometry> parts = new ArrayList<>();
        for (int i = 0; i < m.getGeometryCount(); i++) {
            parts.add(moveVertex(m.getGeometry(i), n, target, p));
        }
        if (m instanceof MultiPointGeometry) {
            PointGeometryVector v = new PointGeometryVector();
            parts.forEach(part -> v.add((PointGeometry) part));
            return new MultiPointGeometry(v);
        } else if (m instanceof MultiLineGeometry) {
            LineGeometryVector v = new LineGeometryVector();
            parts.forEach(part -> v.add((LineGeometry) part));
            return new MultiLineGeometry(v);
        } else if (m instanceof MultiPolygonGeometry) {
            PolygonGeometryVector v = new PolygonGeometryVector();
            parts.forEach(part -> v.add((PolygonGeometry) part));
            return new MultiPolygonGeometry(v);
        }
        GeometryVector v = new GeometryVector();
        v.addAll(parts);
        return new MultiGeometry(v);
    }

    private static MapPosVector moveIn(MapPosVector ring, int[] n, int target, MapPos p, boolean polygon) {
        boolean closed = polygon && ring.size() > 1 && ring.get(0).equals(ring.get(ring.size() - 1));
        int count = closed ? ring.size() - 1 : ring.size();
        int i = target - n[0];
        if (i >= 0 && i < count) {
            ring.set(i, p);
            if (closed && i == 0) {
                ring.set(ring.size() - 1, p);
            }
        }
        n[0] += count;
        return ring;
    }
}
