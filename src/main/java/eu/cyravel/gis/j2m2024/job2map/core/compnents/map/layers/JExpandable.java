/*
 * Implemented by objects that keep an expanded flag others can read and change.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

public interface JExpandable {
    boolean isExpanded();

    void setExpanded(boolean expanded);
}
