/*
 * Converts map features between the Carto SDK's geometry and vector element types, WKT text,
 * GeoJSON-style WFS feature JSON, GML and JTS geometries, and builds screen-anchored guide shapes
 * and styled highlight elements for a map view. Parsing goes through getGeometryFromWkt, which
 * sends multi-geometry WKT to JTS-based readers and all other WKT to the Carto reader; the
 * style-specific builders then map each geometry class to a Marker, Line, Polygon or
 * GeometryCollection. Export runs the other way: addGeometry splits a geometry into one element
 * per part, the parts become nested coordinate arrays, and these are wrapped with typed properties
 * taken from the layer's field list. All methods are static and share no mutable state; styles are
 * passed in or fetched from JMapSettings.getInstance() at call time.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.MapVec;
import com.carto.core.ScreenPos;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.LineGeometryVector;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PointGeometryVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.PolygonGeometryVector;
import com.carto.geometry.WKTGeometryReader;
import com.carto.projections.EPSG3857;
import com.carto.styles.PolygonStyle;
import com.carto.ui.MapView;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.gml2.GMLWriter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JPseudoPoint;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one constant, so callers use it without an instance.
 */
public class GeometryHelper {

    /**
     * Mean Earth radius in meters, used by the haversine step in calculatePixelLengthGC so that
     * its result is in meters.
     */
    private static final int EARTH_RADIUS = 6371000;

    // ----- save to WFS Json --------------------

    public static String getWfsJSONObjectForExport(JVectorElement vectorElement, JStyle jStyle, boolean UseFullFieldName) {
        // Builds one GeoJSON Feature for export; its id comes from getFid, while getWfsJSONObject
        // uses getId.
        JSONObject obj = new JSONObject();

        JSONHelper.setString(obj, "type", "Feature");
        JSONHelper.setString(obj, "id", vectorElement.getFid());

        JMapLayer jMapLayer = vectorElement.getJMapLayer();

        // With an empty geometry column name, neither "geometry" nor "geometry_name" is written.
        if(!jMapLayer.getGeometryColumn().isEmpty()) {
            Geometry geom =  vectorElement.getVectorElement().getGeometry();
            // A null geometry or a JPseudoPoint element leaves out the geometry key entirely,
            // while "geometry_name" below is still written.
            if(geom!=null && !(vectorElement.getVectorElement() instanceof JPseudoPoint)) {
                String geomType = jMapLayer.getGeometryType();

                // The result is null when any part cannot be cast to the type the layer names, and
                // that is written as an explicit JSON null.
                JSONArray jsonArray = getGeoJSONGeometry(geom, jStyle, geomType);
                if(jsonArray==null) {
                    JSONHelper.setNull(obj, "geometry");
                } else {
                    JSONObject geometryObj = new JSONObject();
                    JSONHelper.setString(geometryObj, "type", geomType);
                    JSONHelper.setJSONObject(obj, "geometry", geometryObj);

                    // For non-Multi layers, element 0 of the array is unwrapped: a Point comes
                    // back as [[x,y]] and is written as [x,y], while a MultiPoint keeps
                    // [[x1,y1],[x2,y2]].
                    if(jMapLayer.getGeometryType().startsWith("Multi")) {
                        JSONHelper.setJSONArray(geometryObj, "coordinates", jsonArray);
                    } else {
                        JSONHelper.setJSONArray(geometryObj, "coordinates",
                                JSONHelper.getArrayFromArray(jsonArray, 0));
                    }
                }
            }
            // The layer's geometry column name is recorded whenever it is non-empty, even when no
            // geometry key was written above.
            JSONHelper.setString(obj, "geometry_name", jMapLayer.getGeometryColumn());
        }

        JSONObject props = new JSONObject();
        JSONHelper.setJSONObject(obj, "properties", props);

        // Header names of all fields are collected first so that the aliases of data type 8 fields
        // can be checked against them by getUniqueFieldName.
        List<String> fieldName_List = ExportLayerWorker.getFullFieldHeaderList(jMapLayer.getFieldList(), UseFullFieldName);
        StringVariantMap map = vectorElement.getMetaData();

        for(JField jField : jMapLayer.getFieldList()) {
            // Invisible fields are left out completely rather than written as null.
            if(!jField.isVisible()) continue;

            String propName = jField.getFieldName();
            // Data type 8 fields are exported only when full field names are requested. They are
            // then keyed by their alias with spaces turned into underscores and passed through
            // getUniqueFieldName, so the alias "Site photo" starts out as "Site_photo".
            if(jField.getDataType()==8) {
                if(!UseFullFieldName) continue;
                propName = ExportLayerWorker.getUniqueFieldName(jField.getFieldAlias().replace(" ", "_"), fieldName_List);
            }

            // Metadata is still looked up under the field name even when the JSON key is the
            // alias; a missing key gives a null property.
            if(!map.has_key(jField.getFieldName())) {
                JSONHelper.setNull(props, propName);
                continue;
            }

            // getString is used for every data type, so numbers and booleans are parsed back from
            // their string form below.
            Variant v = map.get(jField.getFieldName());
            String value = v.getString();

            // Empty strings are written as null rather than "" for every data type.
            if(value==null || value.isEmpty()) {
                JSONHelper.setNull(props, propName);
                continue;
            }

            // Data type 2 is parsed as int and 3 as float, and a value that does not parse throws
            // NumberFormatException out of the method. Type 7 goes through getBoolFromString, and
            // every other type is kept as the raw string.
            switch (jField.getDataType()) {
                case 2:
                    JSONHelper.setInteger(props, propName, Integer.parseInt(value));
                    break;
                case 3:
                    JSONHelper.setFloat(props, propName, Float.parseFloat(value));
                    break;
                case 7:
                    boolean boolVal = JDataTypeHelper.getBoolFromString(value);
                    JSONHelper.setBoolean(props, propName, boolVal);
                    break;
                default:
                    JSONHelper.setString(props, propName, value);
                    break;
            }
        }

        // Serializes with JSONObject.toString directly, while the other two builders go through
        // JSONHelper.getString.
        return obj.toString();
    }

    /**
     * Builds a GeoJSON Feature for one element keyed by getId. It follows the export builder's
     * geometry steps but writes the coordinates exactly as getGeoJSONGeometry returns them.
     */
    public static String getWfsJSONObject(JVectorElement vectorElement, JStyle jStyle) {
        JSONObject obj = new JSONObject();

        JSONHelper.setString(obj, "type", "Feature");
        JSONHelper.setString(obj, "id", vectorElement.getId());

        JMapLayer jMapLayer = vectorElement.getJMapLayer();

        if(!jMapLayer.getGeometryColumn().isEmpty()) {
            Geometry geom =  vectorElement.getVectorElement().getGeometry();
            if(geom!=null && !(vectorElement.getVectorElement() instanceof JPseudoPoint)) {
                String geomType = jMapLayer.getGeometryType();

                JSONArray jsonArray  = getGeoJSONGeometry(geom, jStyle, geomType);
                if(jsonArray==null) {
                    JSONHelper.setNull(obj, "geometry");
                } else {
                    JSONObject geometryObj = new JSONObject();
                    JSONHelper.setString(geometryObj, "type", geomType);
                    JSONHelper.setJSONObject(obj, "geometry", geometryObj);
                    // No unwrapping is done here, so a Point is written as [[x,y]] and a Polygon
                    // as [[[ring]]].
                    JSONHelper.setJSONArray(geometryObj, "coordinates", jsonArray);
                }
            }
            JSONHelper.setString(obj, "geometry_name", jMapLayer.getGeometryColumn());
        }

        JSONObject props = new JSONObject();
        JSONHelper.setJSONObject(obj, "properties", props);

        StringVariantMap map = vectorElement.getMetaData();
        for(JField jField : jMapLayer.getFieldList()) {
            // Data type 8 fields are always skipped here, before the visibility check, so they
            // never appear, not even as null.
            if(jField.getDataType()==8) continue;
            if(!jField.isVisible()) continue;
            if(!map.has_key(jField.getFieldName())) {
                JSONHelper.setNull(props, jField.getFieldName());
                continue;
            }
            Variant v = map.get(jField.getFieldName());

            String value = v.getString();
            if(value==null || value.isEmpty()) {
                JSONHelper.setNull(props, jField.getFieldName());
                continue;
            }

            // Conversion is the same as in the export builder: type 2 to int, 3 to float, 7 to
            // boolean, anything else as a string. A number that does not parse throws
            // NumberFormatException.
            switch (jField.getDataType()) {
                case 2:
                    JSONHelper.setInteger(props, jField.getFieldName(), Integer.parseInt(value));
                    break;
                case 3:
                    JSONHelper.setFloat(props, jField.getFieldName(), Float.parseFloat(value));
                    break;
                case 7:
                    boolean boolVal = JDataTypeHelper.getBoolFromString(value);
                    JSONHelper.setBoolean(props, jField.getFieldName(), boolVal);
                    break;
                default:
                    JSONHelper.setString(props, jField.getFieldName(), value);
                    break;
            }
        }

        return JSONHelper.getString(obj);
    }

