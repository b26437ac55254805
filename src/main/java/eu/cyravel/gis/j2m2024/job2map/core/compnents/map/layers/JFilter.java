/*
 * Wraps a layer's filter settings stored in a JSON object: an "active" flag, the query string now
 * applied with its uuid, and a "filters" array of saved queries. Saved queries become
 * JQuery-backed spinner items to choose from, and choosing one with setCurrentFilter copies its
 * query string and uuid into the object.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JFilter extends JSONHelper {

    private final JSONObject object;

    public JFilter(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return this.object;
    }

    public boolean isEnabled() {
        return getBoolean(object, "active", false);
    }

    public boolean useFilter() {
        // A filter applies only when it is enabled and has a current query string; an enabled
        // filter with an empty query has no effect.
        return isEnabled() ? !getCurrentQuery().isEmpty() : false;
    }

    public void setEnabled(boolean enabled) {
        this.setBoolean(object, "active", enabled);
    }

    public List<JSpinnerItem<JQuery>> getFilterList() {
        final List<JSpinnerItem<JQuery>> list = new ArrayList<>();
        final JSONArray filters = getFilterArray();

        for (int i = 0; i < filters.length(); i++) {
            // An entry that is not a JSON object is logged and skipped, so the list can be shorter
            // than the array.
            try {
                final JQuery query = new JQuery(filters.getJSONObject(i));
                list.add(new JSpinnerItem<JQuery>(query.getName(), query));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (list.size() > 1) {
            // Sorted by display name with String.compareTo, which is case-sensitive, so "Zone"
            // comes before "area".
            Collections.sort(list, (o1, o2) -> o1.getText().compareTo(o2.getText()));
        }

        return list;
    }

    public void setFilterList(List<JSpinnerItem<JQuery>> filters) {

        // An empty list removes the key instead of storing an empty array; setFilterArray does the
        // same.
        if (filters.size() == 0)
            object.remove("filters");
        else {
            final JSONArray array = new JSONArray();

            for (JSpinnerItem<JQuery> item : filters) {
                array.put(item.getContent().getJSONObject());
            }

            this.setJSONArray(object, "filters", array);
        }
    }

    public void setFilterArray(JSONArray filterArray) {
        if (filterArray.length() == 0)
            object.remove("filters");
        else {
            this.setJSONArray(object, "filters", filterArray);
        }
    }

    public JSONArray getFilterArray() {
        return getJSONArray(object, "filters");
    }

    public String getCurrentQuery() {
        return getString(object, "query");
    }

    public String getCurrentQueryUuid() {
        return getString(object, "uuid");
    }

    public void setCurrentFilter(JQuery query) {
        // Only the query's string and uuid are copied; the JQuery object itself is not kept.
        this.setString(object, "query", query.getQueryString());
        this.setString(object, "uuid", query.getUuid());
    }

}
