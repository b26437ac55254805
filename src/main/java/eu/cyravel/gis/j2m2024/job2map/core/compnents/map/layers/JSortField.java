/*
 * Stores a sort field name, an A or D order code and a date flag in a caller-supplied JSONObject.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONObject;

public class JSortField extends JSONHelper {

    private final JSONObject object;

    public JSortField(JSONObject jSONObject) {
        object = jSONObject;
    }

    public String getSortField() {
        return getString(object, "name", "");
    }

    public void setSortField(JField field) {
        setString(object, "name", field.getFieldName());
        int fieldType = field.getDataType();
        // Data types 4, 5 and 6 are sorted as dates
        switch (fieldType) {
            case 4:
            case 5:
            case 6:
                setBoolean(object, "date", true);
                break;
            // Any other type writes false, which clears a date flag left by a previously chosen
            // field.
            default:
                setBoolean(object, "date", false);
        }
    }

    public String getSortOrder() {
        // Defaults to A when no order is stored.
        return getString(object, "order", "A");
    }

    public void setSortOrder(String order) {
        setString(object, "order", order);
    }

    public boolean isDate() {
        return getBoolean(object, "date", false);
    }

    public void toggleSortOrder() {
        // An order starting with A becomes D, and anything else becomes A. Starting from the
        // default A, successive calls give D, then A again.
        String order = getSortOrder();
        if (order.startsWith("A")) {
            setSortOrder("D");
        } else {
            setSortOrder("A");
        }
    }
}
