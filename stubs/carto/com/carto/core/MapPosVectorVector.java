// Stand-in for the Carto Mobile SDK's MapPosVectorVector: a list of position lists (polygon rings).
package com.carto.core;

import java.util.ArrayList;

public class MapPosVectorVector extends ArrayList<MapPosVector> {
}
