/*
 * Describes a parent/child link between two map layers, persisting the relation's uuid and name
 * plus the uuids of both layers and both linking fields in a JSONObject. Live JMapLayer and JField
 * references are kept beside it. The full constructor and updateRelation set them directly, while
 * a relation built from JSON holds only uuids until setParentLayer and setChildLayer resolve the
 * fields from each layer's field list. The print flag lives only in memory and is never written to
 * the JSON.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.UUID;

import org.json.JSONObject;

// Definition of a JRelation (Parent / Child Relation)
public class JRelation extends JSONHelper {

    public static final String REL_UUID = "uuid";
    public static final String REL_NAME = "name";
    public static final String REL_PARENT_LAYER = "parent_layer";
    public static final String REL_PARENT_FIELD = "parent_field";
    public static final String REL_CHILD_LAYER = "child_layer";
    public static final String REL_CHILD_FIELD = "child_field";

    private final JSONObject object;

    private JMapLayer parentLayer;
    private JMapLayer childLayer;
    private JField parentField;
    private JField childField;

    private boolean print = false;

    /**
     * A null argument yields an empty object, so the getters then read from a JSONObject with no
     * keys.
     */
    public JRelation(JSONObject object) {
        if (object == null) {
            this.object = new JSONObject();
        } else {
            this.object = object;
        }
    }

    public JRelation(String relationName,
                     JMapLayer parentLayer, JField parentField,
                     JMapLayer childLayer, JField childField) {
        object = new JSONObject();
        setString(object, REL_UUID, UUID.randomUUID().toString());
        setString(object, REL_NAME, relationName);
        setString(object, REL_PARENT_LAYER, parentLayer.getUuid());
        setString(object, REL_PARENT_FIELD, parentField.getUuid());
        setString(object, REL_CHILD_LAYER, childLayer.getUuid());
        setString(object, REL_CHILD_FIELD, childField.getUuid());
        this.parentLayer = parentLayer;
        this.childLayer = childLayer;
        this.parentField = parentField;
        this.childField = childField;
        // The child field is marked editable whenever a relation is created this way.
        childField.setEditable(true);
    }

    public void updateRelation(String relationName,
                               JMapLayer parentLayer, JField parentField,
                               JMapLayer childLayer, JField childField) {
        // Generates a fresh UUID, so the relation's uuid changes on every update and anything
        // keyed on the old uuid no longer matches.
        setString(object, REL_UUID, UUID.randomUUID().toString());
        setString(object, REL_NAME, relationName);
        setString(object, REL_PARENT_LAYER, parentLayer.getUuid());
        setString(object, REL_PARENT_FIELD, parentField.getUuid());
        setString(object, REL_CHILD_LAYER, childLayer.getUuid());
        setString(object, REL_CHILD_FIELD, childField.getUuid());
        this.parentLayer = parentLayer;
        this.childLayer = childLayer;
        this.parentField = parentField;
        this.childField = childField;
        childField.setEditable(true);
    }

    public JSONObject getObject() {
        return object;
    }

    public String getUuid() {
        return getString(object, REL_UUID);
    }

    public String getName() {
        return getString(object, REL_NAME);
    }

    public String getParentLayerUuid() {
        return getString(object, REL_PARENT_LAYER);
    }

    public String getChildLayerUuid() {
        return getString(object, REL_CHILD_LAYER);
    }

    public String getParentFieldUuid() {
        return getString(object, REL_PARENT_FIELD);
    }

    public String getChildFieldUuid() {
        return getString(object, REL_CHILD_FIELD);
    }

    public JField getChildField() {
        return childField;
    }

    public JField getParentField() {
        return parentField;
    }

    public JMapLayer getChildLayer() {
        return childLayer;
    }

    public JMapLayer getParentLayer() {
        return parentLayer;
    }

    public void setParentLayer(JMapLayer mapLayer) {
        this.parentLayer = mapLayer;
        String parentFieldUuid = getParentFieldUuid();
        // Linear search by uuid. With no match, parentField keeps its previous value, which is
        // null for a relation built from JSON.
        for (JField field : mapLayer.getFieldList()) {
            if (field.getUuid().equals(parentFieldUuid)) {
                this.parentField = field;
                break;
            }
        }
    }

    public void setChildLayer(JMapLayer mapLayer) {
        this.childLayer = mapLayer;
        String childFieldUuid = getChildFieldUuid();
        for (JField field : mapLayer.getFieldList()) {
            if (field.getUuid().equals(childFieldUuid)) {
                this.childField = field;
                // Enrich child field by information about its parent relation
                field.addParentRelation(this);
                break;
            }
        }
    }

    /**
     * In-memory flag only; its value is lost when the relation is rebuilt from its JSON.
     */
    public boolean doPrint() {
        return print;
    }

    public void doPrint(boolean doPrint) {
        print = doPrint;
    }
}
