/*
 * Turns GeoJSON feature responses into map vector elements and uses them to print PDF relation
 * tables, write CSV, GeoJSON or GML exports, fill search lists and map element vectors, insert
 * rows into an external database, and parse location and address lookups. The stream-based methods
 * each build a Gson instance with the two custom adapters below, step through the top-level object
 * with a JsonReader, and parse the "features" array one feature at a time, so the response is
 * never held as one parsed tree. Each parsed WfsFeature goes through getVectorElement, which turns
 * its geometry into a Carto element and hands over its properties map, with "_fid" added, as
 * metadata. The refresh methods compare a stored layer with one rebuilt from server JSON and carry
 * over WMS styles, time and elevation lists, fields, filters, vector styles and relations.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.LineGeometryVector;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PointGeometryVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.PolygonGeometryVector;
import com.carto.projections.EPSG3857;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.property.TextAlignment;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.FeatureQueryCount;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.DownloadLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JPrinter;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static helpers and the nested Gson target classes, whose public field names must match the
 * GeoJSON keys they are filled from.
 */
public class JOgcHelper
{
    /**
     * Target for parseLocationElements, which parses a whole response string at once instead of
     * streaming it.
     */
    public static class WfsFeatureCollection
    {
        public String type;
        public WfsFeature[] features;
    }

    /**
     * Target for parseAddressElement; only the geometry adapter is registered there, so properties
     * keep Gson's default Object mapping instead of a StringVariantMap.
     */
    public static class SearchFeatureCollection
    {
        public String type;
        public SearchFeature[] features;
    }
    public static class SearchFeature
    {
        public WfsGeometry geometry;
        /**
         * Holds raw property values as Gson maps them by default; parseAddressElement reads
         * "display_name" from this map.
         */
        public HashMap<String, Object> properties;
    }

    /**
     * Each entry of a "features" array is parsed into this class: geometry through
     * JJsonDeserializer, properties through JMapDeserializer.
     */
    public static class WfsFeature
    {
        public String type;
        /**
         * getVectorElement writes "_fid", and for points the style key, into this same map before
         * it passes the map on as element metadata.
         */
        public StringVariantMap properties;
        /**
         * Null when the feature has no geometry; getVectorElement then builds a JPseudoPoint
         * instead of a real shape.
         */
        public WfsGeometry geometry;
        /**
         * Stored in metadata under "_fid"; the map readers compare that value against a caller's
         * fid to leave one feature out.
         */
        public String id;
    }

    /**
     * Only the coordinate array that matches type is filled; the other five stay null, and an
     * unmatched type leaves all six null.
     */
    public static class WfsGeometry
    {
        public String type;
        /**
         * Holds exactly two values in the order the response gives them, index 0 then index 1.
         */
        public double[] pointCoordinates;
        public double[][] lineCoordinates;
        /**
         * Indexed as [ring][pair][axis]; ring 0 is the outer ring and any later rings are holes.
         */
        public double[][][] polyCoordinates;
        public double[][] multiPointCoordinates;
        /**
         * Indexed as [line][pair][axis]; lines keep every pair because they are not closed.
         */
        public double[][][] multiLineCoordinates;
        /**
         * Indexed as [polygon][ring][pair][axis], with the closing pair of each ring removed as in
         * the single polygon case.
         */
        public double[][][][] multiPolygonCoordinates;
    }

    /**
     * Describes one attribute of a feature type: its type, name, whether it may be null, and its
     * occurrence bounds.
     */
    public static class WfsFieldProperty
    {
        String type;
        String name;
        String localType;
        boolean nillable;
        int minOccurs;
        int maxOccurs;
    }
    private static class WfsFeatureTypes
    {
        String typeName;
        WfsFieldProperty[] properties;
    }

    /**
     * Reads the "type" and "coordinates" members of a geometry object and copies the coordinates
     * into plain double arrays. Each type has its own independent if, so a type none of them
     * matches, such as "GeometryCollection", returns a WfsGeometry with only type set, and
     * getVectorElement later turns that into null. Every pair keeps only its first two values; a
     * pair with fewer than two values makes JsonArray.get throw, which ends the parse of the whole
     * response.
     */
    private static class JJsonDeserializer implements JsonDeserializer<WfsGeometry>
    {
        @Override
        public WfsGeometry deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            WfsGeometry geom = new WfsGeometry();
            // Both keys are required: a missing member gives null from get, and the chained call
            // then throws a NullPointerException.
            geom.type = json.getAsJsonObject().get("type").getAsString();
            JsonArray pairList = json.getAsJsonObject().get("coordinates").getAsJsonArray();

