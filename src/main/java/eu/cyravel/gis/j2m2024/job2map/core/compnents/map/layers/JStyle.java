/*
 * Wraps a JSON style record whose vs_* keys are read and written through the inherited JSONHelper
 * accessors, each with its own default when a key is absent. From that record it lazily builds
 * Carto marker, point, line, polygon, text and geometry-collection styles, caching each in a field
 * on first request. Setters only change the JSON, so a style already built is not rebuilt. The
 * IGeomFactory methods wrap positions or geometries into Carto vector elements using those cached
 * styles and attach the caller's metadata. Static helpers load asset bitmaps and recolor their
 * pixels.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.LineGeometryVector;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PointGeometryVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.PolygonGeometryVector;
import com.carto.styles.AnimationStyle;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.GeometryCollectionStyleBuilder;
import com.carto.styles.LineEndType;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.styles.TextStyle;
import com.carto.styles.TextStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IStyle;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.IGeomFactory;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class JStyle extends JSONHelper implements IStyle, IGeomFactory, Serializable {

    /**
     * Generated once per class load, so every JStyle in a process shares one value, but it changes
     * on each new process start.
     */
    public final static String STYLE_KEY = UUID.randomUUID().toString();
    /**
     * Both constructors set this to 0; the marker placement priority comes from the getMarkerStyle
     * argument instead.
     */
    private final int priority;
    /**
     * The single style record behind every getter and setter; the JSON constructor keeps the
     * caller's reference, so edits made here and by the caller land in the same object.
     */
    private final JSONObject object;

    public JSONObject getObject() {
        return object;
    }

    /**
     * Builds no Carto style here; each one is created on the first call to its getter from the
     * values then in json.
     */
    public JStyle(JSONObject json) {
        priority = 0;
        object = json;
    }

    /**
     * creates a new style with default values
     */
    public JStyle() {
        priority = 0;
        object = new JSONObject();
        createMeasureStyle();
    }

    /**
     * Creates the predefined JStyle for measuring on the map
     */
    public void createMeasureStyle() {
        // Width and color come from the measure style held by JMapSettings, not from this object's
        // own record.
        JStyle measureStyle = JMapSettings.getInstance().getMeasureStyle();
        float width = measureStyle.getWidth();
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setWidth(width);
        String asset = "j2m_symbols/standard/square.png";
        lineStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets(asset));
        lineStyleBuilder.setColor(new com.carto.graphics.Color(measureStyle.getColor()));
        // The square.png asset is the line's bitmap, with a stretch factor of 3.
        lineStyleBuilder.setStretchFactor(3);
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_BEVEL);
        lineStyleBuilder.setLineEndType(LineEndType.LINE_END_TYPE_NONE);
        // Assigned directly, so getLineStyle later sees a non-null value and never calls
        // createLineStyle; multiLineStyle stays null here.
        lineStyle = lineStyleBuilder.buildStyle();
    }

    public boolean isVisible() {
        // Defaults to true, so a record without vs_visible counts as visible.
        return getBoolean(object, "vs_visible", true);
    }

    /**
     * @return the attribute filter string of the style. if nothing set "" is returned.
     */
    public String getFilter() {
        return getString(object, "vs_filter", "");
    }

    /**
     * vs_deleteable is a internal setting, wich does not belongs to a QGIS style
     *
     * @return if the style is changeable by j2m.
     */
    public boolean isDeleteable() {
        return getBoolean(object, "vs_deleteable", false);
    }

    public void setVisible(boolean visiable) {
        setBoolean(object, "vs_visible", visiable);
    }

    public void setFilter(String filter) {
        setString(object, "vs_filter", filter);
    }

    public float getSize() {
        // Default 30, the same fallback the marker, point and text builders below use for vs_size.
        return getFloat(object, "vs_size", 30);
    }

    public void setSize(float size) {
        setFloat(object, "vs_size", size);
    }

    public int getColor() {
        // Without vs_color this returns 0xFF0000FF, whereas the style builders below fall back to
        // 0xFFFF0000 for the same key.
        return getInteger(object, "vs_color", 0xFF0000FF);
    }

    public void setColor(int color) {
        setInteger(object, "vs_color", color);
    }

    public int getFillColor() {
        // Defaults to 0, while createPolygonStyle falls back to 0xFFFF0000 when vs_fill_color is
        // absent.
        return getInteger(object, "vs_fill_color", 0);
    }

    public void setFillColor(int fillColor) {
        setInteger(object, "vs_fill_color", fillColor);
    }

    public String getSymbol() {
        return getString(object, "vs_symbol", "j2m_symbols/standard/circle.png");
    }

    public void setSymbol(String symbol) {
        setString(object, "vs_symbol", symbol);
    }

    public String getStyleName() {
        return getString(object, "vs_name", "");
    }

    public String getStyleUuid() {
        return getString(object, "vs_uuid", "");
    }

    public void setStyleName(String name) {
        setString(object, "vs_name", name);
    }

    public float getWidth() {
        // Default 5; createLineStyle derives the click width from this value.
        return getFloat(object, "vs_width", 5);
    }

    public void setWidth(float width) {
        setFloat(object, "vs_width", width);
    }

    /**
     * Opens the asset through the application's AssetManager, decodes it and paints every non-zero
     * pixel in color via setFullBitmapColor. Returns null when the asset cannot be opened, since
     * the IOException is swallowed, or when decoding yields null.
     */
    public static Bitmap getBitmapFromAssets(String path, int color) {
        AssetManager assetManager = JApplication.instance.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);


            bitmap = setFullBitmapColor(bitmap, color);

        } catch (IOException ignore) {
        }

        return bitmap;
    }

    /**
     * Same loading path as the two-argument version, but only pixels that are exactly 0 are
     * changed; all other pixels keep their color.
     */
    public static Bitmap getBitmapFromAssets(String path) {
        AssetManager assetManager = JApplication.instance.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);


            // Color.argb(1, 255, 255, 255) is 0x01FFFFFF, so a fully transparent pixel 0x00000000
            // becomes white at alpha 1 of 255.
            bitmap = replaceColor(bitmap, 0, Color.argb(1, 255,255,255));

        } catch (IOException ignore) {
        }

        return bitmap;
    }

    /**
     * Reads all pixels row by row into one array with stride equal to width, recolors them and
     * copies them into a new bitmap with the source's config; the source bitmap itself is not
     * modified. A null source yields null.
     */
    private static Bitmap setFullBitmapColor(Bitmap src, int newColor) {
        if(null == src) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);


        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Any non-zero ARGB value counts as drawn, including semi-transparent edge pixels:
            // 0x40FF0000 becomes newColor with newColor's own alpha, and only exact 0 stays
            // transparent.
            if (pixel != 0) {
                pixels[i] = newColor;
            }else{
                pixels[i]=0;
            }
        }


        Bitmap newBitmap = Bitmap.createBitmap(width, height, src.getConfig());
        newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBitmap;
    }

    /**
     * Swaps only pixels exactly equal to oldColor, e.g. oldColor 0 with newColor 0x01FFFFFF; near
     * matches such as 0x00FFFFFF are kept. Returns a new bitmap and leaves src unchanged, or null
     * for a null source.
     */
    private static Bitmap replaceColor(Bitmap src, int oldColor, int newColor) {
        if(null == src) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            if (pixel == oldColor) {
                pixels[i] = newColor;
            }
        }


        Bitmap newBitmap = Bitmap.createBitmap(width, height, src.getConfig());
        newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBitmap;
    }

    /**
     * Cached text style; built once and never reset.
     */
    private TextStyle textStyle;

    /**
     * The text argument is only used when the cache is empty, so every later call returns the
     * style carrying the first caller's text.
     */
    public TextStyle getTextStyle(String text) {
        if (textStyle == null) {
            createTextStyle(text);
        }
        return textStyle;
    }

    /**
     * Label color follows vs_color, with a white stroke of width 2 and font size 20 that does not
     * scale with DPI. The vertical offset is vs_size / 1.5: with the default size 30 it is 20.
     */
    private void createTextStyle(String s1) {
        TextStyleBuilder ts3 = new TextStyleBuilder();
        ts3.setColor(new com.carto.graphics.Color(getInteger(object, "vs_color", 0xFFFF0000)));
        ts3.setStrokeColor(new com.carto.graphics.Color(0xFFFFFFFF));
        ts3.setStrokeWidth(2);
        ts3.setFontSize(20);
        ts3.setTextField(s1);
        ts3.setCausesOverlap(true);
        ts3.setFlippable(true);
        ts3.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA);
        ts3.setScaleWithDPI(false);
        ts3.setVerticalOffset(getFloat(object, "vs_size", 30) / 1.5f);
        textStyle = ts3.buildStyle();
    }

    private AnimationStyle animationStyle;

    /**
     * this method is not used, animationStyle returns always null
     */
    private void createAnimationStyle() {
        AnimationStyleBuilder animationStyleBuilder = new AnimationStyleBuilder();
        animationStyleBuilder.setPhaseInDuration(1);
        animationStyleBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
    }

    private AnimationStyle getAnimationStyle() {
        if (animationStyle == null) {
            createAnimationStyle();
        }
        return animationStyle;
    }

    /**
     * Lazily built style caches; each is filled on first use and never cleared, lineStyle possibly
     * already by createMeasureStyle.
     */
    private MarkerStyle markerStyle;
    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;

    /**
     * Filled together with the matching single-geometry style inside createPointStyle,
     * createLineStyle and createPolygonStyle, and multiLineStyle also by getMultiLineStyle.
     */
    private GeometryCollectionStyle multiPointStyle;
    private GeometryCollectionStyle multiLineStyle;
    private GeometryCollectionStyle multiPolygonStyle;

    /**
     * priority only takes effect on the call that builds the style; later calls return the cached
     * style whatever priority they pass.
     */
    public MarkerStyle getMarkerStyle(int priority) {
        if (markerStyle == null) {
            createMarkerStyle(priority);
        }
        return markerStyle;
    }

    /**
     * Builds with priority 0 when nothing is cached yet.
     */
    public MarkerStyle getMarkerStyle() {
        if (markerStyle == null) {
            createMarkerStyle(0);
        }
        return markerStyle;
    }
    public GeometryCollectionStyle getMultiPointStyle() {
        // Tests pointStyle, relying on createPointStyle filling multiPointStyle in the same call.
        if (pointStyle == null) {
            createPointStyle();
        }
        return multiPointStyle;
    }

    public LineStyle getLineStyle() {
        // For a default-constructed JStyle this is already the measure style, so createLineStyle
        // is skipped.
        if (lineStyle == null) {
            createLineStyle();
        }
        return lineStyle;
    }

    /**
     * createLineStyle sets multiLineStyle along with lineStyle. If lineStyle was set another way,
     * multiLineStyle is built here from it.
     */
    public GeometryCollectionStyle getMultiLineStyle() {
        if (multiLineStyle == null) {
            GeometryCollectionStyleBuilder gcsb = new GeometryCollectionStyleBuilder();
            gcsb.setLineStyle(getLineStyle());
            multiLineStyle = gcsb.buildStyle();
        }
        return multiLineStyle;
    }

    public PointStyle getPointStyle() {
        if (pointStyle == null) {
            createPointStyle();
        }
        return pointStyle;
    }

    public PolygonStyle getPolygonStyle() {
        if (polygonStyle == null) {
            createPolygonStyle();
        }
        return polygonStyle;
    }



    public GeometryCollectionStyle getMultiPolygonStyle() {
        // Tests polygonStyle, relying on createPolygonStyle filling multiPolygonStyle in the same
        // call.
        if (polygonStyle == null) {
            createPolygonStyle();
        }
        return multiPolygonStyle;
    }
    /**
     * creates a markerStyle from the stylerecord
     * @param priority marker priority value 0 is default.
     */
    private void createMarkerStyle(int priority) {
        MarkerStyleBuilder msb = new MarkerStyleBuilder();
        float size = getFloat(object, "vs_size", 30);
        msb.setColor(new com.carto.graphics.Color(getInteger(object, "vs_color", 0xFFFF0000)));
        // The symbol is loaded by Carto's BitmapUtils directly, without the pixel rewriting done
        // by getBitmapFromAssets.
        msb.setBitmap(BitmapUtils.loadBitmapFromAssets(getString(object, "vs_symbol", "j2m_symbols/standard/circle.png")));
        msb.setSize(size);
        msb.setCausesOverlap(false);
        msb.setPlacementPriority(priority);
        // Click area is twice the symbol size, e.g. 60 for the default 30.
        msb.setClickSize(size * 2);
        // Ground orientation lays the marker flat on the map plane instead of facing the camera.
        msb.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);
        msb.setAnchorPoint(0f, 0f);
        markerStyle = msb.buildStyle();
    }


    /**
     * creates a pointStyle from the stylerecord
     */
    private void createPointStyle() {
        PointStyleBuilder psb4 = new PointStyleBuilder();
        float size = getFloat(object, "vs_size", 30);
        psb4.setColor(new com.carto.graphics.Color(getInteger(object, "vs_color", 0xFFFF0000)));
        psb4.setSize(size);
        // Click size is three times the symbol size, e.g. 90 for the default 30.
        psb4.setClickSize(size * 3);
        // Unlike the marker, the symbol passes through getBitmapFromAssets, which turns fully
        // transparent pixels into 0x01FFFFFF before conversion to a Carto bitmap.
        psb4.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getBitmapFromAssets(getString(object, "vs_symbol", "j2m_symbols/standard/circle.png"))));
        pointStyle = psb4.buildStyle();
        GeometryCollectionStyleBuilder gcsb = new GeometryCollectionStyleBuilder();
        gcsb.setPointStyle(pointStyle);
        multiPointStyle = gcsb.buildStyle();
    }

    /**
     * creates a lineStyle from the stylerecord
     */
    private void createLineStyle() {
        LineStyleBuilder lsb = new LineStyleBuilder();
        float width = getFloat(object, "vs_width", 5);
        lsb.setColor(new com.carto.graphics.Color(getInteger(object, "vs_color", 0xFFFF0000)));
        lsb.setWidth(width);
        // Click width is four times the drawn width, e.g. 20 for the default 5.
        lsb.setClickWidth(width * 4);
        lsb.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_BEVEL);
        lsb.setLineEndType(LineEndType.LINE_END_TYPE_NONE);
        lineStyle = lsb.buildStyle();
        GeometryCollectionStyleBuilder gcsb = new GeometryCollectionStyleBuilder();
        gcsb.setLineStyle(lineStyle);
        multiLineStyle = gcsb.buildStyle();
    }

    /**
     * creates a polygonStyle from the stylerecord
     */
    private void createPolygonStyle() {
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        // Reuses the cached line style for the outline, building it first if needed, so outline
        // width and color follow vs_width and vs_color, or the measure style.
        polygonStyleBuilder.setLineStyle(getLineStyle());
        polygonStyleBuilder.setColor(new com.carto.graphics.Color(getInteger(object, "vs_fill_color", 0xFFFF0000)));
        polygonStyle = polygonStyleBuilder.buildStyle();

        GeometryCollectionStyleBuilder gcsb = new GeometryCollectionStyleBuilder();
        gcsb.setPolygonStyle(polygonStyle);
        multiPolygonStyle = gcsb.buildStyle();
    }

    /**
     * Either a numeric literal used as a fixed angle or the name of a metadata attribute;
     * getMarkerRotation tries both.
     */
    private String rotationField;

    /**
     * Places a marker with the cached marker style and the given metadata. rotation names a
     * metadata attribute whose value is parsed as degrees and applied as 360 minus that value,
     * reversing its direction: "90" gives 270, and a missing or non-numeric value gives 360. A
     * null rotation leaves the marker unrotated.
     */
    @Override
    public Marker createMarker(MapPos position, String rotation, StringVariantMap metaData) {
        Marker marker = new Marker(position, getMarkerStyle());
        marker.setMetaData(metaData);
        if (rotation != null) { // rotation value must be in attribute table, otherwise 0 is used.
            float rSymbol = 0;
            try {
                rSymbol = Float.parseFloat(metaData.get(rotation).getString());
            } catch (Exception e) {
            }
            marker.setRotation(360 - rSymbol);
        }
        return marker;
    }

    @Override
    public com.carto.vectorelements.Point createPoint(MapPos mapPos, StringVariantMap metaData) {
        com.carto.vectorelements.Point point = new com.carto.vectorelements.Point(mapPos, getPointStyle());
        point.setMetaData(metaData);
        return point;
    }

    @Override
    public Line createLine(MapPosVector positions, StringVariantMap metaData) {
        Line line = new Line(positions, getLineStyle());
        line.setMetaData(metaData);
        return line;
    }

    @Override
    public Polygon createPolygon(MapPosVector outerring, MapPosVectorVector innerrings, StringVariantMap metaData) {
        // A one-element array holds the result; innerrings null selects the constructor without
        // holes.
        Polygon polygon[]={null};
        if (innerrings==null){
            polygon[0] = new Polygon(outerring, getPolygonStyle());
        }else
            polygon[0] = new Polygon(outerring, innerrings, getPolygonStyle());

        polygon[0].setMetaData(metaData);
        return polygon[0];
    }

    @Override
    public GeometryCollection createMultiPoint(List<VectorElement> mapPositions, StringVariantMap metaData) {
        // Each element's geometry is cast to PointGeometry, so an element of another geometry type
        // throws ClassCastException; an empty list gives an empty multi-point.
        PointGeometryVector positions= new PointGeometryVector();
        for (VectorElement vectorElement: mapPositions)
            positions.add((PointGeometry) vectorElement.getGeometry());
        MultiPointGeometry geom = new MultiPointGeometry(positions);
        // getMultiPointStyle builds the point style on first use.
        GeometryCollection gc = new GeometryCollection(geom, getMultiPointStyle());
        gc.setMetaData(metaData);
        return gc;
    }

    @Override
    public GeometryCollection createMultiLine(List<VectorElement> mapPositions, StringVariantMap metaData) {
        // Same pattern with LineGeometry casts; a non-line element throws ClassCastException.
        LineGeometryVector positions= new LineGeometryVector();
        for (VectorElement vectorElement: mapPositions)
            positions.add((LineGeometry) vectorElement.getGeometry());
        MultiLineGeometry geom = new MultiLineGeometry(positions);
        // getMultiLineStyle builds the collection style from the line style if it is not cached
        // yet.
        GeometryCollection gc = new GeometryCollection(geom, getMultiLineStyle());
        gc.setMetaData(metaData);
        return gc;
    }



    @Override
    public GeometryCollection createMultiPolygon(List<VectorElement> mapPositions, StringVariantMap metaData) {
        // Same pattern with PolygonGeometry casts; a non-polygon element throws
        // ClassCastException.
        PolygonGeometryVector positions= new PolygonGeometryVector();
        for (VectorElement vectorElement: mapPositions)
            positions.add((PolygonGeometry) vectorElement.getGeometry());
        MultiPolygonGeometry geom = new MultiPolygonGeometry(positions);
        GeometryCollection gc = new GeometryCollection(geom, getMultiPolygonStyle());
        gc.setMetaData(metaData);
        return gc;
    }

    @Override
    public VectorElement[] createMultigeometry(List<VectorElement> elements) {
        // Only copies the list into an array of equal length in list order; the elements are not
        // merged into one collection.
        VectorElement[] result = new VectorElement[elements.size()];
        elements.toArray(result);
        return result;

    }

    /**
     * Returns 0 when rotationField is null. If rotationField itself parses as a number, that angle
     * is used for every feature, e.g. "45" gives 45; otherwise it is taken as an attribute name,
     * so with "angle" and a feature value "120" the result is 120. A missing attribute or
     * unparsable value gives 0. Unlike createMarker, no 360-minus conversion is applied.
     */
    public float getMarkerRotation(StringVariantMap feature) {
        if (rotationField==null)
            return 0;

        try{
            return Float.parseFloat(rotationField);
        }catch (Exception ignored){
            //not a number
        }
        if (feature.has_key(rotationField)){
            try {
               return Float.parseFloat(feature.get(rotationField).getString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * vs_elsestyle is a internal setting, wich does not belongs to a QGIS style
     *
     * @return if the style is a else-style for non of the upper styles.
     */
    public boolean isElseStyle() {
        // A record without vs_elsestyle is not an else-style.
        return getBoolean(object, "vs_elsestyle", false);
    }

}
