// Stand-in for the Carto Mobile SDK's PolygonGeometryVector: a list of PolygonGeometry.
package com.carto.geometry;

import java.util.ArrayList;

public class PolygonGeometryVector extends ArrayList<PolygonGeometry> {
}
