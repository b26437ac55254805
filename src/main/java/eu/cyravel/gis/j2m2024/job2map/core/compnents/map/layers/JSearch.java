/*
 * Holds a search's query string, result JSONObject and result count under fixed keys in a
 * JSONObject. The matching VectorElement list is held only in memory beside it.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.List;

import org.json.JSONObject;

// Definition of a JSearch (search query and its result)
public class JSearch extends JSONHelper {

    public static final String TAG_QUERY = "tagquery";
    public static final String TAG_RESULTOBJECT = "tagresultobject";
    public static final String TAG_SIZE = "tagresulsize";

    private final JSONObject object;
    private List<VectorElement> elements;


    public JSearch() {
        object = new JSONObject();
    }

    public JSearch(JSONObject searchObject) {
        object = searchObject;
    }

    public String getQuery() {
        return getString(object, TAG_QUERY);
    }

    public void setQuery(String queryString) {
        setString(object, TAG_QUERY, queryString);
    }

    public JSONObject getResultObject() {
        return getJSONObject(object, TAG_RESULTOBJECT);
    }

    public void setResultObject(JSONObject resultObject) {
        setJSONObject(object, TAG_RESULTOBJECT, resultObject);
    }

    /**
     * Parses the given string into a JSONObject through the helper before storing it under the
     * result key.
     */
    public void setResultObject(String queryString) {
        setJSONObject(object, TAG_RESULTOBJECT, getJSONObjectFromString(queryString));
    }

    public List<VectorElement> getElements() {
        return elements;
    }

    public void setElements(List<VectorElement> vectorElementList) {
        // The count is taken from the list at set time and kept in the JSON, so getSize still
        // answers after the object is rebuilt without elements. The list must not be null.
        setInteger(object, TAG_SIZE, vectorElementList.size());
        this.elements = vectorElementList;
    }

    // Returns the size of the list of VectorElements
    public int getSize() {
        return getInteger(object, TAG_SIZE, 0);
    }

    public JSONObject getObject() {
        return object;
    }
}
