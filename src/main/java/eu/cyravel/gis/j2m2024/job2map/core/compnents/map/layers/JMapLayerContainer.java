/*
 * Pairs a local JMapLayer with the JSONObject of an online layer. Either one may be null depending
 * on the constructor used, and setOldLayer can add the JSON later so that both are held. Name,
 * description, full name and shared status are read from that JSON on each call, not copied.
 * Callers also keep the new uuid, name, description, share choice and selection state here.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.HashMap;

import org.json.JSONObject;

// Wraps a JMapLayer or the JSONObject of an existing online layer
public class JMapLayerContainer {

    private JMapLayer jMapLayer;
    private JSONObject oldLayerObject;

    private String newUuid;
    private String newName;
    private String newDescription;

    /**
     * In-memory share choice read and written by the two share methods. It is separate from the
     * "shared" key that isShared reads from the online layer JSON.
     */
    private boolean share = false;

    private HashMap<String, Boolean> updatables;

    private boolean selected = false;

    public JMapLayerContainer(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    public JMapLayerContainer(JSONObject oldLayerObject) {
        this.oldLayerObject = oldLayerObject;
    }

    public void setOldLayer(JSONObject oldLayer) {
        this.oldLayerObject = oldLayer;
    }

    public JMapLayer getMapLayer() {
        return jMapLayer;
    }

    /**
     * True whenever online layer JSON is attached, whether by the constructor or by setOldLayer.
     */
    public boolean isExisting() {
        if (oldLayerObject != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getOldOnlineName() {
        return JSONHelper.getString(oldLayerObject, "c_name");
    }

    public String getOldOnlineDescription() {
        return JSONHelper.getString(oldLayerObject, "c_description");
    }

    public String getNewUuid() {
        return newUuid;
    }

    public void setNewUuid(String newUuid) {
        this.newUuid = newUuid;
    }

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

    public boolean share() {
        return share;
    }

    public void share(boolean share) {
        this.share = share;
    }

    public boolean isShared() {
        return JSONHelper.getBoolean(oldLayerObject, "shared", false);
    }

    public JSONObject getObject() {
        return oldLayerObject;
    }

    public String getFullName() {
        return JSONHelper.getString(oldLayerObject, "full_name");
    }

    /**
     * Flips the "shared" key inside the held JSONObject itself, so anyone holding that object from
     * getObject sees the change; the share field is left untouched.
     */
    public void toggleShared() {
        JSONHelper.setBoolean(oldLayerObject, "shared", !isShared());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return JSONHelper.getString(oldLayerObject, "c_name");
    }

    public String getDescription() {
        return JSONHelper.getString(oldLayerObject, "c_description");
    }

    public HashMap<String, Boolean> getUpdateables() {
        return updatables;
    }

    /**
     * Stored by reference, not copied.
     */
    public void setUpdateables(HashMap<String, Boolean> updatables) {
        this.updatables = updatables;
    }

}
