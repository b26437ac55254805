// Stand-in for the Carto Mobile SDK's PointGeometryVector: a list of PointGeometry.
package com.carto.geometry;

import java.util.ArrayList;

public class PointGeometryVector extends ArrayList<PointGeometry> {
}
