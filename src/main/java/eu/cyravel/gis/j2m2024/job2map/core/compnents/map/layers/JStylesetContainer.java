/*
 * Bundles the data for one styleset in one of two forms: a local record tied to a layer with a
 * flag for whether it is new, or an online record held as JSON. Callers fill in the new UUID,
 * name, description and share flag, and isExisting reports whether an online record is present.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class JStylesetContainer implements Serializable {

    private JMapLayer jMapLayer;
    private JSONObject stylesetObject;
    private JSONObject onlineObject;
    private boolean newStyleset;

    public JStylesetContainer(JMapLayer jMapLayer, JSONObject stylesetObject, boolean newStyleset) {
        this.jMapLayer = jMapLayer;
        this.stylesetObject = stylesetObject;
        this.newStyleset = newStyleset;
    }

    /**
     * Leaves layer and local record null and newStyleset false.
     */
    public JStylesetContainer(JSONObject onlineObject) {
        this.onlineObject = onlineObject;
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public JSONObject getStylesetObject() {
        return stylesetObject;
    }

    public boolean isNewStyleset() {
        return newStyleset;
    }

    public JSONObject getOnlineObject() {
        return onlineObject;
    }

    public void setOnlineObject(JSONObject onlineObject) {
        this.onlineObject = onlineObject;
    }

    private String newUuid;

    public String getNewUuid() {
        return newUuid;
    }

    public void setNewUuid(String newUuid) {
        this.newUuid = newUuid;
    }

    public boolean isExisting() {
        return onlineObject != null;
    }

    private String newName;
    private String newDescription;

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewDescription() {
        return newDescription;
    }

    public void setNewDescription(String newDescription) {
        this.newDescription = newDescription;
    }

    private boolean share = false;

    /**
     * share(boolean) sets and share() reads a local flag, separate from the shared key in
     * onlineObject.
     */
    public void share(boolean share) {
        this.share = share;
    }

    public boolean share() {
        return share;
    }

    public String getFullName() {
        return JSONHelper.getString(onlineObject, "full_name");
    }

    public boolean isShared() {
        return JSONHelper.getBoolean(onlineObject, "shared", false);
    }

    /**
     * Flips shared inside onlineObject itself; a record without the key counts as false, so the
     * first toggle writes true.
     */
    public void toggleShared() {
        JSONHelper.setBoolean(onlineObject, "shared", !isShared());
    }

}
