// Stand-in for the Carto Mobile SDK's GeoJSONGeometryWriter: writes geometries as GeoJSON (WGS84 when a source projection is set).
package com.carto.geometry;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.projections.Projection;

public class GeoJSONGeometryWriter {
    private boolean z;
    private Projection sourceProjection;

    public boolean getZ() {
        return z;
    }

    public void setZ(boolean z) {
        this.z = z;
    }

    public Projection getSourceProjection() {
        return sourceProjection;
    }

    public void setSourceProjection(Projection projection) {
        this.sourceProjection = projection;
    }

    public String writeGeometry(Geometry geometry) {
        StringBuilder sb = new StringBuilder();
        write(sb, geometry);
        return sb.toString();
    }

    private void write(StringBuilder sb, Geometry g) {
        if (g instanceof PointGeometry) {
            sb.append("{\"type\":\"Point\",\"coordinates\":");
            pos(sb, ((PointGeometry) g).getPos());
        } else if (g instanceof LineGeometry) {
            sb.append("{\"type\":\"LineString\",\"coordinates\":");
            ring(sb, ((LineGeometry) g).getPoses());
        } else if (g instanceof PolygonGeometry) {
            sb.append("{\"type\":\"Polygon\",\"coordinates\":");
            polygon(sb, (PolygonGeometry) g);
        } else if (g instanceof MultiGeometry) {
            MultiGeometry m = (MultiGeometry) g;
            boolean collection = !(g instanceof MultiPointGeometry || g instanceof MultiLineGeometry || g instanceof MultiPolygonGeometry);
            String type = g instanceof MultiPointGeometry ? "MultiPoint" : g instanceof MultiLineGeometry ? "MultiLineString"
                    : g instanceof MultiPolygonGeometry ? "MultiPolygon" : "GeometryCollection";
            sb.append("{\"type\":\"").append(type).append(collection ? "\",\"geometries\":[" : "\",\"coordinates\":[");
            for (int i = 0; i < m.getGeometryCount(); i++) {
                Geometry part = m.getGeometry(i);
                sb.append(i > 0 ? "," : "");
                if (collection) {
                    write(sb, part);
                } else if (part instanceof PointGeometry) {
                    pos(sb, ((PointGeometry) part).getPos());
                } else if (part instanceof LineGeometry) {
                    ring(sb, ((LineGeometry) part).getPoses());
                } else {
                    polygon(sb, (PolygonGeometry) part);
                }
            }
            sb.append("]");
        }
        sb.append("}");
    }

    private void polygon(StringBuilder sb, PolygonGeometry g) {
        sb.append("[");
        ring(sb, g.getPoses());
        for (MapPosVector hole : g.getHoles()) {
            sb.append(",");
            ring(sb, hole);
        }
        sb.append("]");
    }

    private void ring(StringBuilder sb, MapPosVector poses) {
        sb.append("[");
        for (int i = 0; i < poses.size(); i++) {
            sb.append(i > 0 ? "," : "");
            pos(sb, poses.get(i));
        }
        sb.append("]");
    }

    private void pos(StringBuilder sb, MapPos pos) {
        if (sourceProjection != null) {
            pos = sourceProjection.toWgs84(pos);
        }
        sb.append("[").append(WKTGeometryWriter.num(pos.getX())).append(",").append(WKTGeometryWriter.num(pos.getY()));
        if (z) {
            sb.append(",").append(WKTGeometryWriter.num(pos.getZ()));
        }
        sb.append("]");
    }
}
