/*
 * Pairs a field with the layer it belongs to, or holds a field description received as a JSON
 * object, together with a new uuid, name and description to apply and a share choice. isExisting
 * tells the two cases apart by whether an online object is present. The flag set through
 * share(boolean) lives only in this container, while isShared, toggleShared and getFullName read
 * and write keys of the online object.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class JFieldContainer {

    private String newUuid;
    private String newName;
    private String newDescription;
    private JField jField;
    private JSONObject onlineObject;
    private HashMap<String, Boolean> updateables;
    private JMapLayer jMapLayer;
    private final boolean selected;
    boolean newProps;

    public JFieldContainer(JMapLayer jMapLayer, JField jField, boolean selected) {
        this.selected = false;
        this.jField = jField;
        this.jMapLayer = jMapLayer;
    }

    public JFieldContainer(JSONObject onlineObject) {
        selected = false;
        this.onlineObject = onlineObject;
    }

    private boolean share =false;

    public JField getjField() {
        return jField;
    }

    public void setOnlineObject(JSONObject onlineObject) {
        this.onlineObject = onlineObject;
    }

    public JSONObject getOnlineObject() {
        return onlineObject;
    }

    public String getNewUuid() {
        return newUuid;
    }

    public void setNewUuid(String newUuid) {
        this.newUuid = newUuid;
    }

    public boolean isExisting() {
        // True for containers built from a JSON object, or given one later through
        // setOnlineObject.
        return this.onlineObject != null;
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

    public void share(boolean share) {
        this.share =share;
    }

    public boolean share() {
        return this.share;
    }

    public boolean isShared() {
        return JSONHelper.getBoolean(onlineObject, "shared", false);
    }

    public String getFullName() {
        return JSONHelper.getString(this.onlineObject, "full_name");
    }

    public void toggleShared() {
        // Writes the inverted value back into the online object, so isShared returns the new state
        // afterwards.
        JSONHelper.setBoolean(this.onlineObject, "shared", !isShared());
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }


}
