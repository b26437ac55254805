/*
 * Empty serializable class with no fields or methods yet.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import java.io.Serializable;

public class JComment implements Serializable {
}
