/*
 * Holds one project entry read from JSON as plain strings and maps it to p_-prefixed
 * ContentValues. createProjectList builds the list from a JSON array string, and useJob2Map tests
 * the license code. getContentValues converts the admin flag and the modules value, then
 * optionally adds owner columns.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.Serializers;

import android.content.ContentValues;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SProject {
    public String rolename;
    public String organization;
    public String license;
    public String admin;
    public String modules;

    public SProject(JSONObject project) {
        this.rolename = JSONHelper.getString(project, "rolename");
        this.organization = JSONHelper.getString(project, "organization");
        this.license = JSONHelper.getString(project, "license");
        this.admin = JSONHelper.getString(project, "admin");
        this.modules = JSONHelper.getString(project, "modules");
     }

    public static List<SProject> createProjectList(String json) {
        List<SProject> projects = new ArrayList<>();
        // A malformed string or element stops parsing silently. Projects parsed before the error
        // are still returned, and an entirely invalid string gives an empty list.
        try{
            JSONArray jProjects = new JSONArray(json);
            for(int i = 0; i < jProjects.length(); i++){
                projects.add(new SProject( jProjects.getJSONObject(i)));
            }
        }catch(Exception ignored){
        }
        return projects;
    }

    public boolean useJob2Map() {
        return license.equals("j");
    }

    public ContentValues getContentValues(boolean addOwner, String email) {
        ContentValues values = new ContentValues();
        values.put("p_license", license);
        // Only the exact string Y counts as admin and is stored as 1; anything else becomes 0.
        values.put("p_admin", admin.equals("Y") ? 1 : 0);
        // The literal text null is stored as an SQL NULL rather than as the word.
        if(!modules.equals("null"))
            values.put("p_modules", modules);
        else
            values.putNull("p_modules");

        if(addOwner) {
            values.put("p_email", email);
            values.put("p_name", rolename);
            values.put("p_active", 1);
        }
        return values;
    }


}
