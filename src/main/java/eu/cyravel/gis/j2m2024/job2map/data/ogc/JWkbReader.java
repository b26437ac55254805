package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The JWkbReader class is responsible for reading WKB (Well-Known Binary) data and converting it into VectorElements.
 */
public class JWkbReader {
    /**
     * WKB starts with one byte-order byte; 0 means all later multi-byte values are big endian.
     */
    private static final int wkbXDR = 0; //big endian
    private static final int wkbNDR = 1; //little endian
    private static final int wkbPoint = 1;
    private static final int wkbLineString = 2;
    private static final int wkbPolygon = 3;
    private static final int wkbMultiPoint = 4;
    private static final int wkbMultiLineString = 5;
    private static final int wkbMultiPolygon = 6;
    private static final int wkbGeometryCollection = 7;
    private boolean lableField;

    /**
     * Reads WKB data from a ByteArrayInputStream and converts it into VectorElements.
     *
     * @param arrayOutputStream The input stream containing the WKB data.
     * @param style             The JStyle object defining the styling for the VectorElements.
     * @param attributes        The attributes associated with the VectorElements.
     * @param byGeom            A flag indicating whether points are created as labeled markers.
     * @param fieldContent      The content of the field used for labeling (if applicable).
     * @return An array of VectorElements parsed from the WKB data.
     */
    public static VectorElement[] readWkb(ByteArrayInputStream arrayOutputStream, JStyle style, StringVariantMap attributes, boolean byGeom, String fieldContent) {

        VectorElement[] elements = null;
        // ByteArrayInputStream.read() returns -1 at end of data, which falls through to the
        // little-endian default below.
        int byteOrder = arrayOutputStream.read();
        ByteOrder bOrder;
        if (byteOrder == wkbXDR) {
            bOrder = ByteOrder.BIG_ENDIAN;
        } else if (byteOrder == wkbNDR) {
            bOrder = ByteOrder.LITTLE_ENDIAN;
        } else {
            // Any byte-order value other than 0 or 1 is read as little endian rather than
            // rejected.
            bOrder = ByteOrder.LITTLE_ENDIAN;
        }
        int typeInt = readInt(arrayOutputStream, bOrder);
        // Only the low byte selects the type, so the flag bits above it are ignored here. For
        // example, 0x80000002 gives type 2 (LineString) with Z set. Codes whose low byte is not 1
        // to 7 reach the default branch.
        int type = typeInt & 0xff; // get geom type

        // When the Z flag is set, every coordinate has three doubles instead of two, which changes
        // how many bytes each point consumes.
        boolean hasZ = (typeInt & 0x80000000) != 0;
        // When the SRID flag is set, a 4-byte SRID follows the type word. It must be read before
        // any coordinates so the stream stays aligned.
        boolean hasSRID = (typeInt & 0x20000000) != 0;

        int dim = 2;
        if (hasZ)
            dim = 3;
        int SRID = 0;
        if (hasSRID) {
            SRID = readInt(arrayOutputStream, bOrder);
        }

        // Each reader consumes exactly its own bytes, because collections call readWkb again for
        // every member on the same stream.
        switch (type) {
            case wkbPoint:
                elements = readPoint(arrayOutputStream, dim, bOrder, SRID, style, attributes, byGeom, fieldContent);
                break;

            case wkbLineString:
                elements = readLineString(arrayOutputStream, dim, bOrder, SRID, style, attributes);
                break;

            case wkbPolygon:
                elements = readPolygon(arrayOutputStream, dim, bOrder, SRID, style, attributes);
                break;

            case wkbMultiPoint:
                elements = readMultiPoint(arrayOutputStream, dim, bOrder, SRID, style, attributes);
                break;

            case wkbMultiLineString:
                elements = readMultiLineString(arrayOutputStream, dim, bOrder, SRID, style, attributes);
                break;

            case wkbMultiPolygon:
                elements = readMultiPolygon(arrayOutputStream, dim, bOrder, SRID, style, attributes);
                break;
            case wkbGeometryCollection:
                elements = readGeometryCollection(arrayOutputStream, dim, bOrder, SRID, style, attributes);
                break;
            // Unrecognised types read nothing further and leave elements null.
            default:
                break;
        }

        return elements;
    }

    /**
     * Reads a GeometryCollection geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @return The VectorElements representing the GeometryCollection.
     */
    private static VectorElement[] readGeometryCollection(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs) {
        // Each member is a full WKB geometry of at least 5 bytes (order byte plus type word). A
        // count that could not fit in the remaining bytes is rejected before the list is sized.
        int geomCount = checkCount(wkb, readInt(wkb, byteOrder), 5);
        List<VectorElement> geometryList = new ArrayList<VectorElement>(geomCount + 1);
        VectorElement[] subGeoms;
        for (int n = 0; n < geomCount; n++) {
            // Members carry their own byte order and flags. Points inside a collection are never
            // created as labelled markers.
            subGeoms = readWkb(wkb, style, attrs, false, null);
            if (subGeoms != null) {
                for (int i = 0; i < subGeoms.length; i++) {
                    geometryList.add(subGeoms[i]);
                }
            }
        }
        VectorElement[] geometry = style.createMultigeometry(geometryList);
        return geometry;
    }

