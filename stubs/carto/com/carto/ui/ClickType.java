// Stand-in for the Carto Mobile SDK's ClickType enum.
package com.carto.ui;

public enum ClickType {
    CLICK_TYPE_SINGLE, CLICK_TYPE_LONG, CLICK_TYPE_DOUBLE, CLICK_TYPE_DUAL
}