            if (geom.type.equals("LineString"))
            {
                // One entry per pair; for a LineString nothing is dropped.
                geom.lineCoordinates = new double[pairList.size()][];
                for (int i = 0; i < geom.lineCoordinates.length; i++)
                {
                    JsonArray pair = pairList.get(i).getAsJsonArray();
                    geom.lineCoordinates[i] = new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
                }
            }
            // A point is filled when it has at least two values. A third value, such as a height,
            // is dropped.
            if (geom.type.equals("Point") && pairList.size() >= 2)
            {
                geom.pointCoordinates = new double[2];
                geom.pointCoordinates[0] = pairList.get(0).getAsDouble();
                geom.pointCoordinates[1] = pairList.get(1).getAsDouble();
            }
            for (int j = 0; j < 12; j++)
            {
            }
            // rings are closed, so the repeated last pair is skipped
            if (geom.type.equals("Polygon")) // Polygon
            {
                geom.polyCoordinates = new double[pairList.size()][][];
                for (int i = 0; i < geom.polyCoordinates.length; i++) // Outer Ring 0 and Holes
                {
                    JsonArray innerRing = pairList.get(i).getAsJsonArray();
                    // Each ring needs at least one pair, because its stored length is its size
                    // minus one. A closed ring of five pairs, where the fifth repeats the first,
                    // is stored as four pairs.
                    geom.polyCoordinates[i] = new double[innerRing.size() - 1][];
                    for (int k = 0; k < innerRing.size() - 1; k++) // loop over pairs
                    {
                        JsonArray pair = innerRing.get(k).getAsJsonArray();
                        geom.polyCoordinates[i][k] = new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
                    }
                }
            }
            if (geom.type.equals("MultiPoint"))
            {
                // Each member of a MultiPoint is read as one pair, unlike a single Point, whose
                // coordinates array holds the two numbers directly.
                geom.multiPointCoordinates = new double[pairList.size()][];
                for (int i = 0; i < geom.multiPointCoordinates.length; i++)
                {
                    JsonArray pair = pairList.get(i).getAsJsonArray();
                    geom.multiPointCoordinates[i] = new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
                }
            }
            if (geom.type.equals("MultiLineString"))
            {
                geom.multiLineCoordinates = new double[pairList.size()][][];
                for (int i = 0; i < geom.multiLineCoordinates.length; i++)
                {
                    JsonArray coord = pairList.get(i).getAsJsonArray();
                    // Lines are open, so unlike rings every pair of every line is kept.
                    geom.multiLineCoordinates[i] = new double[coord.size()][];
                    for (int k = 0; k < coord.size(); k++) // loop over pairs
                    {
                        JsonArray pair = coord.get(k).getAsJsonArray();
                        geom.multiLineCoordinates[i][k] = new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
                    }
                }
            }
            if (geom.type.equals("MultiPolygon"))
            {
                geom.multiPolygonCoordinates = new double[pairList.size()][][][];
                for (int i = 0; i < geom.multiPolygonCoordinates.length; i++)
                {
                    JsonArray innerRing = pairList.get(i).getAsJsonArray();
                    geom.multiPolygonCoordinates[i] = new double[innerRing.size()][][];

                    for (int k = 0; k < innerRing.size(); k++)
                    {
                        JsonArray coord = innerRing.get(k).getAsJsonArray();
                        // Same closing rule as for Polygon, applied per ring of each polygon: a
                        // ring of 4 pairs is stored as 3.
                        geom.multiPolygonCoordinates[i][k] = new double[coord.size() - 1][];
                        for (int x = 0; x < coord.size() - 1; x++) // loop over pairs
                        {
                            JsonArray pair = coord.get(x).getAsJsonArray();
                            geom.multiPolygonCoordinates[i][k][x] = new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
                        }
                    }
                }
            }
            return geom;
        }
    }
    /**
     * Flattens a feature's "properties" object into a StringVariantMap. Keys whose value is JSON
     * null are left out, so a lookup on them finds no entry. Every other value is stored as its
     * string form through getAsString, so numbers and booleans become strings. A nested object, or
     * an array that does not have exactly one element, makes getAsString throw, and that failure
     * ends the parse.
     */
    private static class JMapDeserializer implements JsonDeserializer<StringVariantMap>
    {
        @Override
        public StringVariantMap deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            StringVariantMap result = new StringVariantMap();
            JsonObject jMap = json.getAsJsonObject();

            Iterator<String> keys = jMap.keySet().iterator();
            while (keys.hasNext())
            {
                String key = keys.next();
                JsonElement value = jMap.get(key);
                if (jMap.get(key) != null)
                {
                    if (!value.isJsonNull())
                    {
                        // For example {"n": 12, "ok": true} is stored as the string variants "12"
                        // and "true".
                        result.set(key, new Variant(value.getAsString()));
                    }
                }
            }
            return result;
        }
    }

    /**
     * Writes one block for a related layer into a two-column iText table: a centred title with the
     * layer's legend name, then attribute rows and, when isPrinting is set, images for each
     * feature. It returns a success result without an object, or an error that wraps any exception
     * thrown while reading or writing.
     */
    public static JResult printFeaturesForRelation(java.io.InputStream repsonseStream, JMapLayer layer, Table table, boolean isPrinting)
    {
        try
        {
            com.itextpdf.layout.element.Text text = new com.itextpdf.layout.element.Text(layer.getLegendName())
                    .setFontColor(eu.cyravel.gis.j2m2024.job2map.utils.JPrinter.getColor(R.color.colorPrimary))
                    .setFontSize(14.0f)
                    .setBold();

            // The title cell spans both table columns, so it sits above the attribute rows that
            // JPrinter adds.
            table.addCell(new Cell(0, 2).add(new Paragraph(text).setTextAlignment(TextAlignment.CENTER)).setPaddingTop(10));

            // The flash style is only used to build the elements; what ends up in the table is
            // text and images.
            JStyle style = JMapSettings.getInstance().getFlashStyle();
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            // The response must be a JSON object at the top level, otherwise beginObject throws
            // and the method returns an error.
            reader.beginObject();
            boolean isNotEmpty = false;
            while (reader.hasNext())
            {
                // A name other than "features" is read, but its value is not, so the next pass
                // peeks a value token instead of a NAME and skipValue discards it. This pairing
                // keeps the reader in step without handling every key.
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                            // getVectorElement returns null only for geometry types it does not
                            // handle, so those features add no rows and do not count towards
                            // isNotEmpty.
                            VectorElement vectorElement = getVectorElement(feature,style);
                            if (vectorElement != null)
                            {
                                JVectorElement jVectorElement = new JVectorElement(vectorElement, layer);
                                StringVariantMap metaData = vectorElement.getMetaData();
                                // Display strings are stored on the layer's shared JField objects,
                                // so each feature replaces the previous feature's values. They are
                                // set here, before addAttributes runs for this feature.
                                for (JField field : layer.getFieldList())
                                {
                                    if (!field.isVisible())
                                    {
                                        continue;
                                    }
                                    if (jVectorElement.hasMetadata(field.getFieldName()))
                                    {
                                        String displayValue = metaData.get(field.getFieldName()).getString();
                                        // Input type 3 goes through getTransformedDate with the
                                        // field's date format, 8 is looked up as a full name in
                                        // J2MDbHelper, 7 is mapped through the field's value
                                        // descriptions, and every other type shows the raw string.
                                        switch (field.getInputType())
                                        {
                                            case 3:
                                                    if (field.useTimeZone())
                                                    {
                                                        // Passes the field's configured time zone together
                                                        // with the device's default zone; without
                                                        // useTimeZone both zone arguments are null.
                                                        field.setDisplayString(JDataTypeHelper.getTransformedDate(displayValue, field.getDateFormat(), TimeZone.getTimeZone(field.getTimeZone()), TimeZone.getDefault()));
                                                    }
                                                    else
                                                    {
                                                        field.setDisplayString(JDataTypeHelper.getTransformedDate(displayValue, field.getDateFormat(),null,null));
                                                    }
                                                    break;
                                            case 8:
                                                    field.setDisplayString(J2MDbHelper.getInstance().getFullName(displayValue));
                                                    break;
                                            case 7:
                                                    field.setDisplayString(field.getDescriptionForValue(displayValue));
                                                    break;
                                            default:
                                                    field.setDisplayString(displayValue);
                                                    break;
                                        }
                                    }
                                }
                                // Virtual field values are added after the stored field strings,
                                // so each feature's virtual values are present when its attributes
                                // are written.
                                VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
                                JPrinter.addAttributes(table, jVectorElement);
                                if (isPrinting)
                                {
                                    JPrinter.addImages(table, jVectorElement);
                                }
                                // Set as soon as one feature yields an element, which suppresses
                                // the "no features found" row.
                                isNotEmpty = true;
                            }
                        }
                        reader.endArray();
                    }
                }
                else
                {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            // Reached when the array is empty, missing, or holds only features with unhandled
            // geometry types.
            if (!isNotEmpty)
            {
                Text emptyInfo = new Text(JApplication.instance.getString(R.string.t_no_features_found))
                        .setFontColor(eu.cyravel.gis.j2m2024.job2map.utils.JPrinter.getColor(R.color.colorAccent))
                        .setFontSize(10)
                        .setBold();
                table.addCell(new Cell(0, 2).add(new Paragraph(emptyInfo).setTextAlignment(TextAlignment.CENTER)));
            }
            return JResult.getSuccessObject(null);
        }
        catch (Exception e)
        {
            return JResult.getError(e);
        }
    }

    /**
     * Chooses the writer for the export type; each writer streams the features into its helper and
     * returns a FeatureQueryCount on success. Exceptions from the writers, including an empty CSV
     * separator, come back as error results.
     */
    public static JResult getFeaturesForExport(java.io.InputStream repsonseStream, JMapLayer jMapLayer, String userAgent, String strCsvSeparator, ExportLayerWorker.ExportType type,ExportLayerWorker.GeometryExport geomExport, JStyle style)
    {
        try
        {
            if (type == ExportLayerWorker.ExportType.CSV)
            {
                return getCSVFeaturesForExport(repsonseStream, jMapLayer, userAgent, strCsvSeparator, geomExport, style);
            }
            if (type == ExportLayerWorker.ExportType.GEOJSON)
            {
                return getGeoJSONFeaturesForExport(repsonseStream, jMapLayer, userAgent, style);
            }
            if (type == ExportLayerWorker.ExportType.GML)
            {
                return getGeoGmlFeaturesForExport(repsonseStream, jMapLayer, userAgent, style);
            }
            else
            {
                // Any export type other than CSV, GEOJSON or GML gives an error with code -1.
                return JResult.getError(-1);
            }
        }
        catch (Exception e)
        {
            return JResult.getError(e);
        }
    }

    /**
     * Streams features into a GML temp file through JGmlHelper and collects the server's count
     * fields. startFeatureCollection must run before any append and createFinalDocument after the
     * stream is read, which is the order kept here. The count keys are matched wherever they
     * appear in the object, before or after "features".
     */
    private static JResult getGeoGmlFeaturesForExport(java.io.InputStream repsonseStream, JMapLayer jMapLayer, String userAgent, JStyle style) throws Exception
    {
        JGmlHelper helper = new JGmlHelper(jMapLayer);
        helper.startFeatureCollection(userAgent);
        FeatureQueryCount count = new FeatureQueryCount();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
        builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
        Gson gson = builder.create();

        JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
        reader.beginObject();
        while (reader.hasNext())
        {
            Object tokenPeek = reader.peek();
            if (tokenPeek == JsonToken.NAME)
            {
                String name = reader.nextName();
                if (name.equals("features"))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                        VectorElement vectorElement = getVectorElement(feature,style);
                        if (vectorElement != null)
                        {
                            JVectorElement jVectorElement = new JVectorElement(vectorElement, jMapLayer);
                            VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
                            helper.appendFeaturesToTempFile(jVectorElement);
                        }
                    }
                    reader.endArray();
                }
                else if (name.equals("totalFeatures"))
                {
                    // nextLong consumes the value here, unlike an unmatched name, whose value is
                    // dropped by skipValue on the next pass.
                    count.setTotal(reader.nextLong());
                }
                else if (name.equals("numberMatched"))
                {
                    count.setMatched(reader.nextLong());
                }
                else if (name.equals("numberReturned"))
                {
                    count.setReturned(reader.nextLong());
                }
                else if (name.equals("timeStamp"))
                {
                    count.setTime(reader.nextString());
                }
            }
            else { reader.skipValue(); }
        }
        reader.endObject();
        reader.close();
        // The final document receives the numberReturned value as text together with the server
        // timestamp, both taken from the response.
        helper.createFinalDocument(String.valueOf(count.getReturned()), count.getTime());
        return JResult.getSuccessObject(count);
    }

    /**
     * Streams features into a GeoJSON file through JGeoJSONHelper, passing each one the export
     * style and the separator that goes before it, then closes the document with the collected
     * counts.
     */
    private static JResult getGeoJSONFeaturesForExport(java.io.InputStream repsonseStream, JMapLayer jMapLayer, String userAgent, JStyle style) throws Exception
    {
        JGeoJSONHelper helper = new JGeoJSONHelper(jMapLayer);
        helper.startFeatureCollection(userAgent);
        FeatureQueryCount count = new FeatureQueryCount();
        // Empty for the first written feature and "," from then on, so three features are written
        // with "", "," and ",", giving a list with no leading comma.
        String strDelimiter = "";
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
        builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
        Gson gson = builder.create();

        JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
        reader.beginObject();
        while (reader.hasNext())
        {
            Object tokenPeek = reader.peek();
            if (tokenPeek == JsonToken.NAME)
            {
                String name = reader.nextName();
                if (name.equals("features"))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                        VectorElement vectorElement = getVectorElement(feature,style);
                        if (vectorElement != null)
                        {
                            JVectorElement jVectorElement = new JVectorElement(vectorElement, jMapLayer);
                            VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
                            helper.appendFeaturesToFile(jVectorElement,style,strDelimiter);
                            // Changed only after a feature is actually written, so a skipped
                            // feature with an unhandled geometry cannot leave a stray comma.
                            strDelimiter = ",";
                        }
                    }
                    reader.endArray();
                }
                else if (name.equals("totalFeatures"))
                {
                    count.setTotal(reader.nextLong());
                }
                else if (name.equals("numberMatched"))
                {
                    count.setMatched(reader.nextLong());
                }
                else if (name.equals("numberReturned"))
                {
                    count.setReturned(reader.nextLong());
                }
                else if (name.equals("timeStamp"))
                {
                    count.setTime(reader.nextString());
                }
            }
            else { reader.skipValue(); }
        }
        reader.endObject();
        reader.close();
        // Called once after the whole stream is read, so the closing part can include the counts
        // gathered from keys that come after the array.
        helper.createFinalDocument(count);
        return JResult.getSuccessObject(count);
    }

    /**
     * Streams features into a CSV file through JCsvHelper using the chosen separator and geometry
     * export mode, then finishes the file; the counts are returned but not passed to the helper.
     */
    private static JResult getCSVFeaturesForExport(java.io.InputStream repsonseStream, JMapLayer jMapLayer, String userAgent, String strCsvSeparator, ExportLayerWorker.GeometryExport geomExport,JStyle style) throws Exception
    {
        JCsvHelper helper = new JCsvHelper(jMapLayer);
        // Only the first character of the separator string is used, so ";" and ";;" behave alike;
        // an empty string makes the array index throw.
        helper.startFeatureCollection(userAgent, strCsvSeparator.toCharArray()[0],geomExport);
        FeatureQueryCount count = new FeatureQueryCount();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
        builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
        Gson gson = builder.create();

        JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
        reader.beginObject();
        while (reader.hasNext())
        {
            Object tokenPeek = reader.peek();
            if (tokenPeek == JsonToken.NAME)
            {
                String name = reader.nextName();
                if (name.equals("features"))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                        VectorElement vectorElement = getVectorElement(feature,style);
                        if (vectorElement != null)
                        {
                            JVectorElement jVectorElement = new JVectorElement(vectorElement, jMapLayer);
                            VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
                            helper.appendFeaturesToFile(jVectorElement);
                        }
                    }
                    reader.endArray();
                }
                else if (name.equals("totalFeatures"))
                {
                    count.setTotal(reader.nextLong());
                }
                else if (name.equals("numberMatched"))
                {
                    count.setMatched(reader.nextLong());
                }
                else if (name.equals("numberReturned"))
                {
                    count.setReturned(reader.nextLong());
                }
                else if (name.equals("timeStamp"))
                {
                    count.setTime(reader.nextString());
                }
            }
            else { reader.skipValue(); }
        }
        reader.endObject();
        reader.close();
        helper.createFinalDocument();
        return JResult.getSuccessObject(count);
    }

    /**
     * Passing a null table config means the count keys are not read and no query count is stored.
     */
    public static void getFeaturesForSearch(java.io.InputStream response, JMapLayer jMapLayer, JStyle search_style, List<JVectorElement> result)
    {
        getFeaturesForSearch(response, jMapLayer, search_style, result, null);
    }

    /**
     * Adds an element for each usable feature to the caller's result list. Any exception is
     * swallowed, so the list keeps whatever was added before the failure and the caller gets no
     * error signal. When tableConfig is given, the server counts are read and attached to it after
     * the stream ends.
     */
    public static void getFeaturesForSearch(java.io.InputStream repsonseStream, JMapLayer jMapLayer, JStyle style, List<JVectorElement> result, JTableConfig tableConfig)
    {
        try
        {
            FeatureQueryCount queryCount = new FeatureQueryCount();
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext())
            {
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                            VectorElement vectorElement = getVectorElement(feature, style);
                            if (vectorElement != null)
                            {
                                JVectorElement jVectorElement = new JVectorElement(vectorElement, jMapLayer);
                                VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
                                result.add(jVectorElement);
                            }
                        }
                        // With tableConfig null, a count key's value is left unread here and
                        // dropped by skipValue on the next pass.
                        reader.endArray();
                    } else if (tableConfig != null)
                    {
                        if (name.equals("totalFeatures"))
                        {
                            queryCount.setTotal(reader.nextLong());
                        } else if (name.equals("numberMatched"))
                        {
                            queryCount.setMatched(reader.nextLong());
                        } else if (name.equals("numberReturned"))
                        {
                            queryCount.setReturned(reader.nextLong());
                        } else if (name.equals("timeStamp"))
                        {
                            queryCount.setTime(reader.nextString());
                        }
                    }
                }
                else { reader.skipValue(); }
            }
            reader.endObject();
            reader.close();
            // Set only after the whole object has been read, so counts that follow the features
            // array are included.
            if (tableConfig != null)
            {
                tableConfig.setFeatureQueryCount(queryCount);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Builds a highlighted element for lookup results, converting each WGS84 coordinate to
     * EPSG:3857 with the flash style's geometry styles. No metadata is set here; callers attach
     * it. A geometry type outside the six handled ones gives null.
     */
    private static VectorElement getVectorElementForSearch(WfsGeometry geom)
    {
        //flash style
        JStyle style = JMapSettings.getInstance().getFlashStyle();

        if (geom.type.equals("Point"))
        {
            EPSG3857 projection = new EPSG3857();
            // Index 0 is passed as the first MapPos value and index 1 as the second, in the order
            // the response lists them.
            MapPos mapPos = projection.fromWgs84(new MapPos(geom.pointCoordinates[0], geom.pointCoordinates[1]));
            return new Point(mapPos, style.getPointStyle());
        }
        else if (geom.type.equals("LineString"))
        {
            double[][] lineCoordinates = geom.lineCoordinates;
            MapPosVector lineCoord = new MapPosVector();
            for (double[] lineCoordinate : lineCoordinates)
            {
                lineCoord.add(new EPSG3857().fromWgs84(new MapPos(lineCoordinate[0], lineCoordinate[1])));
            }
            return new Line(lineCoord, style.getLineStyle());
        }
        else if (geom.type.equals("Polygon"))
        {
            double[][][] polygonCoordinates = geom.polyCoordinates;
            MapPosVector mapPosOuter = new MapPosVector();
            // A single ring uses Polygon's plain position-list form; with holes every ring goes
            // into a MapPosVectorVector, ring 0 first.
            if (polygonCoordinates.length == 1)
            {
                for (double[] polygonCoordinate : polygonCoordinates[0])
                {
                    mapPosOuter.add(new EPSG3857().fromWgs84(new MapPos(polygonCoordinate[0], polygonCoordinate[1])));
                }
                return new Polygon(mapPosOuter, style.getPolygonStyle());
            }
            else
            {
                MapPosVectorVector polygonVector = new MapPosVectorVector();
                for (double[][] polygonCoordinate : polygonCoordinates)
                {
                    MapPosVector mapPosInner = new MapPosVector();
                    for (double[] coordinate : polygonCoordinate)
                    {
                        mapPosInner.add(new EPSG3857().fromWgs84(new MapPos(coordinate[0], coordinate[1])));
                    }
                    polygonVector.add(mapPosInner);
                }
                // The PolygonGeometry receives the rings in the order the response gave them, with
                // the outer ring first.
                return new Polygon(new PolygonGeometry(polygonVector), style.getPolygonStyle());
            }
        }
        else if (geom.type.equals("MultiPoint"))
        {
            double[][] coordinates = geom.multiPointCoordinates;
            PointGeometryVector pointGeometryVector = new PointGeometryVector();
            for (double[] pt : coordinates)
            {
                pointGeometryVector.add(new PointGeometry(new EPSG3857().fromWgs84(new MapPos(pt[0], pt[1]))));
            }
            // A multi-geometry becomes a GeometryCollection styled with the matching multi style
            // from the flash style.
            return new GeometryCollection(new MultiPointGeometry(pointGeometryVector), style.getMultiPointStyle());
        }
        else if (geom.type.equals("MultiLineString"))
        {
            double[][][] coordinates = geom.multiLineCoordinates;
            LineGeometryVector lineGeometryVector = new LineGeometryVector();
            for (double[][] lineArray : coordinates)
            {
                MapPosVector mapPosVector = new MapPosVector();
                for (double[] pt : lineArray)
                {
                    mapPosVector.add(new EPSG3857().fromWgs84(new MapPos(pt[0], pt[1])));
                }
                LineGeometry lineGeometry = new LineGeometry(mapPosVector);
                lineGeometryVector.add(lineGeometry);
            }
            return new GeometryCollection(new MultiLineGeometry(lineGeometryVector), style.getMultiLineStyle());
        }
        else if (geom.type.equals("MultiPolygon"))
        {
            double[][][][] coordinates = geom.multiPolygonCoordinates;
            PolygonGeometryVector polyVector = new PolygonGeometryVector();
            for (double[][][] multipolyArray : coordinates)
            {
                MapPosVectorVector mapPosVectorVector = new MapPosVectorVector();
                for (double[][] polyArray : multipolyArray)
                {
                    MapPosVector mapPosVector = new MapPosVector();
                    for (double[] pt : polyArray)
                    {
                        mapPosVector.add(new EPSG3857().fromWgs84(new MapPos(pt[0], pt[1])));
                    }
                    mapPosVectorVector.add(mapPosVector);
                }
                polyVector.add(new PolygonGeometry(mapPosVectorVector));
            }
            return new GeometryCollection(new MultiPolygonGeometry(polyVector), style.getMultiPolygonStyle());
        }
        else return null;
    }


    /**
     * Parses a JSON array whose entries are read as strings, each holding one feature, and builds
     * a JVectorElement for every entry. Unlike the stream readers, parse and conversion failures
     * are not caught here and reach the caller.
     */
    public static List<JVectorElement> getVectorElementsFromArrayString(String strJson, JMapLayer jMapLayer, JStyle jStyle) throws Exception
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
        builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
        Gson mGson = builder.create();
        List<JVectorElement> elementList = new ArrayList<>();
        JSONArray jArr = JSONHelper.getJSONArrayFromString(strJson);
        for (int i = 0; i < jArr.length(); i++)
        {
            String json = JSONHelper.getString(jArr, i);
            // Coordinates are used as given, without the projection that getVectorElementForSearch
            // applies.
            JVectorElement jVectorElement = new JVectorElement(getVectorElement(mGson.fromJson(json, WfsFeature.class), jStyle), jMapLayer);
            VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
            elementList.add(jVectorElement);
        }
        return elementList;
    }

    /**
     * Converts one parsed feature into a Carto element styled from the given JStyle, using its
     * coordinates without projection. Every returned element has id -1 and carries the feature's
     * properties map, with "_fid" set to the feature id, as metadata; Point and MultiPoint
     * elements also store the style uuid under JStyle.STYLE_KEY. Unknown geometry types give null.
     * A feature without geometry, or one whose conversion throws, becomes a JPseudoPoint, so the
     * attributes stay available even without a drawable shape.
     */
    private static VectorElement getVectorElement(WfsFeature feature, JStyle style)
    {
        try
        {
            // A feature with attributes only still becomes an element, so search results, tables
            // and exports keep it.
            if (feature.geometry == null)
            {
                //CONVERT TO JPSEUDOPOINT
                JPseudoPoint pseudoPoint = new JPseudoPoint(style.getPointStyle());
                StringVariantMap metaData = feature.properties;
                metaData.set("_fid",new Variant(feature.id));
                pseudoPoint.setMetaData(metaData);
                pseudoPoint.setId(-1);
                return pseudoPoint;
            }
            else if (feature.geometry.type.equals("Point"))
            {
                // For example, a Point read from "coordinates": [5] has pointCoordinates null;
                // indexing it throws, and the catch block returns a JPseudoPoint.
                MapPos singlePoint = new MapPos(feature.geometry.pointCoordinates[0], feature.geometry.pointCoordinates[1]);
                Point point = new Point(singlePoint, style.getPointStyle());
                StringVariantMap metaData = feature.properties;
                metaData.set("_fid",new Variant(feature.id));
                // Only the Point and MultiPoint branches record which style drew the element.
                metaData.set(JStyle.STYLE_KEY, new Variant(style.getStyleUuid()));
                point.setMetaData(metaData);
                point.setId(-1);
                return point;
            }
            else if (feature.geometry.type.equals("LineString"))
            {
                double[][] lineCoordinates = feature.geometry.lineCoordinates;
                MapPosVector lineCoord = new MapPosVector();
                for (double[] lineCoordinate : lineCoordinates)
                {
                    lineCoord.add(new MapPos(lineCoordinate[0], lineCoordinate[1]));
                }
                Line line = new Line(lineCoord, style.getLineStyle());
                StringVariantMap metaData = feature.properties;
                metaData.set("_fid",new Variant(feature.id));
                line.setMetaData(metaData);
                line.setId(-1);
                return line;
            }
            else if (feature.geometry.type.equals("Polygon"))
            {
                double[][][] polygonCoordinates = feature.geometry.polyCoordinates;
                MapPosVector mapPosOuter = new MapPosVector();
                // A polygon with no holes uses the simple constructor; any extra ring switches to
                // a PolygonGeometry built from all rings.
                if (polygonCoordinates.length == 1)
                {
                    for (double[] polygonCoordinate : polygonCoordinates[0])
                    {
                        mapPosOuter.add(new MapPos(polygonCoordinate[0], polygonCoordinate[1]));
                    }
                    Polygon polygon = new Polygon(mapPosOuter, style.getPolygonStyle());
                    StringVariantMap metaData = feature.properties;
                    metaData.set("_fid",new Variant(feature.id));
                    polygon.setMetaData(metaData);
                    polygon.setId(-1);
                    return polygon;
                }
                else
                {
                    MapPosVectorVector polygonVector = new MapPosVectorVector();
                    for (double[][] polygonCoordinate : polygonCoordinates)
                    {
                        MapPosVector mapPosInner = new MapPosVector();
                        for (double[] coordinate : polygonCoordinate)
                        {
                            mapPosInner.add(new MapPos(coordinate[0], coordinate[1]));
                        }
                        polygonVector.add(mapPosInner);
                    }
                    Polygon polygon = new Polygon(new PolygonGeometry(polygonVector), style.getPolygonStyle());
                    StringVariantMap metaData = feature.properties;
                    metaData.set("_fid",new Variant(feature.id));
                    polygon.setMetaData(metaData);
                    polygon.setId(-1);
                    return polygon;
                }
            }
            else if (feature.geometry.type.equals("MultiPoint"))
            {
                double[][] coordinates = feature.geometry.multiPointCoordinates;
                PointGeometryVector pointGeometryVector = new PointGeometryVector();
                for (double[] pt : coordinates)
                {
                    pointGeometryVector.add(new PointGeometry(new MapPos(pt[0], pt[1])));
                }
                GeometryCollection collection = new GeometryCollection(new MultiPointGeometry(pointGeometryVector), style.getMultiPointStyle());
                StringVariantMap metaData = feature.properties;
                metaData.set("_fid",new Variant(feature.id));
                metaData.set(JStyle.STYLE_KEY, new Variant(style.getStyleUuid()));
                collection.setMetaData(metaData);
                collection.setId(-1);
                return collection;
            }
            else if (feature.geometry.type.equals("MultiLineString"))
            {
                double[][][] coordinates = feature.geometry.multiLineCoordinates;
                LineGeometryVector lineGeometryVector = new LineGeometryVector();
                for (double[][] lineArray : coordinates)
                {
                    MapPosVector mapPosVector = new MapPosVector();
                    for (double[] pt : lineArray)
                    {
                        mapPosVector.add(new MapPos(pt[0], pt[1]));
                    }
                    LineGeometry lineGeometry = new LineGeometry(mapPosVector);
                    lineGeometryVector.add(lineGeometry);
                }
                // Lines, polygons and multi-geometries store "_fid" only, without the style key.
                GeometryCollection collection = new GeometryCollection(new MultiLineGeometry(lineGeometryVector), style.getMultiLineStyle());
                StringVariantMap metaData = feature.properties;
                metaData.set("_fid",new Variant(feature.id));
                collection.setMetaData(metaData);
                collection.setId(-1);
                return collection;
            }
            else if (feature.geometry.type.equals("MultiPolygon"))
            {
                double[][][][] coordinates = feature.geometry.multiPolygonCoordinates;
                PolygonGeometryVector polyVector = new PolygonGeometryVector();
                for (double[][][] multipolyArray : coordinates)
                {
                    MapPosVectorVector mapPosVectorVector = new MapPosVectorVector();
                    for (double[][] polyArray : multipolyArray)
                    {
                        MapPosVector mapPosVector = new MapPosVector();
                        for (double[] pt : polyArray)
                        {
                            mapPosVector.add(new MapPos(pt[0], pt[1]));
                        }
                        mapPosVectorVector.add(mapPosVector);
                    }
                    polyVector.add(new PolygonGeometry(mapPosVectorVector));
                }
                GeometryCollection collection = new GeometryCollection(new MultiPolygonGeometry(polyVector), style.getMultiPolygonStyle());
                StringVariantMap metaData = feature.properties;
                metaData.set("_fid",new Variant(feature.id));
                collection.setMetaData(metaData);
                collection.setId(-1);
                return collection;
            }
            else
            {
                // Reached for geometry types outside the six handled ones; every caller checks for
                // null or fails on it.
                return null;
            }
        }
        catch (Exception e)
        {
            // Falls back to the same attributes-only form as a missing geometry, using the same
            // "_fid" key and the id -1.
            JPseudoPoint pseudoPoint = new JPseudoPoint(style.getPointStyle());
            StringVariantMap metaData = feature.properties;
            metaData.set("_fid",new Variant(feature.id));
            pseudoPoint.setMetaData(metaData);
            pseudoPoint.setId(-1);
            return pseudoPoint;
        }
    }

    /**
     * Streams features into an external database: each feature's geometry is turned into WKT
     * through GeometryHelper and inserted with its properties for the layer. Before each feature
     * it checks whether the worker was stopped and then returns a "STOPPED" error. On success the
     * result holds the number of features read.
     */
    public static JResult insertFeaturesToDb(java.io.InputStream repsonseStream, ExternalDbHelper dbHelper, JMapLayer jMapLayer, DownloadLayerWorker downloadLayerWorker, DownloadLayerWorker.OnProgressUpdate onProgressUpdate)
    {
        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            reader.beginObject();
            long count = 0;
            while (reader.hasNext())
            {
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            // Checked before every feature, so a stop takes effect between two
                            // inserts; rows inserted earlier are not undone by this method.
                            if (downloadLayerWorker.isStopped())
                            {
                                reader.close();
                                return JResult.getError("STOPPED");
                            }
                            else
                            {
                                // Incremented before parsing, so the count includes the feature
                                // now being read; progress fires at 100, 200 and so on. With 250
                                // features the last update reports 200, while the success result
                                // carries 250.
                                count++;
                                WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                                String wkt = GeometryHelper.getWktString(feature.geometry);
                                dbHelper.insertFeatureFromWfs(jMapLayer, feature.properties, wkt);
                                int mod = Math.floorMod(count, 100);
                                if (mod == 0)
                                {
                                    onProgressUpdate.onUpdate(count);
                                }
                            }
                        }
                        reader.endArray();
                    }
                }
                else
                {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            return JResult.getSuccessObject(count);
        }
        catch (Exception e)
        {
            return JResult.getError(e);
        }
    }

    private void insertWfsFeatureDb(WfsFeature feature, ExternalDbHelper dbHelper, String table_name)
    {
    }

    /**
     * Inserts every feature into the external database without progress reports or a stop check,
     * and also builds each feature's element and its virtual field values.
     */
    public static JResult insertFeaturesToDb(java.io.InputStream repsonseStream, JMapLayer jMapLayer, ExternalDbHelper dbHelper)
    {
        JStyle style = JMapSettings.getInstance().getFlashStyle();
        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext())
            {
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                            // The insert runs before getVectorElement, which adds "_fid" and the
                            // style key to the same properties map, so the inserted row gets only
                            // the server's properties.
                            dbHelper.insertFeatureFromWfs(jMapLayer, feature.properties, GeometryHelper.getWktString(feature.geometry));
                            VectorElement vElement = getVectorElement(feature,style);
                            if (vElement != null)
                            {
                                JVectorElement jVectorElement = new JVectorElement(vElement,jMapLayer);
                                VirtualDbHelper.getInstance().addWfsVirtualFieldValues(jVectorElement);
                            }
                        }
                        reader.endArray();
                    }
                }
                else { reader.skipValue(); }
            }
            reader.endObject();
            reader.close();
            return JResult.getSuccessObject(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return JResult.getError(e);
        }
    }

    /**
     * Reads one feature and returns it as a JVectorElement with virtual field values added. An
     * empty array or an unhandled geometry gives a "Feature not found" error, and any exception
     * gives its localized message as the error.
     */
    public static JResult getFeaturesInfo(java.io.InputStream repsonseStream, JMapLayer jMapLayer)
    {
        JStyle style = JMapSettings.getInstance().getFlashStyle();
        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            reader.beginObject();
            JVectorElement vectorElement = null;
            while (reader.hasNext())
            {
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        // Only the first feature is parsed; the array must hold at most one,
                        // because endArray then meets a second feature and throws, and the method
                        // returns that error.
                        if (reader.hasNext())
                        {
                            WfsFeature feature = gson.fromJson(reader, WfsFeature.class);

                            VectorElement vElement = getVectorElement(feature,style);
                            if (vElement != null)
                            {
                                vectorElement = new JVectorElement(vElement,jMapLayer);
                                VirtualDbHelper.getInstance().addWfsVirtualFieldValues(vectorElement);
                            }
                        }
                        reader.endArray();
                    }
                }
                else { reader.skipValue(); }
            }
            reader.endObject();
            reader.close();
            if (vectorElement == null)
            {
                return JResult.getError("Feature not found");
            }
            return JResult.getSuccessObject(vectorElement);
        }
        catch (Exception e)
        {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Adds each feature to the element vector together with a Text element in front of it that
     * shares its geometry and metadata and uses the "knoten_id" text style. The feature whose
     * "_fid" equals fid is left out. Failures are swallowed, so the vector keeps whatever was
     * added before the error.
     */
    public static void getLabeledFeaturesForMap(java.io.InputStream repsonseStream, JStyle jStyle, VectorElementVector elementVector, String fid)
    {
        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext())
            {
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                            VectorElement vElement = getVectorElement(feature,jStyle);
                            if (vElement != null)
                            {
                                // With fid "7", a feature with id "7" adds neither its label nor
                                // its shape; with fid null, equals never matches and every feature
                                // is added.
                                if (!vElement.getMetaDataElement("_fid").getString().equals(fid))
                                {
                                    // A label is added only when the element has a geometry; the
                                    // element itself is added either way.
                                    if (vElement.getGeometry() != null)
                                    {
                                        com.carto.vectorelements.Text text = new com.carto.vectorelements.Text(vElement.getGeometry(), jStyle.getTextStyle("knoten_id"), "");
                                        text.setMetaData(vElement.getMetaData());
                                        elementVector.add(text);
                                    }
                                    elementVector.add(vElement);
                                }
                            }
                        }
                        reader.endArray();
                    }
                }
                else { reader.skipValue(); }
            }
            reader.endObject();
            reader.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same filtering as the labeled variant, but adds only the elements, without Text labels.
     */
    public static void getFeaturesForMap(java.io.InputStream repsonseStream, JStyle jStyle, VectorElementVector elementVector, String fid)
    {
        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
            builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
            Gson gson = builder.create();

            JsonReader reader = new JsonReader(new InputStreamReader(repsonseStream, StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext())
            {
                Object tokenPeek = reader.peek();
                if (tokenPeek == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    if (name.equals("features"))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            WfsFeature feature = gson.fromJson(reader, WfsFeature.class);
                            VectorElement vElement = getVectorElement(feature,jStyle);
                            if (vElement != null)
                            {
                                if (!vElement.getMetaDataElement("_fid").getString().equals(fid))
                                {
                                    elementVector.add(vElement);
                                }
                            }
                        }
                        reader.endArray();
                    }
                }
                else { reader.skipValue(); }
            }
            reader.endObject();
            reader.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Updates a stored layer from the server's current description in jLayer. A WMS layer gets its
     * style selection, time and elevation settings and queryable flag refreshed, and its fields
     * when the fresh layer is a vector layer. A WFS layer only gets its fields refreshed; other
     * layer types are left unchanged.
     */
    public static void refreshLayer(JMapLayer jMapLayer, JOgcLayer jLayer, List<JRelation> relations)
    {
        // The fresh layer is built from the server JSON only to compare against; changes are
        // written into jMapLayer, and relations are edited in the caller's list.
        final JMapLayer freshLayer = new JMapLayer(jLayer.getJsonObject());
        if (jMapLayer.getLayerType().equals("WMS"))
        {
            refreshStyle(jMapLayer, freshLayer);
            refreshTimeAndElevation(jMapLayer, freshLayer);
            jMapLayer.updateNativeQueryable(freshLayer.isQueryable());
            if (freshLayer.isVector())
            {
                refreshFieldList(jMapLayer,freshLayer,relations);
            }
            else if (jMapLayer.isVector())
            {
                // A WMS layer that no longer offers vector data is switched off as a vector layer,
                // and every relation that names it as parent or child is removed from the list.
                jMapLayer.setVector(false);
                //try remove relations
                Iterator<JRelation> it_relation = relations.iterator();
                while (it_relation.hasNext())
                {
                    JRelation relation = it_relation.next();
                    if (relation.getParentLayerUuid().equals(jMapLayer.getUuid()))
                    {
                        it_relation.remove();
                    }
                    else if (relation.getChildLayerUuid().equals(jMapLayer.getUuid()))
                    {
                        it_relation.remove();
                    }
                }
            }
        }
        else if (jMapLayer.getLayerType().equals("WFS"))
        {
            refreshFieldList(jMapLayer, freshLayer,relations);
        }
    }

    /**
     * Copies the time and elevation availability and enabled flags from the fresh layer, and, when
     * available, the default, the value list and the unit. The current selections are kept where
     * the fresh list still contains them.
     */
    private static void refreshTimeAndElevation(JMapLayer jMapLayer, JMapLayer freshLayer)
    {
        JSONObject oldObj = jMapLayer.getObject();
        JSONObject newObj = freshLayer.getObject();

        // The flags are always overwritten, while the lists and defaults are updated only when the
        // fresh layer offers that dimension, so a dimension that is no longer offered keeps its
        // old list in the stored JSON.
        JSONHelper.setBoolean(oldObj, "l_TimeEnabledOrig", freshLayer.isTimeAvailable());
        JSONHelper.setBoolean(oldObj, "l_TimeEnabled", freshLayer.isTimeEnabled());
        if (freshLayer.isTimeAvailable())
        {
            JSONHelper.setString(oldObj, "l_defaultTime", JSONHelper.getString(newObj, "l_defaultTime"));
            String strTimeList = freshLayer.getTimeList();
            JSONHelper.setString(oldObj, "l_TimeList", strTimeList);
            // The current time must match one comma-separated list entry exactly, otherwise it is
            // replaced by the fresh layer's time.
            if (!Arrays.asList(strTimeList.split(",")).contains(jMapLayer.getTime()))
            {
                jMapLayer.setTime(freshLayer.getTime());
            }

            StringJoiner joiner = new StringJoiner(",");
            String[] selection = jMapLayer.getTimeValues().split(",");
            int count = 0;
            for (String s : selection)
            {
                // Here membership is a substring test on the whole list string, not on its split
                // entries.
                if (strTimeList.contains(s))
                {
                    joiner.add(s);
                    count++;
                }
            }
            // With selection "a,b,c" and a list holding a and c, the joiner gives "a,c" with count
            // 2 and is kept; with only one match the fresh layer's values replace the selection.
            if (count < 2)
            {
                jMapLayer.setTimeValues(freshLayer.getTimeValues());
            }
            else
            {
                jMapLayer.setTimeValues(joiner.toString());
            }
        }

        JSONHelper.setBoolean(oldObj, "l_ElevationEnabledOrig", freshLayer.isElevationAvailable());
        JSONHelper.setBoolean(oldObj, "l_ElevationEnabled", freshLayer.isElevationEnabled());
        if (freshLayer.isElevationAvailable())
        {
            JSONHelper.setString(oldObj, "l_defaultElevation", JSONHelper.getString(newObj, "l_defaultElevation"));
            JSONHelper.setString(oldObj, "l_ElevationUnit", freshLayer.getElevationUnit());
            String strElevationList = freshLayer.getElevationList();
            JSONHelper.setString(oldObj, "l_ElevationList", strElevationList);
            // Elevation follows the same rules as time: an exact entry match for the current
            // value, and at least two surviving values for the selection.
            if (!Arrays.asList(strElevationList.split(",")).contains(jMapLayer.getElevation()))
            {
                jMapLayer.setElevation(freshLayer.getElevation());
            }

            StringJoiner joiner = new StringJoiner(",");
            String[] selection = jMapLayer.getElevationValues().split(",");
            int count = 0;
            for (String s : selection)
            {
                if (strElevationList.contains(s))
                {
                    joiner.add(s);
                    count++;
                }
            }
            if (count < 2)
            {
                jMapLayer.setElevationValues(freshLayer.getElevationValues());
            }
            else
            {
                jMapLayer.setElevationValues(joiner.toString());
            }
        }
    }

    /**
     * Brings the stored field list in line with the fresh one. Fields are matched by name: new
     * names are appended, changed data types are written into the old field, and names the server
     * no longer has are dropped. When anything counted as changed, the method also prunes display,
     * sort, image, filter and vector style settings that relied on the old fields, and relations
     * to removed or retyped fields are deleted from the list.
     */
    private static void refreshFieldList(JMapLayer jMapLayer, JMapLayer freshLayer, List<JRelation> relations)
    {
        boolean isChanged = false;
        if (!jMapLayer.getGeometryType().equals(freshLayer.getGeometryType()))
        {
            jMapLayer.setGeometryType(freshLayer.getGeometryType());
            isChanged = true;
        }
        if (!jMapLayer.getGeometryColumn().equals(freshLayer.getGeometryColumn()))
        {
            jMapLayer.setGeometryColumn(freshLayer.getGeometryColumn());
            isChanged = true;
        }

        // Fields with data type 8 are set aside rather than matched by name, so they are never
        // treated as removed; they are tested against the layer later.
        List<JField> oldVirtualFields = new ArrayList<>();

        Map<String,JField> oldFieldMap = new HashMap<>();
        Map<String,JField> freshFieldMap = new HashMap<>();
        List<JField> editFieldList = new ArrayList<>();
        List<JField> toRemove = new ArrayList<>();
        List<JField> freshAdded = new ArrayList<>();
        List<JField> oldList = jMapLayer.getFreshFieldList();
        for (JField jField : oldList)
        {
            if (jField.getDataType() == 8)
            {
                oldVirtualFields.add(jField);
            }
            else { oldFieldMap.put(jField.getFieldName(),jField); }
        }
        List<JField> newList = freshLayer.getFreshFieldList();
        for (JField jField : newList)
        {
            if (!oldFieldMap.containsKey(jField.getFieldName()))//field is new
            {
                freshAdded.add(jField);
            }
            else//change datatype
            {
                JField oldField = oldFieldMap.get(jField.getFieldName());
                // The old field object is kept, with its settings, and only its data type changes;
                // its input mask is reset to suit the new type.
                if (oldField.getDataType() != jField.getDataType())
                {
                    // A retyped field joins the removed ones in editFieldList, so relations that
                    // use it are dropped at the end as well.
                    editFieldList.add(oldField);
                    oldField.setDataType(jField.getDataType());
                    oldField.resetInputMask();
                    isChanged = true;
                }
            }
            freshFieldMap.put(jField.getFieldName(),jField);
        }
        Set<String> old_set = oldFieldMap.keySet();
        for (String name : old_set)
        {
            if (!freshFieldMap.containsKey(name))
            {
                JField removedField = oldFieldMap.get(name);
                editFieldList.add(removedField);
                toRemove.add(removedField);
            }
        }
        JSONArray newFieldArray = new JSONArray();
        // Order ids are renumbered from 1001, old fields first: old [a, b, v] with b removed and c
        // new gives a 1001, v 1002, c 1003.
        int order_id = 1000;

        for (JField jField : oldList)
        {
            if (!toRemove.contains(jField))
            {
                order_id++;
                jField.setOrderId(order_id);
                newFieldArray.put(jField.getObject());
            }
        }
        for (JField jField : freshAdded)
        {
            order_id++;
            jField.setOrderId(order_id);
            newFieldArray.put(jField.getObject());
        }
        jMapLayer.setFieldListArray(newFieldArray);

        boolean displayFieldsChanged = false;
        // Only a removed field sets displayFieldsChanged; a field that is only new or retyped
        // leaves the display and sort lists as they were.
        if (toRemove.size() > 0)
        {
            isChanged = true;
            displayFieldsChanged = true;
        }

        if (displayFieldsChanged)
        {
            //display fields
            JSONArray updatedDisplay = new JSONArray();
            JSONArray displayArray = jMapLayer.getDisplayFieldArray();
            for (int i = 0; i < displayArray.length(); i++)
            {
                JSONObject field = JSONHelper.getObjectFromArray(displayArray, i);
                if (freshFieldMap.containsKey(JSONHelper.getString(field, "name")))
                {
                    updatedDisplay.put(field);
                }
            }
            // An emptied display list falls back to the first entry of the layer's fresh field
            // list with order id 100, so the layer never has zero display fields; the sort list
            // below uses the same fallback.
            if (updatedDisplay.length() == 0)
            {
                //use first fresh field
                JSONObject jField = new JSONObject();
                JSONHelper.setString(jField,"name",jMapLayer.getFreshFieldList().get(0).getFieldName());
                JSONHelper.setInteger(jField,"order_id",100);
                updatedDisplay.put(jField);
            }
            jMapLayer.setDisplayFieldArray(updatedDisplay);

            //sort fields
            JSONArray updatedSort = new JSONArray();
            JSONArray sortArray = jMapLayer.getSortFieldArray();
            for (int i = 0; i < sortArray.length(); i++)
            {
                JSONObject field = JSONHelper.getObjectFromArray(sortArray, i);
                if (freshFieldMap.containsKey(JSONHelper.getString(field, "name")))
                {
                    updatedSort.put(field);
                }
            }
            if (updatedSort.length() == 0)
            {
                JSONObject jField = new JSONObject();
                JSONHelper.setString(jField,"name",jMapLayer.getFreshFieldList().get(0).getFieldName());
                JSONHelper.setInteger(jField,"order_id",100);
                updatedSort.put(jField);
            }
            jMapLayer.setSortFieldArray(updatedSort);
        }
        if (isChanged)
        {
            // An image field whose name the server no longer lists is cleared and hidden.
            if (!freshFieldMap.containsKey(jMapLayer.getImageField()))
            {
                jMapLayer.setImageField("");
                jMapLayer.showImageField(false);
            }
            //test virtual fields
            for (JField virtualField : oldVirtualFields)
            {
                // A virtual field whose query no longer passes the test is removed from the new
                // field array, compared by object identity.
                if (VirtualDbHelper.getInstance().testVirtualField(jMapLayer,virtualField.getVfQuery()).isError())
                {
                    for (int i = 0; i < newFieldArray.length(); i++)
                    {
                        if (JSONHelper.getObjectFromArray(newFieldArray,i) == virtualField.getObject())
                        {
                            newFieldArray.remove(i);
                            break;
                        }
                    }
                }
            }

            // The external database helper is created at most once in this method and shared by
            // the table filter, layer filter and style checks; its file is the layer's url inside
            // the external db directory.
            ExternalDbHelper dbHelper = null;
            //table filter
            JFilter tableFilter = jMapLayer.getTableFilter();
            JSONArray tableFilterArray = tableFilter.getFilterArray();
            // Filters are checked only while the layer still has fields; otherwise the stored
            // filter arrays stay as they are.
            if (newFieldArray.length() > 0)
            {
                JSONArray tFilterArray = new JSONArray();
                String currentTUuid = tableFilter.getCurrentQueryUuid();
                // DB layers check each saved query against their database; every other type, WMS
                // included, is checked through JWfsParser.testQuery.
                if (jMapLayer.getLayerType().equals("DB"))
                {
                    dbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(),jMapLayer.getUrl()).getAbsolutePath());
                    for (int i = 0; i < tableFilterArray.length(); i++)
                    {
                        JSONObject tFilter = JSONHelper.getObjectFromArray(tableFilterArray,i);
                        JResult result = dbHelper.validateFilterQuery(jMapLayer,JSONHelper.getString(tFilter,"query"));
                        if (result.isError())
                        {
                            // A query that fails is dropped; if it was the active filter, the
                            // filter is reset to an empty JQuery and switched off.
                            if (JSONHelper.getString(tFilter,"uuid").equals(currentTUuid))
                            {
                                tableFilter.setCurrentFilter(new JQuery());
                                tableFilter.setEnabled(false);
                            }
                        }
                        else
                        {
                            tFilterArray.put(tFilter);
                        }
                    }
                }
                else//WFS
                {
                    for (int i = 0; i < tableFilterArray.length(); i++)
                    {
                        JSONObject tFilter = JSONHelper.getObjectFromArray(tableFilterArray,i);
                        JResult result = JWfsParser.testQuery(jMapLayer, JSONHelper.getString(tFilter, "query"));
                        if (result.isError())
                        {
                            if (JSONHelper.getString(tFilter, "uuid").equals(currentTUuid))
                            {
                                tableFilter.setCurrentFilter(new JQuery());
                                tableFilter.setEnabled(false);
                            }
                        }
                        else
                        {
                            tFilterArray.put(tFilter);
                        }
                    }
                }
                tableFilter.setFilterArray(tFilterArray);
            }

            //layer filter
            JFilter layerFilter = jMapLayer.getLayerFilter();
            JSONArray lFilterArray = layerFilter.getFilterArray();
            if (newFieldArray.length() > 0)
            {
                JSONArray guiFilterArray = new JSONArray();
                String currentLUuid = layerFilter.getCurrentQueryUuid();
                if (jMapLayer.getLayerType().equals("DB"))
                {
                    if (dbHelper == null)
                    {
                        dbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(),jMapLayer.getUrl()).getAbsolutePath());
                    }
                    for (int i = 0; i < lFilterArray.length(); i++)
                    {
                        JSONObject lFilter  = JSONHelper.getObjectFromArray(lFilterArray,i);
                        JResult result = dbHelper.validateFilterQuery(jMapLayer,JSONHelper.getString(lFilter,"query"));
                        if (result.isError())
                        {
                            if (JSONHelper.getString(lFilter,"uuid").equals(currentLUuid))
                            {
                                layerFilter.setCurrentFilter(new JQuery());
                                layerFilter.setEnabled(false);
                            }
                        }
                        else
                        {
                            guiFilterArray.put(lFilter);
                        }
                    }
                }
                else//WFS
                {
                    for (int i = 0; i < lFilterArray.length(); i++)
                    {
                        JSONObject lFilter = JSONHelper.getObjectFromArray(lFilterArray,i);
                        JResult result = JWfsParser.testQuery(jMapLayer, JSONHelper.getString(lFilter, "query"));
                        if (result.isError())
                        {
                            if (JSONHelper.getString(lFilter, "uuid").equals(currentLUuid))
                            {
                                layerFilter.setCurrentFilter(new JQuery());
                                layerFilter.setEnabled(false);
                            }
                        }
                        else
                        {
                            guiFilterArray.put(lFilter);
                        }
                    }
                }
                layerFilter.setFilterArray(guiFilterArray);
            }

            //styles
            if (!jMapLayer.getLayerType().equals("WMS"))
            {
                List<JStyle> vectorStyles = jMapLayer.getVectorStyleList();
                if (vectorStyles.size() > 1)
                {
                    JStyle elseStyle = null;
                    JSONArray styleList = new JSONArray();
                    if (jMapLayer.getLayerType().equals("DB"))
                    {
                        if (dbHelper == null)
                        {
                            dbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(),jMapLayer.getUrl()).getAbsolutePath());
                        }
                        for (JStyle vectorStyle : vectorStyles)
                        {
                            // The else style is held back from testing; when several are flagged,
                            // only the last one is kept and added back.
                            if (vectorStyle.isElseStyle())
                            {
                                elseStyle = vectorStyle;
                                continue;
                            }
                            JResult result = dbHelper.validateFilterQuery(jMapLayer, vectorStyle.getFilter());
                            if (!result.isError())
                            {
                                styleList.put(vectorStyle.getObject());
                            }
                        }
                    }
                    else if (jMapLayer.getLayerType().equals("WFS"))
                    {
                        for (JStyle vectorStyle : vectorStyles)
                        {
                            if (vectorStyle.isElseStyle())
                            {
                                elseStyle = vectorStyle;
                                continue;
                            }
                            JResult result = JWfsParser.testQuery(jMapLayer, vectorStyle.getFilter());
                            if (!result.isError())
                            {
                                styleList.put(vectorStyle.getObject());
                            }
                        }
                    }
                    if (elseStyle != null)
                    {
                        // If no filtered style survives, the else style gets an empty filter and
                        // so applies to every feature.
                        if (styleList.length() == 0)
                        {
                            elseStyle.setFilter("");
                        }
                        else if (styleList.length()+1 != vectorStyles.size())//test also else style
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("NOT (");
                            for (int i = 0; i < styleList.length(); i++)
                            {
                                JSONObject style = JSONHelper.getObjectFromArray(styleList, i);
                                builder.append("(")
                                        .append(JSONHelper.getString(style, "vs_filter"))
                                        .append(") or ");
                            }
                            // Cuts the trailing " or " of four characters left by the loop.
                            builder.setLength(builder.length() - 4);
                            builder.append(" )");
                            elseStyle.setFilter(builder.toString());
                        }
                        styleList.put(elseStyle.getObject());
                        // The styleset is rewritten only when an else style exists, with the else
                        // style placed last.
                        JSONHelper.setJSONArray(jMapLayer.getStyleset(), "styles", styleList);
                    }
                }
            }
        }

        // Relations are deleted when their parent or child field uuid belongs to a removed or
        // retyped field; the iterator's remove is used so the caller's list can change during the
        // loop.
        if (editFieldList.size() > 0)
        {
            for (JField removedField : editFieldList)
            {
                Iterator<JRelation> iterator = relations.iterator();
                while (iterator.hasNext())
                {
                    JRelation relation = iterator.next();
                    if (relation.getParentFieldUuid().equals(removedField.getUuid()))
                    {
                        iterator.remove();
                    }
                    else if (relation.getChildFieldUuid().equals(removedField.getUuid()))
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Keeps the selected WMS style if the fresh style list still has a style of that name,
     * otherwise selects the first fresh style; the stored style list is then replaced by the fresh
     * one.
     */
    private static void refreshStyle(JMapLayer jMapLayer, JMapLayer freshLayer)
    {
        //get selection fresh layer
        String currentWmsStyle = jMapLayer.getWmsStyle();
        JSONArray freshWmsStyleArray = freshLayer.getWmsStyleArray();
        boolean isSameStyleName = false;
        for (int i = 0; i < freshWmsStyleArray.length(); i++)
        {
            JSONObject newStyle = JSONHelper.getObjectFromArray(freshWmsStyleArray,i);
            if (JSONHelper.getString(newStyle,"s_name").equals(currentWmsStyle))
            {
                isSameStyleName = true;
                break;
            }
        }
        if (!isSameStyleName)
        {
            JSONObject firstNewStyle = JSONHelper.getObjectFromArray(freshWmsStyleArray,0);
            jMapLayer.setWmsStyle(JSONHelper.getString(firstNewStyle,"s_name"));
        }
        jMapLayer.setWmsStyleArray(freshWmsStyleArray);
    }

    /**
     * Parses a whole response string into highlighted, projected elements for a location lookup.
     * Bad JSON, an empty features array, or no usable geometry each give an error result, the last
     * two with the "no features found" text; on success the result holds the element list.
     */
    public static JResult parseLocationElements(final String responseString)
    {
        List<VectorElement> elementList = new ArrayList<>();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
        builder.registerTypeAdapter(StringVariantMap.class, new JMapDeserializer());
        Gson gson = builder.create();

        WfsFeatureCollection featureCollection;
        try
        {
           featureCollection = gson.fromJson(responseString, WfsFeatureCollection.class);
        }
        catch (JsonSyntaxException e)
        {
            // Only JsonSyntaxException is caught here; other failures while parsing reach the
            // caller.
            return JResult.getError(e.getLocalizedMessage());
        }

        if (featureCollection.features.length == 0)
        {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
        }

        JMapSettings.getInstance().getFlashStyle();
        for (WfsFeature feature : featureCollection.features)
        {
            // Features without geometry, or with a type getVectorElementForSearch does not handle,
            // are skipped instead of becoming pseudo points.
            VectorElement vectorElement = feature.geometry == null ? null : getVectorElementForSearch(feature.geometry);
            if (vectorElement == null)
            {
                continue;
            }
            // The metadata is the properties map alone; unlike getVectorElement, no "_fid" is
            // added.
            vectorElement.setMetaData(feature.properties);
            elementList.add(vectorElement);
        }

        if (elementList.size() == 0)
        {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
        }

        return JResult.getSuccessObject(elementList);
    }

    /**
     * Parses an address lookup response and returns the first feature as a projected, highlighted
     * element whose only metadata is the "adr" entry. An empty features array or an unhandled
     * geometry gives a "no features found" error.
     */
    public static JResult parseAddressElement(final String responseString)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WfsGeometry.class, new JJsonDeserializer());
        Gson gson = builder.create();
        SearchFeatureCollection featureCollection = gson.fromJson(responseString, SearchFeatureCollection.class);

        if (featureCollection.features.length == 0)
        {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
        }

        // Only the first feature is used; any further results are ignored.
        VectorElement ele = getVectorElementForSearch(featureCollection.features[0].geometry);
        if (ele == null)
        {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
        }
        StringVariantMap props = new StringVariantMap();
        // The first feature must have a "display_name" property, because toString is called on the
        // lookup result without a null check.
        props.set("adr", new Variant(featureCollection.features[0].properties.get("display_name").toString()));
        ele.setMetaData(props);
        return JResult.getSuccessObject(ele);
    }
}
