// Stand-in for the Carto Mobile SDK's LineEndType enum.
package com.carto.styles;

public enum LineEndType {
    LINE_END_TYPE_NONE, LINE_END_TYPE_SQUARE, LINE_END_TYPE_ROUND
}