    /**
     * Wraps the edited geometry and attributes as a FeatureCollection holding exactly one Feature.
     */
    public static String getWfsJSONObject(JEditElement jEditElement) {
        JSONObject obj = new JSONObject();

        JSONHelper.setString(obj, "type", "FeatureCollection");

        JSONArray features = new JSONArray();
        JSONHelper.setJSONArray(obj, "features", features);

        JSONObject feature = new JSONObject();
        features.put(feature);

        JSONHelper.setString(feature, "type", "Feature");
        JSONHelper.setString(feature, "id", jEditElement.getId());

        if(!jEditElement.getMapLayer().getGeometryColumn().isEmpty()) {
            String geomType = jEditElement.getMapLayer().getGeometryType();
            // Geometry is built directly from the edit element's parts, one vector element per
            // part, with no JPseudoPoint or null-geometry check.
            JSONArray jsonArray = getGeoJSONGeometry(jEditElement.getElements(), geomType);
            if(jsonArray==null) {
                JSONHelper.setNull(feature, "geometry");
            } else {
                JSONObject geometryObj = new JSONObject();
                JSONHelper.setString(geometryObj, "type", geomType);
                JSONHelper.setJSONObject(feature, "geometry", geometryObj);

                // Coordinates are written as returned, so single geometries keep the outer array
                // here too.
                JSONHelper.setJSONArray(geometryObj, "coordinates", jsonArray);
            }

            // Written after the geometry even when that geometry is null.
            JSONHelper.setString(feature, "geometry_name", jEditElement.getMapLayer().getGeometryColumn());
        }


        JSONObject props = new JSONObject();
        JSONHelper.setJSONObject(feature, "properties", props);

        StringVariantMap map = jEditElement.getMap();
        // Field visibility is not checked here; only data type 8 fields are skipped.
        for(JField jField : jEditElement.getMapLayer().getFieldList()) {
            if(jField.getDataType()==8) continue;
            if(!map.has_key(jField.getFieldName())) {
                JSONHelper.setNull(props, jField.getFieldName());
                continue;
            }
            Variant v = map.get(jField.getFieldName());

            String value = v.getString();
            if(value==null || value.isEmpty()) {
                JSONHelper.setNull(props, jField.getFieldName());
                continue;
            }

            switch (jField.getDataType()) {
                case 2:
                    JSONHelper.setInteger(props, jField.getFieldName(), Integer.parseInt(value));
                    break;
                case 3:
                    JSONHelper.setFloat(props, jField.getFieldName(), Float.parseFloat(value));
                    break;
                case 7:
                    boolean boolVal = JDataTypeHelper.getBoolFromString(value);
                    JSONHelper.setBoolean(props, jField.getFieldName(), boolVal);
                    break;
                default:
                    JSONHelper.setString(props, jField.getFieldName(), value);
                    break;
            }
        }

        return JSONHelper.getString(obj);
    }

    // ---------------------------------------------

    public static VectorElement getHighlightElement(VectorElement vectorElement) {
        // Uses the print style, and a point gets a marker style built with argument 10, the same
        // as getFlashElement; edit elements use 8.
        JStyle jStyle = JMapSettings.getInstance().getPrintStyle();

        Geometry geom =  vectorElement.getGeometry();
        // The instanceof chain checks each concrete Carto geometry class. Anything else, including
        // a null geometry, falls through to a JPseudoPoint, so callers always receive an element.
        if(geom instanceof PointGeometry) {
            return new Marker(geom, jStyle.getMarkerStyle(10));
        }
        if(geom instanceof MultiPointGeometry) {
            return new GeometryCollection((MultiPointGeometry)geom, jStyle.getMultiPointStyle());
        }
        if(geom instanceof LineGeometry) {
            return new Line((LineGeometry)geom, jStyle.getLineStyle());
        }
        if(geom instanceof MultiLineGeometry) {
            return new GeometryCollection((MultiLineGeometry)geom, jStyle.getMultiLineStyle());
        }
        if(geom instanceof PolygonGeometry) {
            return new Polygon((PolygonGeometry)geom, jStyle.getPolygonStyle());
        }
        if(geom instanceof MultiPolygonGeometry) {
            return new GeometryCollection((MultiPolygonGeometry)geom, jStyle.getMultiPolygonStyle());
        }

        return new JPseudoPoint(jStyle.getPointStyle());
    }

    public static VectorElement getVectorElement(String wktGeom) {
        // Elements built here use the edit style and a marker style built with argument 8.
        JStyle jStyle = JMapSettings.getInstance().getElementEditStyle();

        // A null WKT yields a JPseudoPoint at once, because getGeometryFromWkt cannot take null.
        if(wktGeom==null) return new JPseudoPoint(jStyle.getPointStyle());

        // The multi-geometry readers return null on failure. That null matches no branch below, so
        // it also ends in a JPseudoPoint.
        Geometry geom = getGeometryFromWkt(wktGeom);

        if(geom instanceof PointGeometry) {
            return new Marker(geom, jStyle.getMarkerStyle(8));
        }
        if(geom instanceof MultiPointGeometry) {
            return new GeometryCollection((MultiPointGeometry)geom, jStyle.getMultiPointStyle());
        }
        if(geom instanceof LineGeometry) {
            return new Line((LineGeometry)geom, jStyle.getLineStyle());
        }
        if(geom instanceof MultiLineGeometry) {
            return new GeometryCollection((MultiLineGeometry)geom, jStyle.getMultiLineStyle());
        }
        if(geom instanceof PolygonGeometry) {
            return new Polygon((PolygonGeometry)geom, jStyle.getPolygonStyle());
        }
        if(geom instanceof MultiPolygonGeometry) {
            return new GeometryCollection((MultiPolygonGeometry)geom, jStyle.getMultiPolygonStyle());
        }

        return new JPseudoPoint(jStyle.getPointStyle());
    }

    public static VectorElement getEditVectorElement(VectorElementVector vectorElements, String geomType) {
        JStyle jStyle = JMapSettings.getInstance().getElementEditStyle();

        // Round-trips the parts through WKT so that several single-part elements become one multi
        // geometry. For example, two point markers under "MultiPoint" become "MULTIPOINT((x1
        // y1),(x2 y2))" and then one GeometryCollection.
        Geometry geom = getGeometryFromWkt(getWktString(vectorElements, geomType));
        if(geom instanceof PointGeometry) {
            // The marker style is taken with no argument here, unlike the highlight, flash and WKT
            // builders.
            return new Marker(geom, jStyle.getMarkerStyle());
        }
        if(geom instanceof MultiPointGeometry) {
            return new GeometryCollection((MultiPointGeometry)geom, jStyle.getMultiPointStyle());
        }
        if(geom instanceof LineGeometry) {
            return new Line((LineGeometry)geom, jStyle.getLineStyle());
        }
        if(geom instanceof MultiLineGeometry) {
            return new GeometryCollection((MultiLineGeometry)geom, jStyle.getMultiLineStyle());
        }
        if(geom instanceof PolygonGeometry) {
            return new Polygon((PolygonGeometry)geom, jStyle.getPolygonStyle());
        }
        if(geom instanceof MultiPolygonGeometry) {
            return new GeometryCollection((MultiPolygonGeometry)geom, jStyle.getMultiPolygonStyle());
        }

        return new JPseudoPoint(jStyle.getPointStyle());
    }

    public static VectorElement getFlashElement(VectorElement vectorElement) {
        // Same mapping as getHighlightElement, but with the flash style.
        JStyle jStyle = JMapSettings.getInstance().getFlashStyle();

        Geometry geom =  vectorElement.getGeometry();
        if(geom instanceof PointGeometry) {
            return new Marker(geom, jStyle.getMarkerStyle(10));
        }
        if(geom instanceof MultiPointGeometry) {
            return new GeometryCollection((MultiPointGeometry)geom, jStyle.getMultiPointStyle());
        }
        if(geom instanceof LineGeometry) {
            return new Line((LineGeometry)geom, jStyle.getLineStyle());
        }
        if(geom instanceof MultiLineGeometry) {
            return new GeometryCollection((MultiLineGeometry)geom, jStyle.getMultiLineStyle());
        }
        if(geom instanceof PolygonGeometry) {
            return new Polygon((PolygonGeometry)geom, jStyle.getPolygonStyle());
        }
        if(geom instanceof MultiPolygonGeometry) {
            return new GeometryCollection((MultiPolygonGeometry)geom, jStyle.getMultiPolygonStyle());
        }

        return new JPseudoPoint(jStyle.getPointStyle());
    }

