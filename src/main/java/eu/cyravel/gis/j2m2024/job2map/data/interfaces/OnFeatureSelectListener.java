/*
 * Single-method callback taking a JVectorElement, so a lambda or method reference can implement
 * it.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;

public interface OnFeatureSelectListener {
    void onFeatureSelected(JVectorElement vectorElement);
}
