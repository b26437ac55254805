// Stand-in for the Carto Mobile SDK's GeometryVector: a list of geometries.
package com.carto.geometry;

import java.util.ArrayList;

public class GeometryVector extends ArrayList<Geometry> {
}