    public static VectorElement getFlashElement(JComponent component) {
        // Images are flashed as a marker at their point, rotated by 360 minus the image rotation;
        // an image rotation of 90 gives a marker rotation of 270.
        if(component instanceof JImage) {
            JImage jImage = (JImage) component;

            Marker marker = new Marker(getGeometryFromWkt(jImage.getWktPoint()),
                    JMapSettings.getInstance().getImageFlashStyle().getMarkerStyle(10));
            marker.setRotation(360f - jImage.getRotation());
            return marker;
        }
        if (component instanceof JJob) {
            String polyWkt = ((JJob) component).getWktPolygon();
            // A job with a non-empty polygon WKT flashes its outline. The cast requires that WKT
            // to parse as a single polygon, or it throws ClassCastException.
            if (!polyWkt.isEmpty()) {
                return new Polygon((PolygonGeometry)getGeometryFromWkt(polyWkt),
                        JMapSettings.getInstance().getFlashStyle().getPolygonStyle());
            }
        }
        // Every other component, and a job without a polygon, is flashed as a point; its point WKT
        // must parse to a PointGeometry for the cast to succeed.
        return new Point((PointGeometry) getGeometryFromWkt(component.getWktPoint()),
                JMapSettings.getInstance().getFlashStyle().getPointStyle());
    }

    /**
     * Prefers a job's polygon over its point, as getFlashElement does, and returns whatever
     * geometry the WKT parses to.
     */
    public static Geometry getGeometryFromWkt(JComponent component) {
        if(component instanceof JJob) {
            String polyWkt = ((JJob)component).getWktPolygon();
            if(!polyWkt.isEmpty()) {
                return getGeometryFromWkt(polyWkt);
            }
        }
        return getGeometryFromWkt(component.getWktPoint());
    }

    public static Geometry getGeometryFromWkt(String wkt) {
        // The prefix test is case-insensitive through toUpperCase, and wkt must not be null. Only
        // the three multi types go to the JTS-backed readers, which return null instead of
        // throwing when parsing fails; "POINT", "LINESTRING" and "POLYGON" text never matches
        // these prefixes and goes to the Carto reader below.
        if(wkt.toUpperCase().startsWith("MULTIPOINT")) {
            return GeometryHelper.readMultiPointGeometry(wkt);
        }
        if(wkt.toUpperCase().startsWith("MULTILINESTRING")) {
            return GeometryHelper.readMultiLineGeometry(wkt);
        }
        if(wkt.toUpperCase().startsWith("MULTIPOLYGON")) {
            return GeometryHelper.readMultiPoygonGeometry(wkt);
        }
        // Single geometries are left to the Carto reader, and its behaviour on malformed text is
        // not caught here.
        WKTGeometryReader reader = new WKTGeometryReader();
        return reader.readGeometry(wkt);
    }

    public static MultiPointGeometry readMultiPointGeometry(String wktMultiPoint) {
        // Stays null unless one of the two parsers succeeds, so null is the result when both fail.
        MultiPointGeometry multiPoint = null;
        try {
            WKTGeometryReader reader = new WKTGeometryReader();
            // The Carto reader is tried first; a failed parse or a failed cast drops to the JTS
            // fallback.
            multiPoint = (MultiPointGeometry) reader.readGeometry(wktMultiPoint);
        } catch(Exception eRead) {
            try {
                PointGeometryVector vecPoint = new PointGeometryVector();

                WKTReader readerJts = new WKTReader();
                // The JTS fallback copies each point's x and y into a new Carto point, so any z
                // value is not carried over.
                MultiPoint multiPointJts = (MultiPoint) readerJts.read(wktMultiPoint);

                for (int nIndex = 0; nIndex < multiPointJts.getNumPoints(); ++nIndex) {
                    com.vividsolutions.jts.geom.Point jpnt = (com.vividsolutions.jts.geom.Point) multiPointJts.getGeometryN(nIndex);
                    PointGeometry pntGeom = new PointGeometry(new MapPos(jpnt.getX(), jpnt.getY()));
                    vecPoint.add(pntGeom);
                }
                multiPoint = new MultiPointGeometry(vecPoint);
                return multiPoint;
            } catch (Exception e){}
        }
        return multiPoint;
    }

    public static MultiPolygonGeometry readMultiPoygonGeometry(String wktMultiPoly) {
        // Only JTS is used here. This null is returned when anything in the try block throws, such
        // as malformed text or text that is not a MultiPolygon.
        final MultiPolygonGeometry multiPoly = null;
        try {
            PolygonGeometryVector multPolyVec = new PolygonGeometryVector();

            WKTReader reader = new WKTReader();
            MultiPolygon jtsMultPolyGeom = (MultiPolygon)reader.read(wktMultiPoly);
            for(int nIndexPoly = 0; nIndexPoly < jtsMultPolyGeom.getNumGeometries(); nIndexPoly++) {
                com.vividsolutions.jts.geom.Polygon jtsPoly = (com.vividsolutions.jts.geom.Polygon)jtsMultPolyGeom.getGeometryN(nIndexPoly);
                MapPosVector polyPosVec = new MapPosVector();

                // JTS rings keep their closing coordinate, so the copied exterior ends with a
                // repeat of its first position.
                Coordinate[] jtsExteriorRingCoords = jtsPoly.getExteriorRing().getCoordinates();
                for(int nIndexPosPoly = 0; nIndexPosPoly < jtsExteriorRingCoords.length; nIndexPosPoly++) {
                    MapPos mapPos = new MapPos(jtsExteriorRingCoords[nIndexPosPoly].x, jtsExteriorRingCoords[nIndexPosPoly].y);
                    polyPosVec.add(mapPos);
                }

                // Polygons without holes use the single-ring constructor. Otherwise each interior
                // ring is copied the same way and passed in as the hole list.
                if(jtsPoly.getNumInteriorRing() == 0) {
                    multPolyVec.add(new PolygonGeometry(polyPosVec));
                } else {
                    MapPosVectorVector vecVecPoly = new MapPosVectorVector();
                    for(int nIndexHole = 0; nIndexHole < jtsPoly.getNumInteriorRing(); nIndexHole++) {
                        Coordinate[] jtsHoleCoords = jtsPoly.getInteriorRingN(nIndexHole).getCoordinates();
                        MapPosVector vecPosPoly = new MapPosVector();
                        for(int nIndexPosHole = 0; nIndexPosHole < jtsHoleCoords.length; nIndexPosHole++) {
                            MapPos posPoly = new MapPos(jtsHoleCoords[nIndexPosHole].x, jtsHoleCoords[nIndexPosHole].y);
                            vecPosPoly.add(posPoly);
                        }
                        vecVecPoly.add(vecPosPoly);
                    }
                    multPolyVec.add(new PolygonGeometry(polyPosVec, vecVecPoly));
                }
            }
            // Reached only when every polygon converted; the collected parts become one Carto
            // multi-polygon.
            return new MultiPolygonGeometry(multPolyVec);
        } catch(Exception eMultPoly) {}
        return multiPoly;
    }

    private static MultiLineGeometry readMultiLineGeometry(String wktMultiLine) {
        // Each JTS LineString becomes one Carto LineGeometry with x and y copied in order. Any
        // parse or cast failure prints the stack trace and returns null, so callers never get a
        // partial result.
        LineGeometryVector lineVec = new LineGeometryVector();
        try {
            WKTReader reader = new WKTReader();
            MultiLineString jtsMultiLineString = (MultiLineString)reader.read(wktMultiLine);
            for(int nIndex = 0; nIndex < jtsMultiLineString.getNumGeometries(); nIndex++) {
                MapPosVector tmpPosVec = new MapPosVector();
                LineString jtsLine = (LineString)jtsMultiLineString.getGeometryN(nIndex);
                Coordinate[] coordsJtsLine = jtsLine.getCoordinates();
                for(int nIndexPos = 0; nIndexPos < coordsJtsLine.length; ++nIndexPos) {
                    MapPos linePos = new MapPos(coordsJtsLine[nIndexPos].x, coordsJtsLine[nIndexPos].y);
                    tmpPosVec.add(linePos);
                }
                lineVec.add(new LineGeometry(tmpPosVec));
            }
        } catch(Exception eMultLine) {
            eMultLine.printStackTrace();
            return null;
        }
        // Reached only after every line converted; an empty MultiLineString gives an empty multi
        // line.
        return new MultiLineGeometry(lineVec);
    }

    private static MapPos getMapPos(Location location) {
        // Location gives latitude and longitude in degrees, and MapPos takes longitude as x and
        // latitude as y. EPSG3857.fromWgs84 then turns them into Web Mercator meters.
        MapPos mapPos = new EPSG3857().fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
        return mapPos;
    }