    /**
     * Converts a hex string to a byte array.
     *
     * @param s The hex string to be converted.
     * @return The byte array representing the hex string.
     */
    public static byte[] hexStringToByteArray(String s) {
        // Two hex characters make one byte, and upper or lower case both parse. For example,
        // "0A1f" gives {0x0A, 0x1F}. An odd length throws StringIndexOutOfBoundsException on the
        // last charAt.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Reads a Point geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @param labeled   A boolean flag indicating if the geometry should be labeled.
     * @param text      The label text for the geometry.
     * @return The VectorElements representing the Point geometry.
     */
    private static VectorElement[] readPoint(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs, boolean labeled, String text) {
        VectorElement geometry = null;
        MapPos point = readCoordinate(wkb, dim, byteOrder);
        // Only top-level points can become labelled markers; nested readers always pass false.
        if (labeled) {
            geometry = style.createMarker(point, text, attrs);
        } else {
            geometry = style.createPoint(point, attrs);
        }
        return new VectorElement[]{geometry};
    }

    /**
     * Reads a MultiLineString geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @return The VectorElements representing the MultiLineString geometry.
     */
    private static VectorElement[] readMultiLineString(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs) {
        // Each member LineString needs at least 5 header bytes, which bounds the count by the
        // remaining stream length.
        int numRings = checkCount(wkb, readInt(wkb, byteOrder), 5);
        List<VectorElement> vectorElements = new ArrayList<VectorElement>(numRings + 1);
        VectorElement[] tempVE = null;
        for (int i = 0; i < numRings; i++) {
            // Each member is a complete WKB geometry with its own header, not a bare coordinate
            // list.
            tempVE = readWkb(wkb, style, attrs, false, null);
            if (tempVE != null) {
                for (int j = 0; j < tempVE.length; j++) {
                    VectorElement vectorElement = tempVE[j];
                    // Members that are not Line instances, or null results from unknown types, are
                    // dropped without error.
                    if (vectorElement instanceof Line) {
                        vectorElements.add(vectorElement);
                    }
                }
            }
        }
        VectorElement geometry = style.createMultiLine(vectorElements, attrs);
        return new VectorElement[]{geometry};
    }

    /**
     * Reads a MultiPoint geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @return The VectorElements representing the MultiPoint geometry.
     */
    private static VectorElement[] readMultiPoint(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs) {
        // Same bound as the other multi types: at least 5 bytes per member.
        int numPoints = checkCount(wkb, readInt(wkb, byteOrder), 5);
        List<VectorElement> vectorElements = new ArrayList<VectorElement>(numPoints + 1);
        VectorElement[] tempVE = null;
        for (int i = 0; i < numPoints; i++) {
            tempVE = readWkb(wkb, style, attrs, false, null);
            if (tempVE != null) {
                for (int j = 0; j < tempVE.length; j++) {
                    VectorElement vectorElement = tempVE[j];
                    // Only Point instances are collected, so members created as anything else are
                    // discarded.
                    if (vectorElement instanceof Point) {
                        vectorElements.add(vectorElement);
                    }
                }
            }
        }
        VectorElement geometry = style.createMultiPoint(vectorElements, attrs);
        return new VectorElement[]{geometry};
    }

    /**
     * Reads a Polygon geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @return The VectorElements representing the Polygon geometry.
     */
    private static VectorElement[] readPolygon(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs) {
        // Zero or negative ring counts yield an empty array instead of a polygon.
        int numRings = readInt(wkb, byteOrder);
        if (numRings < 1)
            return new VectorElement[0];
        // Every ring needs at least its own 4-byte point count.
        checkCount(wkb, numRings, 4);
        int numVertices = readInt(wkb, byteOrder);
        // The first ring is the exterior; a zero point count makes it null and the polygon is
        // skipped.
        MapPosVector outRing = readCoordinateList(wkb, dim, numVertices, byteOrder);
        if (outRing == null) {
            return new VectorElement[0];
        }
        if (outRing.size() > 1)
            outRing.get((int) outRing.size() - 1).delete();
        // Stays null when there are no interior rings, and is passed to createPolygon that way.
        MapPosVectorVector vectorVector = null;
        if (numRings > 1) {
            vectorVector = new MapPosVectorVector();
            // Starts at 1 because ring 0 was already read as the exterior.
            for (int i = 1; i < numRings; i++) {
                int localNumPoints = readInt(wkb, byteOrder);
                MapPosVector mpVector = new MapPosVector();
                mpVector = readCoordinateList(wkb, dim, localNumPoints, byteOrder);
                if (mpVector.size() > 1)
                    mpVector.get((int) mpVector.size() - 1).delete();
                vectorVector.add(mpVector);
            }
        }

        VectorElement polygon = style.createPolygon(outRing, vectorVector, attrs);
        return new VectorElement[]{polygon};
    }

    /**
     * Reads a LineString geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @return The VectorElements representing the LineString geometry.
     */
    private static VectorElement[] readLineString(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs) {
        int numPoints = readInt(wkb, byteOrder);
        // Zero points gives a null list, which is passed to createLine unchanged.
        MapPosVector line = readCoordinateList(wkb, dim, numPoints, byteOrder);

        VectorElement geometry = style.createLine(line, attrs);
        return new VectorElement[]{geometry};
    }

    /**
     * Reads a MultiPolygon geometry from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @param SRID      The Spatial Reference System Identifier.
     * @param style     The style for rendering the geometry.
     * @param attrs     The attributes associated with the geometry.
     * @return The VectorElements representing the MultiPolygon geometry.
     */
    private static VectorElement[] readMultiPolygon(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder, int SRID, JStyle style, StringVariantMap attrs) {
        // At least 5 bytes per member polygon.
        int numPolys = checkCount(wkb, readInt(wkb, byteOrder), 5);
        List<VectorElement> vectorElements = new ArrayList<VectorElement>(numPolys + 1);
        VectorElement[] tempVE = null;
        for (int i = 0; i < numPolys; i++) {
            tempVE = readWkb(wkb, style, attrs, false, null);
            // Polygons read as empty arrays, with no rings or an empty exterior, contribute
            // nothing here.
            if (tempVE != null)
                for (int j = 0; j < tempVE.length; j++) {
                    VectorElement vectorElement = tempVE[j];
                    if (vectorElement instanceof Polygon) {
                        vectorElements.add(vectorElement);
                    }
                }
        }
        VectorElement geometry = style.createMultiPolygon(vectorElements, attrs);
        return new VectorElement[]{geometry};
    }

    /**
     * Reads a list of coordinates from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param numPoints The number ofpoints.
     * @param byteOrder The byte order of the WKB data.
     * @return The list of coordinates.
     */
    private static MapPosVector readCoordinateList(ByteArrayInputStream wkb, int dim, int numPoints, ByteOrder byteOrder) {
        // Zero points returns null, not an empty vector, so callers must handle null.
        if (numPoints == 0)
            return null;
        // Each point takes 8 bytes per dimension: 16 in 2D and 24 in 3D. For example, 100
        // remaining bytes allow at most 6 points in 2D. Negative counts also throw.
        checkCount(wkb, numPoints, dim * 8);

        MapPosVector coordList = new MapPosVector();

        for (int i = 0; i < numPoints; i++) {
            coordList.add(readCoordinate(wkb, dim, byteOrder));
        }
        return coordList;
    }
    /**
     * Reads a coordinate from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param dim       The dimension of the geometry (2D or 3D).
     * @param byteOrder The byte order of the WKB data.
     * @return The coordinate.
     */
    private static MapPos readCoordinate(ByteArrayInputStream wkb, int dim, ByteOrder byteOrder) {
        // One 8-byte buffer is reused for x, y and optional z, in the order WKB stores them.
        byte[] b = new byte[8];
        double x = 0;
        // z stays 0 for 2D input.
        double y = 0;
        double z = 0;
        try {
            // InputStream.read(byte[]) declares IOException, which is why the catch exists even
            // though the source is in memory.
            wkb.read(b);
            x = ByteBuffer.wrap(b).order(byteOrder).getDouble();
            wkb.read(b);
            y = ByteBuffer.wrap(b).order(byteOrder).getDouble();
            if (dim == 3) {
                wkb.read(b);
                z = ByteBuffer.wrap(b).order(byteOrder).getDouble();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        MapPos pos = new MapPos(x, y, z);
        return pos;
    }

    /**
     * Checks that a count read from the stream fits into the remaining bytes of the stream.
     *
     * @param wkb             The input stream containing the WKB data.
     * @param count           The count read from the stream.
     * @param minBytesPerItem The minimum number of bytes each counted item occupies.
     * @return The count.
     */
    private static int checkCount(ByteArrayInputStream wkb, int count, int minBytesPerItem) {
        // Integer division rounds down. For example, 23 bytes at 5 per item allows 4 items.
        // Keeping count within the available bytes also bounds the count + 1 list capacities used
        // by the callers.
        if (count < 0 || count > wkb.available() / minBytesPerItem) {
            throw new IllegalArgumentException("Invalid WKB element count: " + count);
        }
        return count;
    }

    /**
     * Reads an integer from the input stream.
     *
     * @param wkb       The input stream containing the WKB data.
     * @param byteOrder The byte order of the WKB data.
     * @return The integer value.
     */
    private static int readInt(ByteArrayInputStream wkb, ByteOrder byteOrder) {
        byte[] b = new byte[4];
        try {
            // Reads 4 bytes, interpreted in the geometry's own byte order.
            wkb.read(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ByteBuffer.wrap(b).order(byteOrder).getInt();
    }
}
