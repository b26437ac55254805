/*
 * Declares no members, so it can only serve as a type marker.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs;

public interface IEdit {
}
