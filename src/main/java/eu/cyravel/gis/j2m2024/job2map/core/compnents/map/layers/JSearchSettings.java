/*
 * Reads and writes search settings in a caller-supplied JSONObject: whether an expression is used,
 * the last field uuid, the last value and a list of last expressions. Absent keys fall back to
 * false or to an empty string.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSearchSettings extends JSONHelper {

    private final JSONObject object;

    public JSearchSettings(JSONObject object) {
        this.object = object;
    }

    public boolean useExpression() {
        return getBoolean(object, "useexpr", false);
    }

    public void useExpression(boolean bool) {
        setBoolean(object, "useexpr", bool);
    }

    public String getLastFieldUuid() {
        return getString(object, "lastfield", "");
    }

    public void setLastFieldUuid(String uuid) {
        setString(object, "lastfield", uuid);
    }

    public String getLastValue() {
        return getString(object, "lastvalue", "");
    }

    public void setLastValue(String value) {
        setString(object, "lastvalue", value);
    }

    public List<JSpinnerItem> getLastExpressions() {
        // Builds a fresh list on each call, with one JSpinnerItem per array entry that takes the
        // expression as its first argument and null as its second. Edits to this list do not reach
        // the stored array.
        List<JSpinnerItem> result = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, "lastexpr");
        for (int i = 0; i < jsonArray.length(); i++) {
            String expression = getString(jsonArray, i);
            JSpinnerItem spinnerItem =  new JSpinnerItem(expression, null);
            result.add(spinnerItem);
        }
        return result;
    }

    public void setLastExpressions(JSONArray array) {
        setJSONArray(object, "lastexpr", array);
    }
}
