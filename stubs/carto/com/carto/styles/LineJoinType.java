// Stand-in for the Carto Mobile SDK's LineJoinType enum.
package com.carto.styles;

public enum LineJoinType {
    LINE_JOIN_TYPE_NONE, LINE_JOIN_TYPE_MITER, LINE_JOIN_TYPE_BEVEL, LINE_JOIN_TYPE_ROUND
}