    /**
     * Creates wkt point geometry string from location
     * @param location
     * @return Wkt point geometry string
     */
    public static String getPointWKTFromLocation(Location location) {
        // A location at longitude 0 and latitude 0 maps to 0,0 in Web Mercator and gives
        // "POINT(0.0 0.0)".
        MapPos pos = getMapPos(location);
        return "POINT(" + pos.getX() + " " + pos.getY() + ")";
    }

    public static boolean isGeomValid(MapBounds visibleBounds, Geometry geom) {
        // Decides by the printed text of the bounds: "nan" in the visible bounds or "inf" in the
        // geometry bounds rejects the geometry, so this depends on how MapBounds prints non-finite
        // values.
        MapBounds geomBounds = geom.getBounds();
        boolean isGeomValid = false;

        if(visibleBounds.toString().contains("nan") ) {
            return false;
        }
        if( geom.getBounds().toString().contains("inf")) {
            return false;
        }

        // Only a geometry with non-zero width or height passes, so a single point, whose bounds
        // delta is (0,0), is reported invalid.
        MapVec size = geomBounds.getDelta();
        if(size.getX() !=0 || size.getY()!=0) {
            isGeomValid = true;
        }

        return isGeomValid;
    }

    public static Polygon getPolygon(MapView mapView, JStyle jStyle, Activity activity, int t) {
        // Builds a screen-fixed guide triangle with its apex at the top centre and its base
        // corners inset from both sides, all converted to map positions.
        float SQ_WIDTH = 0;
        float SQ_HEIGHT = 0;

        // Landscape swaps the insets to 180 dp wide and 60 dp high; portrait uses 60 dp wide and
        // 180 dp high.
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            SQ_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics());
            SQ_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
        } else {
            SQ_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
            SQ_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics());
        }

        // Sizes come from the content view found through the map's root view, so R.id.content_view
        // must exist in that hierarchy and be laid out.
        View contentView = mapView.getRootView().findViewById(R.id.content_view);

        int sHeight = contentView.getHeight();
        int sWidth = contentView.getWidth();

        // sWidth / 2 is integer division before the conversion to float, so an odd width loses
        // half a pixel.
        float cX = sWidth / 2;
        float cY = SQ_HEIGHT;

        ScreenPos screenPos1 = new ScreenPos(cX, cY);
        // The base sits 2·t pixels above the lower inset. At density 2 in portrait the insets are
        // 120 px and 360 px; with a 1080×2000 view and t = 50, the apex is (540, 360) and the base
        // corners are (120, 1540) and (960, 1540).
        ScreenPos screenPos2 = new ScreenPos(SQ_WIDTH, sHeight - SQ_HEIGHT - t * 2);
        ScreenPos screenPos3 = new ScreenPos(sWidth - SQ_WIDTH, sHeight - SQ_HEIGHT - t * 2);

        // Positions are taken for the current camera, so the triangle stays anchored to the screen
        // only if it is rebuilt after the map moves.
        MapPosVector polygonPositions = new MapPosVector();
        polygonPositions.add(mapView.screenToMap(screenPos1));
        polygonPositions.add(mapView.screenToMap(screenPos2));
        polygonPositions.add(mapView.screenToMap(screenPos3));
        // Repeating the first position closes the ring explicitly.
        polygonPositions.add(mapView.screenToMap(screenPos1));

        Polygon polygon = new Polygon(polygonPositions, jStyle.getPolygonStyle());
        return polygon;
    }

    public static Polygon getPolygon2(MapView mapView, JStyle jStyle, Activity activity, int t) {
        // Draws the same kind of triangle as getPolygon, but sized from the raw display density as
        // 150 and 20 density units, ignoring orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float SQ_HEIGHT = metrics.density * 150;
        float SQ_WIDTH = metrics.density * 20;

        // Uses the map view's own size, not the content view that getPolygon uses.
        int sHeight = mapView.getHeight();
        int sWidth = mapView.getWidth();

        float cX = sWidth / 2;
        // At density 2, SQ_HEIGHT is 300 and SQ_WIDTH 40. With t = 50 and a 1080×2000 map view, cY
        // = 400, the apex is (540, 400) and the base corners are (340, 1600) and (740, 1600).
        float cY = t * 2 + SQ_HEIGHT;

        ScreenPos screenPos1 = new ScreenPos(cX, cY);
        ScreenPos screenPos2 = new ScreenPos(SQ_WIDTH + SQ_HEIGHT, sHeight - cY);
        ScreenPos screenPos3 = new ScreenPos(sWidth - (SQ_HEIGHT + SQ_WIDTH), sHeight - cY);

        MapPosVector polygonPositions = new MapPosVector();
        polygonPositions.add(mapView.screenToMap(screenPos1));
        polygonPositions.add(mapView.screenToMap(screenPos2));
        polygonPositions.add(mapView.screenToMap(screenPos3));
        polygonPositions.add(mapView.screenToMap(screenPos1));

        Polygon polygon = new Polygon(polygonPositions, jStyle.getPolygonStyle());
        return polygon;
    }

    public static MapPos getEditCenterMapPos(MapView mapView, int t) {
        // Projects the focus position to the screen, moves it up 2·t pixels (screen y grows
        // downward) and projects it back. A focus at screen (540, 1000) with t = 30 gives the map
        // position under (540, 940).
        MapPos centerMapPos = mapView.getFocusPos();
        ScreenPos centerScreenPos = mapView.mapToScreen(centerMapPos);
        centerScreenPos = new ScreenPos(centerScreenPos.getX(), centerScreenPos.getY() - t * 2);
        centerMapPos = mapView.screenToMap(centerScreenPos);

        return centerMapPos;
    }

    public static Line getLine(MapView mapView, JStyle jStyle, Activity activity, int t) {
        float SQ_HEIGHT = 0;
        // Only the vertical inset depends on orientation: 60 dp in landscape and 180 dp in
        // portrait, the same values getPolygon uses for its height.
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            SQ_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
        } else {
            SQ_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics());
        }

        View contentView = mapView.getRootView().findViewById(R.id.content_view);

        int sHeight = contentView.getHeight();
        int sWidth = contentView.getWidth();

        float cX = sWidth / 2;
        float cY = SQ_HEIGHT;

        // Draws a vertical line through the horizontal centre, from the height of getPolygon's
        // base up to its apex height, so it runs along that triangle's axis when both get the same
        // t and orientation.
        ScreenPos screenPos1 = new ScreenPos(cX, sHeight - SQ_HEIGHT - t * 2);
        ScreenPos screenPos2 = new ScreenPos(cX, cY);

        MapPosVector polygonPositions = new MapPosVector();
        polygonPositions.add(mapView.screenToMap(screenPos1));
        polygonPositions.add(mapView.screenToMap(screenPos2));

        Line line = new Line(polygonPositions, jStyle.getLineStyle());
        return line;
    }

    // --------------------------------------------------

    /**
     * Creates wgs84 polygon for mobile screen
     *
     */
    public static Polygon getWgs84Polygon(MapView mapView, JStyle jStyle, Activity activity, int t) {
        // Returns the getPolygon2 triangle with its positions converted to WGS84 longitude and
        // latitude.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float SQ_HEIGHT = displayMetrics.density * 150;
        float SQ_WIDTH = displayMetrics.density * 20;
        float BOTTOMNAV_HEIGHT   = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, activity.getResources().getDisplayMetrics());

        // 75 dp is subtracted from the map height before the base is placed, which lifts the base
        // corners by that amount compared with getPolygon2. Math.round makes it whole pixels, so
        // at density 2.625 the 196.875 px becomes 197.
        int sHeight = mapView.getHeight() - Math.round(BOTTOMNAV_HEIGHT);
        int sWidth = mapView.getWidth();

        float cX = sWidth / 2;
        float cY = t * 2 + SQ_HEIGHT;

        ScreenPos screenPos1 = new ScreenPos(cX, cY);
        ScreenPos screenPos2 = new ScreenPos(SQ_WIDTH + SQ_HEIGHT, sHeight - cY);
        ScreenPos screenPos3 = new ScreenPos(sWidth - (SQ_HEIGHT + SQ_WIDTH), sHeight - cY);

        MapPosVector polygonPositions = new MapPosVector();
        // EPSG3857.toWgs84 treats the positions from screenToMap as Web Mercator meters.
        polygonPositions.add(new EPSG3857().toWgs84(mapView.screenToMap(screenPos1)));
        polygonPositions.add(new EPSG3857().toWgs84(mapView.screenToMap(screenPos2)));
        polygonPositions.add(new EPSG3857().toWgs84(mapView.screenToMap(screenPos3)));
        polygonPositions.add(new EPSG3857().toWgs84(mapView.screenToMap(screenPos1)));

        Polygon polygon = new Polygon(polygonPositions, jStyle.getPolygonStyle());
        return polygon;
    }

    public static Line getWgs84Line(MapView mapView, JStyle jStyle, Activity activity, int t) {
        // Draws the same line as getLine, with both ends converted from Web Mercator to WGS84.
        float SQ_HEIGHT = 0;
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            SQ_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
        } else {
            SQ_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics());
        }

        View contentView = mapView.getRootView().findViewById(R.id.content_view);

        int sHeight = contentView.getHeight();
        int sWidth = contentView.getWidth();

        float cX = sWidth / 2;
        float cY = SQ_HEIGHT;

        ScreenPos screenPos1 = new ScreenPos(cX, sHeight - SQ_HEIGHT - t * 2);
        ScreenPos screenPos2 = new ScreenPos(cX, cY);

        MapPosVector polygonPositions = new MapPosVector();
        polygonPositions.add(new EPSG3857().toWgs84(mapView.screenToMap(screenPos1)));
        polygonPositions.add(new EPSG3857().toWgs84(mapView.screenToMap(screenPos2)));

        Line line = new Line(polygonPositions, jStyle.getLineStyle());
        return line;
    }

    public static void addHole(Polygon orgPolygon) {
        // Inserts a triangular hole around the polygon's centroid, sized from the centroid's
        // distance to the boundary; the JTS copy is built from the exterior only.
        com.vividsolutions.jts.geom.Polygon jsPolygon = getJtSPolygon(orgPolygon);
        com.vividsolutions.jts.geom.Point center = jsPolygon.getCentroid();
        double centerX = center.getX();
        double centerY = center.getY();
        double dist = center.distance(jsPolygon.getBoundary());

        double scale = 0.75;
        // Centroid (0, 0) and boundary distance 100 give dist 75 and hole vertices (0, 75),
        // (-37.5, -37.5) and (37.5, -37.5).
        dist *= scale;
        MapPos pos1 = new MapPos(centerX, centerY + dist);
        MapPos pos2 = new MapPos(centerX - dist / 2, centerY - dist / 2);
        MapPos pos3 = new MapPos(centerX + dist / 2, centerY - dist / 2);

        // The hole ring holds three positions without repeating the first; getWktPolygon and
        // getPolygonArray close rings when they write them.
        MapPosVector holePositions = new MapPosVector();
        holePositions.add(pos1);
        holePositions.add(pos2);
        holePositions.add(pos3);

        MapPosVectorVector holes = new MapPosVectorVector();
        // Existing holes are copied into a fresh vector and the new one appended, since setHoles
        // replaces the element's whole hole list.
        for (int i = 0; i < orgPolygon.getHoles().size(); i++) {
            MapPosVector pv = orgPolygon.getHoles().get(i);
            holes.add(pv);
        }
        holes.add(holePositions);

        // setHoles acts on the element passed in; the method returns nothing.
        orgPolygon.setHoles(holes);
    }

    public static String getGMLGeometry(VectorElementVector elementVector, String geomType) {
        // Goes through WKT, so JTS writes the GML from the same text that getWktString builds.
        String wkt = getWktString(elementVector, geomType);
        return getGMLGeometry(wkt);
    }

    public static String getGMLGeometry(String wkt) {
        WKTReader wktReader = new WKTReader();
        try {
            com.vividsolutions.jts.geom.Geometry wkGeometry = wktReader.read(wkt);
            GMLWriter gmlWriter = new GMLWriter();
            // Coordinates are passed on unchanged and labelled EPSG:3857, so the WKT must already
            // be in Web Mercator. Returns null after printing the stack trace when the WKT does
            // not parse.
            gmlWriter.setSrsName("EPSG:3857");
            String gml = gmlWriter.write(wkGeometry);
            return  gml;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    // --------------------------------------------------

    public static String getWktLineString(MapPos start, MapPos end) {
        // Start (1, 2) and end (3, 4) give "LINESTRING(1.0 2.0,3.0 4.0)".
        StringBuilder wkt = new StringBuilder();
        wkt.append("LINESTRING(").append(start.getX()).append(' ').append(start.getY()).append(',');
        wkt.append(end.getX()).append(' ').append(end.getY());
        wkt.append(')');
        return wkt.toString();
    }

    public static String getWktString(JOgcHelper.WfsGeometry wfsGeometry) {
        // Turns parsed WFS GeoJSON coordinates into WKT; a null geometry or an unknown type gives
        // null. Doubles are concatenated as Java prints them, so 15 becomes "15.0".
        if(wfsGeometry==null) return null;
        StringBuilder wkt = new StringBuilder();
        if(wfsGeometry.type.equals("Point")) {
            // POINT(15 50)
            wkt.append("POINT(" + wfsGeometry.pointCoordinates[0] + " " + wfsGeometry.pointCoordinates[1] + ")");
            return wkt.toString();
        } else if(wfsGeometry.type.equals("LineString")) {
            // LINESTRING(8 5,7 4,6 3,5 2)
            wkt.append("LINESTRING(");
            String sep = "";
            for(double[] coordsPoint : wfsGeometry.lineCoordinates) {
                wkt.append(sep);
                wkt.append(coordsPoint[0] + " " + coordsPoint[1]);
                sep = ",";
            }
            wkt.append(")");
            return wkt.toString();
        } else if(wfsGeometry.type.equals("Polygon")) {
            // A one-ring polygon and a polygon with holes come out in the same layout; the second
            // branch writes each ring in turn.
            if(wfsGeometry.polyCoordinates.length == 1) {
                wkt.append("POLYGON((");
                String sep = "";
                double[][] posCoords = wfsGeometry.polyCoordinates[0];
                for(double[] coordsPoint : posCoords) {
                    wkt.append(sep);
                    wkt.append(coordsPoint[0] + " " + coordsPoint[1]);
                    sep = ",";
                }
                // Every ring is closed by appending its first coordinate after all of them, so
                // [[0,0],[1,0],[1,1]] becomes "POLYGON((0.0 0.0,1.0 0.0,1.0 1.0,0.0 0.0))".
                wkt.append(sep);
                wkt.append(posCoords[0][0] + " " + posCoords[0][1]);
                wkt.append("))");
                return wkt.toString();
            } else {
                wkt.append("POLYGON(");
                String sepEx = "";
                // The first array is the exterior ring and the rest are holes, separated by commas
                // inside the outer parentheses.
                for(double [][] polys : wfsGeometry.polyCoordinates) {
                    wkt.append(sepEx);
                    wkt.append("(");
                    String sep = "";
                    for(double[] posPoly : polys) {
                        wkt.append(sep);
                        wkt.append(posPoly[0] + " " + posPoly[1]);
                        sep = ",";
                    }
                    wkt.append(sep);
                    wkt.append(polys[0][0] + " " + polys[0][1]);
                    wkt.append(")");
                    sepEx = ",";
                }
                wkt.append(")");
                return wkt.toString();
            }
        } else if(wfsGeometry.type.equals("MultiPoint")) {
            // MULTIPOINT(10 10,20 20,10 40)
            double[][] multPoint = wfsGeometry.multiPointCoordinates;
            // Points are written without their own parentheses, as in "MULTIPOINT(10.0 10.0,20.0
            // 20.0)".
            wkt.append("MULTIPOINT(");
            String sep = "";
            for(double[] coordPoint : multPoint) {
                wkt.append(sep);
                wkt.append(coordPoint[0] + " " + coordPoint[1]);
                sep = ",";
            }
            wkt.append(")");
            return wkt.toString();
        } else if(wfsGeometry.type.equals("MultiLineString")) {
            // MULTILINESTRING((10 10,20 20,10 40),(40 40,30 30,40 20,30 10),(50 50,60 60))
            double[][][] multLine = wfsGeometry.multiLineCoordinates;
            wkt.append("MULTILINESTRING(");
            String sepLineEx = "";
            // Each line gets its own parenthesised list and, unlike rings, is not closed.
            for(double[][] coordsLine : multLine) {
                wkt.append(sepLineEx);
                wkt.append("(");
                String sep = "";
                for(double[] coordPoint : coordsLine) {
                    wkt.append(sep);
                    wkt.append(coordPoint[0] + " " + coordPoint[1]);
                    sep = ",";
                }
                wkt.append(")");
                sepLineEx = ",";
            }
            wkt.append(")");
            return wkt.toString();
        } else if(wfsGeometry.type.equals("MultiPolygon")) {
            // MULTIPOLYGON(((10 10,20 20,10 40,40 40,40 30,40 20,30 10,10 10)),((50 50,60 60,71 51,60 42,50 50)))
            double[][][][] multPolys = wfsGeometry.multiPolygonCoordinates;
            wkt.append("MULTIPOLYGON(");
            String sepPolyEx ="";
            // There are three nesting levels: polygons, their rings and positions. Every ring is
            // closed the same way as in the Polygon case.
            for(double[][][] poly : multPolys) {
                wkt.append(sepPolyEx);
                wkt.append("(");
                String sepExt = "";
                for(double[][] polyExt : poly) {
                    wkt.append(sepExt);
                    wkt.append("(");
                    String sep ="";
                    for(double[] coords : polyExt) {
                        wkt.append(sep);
                        wkt.append(coords[0] + " " + coords[1]);
                        sep = ",";
                    }
                    wkt.append(sep);
                    // Closing repeats polyExt[0], the first position of this ring, not of the
                    // polygon.
                    wkt.append(polyExt[0][0] + " " + polyExt[0][1]);
                    wkt.append(")");
                    sepExt = ",";
                }
                wkt.append(")");
                sepPolyEx = ",";
            }
            wkt.append(")");
            return wkt.toString();
        } else {
            return null;
        }
    }

    public static String getWktString(VectorElementVector vectorElements, String geomType) {
        // Builds WKT from edit parts. Single types read only element 0 and ignore the rest, multi
        // types write one part per element, and an unknown geomType returns "".
        String wktString = "";
        if(geomType.equals("Point")) {
            // The element's geometry must match geomType, or the cast throws ClassCastException.
            wktString = getWktPoint((PointGeometry) vectorElements.get(0).getGeometry(), true);
        } else if(geomType.equals("LineString")) {
            wktString = getWktLine((LineGeometry) vectorElements.get(0).getGeometry(), true);
        } else if(geomType.equals("Polygon")) {
            wktString = getWktPolygon((PolygonGeometry) vectorElements.get(0).getGeometry(), true);
        } else if(geomType.equals("MultiPoint")) {
            wktString = getWktMultiPoint(vectorElements);
        } else if(geomType.equals("MultiLineString")) {
            wktString = getWktMultiLine(vectorElements);
        } else if(geomType.equals("MultiPolygon")) {
            wktString = getWktMultiPolygon(vectorElements);
        }
        return wktString;
    }

    public static String getWktString(VectorElement vectorElement , String geomType) {
        // Uses the same dispatch for one element whose multi geometry holds all the parts; an
        // unknown geomType returns "".
        String wktString = "";
        if(geomType.equals("Point")) {
            wktString = getWktPoint((PointGeometry)vectorElement.getGeometry(), true);
        } else if(geomType.equals("LineString")) {
            wktString = getWktLine((LineGeometry)vectorElement.getGeometry(), true);
        } else if(geomType.equals("Polygon")) {
            wktString = getWktPolygon((PolygonGeometry)vectorElement.getGeometry(), true);
        } else if(geomType.equals("MultiPoint")) {
            wktString = getWktMultiPoint((MultiPointGeometry)vectorElement.getGeometry());
        } else if(geomType.equals("MultiLineString")) {
            wktString = getWktMultiLine((MultiLineGeometry)vectorElement.getGeometry());
        } else if(geomType.equals("MultiPolygon")) {
            wktString = getWktMultiPolygon((MultiPolygonGeometry)vectorElement.getGeometry());
        }
        return wktString;
    }

    private static String getWktMultiPolygon(MultiPolygonGeometry vectorElement) {
        // Each part is written without its type keyword, as in "MULTIPOLYGON(((0.0 0.0,1.0 0.0,1.0
        // 1.0,0.0 0.0)))".
        StringBuilder builder = new StringBuilder("MULTIPOLYGON(");

        String sep = "";
        for(int nIndex = 0; nIndex < vectorElement.getGeometryCount(); nIndex++) {
            builder.append(sep);
            builder.append(getWktPolygon(vectorElement.getGeometry(nIndex), false));
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    private static String getWktMultiLine(MultiLineGeometry vectorElement) {
        // Two parts give "MULTILINESTRING((0.0 0.0,1.0 1.0),(2.0 2.0,3.0 3.0))".
        StringBuilder builder = new StringBuilder("MULTILINESTRING(");

        String sep = "";
        for(int nIndex = 0; nIndex < vectorElement.getGeometryCount(); nIndex++) {
            builder.append(sep);
            builder.append(getWktLine(vectorElement.getGeometry(nIndex), false));
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    private static String getWktMultiPoint(MultiPointGeometry vectorElement) {

        // Points are written with their own parentheses, as in "MULTIPOINT((1.0 2.0),(3.0 4.0))",
        // unlike the WFS conversion above.
        StringBuilder builder = new StringBuilder("MULTIPOINT(");

        String sep = "";
        for(int nIndex = 0; nIndex < vectorElement.getGeometryCount(); nIndex++) {
            builder.append(sep);
            builder.append(getWktPoint(vectorElement.getGeometry(nIndex), false));
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    private static String getWktPoint(PointGeometry pointGeometry, boolean closeString) {
        StringBuilder builder = new StringBuilder();
        // With closeString set, the type keyword is added for a standalone geometry; unset gives a
        // bare "(x y)" for use inside a multi geometry.
        if(closeString) {
            builder.append("POINT");
        }
        builder.append("(");
        builder.append(pointGeometry.getPos().getX()).append(" ").append(pointGeometry.getPos().getY());
        builder.append(")");
        return builder.toString();
    }

    private static String getWktLine(LineGeometry lineGeometry, boolean closeString) {
        StringBuilder builder = new StringBuilder();
        // closeString works as in getWktPoint: set for "LINESTRING(...)", unset for a bare part.
        if(closeString)
            builder.append("LINESTRING");

        builder.append("(");

        MapPosVector mapPosVector = lineGeometry.getPoses();
        String sep = "";
        for(int nIndex = 0; nIndex < mapPosVector.size(); nIndex++) {
            MapPos pos = mapPosVector.get(nIndex);
            builder.append(sep);
            builder.append(pos.getX() + " " + pos.getY());
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    private static String getWktPolygon(PolygonGeometry polygon, boolean closeString) {
        StringBuilder strBuilder = new StringBuilder();
        if(closeString)
            strBuilder.append("POLYGON");

        strBuilder.append("((");

        MapPosVector mapPosVector = polygon.getPoses();
        // Appends the first position to the vector returned by getPoses before writing, so the
        // ring comes out closed; a triangle of 3 positions writes 4 coordinate pairs.
        mapPosVector.add(mapPosVector.get(0));

        String sepExt = "";
        for(int nIndex = 0; nIndex < mapPosVector.size(); nIndex++) {
            strBuilder.append(sepExt);
            strBuilder.append(mapPosVector.get(nIndex).getX() + " " + mapPosVector.get(nIndex).getY());
            sepExt = ",";
        }

        // Closes the exterior ring's parentheses. The outer one is closed either just below for a
        // polygon without holes or after the holes.
        strBuilder.append(")");

        // With no holes the outer parenthesis is closed at once, giving "POLYGON((…))" or,
        // unprefixed, "((…))".
        if(polygon.getHoles().size() == 0) {
            strBuilder.append(")");
            return strBuilder.toString();
        }

        MapPosVectorVector holes = polygon.getHoles();
        for( int nIndexHole = 0; nIndexHole < holes.size(); nIndexHole++) {
            MapPosVector hole = holes.get(nIndexHole);
            // Each hole is closed the same way and written as ",(...)" after the exterior, as in
            // "POLYGON((0.0 0.0,4.0 0.0,4.0 4.0,0.0 0.0),(1.0 1.0,2.0 1.0,2.0 2.0,1.0 1.0))".
            hole.add(hole.get(0));
            strBuilder.append(',');
            strBuilder.append('(');
            String sep = "";
            for(int nMapPosIndex = 0; nMapPosIndex < hole.size(); nMapPosIndex++) {
                strBuilder.append(sep);
                strBuilder.append(hole.get(nMapPosIndex).getX()).append(' ').append(hole.get(nMapPosIndex).getY());
                sep = ",";
            }
            strBuilder.append(')');
        }
        strBuilder.append(")");
        return strBuilder.toString();
    }

    /**
     * Defines wkt multipoint geometry string
     * @param vectorElementVector Vector with multipoint settings
     * @return Wkt multipoint geometry string
     */
    private static String getWktMultiPoint(VectorElementVector vectorElementVector) {
        // Every element must hold a PointGeometry; each is written as "(x y)" and joined by
        // commas.
        StringBuilder builder = new StringBuilder("MULTIPOINT(");

        String sep = "";
        for(int nIndex = 0; nIndex < vectorElementVector.size(); nIndex++) {
            builder.append(sep);
            builder.append(getWktPoint((PointGeometry)vectorElementVector.get(nIndex).getGeometry(), false));
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Defines wkt multilinestring geometry string
     * @param vectorElementVector Vector with multilinestring settings
     * @return Wkt multilinestring geometry string
     */
    private static String getWktMultiLine(VectorElementVector vectorElementVector) {
        // Every element must hold a LineGeometry; each becomes one unprefixed "(…)" part.
        StringBuilder builder = new StringBuilder("MULTILINESTRING(");

        String sep = "";
        for(int nIndex = 0; nIndex < vectorElementVector.size(); nIndex++) {
            builder.append(sep);
            builder.append(getWktLine((LineGeometry)vectorElementVector.get(nIndex).getGeometry(), false));
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Defines wkt multipolygon geometry string
     * @param vectorElementVector Vector with multipolygon settings
     * @return Wkt multipolygon geometry string
     */
    private static String getWktMultiPolygon(VectorElementVector vectorElementVector) {
        // Every element must hold a PolygonGeometry; each becomes one closed, unprefixed "((…))"
        // part including its holes.
        StringBuilder builder = new StringBuilder("MULTIPOLYGON(");

        String sep = "";
        for(int nIndex = 0; nIndex < vectorElementVector.size(); nIndex++) {
            builder.append(sep);
            builder.append(getWktPolygon((PolygonGeometry) vectorElementVector.get(nIndex).getGeometry(), false));
            sep = ",";
        }
        builder.append(")");
        return builder.toString();
    }

    // touch buffer in map meters for the given screen distance
    public static double getTouchBuffer(MapView mapView, DisplayMetrics displayMetrics, float distDp) {
        // Multiplies densityDpi by the given distance and by the ground length of one screen pixel
        // at the centre. With densityDpi 320, distDp 10 and a pixel length of 0.5 m, the result is
        // 1600.
        return (double) displayMetrics.densityDpi * distDp * calculatePixelLength(mapView);
    }

    /**
     * Plain Euclidean distance in whatever units the two positions use; (0, 0) and (3, 4) give 5.
     */
    private static double distanceBetweenPoints(MapPos center, MapPos scrPos) {
        double x_e = center.getX();
        double y_e = center.getY();
        double x_l = scrPos.getX();
        double y_l = scrPos.getY();
        return Math.sqrt((x_e - x_l) * (x_e - x_l) + (y_e - y_l) * (y_e - y_l));
    }

    public static double calculatePixelLength(MapView mapView) {
        // Delegates to the haversine version, so the result is meters on the ground rather than
        // projected map units.
        return calculatePixelLengthGC(mapView);
    }

    /**
     * calculate the distance between two points on earth (screen pixels center)
     * Geographic coordinates (longitude-latitude):<br>
     *     Wgs84 = new EPSG3857().toWgs84(MapPos);<br>
     *
     * indicate distance between two points on screen - always 1 pixel (ScreenPos)
     * East on the right side of the center of the screen
     *
     * implemented Haversine formula<br>
     * @param mapView
     * */
    private static double calculatePixelLengthGC(MapView mapView) {
        // Samples the map at the screen centre and one pixel to its right; integer division puts
        // the centre at width/2 and height/2 pixels.
        ScreenPos screenPosCenter = new ScreenPos(mapView.getWidth()/2, mapView.getHeight()/2);
        MapPos mapPosCenter = mapView.screenToMap(screenPosCenter);

        ScreenPos screenPosEast = new ScreenPos(mapView.getWidth()/2 + 1, mapView.getHeight()/2);
        MapPos mapPosEast = mapView.screenToMap(screenPosEast);

        // Both samples are converted with the map's own base projection, so no particular
        // projection is assumed here.
        MapPos wgs84CMapPos = mapView.getOptions().getBaseProjection().toWgs84(mapPosCenter);
        MapPos wgs84EMapPos = mapView.getOptions().getBaseProjection().toWgs84(mapPosEast);

        double lat1 = wgs84CMapPos.getY(); // latitude
        double lon1 = wgs84CMapPos.getX(); // longitude

        double lat2 = wgs84EMapPos.getY(); // latitude
        double lon2 = wgs84EMapPos.getX(); // longitude

        // The differences in degrees are turned into radians before the trigonometry.
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);

        double lat1r = Math.toRadians(lat1);
        double lat2r = Math.toRadians(lat2);

        // In the haversine formula, a is the squared half chord and c the central angle in
        // radians. At the equator, a one-pixel step of 0.00001 degrees longitude gives c ≈
        // 1.745e-7 and a length of about 1.11 m.
        double a = Math.pow(Math.sin(dLat/2), 2) + Math.pow(Math.sin(dLon/2), 2) * Math.cos(lat1r) * Math.cos(lat2r);
        double c = 2 * Math.asin(Math.sqrt(a));
        return EARTH_RADIUS * c;
    }

    /** calculate the distance between two points on the screen<br>
     *  indicate distance between two points on screen - always 1 pixel (ScreenPos)<br>
     *  East to the right of the center of the screen
     * @param mapView
     * */
    public static double calculatePixelLength2(MapView mapView) {
        // Measures one pixel east of the focus position instead of the view centre, in projected
        // map units rather than ground meters. In Web Mercator away from the equator this is
        // larger than the haversine result.
        MapPos c = mapView.getFocusPos();
        ScreenPos scrPos = mapView.mapToScreen(c);
        MapPos mp = mapView.screenToMap(new ScreenPos(scrPos.getX() + 1, scrPos.getY()));
        double dist = Math.sqrt(Math.pow((mp.getX() - c.getX()), 2) + Math.pow((mp.getY() - c.getY()), 2));
        return dist;
    }

    public static void addGeometry(Geometry geometry, VectorElementVector vectorElementVector, JStyle style) {
        // Adds one styled element per part: a single geometry gives one element, and a multi
        // geometry is split so each point, line or polygon becomes its own Marker, Line or
        // Polygon. Any other geometry class, or null, adds nothing.
        int nIndex;
        if(geometry instanceof PointGeometry) {
            // Uses marker style argument 8, as for elements built from WKT.
            vectorElementVector.add(new Marker(geometry, style.getMarkerStyle(8)));
        } else if(geometry instanceof LineGeometry) {
            vectorElementVector.add(new Line((LineGeometry)geometry, style.getLineStyle()));
        } else if(geometry instanceof PolygonGeometry) {
            vectorElementVector.add(new Polygon((PolygonGeometry)geometry, style.getPolygonStyle()));
        } else if(geometry instanceof MultiPointGeometry) {
            MultiPointGeometry multGeom = (MultiPointGeometry)geometry;
            for(nIndex = 0; nIndex < multGeom.getGeometryCount(); nIndex++) {
                // Each point part becomes its own Marker, so a three-point multi geometry adds
                // three elements.
                vectorElementVector.add(new Marker(multGeom.getGeometry(nIndex), style.getMarkerStyle(8)));
            }
        } else if(geometry instanceof MultiLineGeometry) {
            MultiLineGeometry multGeom = (MultiLineGeometry)geometry;
            for(nIndex = 0; nIndex < multGeom.getGeometryCount(); nIndex++) {
                vectorElementVector.add(new Line(multGeom.getGeometry(nIndex), style.getLineStyle()));
            }
        } else if(geometry instanceof MultiPolygonGeometry) {
            MultiPolygonGeometry multGeom = (MultiPolygonGeometry)geometry;
            for(nIndex = 0; nIndex < multGeom.getGeometryCount(); nIndex++) {
                vectorElementVector.add(new Polygon(multGeom.getGeometry(nIndex), style.getPolygonStyle()));
            }
        }
    }

    // =======================================

    private static com.vividsolutions.jts.geom.Polygon getJtSPolygon(Polygon orgPolygon) {
        // Builds a hole-free JTS polygon from the element's exterior positions. getJtsPointArray
        // closes the ring, as a JTS LinearRing needs a closed sequence.
        GeometryFactory gf = new GeometryFactory();
        com.vividsolutions.jts.geom.Polygon poly;
        ArrayList<Coordinate> ptArray = getJtsPointArray(orgPolygon);
        Coordinate[] ptArray2 = ptArray.toArray(new Coordinate[ptArray.size()]);
        CoordinateSequence cs = new CoordinateArraySequence(ptArray2);
        LinearRing linearRing = new LinearRing(cs, gf);
        // The null holes argument gives JTS a polygon with no interior rings.
        poly = new com.vividsolutions.jts.geom.Polygon(linearRing, null, gf);
        return poly;
    }

    private static ArrayList<Coordinate> getJtsPointArray(Polygon orgPolygon) {
        // Copies each position's x and y and then repeats the first one, so 3 positions give 4
        // coordinates.
        final ArrayList<Coordinate> ptArray = new ArrayList<>();
        MapPosVector posVector = orgPolygon.getPoses();
        for (int i = 0; i < posVector.size(); i++) {
            Coordinate coordinate = new Coordinate(posVector.get(i).getX(), posVector.get(i).getY());
            ptArray.add(coordinate);
        }
        MapPos firstPos = posVector.get(0);
        Coordinate firstCoordinate = new Coordinate(firstPos.getX(), firstPos.getY());
        ptArray.add(firstCoordinate);
        return ptArray;
    }


    private static VectorElementVector addLastPointToPolygon(VectorElementVector vectorElementVector) {
        // Returns new Polygon elements in the flash polygon style, each with its exterior closed
        // by a repeated first position and its holes reused as they are; the input vector is only
        // read.
        PolygonStyle polygonStyle = JMapSettings.getInstance().getFlashStyle().getPolygonStyle();
        VectorElementVector closeVectorElement = new VectorElementVector();
        for (int i =0; i < vectorElementVector.size(); i++) {
            VectorElement vectorElement = vectorElementVector.get(i);
            MapPosVector posVector = new MapPosVector();
            PolygonGeometry geometry = (PolygonGeometry)vectorElementVector.get(i).getGeometry();
            MapPosVector pv = geometry.getPoses();

            for (int n = 0; n < pv.size(); n++) {
                posVector.add(pv.get(n));
            }
            // Closes the copy by repeating its first position, so a 4-position ring becomes 5.
            posVector.add(pv.get(0));

            PolygonGeometry polygonGeometry = new PolygonGeometry(posVector, geometry.getHoles());

            Polygon polygon = new Polygon(polygonGeometry, polygonStyle);
            closeVectorElement.add(polygon);
        }
        return closeVectorElement;
    }

    private static String testGeoJSON(VectorElementVector vectorElementVector, String geomType) {
        // Writes the parts as GeoJSON text with the Carto GeoJSONGeometryWriter; for multi types
        // all parts are combined into one multi geometry.
        VectorElementVector vecVectorGeo = vectorElementVector;

        // Multi types other than the three handled below return null, and single types use element
        // 0 only.
        if(geomType.startsWith("Multi")) {
            if(geomType.equals("MultiPoint")) {
                PointGeometryVector vecPoint = new PointGeometryVector();
                for(int nIndex = 0; nIndex < vecVectorGeo.size() ; nIndex++) {
                    vecPoint.add((PointGeometry) vecVectorGeo.get(nIndex).getGeometry());
                }
                MultiPointGeometry multGeomTest = new MultiPointGeometry(vecPoint);
                GeoJSONGeometryWriter geoJSONGeometryWriter = new GeoJSONGeometryWriter();
                return geoJSONGeometryWriter.writeGeometry(multGeomTest);
            }
            if(geomType.equals("MultiLineString")) {
                LineGeometryVector vecPoly = new LineGeometryVector();
                for (int nIndex = 0; nIndex < vecVectorGeo.size(); nIndex++) {
                    vecPoly.add((LineGeometry) vecVectorGeo.get(nIndex).getGeometry());
                }
                MultiLineGeometry multGeom = new MultiLineGeometry(vecPoly);
                GeoJSONGeometryWriter geoJSONGeometryWriter = new GeoJSONGeometryWriter();
                return geoJSONGeometryWriter.writeGeometry(multGeom);
            }
            if(geomType.equals("MultiPolygon")) {
                addLastPointToPolygon(vectorElementVector);

                PolygonGeometryVector vecPoly = new PolygonGeometryVector();
                for (int nIndex = 0; nIndex < vecVectorGeo.size(); nIndex++) {
                    vecPoly.add((PolygonGeometry) vecVectorGeo.get(nIndex).getGeometry());
                }

                MultiPolygonGeometry multGeom = new MultiPolygonGeometry(vecPoly);
                GeoJSONGeometryWriter geoJSONGeometryWriter = new GeoJSONGeometryWriter();
                return geoJSONGeometryWriter.writeGeometry(multGeom);
            }
            return null;
        } else {
            if(geomType.equals("Polygon")) {
                // For a Polygon, the closed copy from addLastPointToPolygon is written instead of
                // the input.
                vecVectorGeo = addLastPointToPolygon(vectorElementVector);
            }

            GeoJSONGeometryWriter geoJSONGeometryWriter = new GeoJSONGeometryWriter();
            // Only the first element's geometry is written for single types.
            return geoJSONGeometryWriter.writeGeometry(vecVectorGeo.get(0).getGeometry());
        }
    }

    /**
     * Writes a position as [x, y]; JSONArray.put(double) throws JSONException for NaN or infinite
     * values.
     */
    private static JSONArray getPosArray(MapPos mapPos) throws JSONException {
        JSONArray mapPosArray = new JSONArray();
        mapPosArray.put(mapPos.getX());
        mapPosArray.put(mapPos.getY());
        return mapPosArray;
    }

    private static JSONArray getLineArray(MapPosVector mapPosVector, boolean addLastPos) throws JSONException {
        // Turns positions into [[x, y], ...]. With addLastPos the first position is appended
        // again, so (0,0),(1,0),(1,1) becomes [[0,0],[1,0],[1,1],[0,0]].
        JSONArray array = new JSONArray();
        for(int nIndex = 0; nIndex < mapPosVector.size() ; nIndex++ ) {
            MapPos mapPos = mapPosVector.get(nIndex);
            array.put(getPosArray(mapPos));
        }
        if(addLastPos) {
            MapPos frPos = mapPosVector.get(0);
            array.put(getPosArray(frPos));
        }
        return array;
    }

    private static JSONArray getPolygonArray(PolygonGeometry polygonGeometry) throws JSONException {
        // Follows the GeoJSON polygon layout: the closed exterior ring first, then each hole ring.
        JSONArray jsonArray = new JSONArray();

        MapPosVector mapPosVector = polygonGeometry.getPoses();
        JSONArray outer = getLineArray(mapPosVector, true);
        jsonArray.put(outer);

        MapPosVectorVector holeVector = polygonGeometry.getHoles();
        // Each hole is closed the same way as the exterior.
        for(int nIndex = 0; nIndex < holeVector.size(); nIndex++) {
            MapPosVector holeMid = holeVector.get(nIndex);
            JSONArray holeArray = getLineArray(holeMid, true);
            jsonArray.put(holeArray);
        }
        return jsonArray;
    }

    // single geometries are wrapped in an outer array as well
    private static JSONArray getGeoJSONGeometry(VectorElementVector vectorElement, String geomType) {
        // Any exception, such as a part of the wrong geometry class, makes the whole result null;
        // an unknown geomType leaves the array empty.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            // For "Point", one marker at (5, 6) gives [[5,6]]. For "MultiPoint" with points (1,2)
            // and (3,4), the result is [[1,2],[3,4]], already the GeoJSON form.
            if(geomType.equals("Point")) {
                MapPos pos = ((PointGeometry)vectorElement.get(0).getGeometry()).getPos();
                jsonArray.put(getPosArray(pos));
            } else if(geomType.equals("MultiPoint")) {
                for(int nIndex = 0; nIndex < vectorElement.size() ; nIndex++ ) {
                    PointGeometry pt = ((PointGeometry)vectorElement.get(nIndex).getGeometry());
                    jsonArray.put(getPosArray(pt.getPos()));
                }
            } else if(geomType.equals("LineString")) {
                LineGeometry line = ((LineGeometry)vectorElement.get(0).getGeometry());
                MapPosVector mapPosVector = line.getPoses();
                jsonArray.put(getLineArray(mapPosVector, false));
            } else if(geomType.equals("MultiLineString")) {
                for(int nIndex = 0; nIndex < vectorElement.size() ; nIndex++ ) {
                    LineGeometry line = ((LineGeometry)vectorElement.get(nIndex).getGeometry());
                    MapPosVector mapPosVector = line.getPoses();
                    jsonArray.put(getLineArray(mapPosVector, false));
                }
            } else if(geomType.equals("Polygon")) {
                // A single polygon reads element 0 only and becomes [[[ring], [hole]...]].
                PolygonGeometry polyGeom = ((PolygonGeometry)vectorElement.get(0).getGeometry());
                jsonArray.put(getPolygonArray(polyGeom));
            } else if(geomType.equals("MultiPolygon")) {
                for(int nIndx = 0; nIndx < vectorElement.size() ; nIndx++ ) {
                    PolygonGeometry polyGeom = ((PolygonGeometry)vectorElement.get(nIndx).getGeometry());
                    jsonArray.put(getPolygonArray(polyGeom));
                }
            }
        } catch(Exception e) {
            // Returns null rather than a partial array, so callers write an explicit JSON null
            // geometry.
            return null;
        }
        return jsonArray;
    }

    private static JSONArray getGeoJSONGeometry(Geometry geometry, JStyle jStyle, String geomType) {
        // Splits the geometry into one element per part via addGeometry, so a multi geometry feeds
        // the per-element loops above. The style only serves to build these temporary elements,
        // and with a single type name only the first part is used.
        VectorElementVector vectorElement = new VectorElementVector();
        GeometryHelper.addGeometry((geometry), vectorElement, jStyle);
        return getGeoJSONGeometry(vectorElement, geomType);
    }
}
