/*
 * Has two abstract methods, so it cannot be a lambda; every implementer must define both.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface OnJComponentListener {
    void onFilterChanged(String filter);
    void onSyncFinished();

}
