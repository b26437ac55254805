// Stand-in for the Carto Mobile SDK's WKTGeometryReader: parses WKT/EWKT (2D or Z/M coordinates).
package com.carto.geometry;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;

import java.util.Locale;

public class WKTGeometryReader {
    private String s;
    private int p;

    public synchronized Geometry readGeometry(String wkt) {
        s = wkt.trim();
        p = 0;
        if (s.regionMatches(true, 0, "SRID=", 0, 5)) {
            p = s.indexOf(';') + 1;
        }
        Geometry g = geometry();
        skip();
        if (p < s.length()) {
            throw fail();
        }
        return g;
    }

    private Geometry geometry() {
        String type = word().toUpperCase(Locale.ROOT);
        if (type.length() > 5 && !type.endsWith("POINT") && !type.endsWith("STRING") && !type.endsWith("POLYGON") && !type.endsWith("COLLECTION")) {
            type = type.replaceAll("(ZM|Z|M)$", "");
        }
        String mod = peekWord().toUpperCase(Locale.ROOT);
        if (mod.equals("Z") || mod.equals("M") || mod.equals("ZM")) {
            word();
        }
        boolean empty = peekWord().equalsIgnoreCase("EMPTY");
        if (empty) {
            word();
        }
        switch (type) {
            case "POINT":
                if (empty) {
                    throw fail();
                }
                expect('(');
                MapPos pos = pos();
                expect(')');
                return new PointGeometry(pos);
            case "LINESTRING":
                return new LineGeometry(empty ? new MapPosVector() : ring());
            case "POLYGON":
                return empty ? new PolygonGeometry(new MapPosVector()) : polygon();
            case "MULTIPOINT": {
                PointGeometryVector v = new PointGeometryVector();
                if (!empty) {
                    expect('(');
                    do {
                        boolean paren = peek() == '(';
                        if (paren) {
                            expect('(');
                        }
                        v.add(new PointGeometry(pos()));
                        if (paren) {
                            expect(')');
                        }
                    } while (comma());
                    expect(')');
                }
                return new MultiPointGeometry(v);
            }
            case "MULTILINESTRING": {
                LineGeometryVector v = new LineGeometryVector();
                if (!empty) {
                    expect('(');
                    do {
                        v.add(new LineGeometry(ring()));
                    } while (comma());
                    expect(')');
                }
                return new MultiLineGeometry(v);
            }
            case "MULTIPOLYGON": {
                PolygonGeometryVector v = new PolygonGeometryVector();
                if (!empty) {
                    expect('(');
                    do {
                        v.add(polygon());
                    } while (comma());
                    expect(')');
                }
                return new MultiPolygonGeometry(v);
            }
            case "GEOMETRYCOLLECTION": {
                GeometryVector v = new GeometryVector();
                if (!empty) {
                    expect('(');
                    do {
                        v.add(geometry());
                    } while (comma());
                    expect(')');
                }
                return new MultiGeometry(v);
            }
            default:
                throw fail();
        }
    }

    private PolygonGeometry polygon() {
        expect('(');
        MapPosVector outer = ring();
        MapPosVectorVector holes = new MapPosVectorVector();
        while (comma()) {
            holes.add(ring());
        }
        expect(')');
        return new PolygonGeometry(outer, holes);
    }

    private MapPosVector ring() {
        MapPosVector v = new MapPosVector();
        expect('(');
        do {
            v.add(pos());
        } while (comma());
        expect(')');
        return v;
    }

    private MapPos pos() {
        double[] c = new double[4];
        int n = 0;
        while (n < 4) {
            skip();
            int start = p;
            while (p < s.length() && "+-.0123456789eE".indexOf(s.charAt(p)) >= 0) {
                p++;
            }
            if (start == p) {
                break;
            }
            c[n++] = Double.parseDouble(s.substring(start, p));
        }
        if (n < 2) {
            throw fail();
        }
        return new MapPos(c[0], c[1], n > 2 ? c[2] : 0);
    }

    private void skip() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
            p++;
        }
    }

    private char peek() {
        skip();
        return p < s.length() ? s.charAt(p) : 0;
    }

    private boolean comma() {
        if (peek() == ',') {
            p++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (peek() != c) {
            throw fail();
        }
        p++;
    }

    private String peekWord() {
        int save = p;
        String w = word();
        p = save;
        return w;
    }

    private String word() {
        skip();
        int start = p;
        while (p < s.length() && Character.isLetter(s.charAt(p))) {
            p++;
        }
        return s.substring(start, p);
    }

    private RuntimeException fail() {
        return new IllegalArgumentException("Invalid WKT at " + p + ": " + s);
    }
}
