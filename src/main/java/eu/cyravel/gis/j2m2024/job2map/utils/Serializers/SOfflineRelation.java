/*
 * Reads an offline-relation definition from a JSON string and makes sure the local module database
 * has tables for its related layers. The constructor stores the name and database name, builds the
 * root layer, and opens the ExternalDbHelper for that database's path. It then walks the relations
 * array and each relation's own relations, creating a table for every layer whose name, passed
 * through getValidLayerName, has no table yet. Any failure is swallowed, so the object can end up
 * only partly filled.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.Serializers;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SOfflineRelation {
    private String rootPkField;
    private String dbName;
    private JMapLayer rootLayer;
    public String name;

    public SOfflineRelation(String offlineRelationString) {
        try {
            JSONObject offlineRelationObject = JSONHelper.getJSONObjectFromString(offlineRelationString);


            name = JSONHelper.getString(offlineRelationObject, "name");
            dbName = JSONHelper.getString(offlineRelationObject, "db_name");

            JSONObject rootObject = JSONHelper.getJSONObject(offlineRelationObject, "root");
            JSONObject rootLayerObject = JSONHelper.getJSONObject(rootObject, "layer");
            rootLayer = new JMapLayer(rootLayerObject);

            JSONArray rootRelations = JSONHelper.getJSONArray(offlineRelationObject, "relations");


            // The database is resolved through db_name, so dbName must be read before this call.
            ExternalDbHelper externalDb = ExternalDbHelper.getInstance(JApplication.instance.getInternalModuleDbPath(dbName));

            // create missing tables for the relation layers and their sub-relations
            for (int i = 0; i < rootRelations.length(); i++) {
                JSONObject jObject = JSONHelper.getObjectFromArray(rootRelations, i);
                JSONObject relationLayerObject = JSONHelper.getJSONObject(jObject, "layer");

                JMapLayer layer = new JMapLayer(relationLayerObject);
                // Checking for the table first keeps repeated construction from creating the same
                // table twice.
                if(!externalDb.isTableExisting(ExternalDbHelper.getValidLayerName(layer.getLayerName())))
                    externalDb.createTable(layer);

                JSONArray relations = JSONHelper.getJSONArray(jObject, "relations");
                // Only two levels are visited: first-level relations and their direct
                // sub-relations. Deeper nesting is not traversed.
                for (int j = 0; j < relations.length(); j++) {
                    JSONObject relationObject = JSONHelper.getObjectFromArray(relations, j);
                    JSONObject relationObjectLayer = JSONHelper.getJSONObject(relationObject, "layer");

                    JMapLayer relationLayer = new JMapLayer(relationObjectLayer);
                    if(!externalDb.isTableExisting(ExternalDbHelper.getValidLayerName(relationLayer.getLayerName())))
                        externalDb.createTable(relationLayer);
                }

            }
        }
        catch (Exception ignored){

        }

    }
}
