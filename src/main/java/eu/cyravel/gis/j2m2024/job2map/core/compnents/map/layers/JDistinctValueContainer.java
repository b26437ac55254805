/*
 * Keeps a distinct-value list for one layer field, together with its identity: the layer uuid, the
 * value field uuid and the description field. getFreshMetaobject writes the identity to JSON, and
 * the JSONObject constructor reads it back, so the two round-trip. The value list is written
 * separately by getFreshJSONArray. Values, conflict data and fields are supplied later by one of
 * the setValues overloads. Until then they are null, and getFreshJSONArray needs distinctValues to
 * have been set.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JDistinctValueContainer extends JSONHelper implements Serializable {
    private static final String TAG_LAYER_UUID = "layer_uuid";
    private final String mapLayerUuid;

    private static final String TAG_FIELD_1_UUID = "field_1_uuid";
    private final String valueFieldUuid;

    private static final String TAG_FIELD_2_UUID = "field_2_uuid";
    private final String descriptioField;

    private static final String TAG_LIST = "list";

    private List<JDistinctValue> distinctValues;

    private List<JDistinctValue> conflictValues;

    private HashMap<String, List<JDistinctValue>> conflictMap;

    private JField jField;
    private JField jField2;

    /**
     * Builds a new object on each call, holding only the three identity keys that the JSON
     * constructor reads.
     */
    public JSONObject getFreshMetaobject(){
        JSONObject object = new JSONObject();
        setString(object, TAG_LAYER_UUID, mapLayerUuid);
        setString(object, TAG_FIELD_1_UUID, valueFieldUuid);
        setString(object, TAG_FIELD_2_UUID, descriptioField);

        return object;
    }

    /**
     * The array holds the same JSONObject instances as the JDistinctValue entries, so a later
     * change to an entry also shows in arrays already built.
     */
    public JSONArray getFreshJSONArray() {
        JSONArray distinctValueArray = new JSONArray();
        for (JDistinctValue jDistinctValue : distinctValues) {
            distinctValueArray.put(jDistinctValue.getObject());
        }

        return distinctValueArray;
    }

    /**
     * Reads the three identity keys written by getFreshMetaobject. The values and conflict data
     * are not restored here.
     */
    public JDistinctValueContainer(JSONObject metaObject) {
        this.mapLayerUuid = getString(metaObject, TAG_LAYER_UUID);
        this.valueFieldUuid = getString(metaObject, TAG_FIELD_1_UUID);
        this.descriptioField = getString(metaObject, TAG_FIELD_2_UUID);
    }

    public JDistinctValueContainer(String mapLayerUuid, String valueFieldUuid, String descriptioField) {
        this.mapLayerUuid = mapLayerUuid;
        this.valueFieldUuid = valueFieldUuid;
        this.descriptioField = descriptioField;
    }

    public String getMapLayerUuid() {
        return mapLayerUuid;
    }

    public String getValueFieldUuid() {
        return valueFieldUuid;
    }

    public String getDescriptioField() {
        return descriptioField;
    }

    public HashMap<String, List<JDistinctValue>> getConflictMap() {
        return conflictMap;
    }

    /**
     * The lists and the map are stored as given, not copied.
     */
    public void setValues(List<JDistinctValue> distinctValues, HashMap<String, List<JDistinctValue>> conflictMap, List<JDistinctValue> conflictValues, JField jField, JField jField2) {
        this.distinctValues = distinctValues;
        this.conflictValues = conflictValues;
        this.conflictMap = conflictMap;

        this.jField = jField;
        this.jField2 = jField2;
    }

    /**
     * Leaves conflictValues and conflictMap as they were; it does not clear them.
     */
    public void setValues(List<JDistinctValue> distinctValues, JField jField, JField jField2) {
        this.distinctValues = distinctValues;

        this.jField = jField;
        this.jField2 = jField2;
    }

    /**
     * Changes only the value list and keeps the fields and conflict data already set.
     */
    public void setValues(List<JDistinctValue> distinctValues) {
        this.distinctValues = distinctValues;
    }

    public List<JDistinctValue> getConflictValues() {
        return conflictValues;
    }

    public List<JDistinctValue> getDistinctValues() {
        return distinctValues;
    }

    public JField getjField() {
        return jField;
    }
}
