// Stand-in for the Carto Mobile SDK's LineGeometryVector: a list of LineGeometry.
package com.carto.geometry;

import java.util.ArrayList;

public class LineGeometryVector extends ArrayList<LineGeometry> {
}
