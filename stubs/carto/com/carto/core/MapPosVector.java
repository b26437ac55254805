// Stand-in for the Carto Mobile SDK's MapPosVector: a list of map positions.
package com.carto.core;

import java.util.ArrayList;

public class MapPosVector extends ArrayList<MapPos> {
}
