/*
 * Wraps one field definition held in a JSON object; almost every getter and setter reads or writes
 * a key of that object through the JSONHelper base class, and getters pass a default for keys that
 * may be absent. Alongside the JSON sits in-memory state that the JSON does not hold: a cached
 * value-to-description map, a cached list of child fields built from the "jsonfields" array and
 * sorted by order id, the spinner list built from the picklist or the value map, and the parent
 * relations. Java serialization stores the JSON as a string, because the object field itself is
 * transient.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IField;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class JField extends JSONHelper implements IField, Comparable<JField>, Serializable {

    /**
     * Child field cache, null until getJsonFieldList or getFreshJsonFieldList builds it;
     * addJsonField appends to it only once it exists.
     */
    private List<JField> jsonFieldList;
    private String dateToCompare = "";
    private String displayString;
    /**
     * Transient because writeObject writes the JSON separately as text and readObject parses it
     * back.
     */
    private transient JSONObject object;
    /**
     * Spinner entries produced by the create and prepare methods; each call replaces the whole
     * list rather than editing it in place.
     */
    private List<JSpinnerItem<String>> fieldPicklist;
    /**
     * Created lazily by addParentRelation, so hasParentRelation turns true only after the first
     * relation is added.
     */
    private List<JRelation> parentRelationList;

    /**
     * Lazy value-to-description cache, filled on the first getDescriptionForValue call.
     */
    private HashMap<String, String> valueMap;
    private final boolean hasParentRelation;        // -- information for linked records

    public JSONObject getObject() {
        return this.object;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields, so readObject must read the string in the same order.
        out.writeObject(object.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Parses the string written by writeObject back into the transient JSON object.
            this.object = new JSONObject((String) in.readObject());
        } catch (ClassNotFoundException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public String getUuid() {
        return getString(object, "vf_c_uuid");
    }

    public boolean hasParentRelation() {
        return (this.parentRelationList != null);
    }

    public void addParentRelation(JRelation relation) {
        if (this.parentRelationList == null)
            this.parentRelationList = new ArrayList<>();
        this.parentRelationList.add(relation);
    }

    public List<JRelation> getParentRelationList() {
        return this.parentRelationList;
    }


    public int getOrderId() {
        return getInteger(object, "vf_order_id", 0);
    }

    public String getVfQuery() {
        return getString(object, "vf_vtquery", "");
    }

    public void setVfQuery(String query) {
        setString(object, "vf_vtquery", query);
    }

    public String getFieldAlias() {
        return getString(object, "vf_c_alias", "");
    }

    public void setFieldAlias(String fieldAlias) {
        setString(object, "vf_c_alias", fieldAlias);
    }


    public String getFieldName() {
        // Passes the uuid as the default, so a field with no name key, such as one made by the
        // no-argument constructor, is named by its uuid.
        return getString(object, "vf_c_name", this.getUuid());
    }

    public int getInputType() {
        return this.getInteger(object, "vf_cit", 1);
    }

    public boolean isInputRequired() {
        return getBoolean(object, "vf_c_custom_not_null", false);
    }

    public void setInputRequired(boolean required) {
        setBoolean(this.object, "vf_c_custom_not_null", required);
    }

    public boolean isJsonType() {
        return getBoolean(object, "vf_json_type", false);
    }

    public void setJsonType(boolean json) {
        this.setBoolean(object, "vf_json_type", json);
    }

    public String getDescriptionForValue(String txt) {

        // Built once from vf_keyvaluepairs: each entry's "value" becomes a key and its "des" the
        // description, and a repeated value keeps the later description.
        if (this.valueMap == null) {
            this.valueMap = new HashMap<>();
            final JSONArray map = getValueMap();
            for (int i = 0; i < map.length(); i++) {

                final JSONObject o = getObjectFromArray(map, i);
                this.valueMap.put(getString(o, "value"), getString(o, "des"));
            }
        }

        // Text with no mapping comes back unchanged; for example, with the entry A/Alpha, "A"
        // gives "Alpha" and "B" gives "B".
        return (this.valueMap.containsKey(txt)) ? this.valueMap.get(txt) : txt;

    }

    public void setEditable(boolean editable) {

        setBoolean(this.object, "vf_edit", editable);
    }

    /**
     * True only when the vf_usetimezone flag is set and a non-empty vf_timezone string is stored.
     */
    public boolean useTimeZone() {
        if (!isTimeZoneActive())
            return false;

        if (getTimeZone().isEmpty())
            return false;

        return true;
    }

    public String getDateFormat() {
        return getString(object, "vf_dateformat", "yyyy-MM-dd HH:mm:ssXXX");
    }

    public boolean isTimeZoneActive() {
        return getBoolean(object, "vf_usetimezone", false);
    }

    public String getTimeZone() {
        return getString(object, "vf_timezone", "");

    }

    public int getDataType() {
        return getInteger(object, "vf_c_data_type", 1);
    }


    public void setDateFormat(String dateFormat) {
        setString(object, "vf_dateformat", dateFormat);
    }

    public void activateTimeZone(boolean activate) {
        this.setBoolean(object, "vf_usetimezone", activate);
    }

    public void setAuthCfg(String authcfg) {
        this.setString(object, "cf_authcfg", authcfg);
    }

    public void useAuth(boolean use) {
        this.setBoolean(object, "vf_useauth", use);
    }

    public void setTimeZone(String timeZone) {
        this.setString(object, "vf_timezone", timeZone);
    }

    public JSONArray getValueMap() {
        return getJSONArray(object, "vf_keyvaluepairs");
    }

    public void setCheckedValue(String value) {
        setString(object, "vf_checked_v", value);
    }

    public void setUnCheckedValue(String value) {
        setString(object, "vf_unchecked_v", value);
    }

    public void useTristate(boolean use) {
        setBoolean(object, "vf_tristate", use);
    }

    public void setDefaultDate(String date) {
        setString(object, "vf_default_date", date);
    }

    public void useCurrentDefaultDate(boolean use) {
        setBoolean(object, "vf_usecurrentdefaultdate", use);
    }

    public void sendAsUtc(boolean activate) {
        setBoolean(object, "vf_sendasutc", activate);
    }

    public void setInputType(int value) {
        setInteger(object, "vf_cit", value);
    }

    public void setDefaultValue(String value) {
        setString(object, "vf_default", value);
    }

    public JSONArray getPicklist() {
        return getJSONArray(object, "vf_picklist");
    }

    public void setValueMap(JSONArray values) {
        setJSONArray(object, "vf_keyvaluepairs", values);
    }

    /**
     * Stores the container's metadata and its value array side by side; getValueMapContainer later
     * rebuilds a container from the metadata key alone.
     */
    public void setValueMap(JDistinctValueContainer container) {
        setJSONObject(object, "vf_keyvaluepairsmeta", container.getFreshMetaobject());
        setJSONArray(object, "vf_keyvaluepairs", container.getFreshJSONArray());
    }


    /**
     * Makes a new container on each call, from vf_picklistmeta only.
     */
    public JDistinctValueContainer getPicklistContainer() {
        return new JDistinctValueContainer(getJSONObject(object, "vf_picklistmeta"));
    }

    public void setPicklist(JSONArray values) {
        setJSONArray(object, "vf_picklist", values);
    }

    public void setPicklist(JDistinctValueContainer container) {
        setJSONObject(object, "vf_picklistmeta", container.getFreshMetaobject());
        setJSONArray(object, "vf_picklist", container.getFreshJSONArray());
    }

    public JDistinctValueContainer getValueMapContainer() {
        return new JDistinctValueContainer(getJSONObject(object, "vf_keyvaluepairsmeta"));
    }


    /**
     * Works like useTimeZone: the vf_useauth flag alone is not enough, and an auth config string
     * must also be present.
     */
    public boolean useAuth() {
        if (!getBoolean(object, "vf_useauth", false))
            return false;

        return (!getAuthCfg().isEmpty());
    }

    public String getAuthCfg() {
        return this.getString(object, "cf_authcfg", "");
    }

    @Override
    public int compareTo(JField o) {
        return getOrderId() - o.getOrderId();
    }


    public boolean isVisible() {
        return getBoolean(object, "vf_visible", true);
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public String getQuotedFieldName() {
        // Wraps the name in double quotes, so a field named pop becomes "pop".
        return "\"" + getFieldName() + "\"";
    }

    public boolean canFilterByNumber() {
        // Accepts codes 2 to 6, the ones getSqlDatatypeFromWfs maps to INTEGER, NUMERIC, DATE,
        // TIME and DATETIME; 1, 7 and 8 are excluded.
        final int type = getDataType();
        return (type == 2) || (type == 3) || (type == 4) || (type == 5 || type == 6);
    }

    public boolean allowNull() {
        return true;
    }


    public boolean isEditable() {

        return getBoolean(object, "vf_edit", true);
    }


    public String getDefaultDate() {
        return getString(object, "vf_default_date", "");
    }


    public boolean useCurrentDefaultDate() {
        return getBoolean(object, "vf_usecurrentdefaultdate", false);
    }


    public boolean sendAsUtc() {
        // Defaults to true when the key is absent, as isVisible and isEditable do.
        return getBoolean(object, "vf_sendasutc", true);
    }


    public String getDefaultValue() {
        // input type 13 generates a new UUID as default value
        if (getInputType() == 13)
            return UUID.randomUUID().toString();

        return getString(object, "vf_default", "");
    }


    public boolean useTristate() {
        return getBoolean(object, "vf_tristate", false);
    }


    /**
     * The unchecked and checked values default to "0" and "1", the same values resetInputMask
     * writes.
     */
    public String getUnCheckedValue() {
        return getString(object, "vf_unchecked_v", "0");
    }


    public String getCheckedValue() {
        return getString(object, "vf_checked_v", "1");
    }

    public JField() {
        // A bare field gets a random uuid and data type 8, which getDatatypeIconString shows as
        // "vt" and getSqlDatatypeFromWfs maps to TEXT.
        this.hasParentRelation = false;

        this.object = new JSONObject();
        this.setString(object, "vf_c_uuid", UUID.randomUUID().toString());
        this.setInteger(object, "vf_c_data_type", 8);
    }

    public JField(String name, int type) {
        this.hasParentRelation = false;

        this.object = new JSONObject();
        this.setString(object, "vf_c_uuid", UUID.randomUUID().toString());
        setString(object, "vf_c_name", name);
        // The alias starts equal to the name.
        this.setFieldAlias(name);

        this.setInteger(object, "vf_c_data_type", type);

        // Fields built from a name and a type are marked as JSON-typed.
        this.setJsonType(true);
    }

    public JField(JSONObject object) {
        this.hasParentRelation = false;
        // Wraps the given object directly without adding a uuid, so setters on this JField change
        // that same object.
        this.object = object;
    }


    public void setVisible(boolean visible) {
        setBoolean(object, "vf_visible", visible);
    }

    public void setOrderId(int order) {
        setInteger(object, "vf_order_id", order);
    }

    public void setDataType(int dataType) {
        setInteger(object, "vf_c_data_type", dataType);
    }


    public void resetInputMask() {
        // Restores the values the getters also fall back to (type 1, empty default, checked "1",
        // unchecked "0"), then drops the picklist and value-map data along with their metadata.
        setInputType(1);
        setDefaultValue("");
        setCheckedValue("1");
        setUnCheckedValue("0");
        if (object.has("vf_picklist"))
            object.remove("vf_picklist");

        if (object.has("vf_keyvaluepairs"))
            object.remove("vf_keyvaluepairs");

        if (object.has("vf_lastpicklistlayer"))
            object.remove("vf_lastpicklistlayer");

        if (object.has("vf_picklistmeta"))
            object.remove("vf_picklistmeta");

        if (object.has("vf_keyvaluepairsmeta"))
            object.remove("vf_keyvaluepairsmeta");
    }


    public List<JSpinnerItem<String>> getFieldPicklist() {
        return fieldPicklist;
    }

    public void setFieldPicklist(List<JSpinnerItem<String>> fieldPicklist) {
        this.fieldPicklist = fieldPicklist;
    }

    /**
     * Builds spinner items from the value map, with the description as text and the stored value
     * as content. For example, pairs A/Alpha and C/Gamma with current value "B" give [B/B,
     * Alpha/A, Gamma/C], while "A" leaves [Alpha/A, Gamma/C].
     */
    public void createFieldValueMap(String currentValue, boolean forceDefaultValue) {

        final JSONArray array = getValueMap();

        if (!forceDefaultValue) {
            // A null current value is treated as empty, and an empty value that matches no entry
            // still gets a blank first item.
            currentValue = (currentValue == null || currentValue.isEmpty()) ? "" : currentValue;
        } else {
            // With forceDefaultValue set, the passed value is ignored; for input type 13 this
            // yields a fresh UUID, which will normally match no entry and so is prepended.
            currentValue = this.getDefaultValue();
            currentValue = (currentValue.isEmpty()) ? "" : currentValue;
        }

        final List<JSpinnerItem<String>> list = new ArrayList<>();
        boolean alreadyInList = false;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = getObjectFromArray(array, i);
            final String value = getString(o, "value");

            if (value.equals(currentValue))
                alreadyInList = true;

            list.add(new JSpinnerItem<>(getString(o, "des"), value));
        }

        if (!alreadyInList) {
            // Inserted at index 0 so that an unmatched current value is the first choice.
            list.add(0, new JSpinnerItem<>(currentValue, currentValue));
        }

        setFieldPicklist(list);
    }

    /**
     * Same flow as createFieldValueMap but over vf_picklist, where each item shows the raw value
     * and carries no content.
     */
    public void createFieldPickList(String currentValue, boolean forceDefaultValue) {
        final JSONArray array = getPicklist();

        if (!forceDefaultValue) {
            currentValue = (currentValue == null || currentValue.isEmpty()) ? "" : currentValue;
        } else {
            currentValue = this.getDefaultValue();
            currentValue = (currentValue.isEmpty()) ? "" : currentValue;
        }

        final List<JSpinnerItem<String>> list = new ArrayList<>();
        boolean alreadyInList = false;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = getObjectFromArray(array, i);
            final String value = getString(o, "value");

            if (value.equals(currentValue))
                alreadyInList = true;

            list.add(new JSpinnerItem<>(value, null));
        }

        if (!alreadyInList) {
            list.add(0, new JSpinnerItem<>(currentValue, null));
        }

        setFieldPicklist(list);
    }

    /**
     * Appends to the JSON array and, only if the child cache is already built, to that list too;
     * the cache is not re-sorted, so the new field stays at the end until getFreshJsonFieldList
     * rebuilds it.
     */
    public void addJsonField(JField field) {
        final JSONArray array = getJSONArray(object, "jsonfields");
        array.put(field.getObject());

        if (this.jsonFieldList != null)
            this.jsonFieldList.add(field);
    }

    public List<JField> getJsonFieldList() {
        // Built and sorted by order id on the first call only; later calls return the same list
        // instance.
        if (this.jsonFieldList == null) {
            this.jsonFieldList = new ArrayList<>();

            final JSONArray array = getJSONArray(object, "jsonfields");
            for (int i = 0; i < array.length(); i++) {
                this.jsonFieldList.add(new JField(getObjectFromArray(array, i)));
            }
            Collections.sort(jsonFieldList);
        }

        return this.jsonFieldList;
    }

    /**
     * Always rebuilds the cache from the current JSON array, replacing any list returned earlier.
     */
    public List<JField> getFreshJsonFieldList() {
        final JSONArray array = getJSONArray(object, "jsonfields");
        this.jsonFieldList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            this.jsonFieldList.add(new JField(getObjectFromArray(array, i)));
        }
        Collections.sort(jsonFieldList);
        return this.jsonFieldList;
    }

    public void setJsonFieldList(JSONArray array) {
        setJSONArray(object, "jsonfields", array);
    }

    public void setConvertedDateToCompare(String dateToCompare) {
        this.dateToCompare = dateToCompare;
    }

    /**
     * Maps data type codes to short label strings; any unlisted code, including 1, gets "abc".
     */
    public static String getDatatypeIconString(int dataType) {
        switch (dataType) {
            case 8: {
                return "vt";
            }
            case 2: {
                return "123";
            }
            case 3: {
                return "1.32";
            }
            case 4: {
                return "d";
            }
            case 5: {
                return "t";
            }
            case 6: {
                return "dt";
            }
            case 7: {
                return "bool";
            }
            default: {
                return "abc";
            }
        }
    }

    // -- ---Helper methods for WFS layers.
    public static String getSqlDatatypeFromWfs(int dataType) {
        // Unlisted codes, including 1 and 8, map to TEXT.
        switch (dataType) {
            case 2: {
                return "INTEGER";
            }
            case 3: {
                return "NUMERIC";
            }
            case 4: {
                return "DATE";
            }
            case 5: {
                return "TIME";
            }
            case 6: {
                return "DATETIME";
            }
            case 7: {
                return "BOOLEAN";
            }
            default: {
                return "TEXT";
            }
        }
    }

    /**
     * Same logic as createFieldValueMap, with the two arguments in the other order.
     */
    public void prepareValueMap(boolean useDefaultValue, String value) {

        final JSONArray array = getValueMap();

        if (!useDefaultValue) {
            value = (value == null || value.isEmpty()) ? "" : value;
        } else {
            value = getDefaultValue();
            value = (value.isEmpty()) ? "" : value;
        }

        final List<JSpinnerItem<String>> list = new ArrayList<>();
        boolean alreadyInList = false;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = getObjectFromArray(array, i);
            final String key = getString(o, "value");

            if (key.equals(value))
                alreadyInList = true;

            list.add(new JSpinnerItem<>(getString(o, "des"), key));
        }

        if (!alreadyInList) {
            list.add(0, new JSpinnerItem<>(value, value));
        }

        setFieldPicklist(list);
    }


    /**
     * Same logic as createFieldPickList, with the two arguments in the other order.
     */
    public void preparePicklist(boolean useDefaultValue, String value) {
        final JSONArray array = getPicklist();

        if (!useDefaultValue) {
            value = (value == null || value.isEmpty()) ? "" : value;
        } else {
            value = getDefaultValue();
            value = (value.isEmpty()) ? "" : value;
        }

        final List<JSpinnerItem<String>> list = new ArrayList<>();
        boolean alreadyInList = false;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = getObjectFromArray(array, i);
            final String key = getString(o, "value");

            if (key.equals(value))
                alreadyInList = true;

            list.add(new JSpinnerItem<>(key, null));
        }

        if (!alreadyInList) {
            list.add(0, new JSpinnerItem<>(value, null));
        }

        setFieldPicklist(list);
    }

    public void toogleVisibillity() {
        // Flips vf_visible; a missing key counts as true, so the first toggle sets it to false.
        this.setVisible(!isVisible());
    }
}
