/*
 * Keeps the JSONObject given to its constructor in a private field.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import org.json.JSONObject;

public class JRelationInput {

    private JSONObject object;

    public JRelationInput(JSONObject object) {
        this.object = object;
    }

}
