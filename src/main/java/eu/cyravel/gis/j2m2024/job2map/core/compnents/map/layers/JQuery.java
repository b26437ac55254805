/*
 * Stores a named query string and a uuid as keys of a JSONObject, and the getters and setters read
 * and write that object directly. The JSONObject sits in a transient field, so custom
 * serialization writes it as JSON text after the default fields and parses it back on read.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Definition of a JQuery (Named, stored Query)
public class JQuery extends JSONHelper implements Serializable {
    private transient JSONObject object;

    /**
     * Assigns a random UUID, so two queries with the same name and text still get distinct uuids.
     */
    public JQuery(String name, String queryString) {
        object = new JSONObject();
        setName(name);
        setQueryString(queryString);
        setUuid(UUID.randomUUID().toString());
    }

    public JQuery() {
        object = new JSONObject();
    }

    /**
     * Wraps the given object without copying, so the setters change the caller's JSONObject.
     */
    public JQuery(JSONObject queryObject) {
        object = queryObject;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    public String getName() {
        return getString(object, "name");
    }

    public String getQueryString() {
        return getString(object, "query");
    }

    public void setName(String name) {
        setString(object, "name", name);
    }

    public void setQueryString(String queryString) {
        setString(object, "query", queryString);
    }

    public void setUuid(String uuid) {
        setString(object, "uuid", uuid);
    }

    public String getUuid() {
        return getString(object, "uuid");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(object != null ? object.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the string at the same position where writeObject wrote it. A null string restores
        // a null object, and unparsable text becomes an InvalidObjectException.
        String json = (String) in.readObject();
        try {
            object = json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

}
