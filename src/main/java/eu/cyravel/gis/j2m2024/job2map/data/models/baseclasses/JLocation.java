/*
 * Mutable holder for a device position plus two flags, tracking enabled and a status-changed
 * marker, updated in place and handed to observers as one object.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses;

import android.location.Location;

public class JLocation {
    private Location location;
    private boolean enabled;
    private boolean statusChanged;

    public JLocation(Location location, boolean enabled, boolean statusChanged){
        this.location=location;
        this.enabled=enabled;
        this.statusChanged=statusChanged;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLocation(Location location){
        this.location=location;
    }
    public void setEnabled(boolean enabled){
        this.enabled=enabled;
    }

    /**
     * Only the constructor and setStatusChanged change this flag; the other setters leave it
     * alone.
     */
    public boolean statusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(boolean statusChanged) {
        this.statusChanged = statusChanged;
    }
}
