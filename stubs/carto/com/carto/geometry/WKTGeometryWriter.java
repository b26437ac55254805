// Stand-in for the Carto Mobile SDK's WKTGeometryWriter: writes geometries as WKT.
package com.carto.geometry;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;

import java.math.BigDecimal;

public class WKTGeometryWriter {
    private boolean z;

    public boolean getZ() {
        return z;
    }

    public void setZ(boolean z) {
        this.z = z;
    }

    public String writeGeometry(Geometry geometry) {
        StringBuilder sb = new StringBuilder();
        write(sb, geometry);
        return sb.toString();
    }

    private void write(StringBuilder sb, Geometry g) {
        String zs = z ? " Z" : "";
        if (g instanceof PointGeometry) {
            sb.append("POINT").append(zs).append("(");
            pos(sb, ((PointGeometry) g).getPos());
            sb.append(")");
        } else if (g instanceof LineGeometry) {
            sb.append("LINESTRING").append(zs);
            if (((LineGeometry) g).getPoses().isEmpty()) {
                sb.append(" EMPTY");
            } else {
                ring(sb, ((LineGeometry) g).getPoses());
            }
        } else if (g instanceof PolygonGeometry) {
            sb.append("POLYGON").append(zs);
            if (((PolygonGeometry) g).getPoses().isEmpty()) {
                sb.append(" EMPTY");
            } else {
                polygon(sb, (PolygonGeometry) g);
            }
        } else if (g instanceof MultiGeometry) {
            MultiGeometry m = (MultiGeometry) g;
            String type = g instanceof MultiPointGeometry ? "MULTIPOINT" : g instanceof MultiLineGeometry ? "MULTILINESTRING"
                    : g instanceof MultiPolygonGeometry ? "MULTIPOLYGON" : "GEOMETRYCOLLECTION";
            sb.append(type).append(type.startsWith("MULTI") ? zs : "");
            if (m.getGeometryCount() == 0) {
                sb.append(" EMPTY");
                return;
            }
            sb.append("(");
            for (int i = 0; i < m.getGeometryCount(); i++) {
                Geometry part = m.getGeometry(i);
                sb.append(i > 0 ? "," : "");
                if (g instanceof MultiPointGeometry) {
                    sb.append("(");
                    pos(sb, ((PointGeometry) part).getPos());
                    sb.append(")");
                } else if (g instanceof MultiLineGeometry) {
                    ring(sb, ((LineGeometry) part).getPoses());
                } else if (g instanceof MultiPolygonGeometry) {
                    polygon(sb, (PolygonGeometry) part);
                } else {
                    write(sb, part);
                }
            }
            sb.append(")");
        }
    }

    private void polygon(StringBuilder sb, PolygonGeometry g) {
        sb.append("(");
        ring(sb, g.getPoses());
        for (MapPosVector hole : g.getHoles()) {
            sb.append(",");
            ring(sb, hole);
        }
        sb.append(")");
    }

    private void ring(StringBuilder sb, MapPosVector poses) {
        sb.append("(");
        for (int i = 0; i < poses.size(); i++) {
            sb.append(i > 0 ? "," : "");
            pos(sb, poses.get(i));
        }
        sb.append(")");
    }

    private void pos(StringBuilder sb, MapPos pos) {
        sb.append(num(pos.getX())).append(" ").append(num(pos.getY()));
        if (z) {
            sb.append(" ").append(num(pos.getZ()));
        }
    }

    static String num(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return String.valueOf(d);
        }
        String s = BigDecimal.valueOf(d).toPlainString();
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
