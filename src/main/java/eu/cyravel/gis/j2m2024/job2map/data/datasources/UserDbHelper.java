/*
 * Keeps a local SQLite store of login users, their projects, datasources, layers, saved workspace
 * configurations, uploaded-file records and authentication entries, all in one database at the
 * path given by the application instance. One lazily created instance opens a single writable
 * connection in its constructor and every method shares that connection. Rows are scoped by user
 * email, and most tables also by project name. Several methods read the current user and project
 * from the workspace singleton instead of taking them as parameters. Sync methods insert or update
 * each incoming row by uuid, then delete the user's rows whose uuid is missing from a caller-built
 * SQL list. The schema, including triggers that keep a per-user auth row and the date columns
 * current, is built only when the database file is first created.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SDatasource;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SLayer;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDbHelper extends SQLiteOpenHelper implements IDatabase {

	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static UserDbHelper instance;

	/**
	 * Opened once in the constructor and used by every query method. This class never closes it;
	 * checkDb reopens it if it has been closed.
	 */
	private SQLiteDatabase db;

	/**
	 * Synchronized so that concurrent first calls build only one helper. JApplication.instance
	 * must already be set, because the constructor reads it.
	 */
	public static synchronized UserDbHelper getInstance() {
		if (instance == null) {
			instance = new UserDbHelper();
		}
		return instance;
	}

	private UserDbHelper() {
		// The schema version is fixed at 1, so onCreate runs only for a new database file, and
		// onUpgrade is not reached while this number stays 1.
		super(JApplication.instance, JApplication.instance.getConfigDbPath(), null, 1);
		// Enabled before the connection is opened, so the connection is created in write-ahead-log
		// mode and readers can run alongside a writer.
		setWriteAheadLoggingEnabled(true);
		// Opening here triggers onCreate on first run, so all tables and triggers exist before any
		// other method touches the field.
		this.db = this.getWritableDatabase();
	}

	private void checkDb() {
		synchronized (this) {
			synchronized (this) {
				if (!db.isOpen()) {
					db = this.getWritableDatabase();
				}
			}
		}

	}

	/**
	 * Transactions run on the shared connection. Each openTransaction must be followed by
	 * commitTransaction, which marks success before ending so the changes are kept, or by
	 * cancelTransaction, which ends without marking so SQLite rolls them back.
	 */
	public void openTransaction() {
		synchronized (this) {
			synchronized (this) {
				db.beginTransaction();
			}
		}
	}

	public void commitTransaction() {
		synchronized (this) {
			synchronized (this) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	}

	public void cancelTransaction() {
		synchronized (this) {
			synchronized (this) {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Uses the connection handed in by SQLiteOpenHelper rather than the field, because the
		// constructor is still assigning the field when this runs.
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/*
	 * ---------------------------------------------- Users Table---------------------
	 * ----------------------------------------------
	 */

	public JUser getJUser(String email) {

		/* Get last used project and password of the user */

		Cursor c = db.query("j2m_users", getArray("u_project", "u_password"), "u_email = ?", getArray(email), null, null,
				null, "1");

		// When no user row exists, proj falls back to the literal text "null" while pass stays
		// Java null; both come from the single row allowed by the "1" limit.
		String proj = "null", pass = null;
		if (c.moveToNext()) {
			proj = c.getString(0);
			pass = c.getString(1);
		}

		c.close();

		/* Load all active user projects */
		List<JProject> projs = new ArrayList<>();

		// Only projects with p_active = 1 are loaded, ordered by name. Each JProject receives
		// name, config uuid, license, the admin integer, true and the modules text, in that order.
		Cursor p = db.query("j2m_projects", getArray("p_name", "p_config_uuid", "p_license", "p_admin", "p_modules"),
				"p_email = ? AND p_active = 1", getArray(email), null, null, "p_name ASC ");

		while (p.moveToNext()) {
			projs.add(new JProject(p.getString(0), p.getString(1), p.getString(2), p.getInt(3), true,
					p.getString(4)));
		}

		p.close();

		return new JUser(email, pass, proj, projs);

	}

	/**
	 * Deletes the login row, its auth entries and its projects. Configs, datasources and layers
	 * stored under the same email are left in place, and any exception is swallowed.
	 */
	public void removeUser(String user) {
		try {
			String[] vars = getArray(user);
			db.delete("j2m_users", "u_email = ?", vars);
			db.delete("j2m_auth", "auth_email = ?", vars);
			db.delete("j2m_projects", "p_email = ?", vars);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same as removeUser, but also deletes every saved workspace config under this email.
	 */
	public void clearUserData(String user) {
		try {
			String[] vars = getArray(user);
			db.delete("j2m_users", "u_email = ?", vars);
			db.delete("j2m_projects", "p_email = ?", vars);
			db.delete("j2m_auth", "auth_email = ?", vars);
			db.delete("j2m_configs", "c_email = ?", vars);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Matches the given password text directly against the stored u_password. It returns true when
	 * at least one row matches both values; isExisting closes the cursor.
	 */
	public boolean canUserLogin(String user, String pw) {
		return isExisting(db.query("j2m_users", getArray("u_email"), "u_email = ? AND u_password = ?", getArray(user, pw),
				null, null, null, "1"));
	}

	private boolean isUserExisiting(String user) {
		return isExisting(db.query("j2m_users", getArray("u_email"), "u_email = ?", getArray(user), null, null, null, "1"));
	}

	/**
	 * Returns an empty string, not null, when the user has no row.
	 */
	private String getLastProject(String user) {

		Cursor c = db.query("j2m_users", getArray("u_project"), "u_email = ?", getArray(user), null, null, null, "1");
		String res = "";
		if (c.moveToNext()) {
			res = c.getString(0);
		}
		c.close();
		return res;
	}

	/**
	 * projects must be non-empty, since get(0) is read on both branches. For a new user the insert
	 * also fires the after_insert_loginuser trigger, which creates the user's default auth row.
	 */
	public void addUser(String user, String pass, List<String> projects) {
		// Check if user exists. If not -> insert
		ContentValues values = new ContentValues();

		if (!isUserExisiting(user)) {
			values.put("u_email", user);
			values.put("u_password", pass);
			values.put("u_project", projects.get(0));
			db.insert("j2m_users", null, values);
		} else {
			// else -> update userpassword
			values.put("u_password", pass);
			// Example: stored last project "A" and projects ["B","C"] give u_project = "B"; if
			// projects contains "A", u_project is left unchanged. The update fires
			// after_update_loginuser, which copies the new password into the default auth row.
			String current_project = getLastProject(user);
			if (!projects.contains(current_project)) {
				values.put("u_project", projects.get(0));
			}
			db.update("j2m_users", values, "u_email = ?", getArray(user));
		}

	}

	/**
	 * Runs both deletes in one transaction so that the user and project rows disappear together.
	 * Auth rows are not touched.
	 */
	public void removeUserT(String user) {
		openTransaction();
		String[] usr = getArray(user);
		db.delete("j2m_users", "u_email = ?", usr);
		db.delete("j2m_projects", "p_email = ?", usr);
		commitTransaction();
	}

	/*
	 * ------------------------------------ Project table ------------------------
	 */

	public void addProject(boolean exists, String user, SProject project, String uuid) {
		// The caller decides between update and insert, for example with isProjectExisting.
		// p_config_uuid is set only on insert, so an existing project keeps its current workspace
		// uuid.
		if (exists) {
			db.update("j2m_projects", project.getContentValues(false, user), "p_name = ? AND p_email = ?",
					getArray(project.rolename, user));
		} else {
			ContentValues values = project.getContentValues(true, user);
			values.put("p_config_uuid", uuid);
			db.insert("j2m_projects", null, values);
		}
	}

	public void removeProjects(String user, String values) {
		String[] vars = getArray(user);
		// values is pasted into the SQL as is. It must be a comma-separated list of quoted names,
		// such as the list insertLayers builds with DatabaseUtils.sqlEscapeString. Every other
		// project of the user is deleted.
		db.delete("j2m_projects", "p_email = ? AND p_name NOT IN (" + values + ")", vars);

	}

	/**
	 * True when the user already has a project row with this name; the limit of 1 and isExisting
	 * keep the check to a row count.
	 */
	public boolean isProjectExisting(String project, String user) {

		return isExisting(db.query("j2m_projects", getArray("p_name"), "p_email = ? AND p_name = ?",
				getArray(user, project), null, null, null, "1"));
	}

	/**
	 * Points the project at the workspace config it should open next; the user's u_project is not
	 * changed here.
	 */
	public void setCurrentWorkspace(String user, String project, String uuid) {

		ContentValues values = new ContentValues();
		values.put("p_config_uuid", uuid);
		db.update("j2m_projects", values, "p_email = ? AND p_name = ?", getArray(user, project));
	}

	/**
	 * Both updates run in one transaction, so the user's last project and that project's config
	 * uuid change together.
	 */
	public void updateOnWorkspaceChanged(JUser user, JProject project) {
		openTransaction();

		ContentValues values = new ContentValues();
		values.put("u_project", project.getName());

		db.update("j2m_users", values, "u_email = ?", getArray(user.getEmail()));

		ContentValues values2 = new ContentValues();
		values2.put("p_config_uuid", project.getConfigUuid());

		db.update("j2m_projects", values2, "p_name = ? AND p_email = ?",
				getArray(project.getName(), user.getEmail()));

		commitTransaction();
	}

	public List<JCheckedSpinnerItem<String>> getFullProjectList(String user, String project) {

		List<JCheckedSpinnerItem<String>> projectList = new ArrayList<>();

		// Inactive projects are included as well; each item's checked state is p_active converted
		// from its integer value.
		Cursor cursor = db.query("j2m_projects", getArray("p_name", "p_active"), "p_email = ?", getArray(user), null, null,
				"p_name ASC ");

		while (cursor.moveToNext()) {
			String p = cursor.getString(0);

			JCheckedSpinnerItem<String> sitem = new JCheckedSpinnerItem<String>(p, null,
					JDataTypeHelper.getBoolFromInt(cursor.getInt(1)));

			projectList.add(sitem);

			// The entry for the given project is marked not enabled, while all others stay
			// enabled.
			if (p.equals(project)) {
				sitem.setEnabled(false);
			}

		}

		cursor.close();

		return projectList;
	}

	/**
	 * Stores the boolean as an integer through JDataTypeHelper; the where clause matches on both
	 * project name and email.
	 */
	public void enableProject(String user, String project, boolean isActive) {

		ContentValues values = new ContentValues();
		values.put("p_active", JDataTypeHelper.getIntFromBool(isActive));

		String where = "p_name = ? and p_email = ?";
		String[] whereArgs = { project, user };

		db.update("j2m_projects", values, where, whereArgs);
	}

	/*
	 * ----------------------------------------------------------Datasource
	 * table------------------------------------------------------
	 */

	public void deleteDatasource(String ds_uuid) {
		// Matches on uuid alone, so rows with this uuid are removed for every user and project.
		db.delete("j2m_datasources", "d_uuid = ?", new String[] { ds_uuid });
	}

	/**
	 * Every map key must be a j2m_datasources column name; each value is stored as a string.
	 */
	public void addDatasource(HashMap<String, String> values) {
		ContentValues val = new ContentValues();
		for (String key : values.keySet()) {
			val.put(key, values.get(key));
		}
		db.insert("j2m_datasources", null, val);
	}

	/**
	 * Only type, name, url, auth mode and auth cfg are rewritten. Username, password, project and
	 * deleteable keep their values, and the match is by d_uuid only.
	 */
	public void updateDatasource(HashMap<String, String> ds) {
		ContentValues val = new ContentValues();

		val.put("d_type", ds.get("d_type"));
		val.put("d_name", ds.get("d_name"));
		val.put("d_url", ds.get("d_url"));
		val.put("d_auth_mode", ds.get("d_auth_mode"));
		val.put("d_auth_cfg", ds.get("d_auth_cfg"));

		db.update("j2m_datasources", val, "d_uuid = ?", new String[] { ds.get("d_uuid") });

	}

	/**
	 * Upsert keyed by uuid, user and project, the same three columns that form this table's
	 * primary key.
	 */
	public void addDatasource(String user, String project, SDatasource ds) {

		if (isDatasourceExisting(ds.getUuid(), user, project)) {
			db.update("j2m_datasources", ds.getContentValues(false, user, project),
					"d_email = ? AND d_project = ? AND d_uuid = ?",
					getArray(user, project, ds.getUuid()));
		} else {
			db.insert("j2m_datasources", null, ds.getContentValues(true, user, project));
		}
	}

	public void removeDatsources(String user, String project, String values) {
		// Rows stored under project 'j2m' are never removed here, even when the caller passes
		// "j2m" as the project. values must be a quoted, comma-separated uuid list.
		db.delete("j2m_datasources",
				"d_email = ? AND d_project = ? AND d_project <> 'j2m' AND d_uuid NOT IN (" + values + ")",
				getArray(user, project));
	}

	public boolean isDatasourceExisting(String uuid, String user, String project) {

		return isExisting(db.query("j2m_datasources", getArray("d_uuid"),
				"d_email = ? AND d_project = ? AND d_uuid = ?", getArray(user, project, uuid),
				null, null, null, "1"));
	}

	/**
	 * The LEFT JOIN keeps datasources that have no matching auth row, with their auth columns
	 * null. The label is read under "d_name", which relies on the result columns being named
	 * without the "d." prefix.
	 */
	public List<JSpinnerItem<HashMap<String, String>>> getDatasourcePicklist(String type) {

		JUser user = JWorkspace.getInstance().getjUser();

		List<JSpinnerItem<HashMap<String, String>>> res = new ArrayList<>();

		String query = "SELECT d.d_name, d.d_url, d.d_auth_mode, d.d_auth_cfg, d.d_username, d.d_password,  "
				+ "a.auth_username, d.d_uuid, a.auth_password FROM j2m_datasources d LEFT JOIN j2m_auth a "
				+ "ON d.d_auth_cfg = a.auth_cfg AND d.d_email = a.auth_email WHERE d.d_email = ? AND "
				+ "( d.d_project = ? OR d.d_project = ? ) AND d.d_type = ? ORDER BY d.d_name";

		// The second and third arguments fill the OR clause, so rows of the current project and
		// rows stored under "j2m" are both returned.
		Cursor c = db.rawQuery(query, new String[] { user.getEmail(), user.getCurrentProjectName(), "j2m", type });

		while (c.moveToNext()) {
			HashMap<String, String> ds = new HashMap<>();
			for (int i = 0; i < c.getColumnCount(); i++) { // Copy every column into the map
				ds.put(c.getColumnName(i), c.getString(i));
			}

			res.add(new JSpinnerItem<>(ds.get("d_name"), ds));

		}

		c.close();

		return res;
	}

	/**
	 * Same join as getDatasourcePicklist, but it covers every type and adds d_deleteable and
	 * d_type to each map.
	 */
	public List<HashMap<String, String>> getDatasourceList() {

		JUser user = JWorkspace.getInstance().getjUser();

		List<HashMap<String, String>> res = new ArrayList<>();

		String query = "SELECT d.d_name, d.d_url, d.d_auth_mode, d.d_auth_cfg, d.d_username, d.d_password, "
				+ "a.auth_username, d.d_uuid, a.auth_password, d.d_deleteable, d.d_type FROM j2m_datasources d "
				+ "LEFT JOIN j2m_auth a ON d.d_auth_cfg = a.auth_cfg AND d.d_email = a.auth_email "
				+ "WHERE d.d_email = ? AND ( d.d_project = ? OR d.d_project = ? ) ORDER BY d.d_name";

		Cursor c = db.rawQuery(query, new String[] { user.getEmail(), user.getCurrentProjectName(), "j2m" });

		while (c.moveToNext()) {
			HashMap<String, String> ds = new HashMap<>();
			for (int i = 0; i < c.getColumnCount(); i++) { // Copy every column into the map
				ds.put(c.getColumnName(i), c.getString(i));
			}

			res.add(ds);

		}

		c.close();

		return res;
	}

	/**
	 * Adds to the caller's set rather than returning a new one. The filled set can be passed to
	 * getAuthCfgList to mark which entries datasources use.
	 */
	public void addUsedDatasourceCfgs(Set<String> cfgs) {

		Cursor c = db.rawQuery(
				"SELECT DISTINCT d_auth_cfg FROM j2m_datasources WHERE d_email = ? AND d_auth_cfg is not null",
				new String[] { JWorkspace.getInstance().getJUser().getEmail() });
		while (c.moveToNext()) {
			cfgs.add(getString(c, "d_auth_cfg"));
		}
		c.close();

	}

	/*
	 * -------------------------------------------------- Layers ---------------------------
	 * ---------------------------------------------
	 */
	public void insertLayers(String user, String project, String layers) {

		// An empty string skips the whole sync, so no layers are upserted or deleted.
		if (!layers.isEmpty()) {
			List<SLayer> sl = SLayer.createLayerList(layers);
			StringBuilder li = new StringBuilder();
			for (SLayer l : sl) {
				// Example: layers with uuids a and b build the list 'a','b' after the trailing
				// comma is cut. removeLayers then deletes this user's project layers whose uuid is
				// neither a nor b.
				li.append(DatabaseUtils.sqlEscapeString(l.getUuid())).append(",");
				addLayer(user, project, l);
			}
			if (li.length() > 0) {
				li.setLength(li.length() - 1);
			}

			removeLayers(user, project, li.toString());
		}

	}

	/**
	 * Upsert keyed by uuid, user and project, matching the primary key of j2m_layers.
	 */
	public void addLayer(String user, String project, SLayer layer) {
		if (isLayerExisting(layer.getUuid(), user, project)) {
			db.update("j2m_layers", layer.getContentValues(false, user, project),
					"l_email = ? AND l_project = ? AND l_uuid = ?",
					getArray(user, project, layer.getUuid()));
		} else {
			db.insert("j2m_layers", null, layer.getContentValues(true, user, project));
		}
	}

	/**
	 * values must be a quoted, comma-separated uuid list, as built in insertLayers.
	 */
	public void removeLayers(String user, String project, String values) {
		db.delete("j2m_layers", "l_email = ? AND l_project = ? AND l_uuid NOT IN (" + values + ")",
				getArray(user, project));
	}

	public boolean isLayerExisting(String uuid, String user, String project) {

		return isExisting(db.query("j2m_layers", getArray("l_uuid"),
				"l_email = ? AND l_project = ? AND l_uuid = ?", getArray(user, project, uuid),
				null, null, null, "1"));
	}

	/**
	 * Selects only rows whose l_baselayer equals "1", ordered by legend name. Any exception is
	 * swallowed, and the layers collected up to that point are returned.
	 */
	public JSONArray getBaseLayerArray(String user, String project) {

		JSONArray res = new JSONArray();

		try {

			Cursor c = db.query("j2m_layers",
					getArray("l_deleteable", "l_type", "l_username", "l_password", "l_auth_cfg", "l_password",
							"l_legend_name", "l_uuid", "l_url", "l_name"),
					"l_email = ? AND l_project = ? AND l_baselayer = ?",
					getArray(user, project, "1"), null, null, "l_legend_name");

			while (c.moveToNext()) {
				JSONObject json = new JSONObject();
				json.put("l_uuid", getString(c, "l_uuid"));
				json.put("l_url", getString(c, "l_url"));
				json.put("l_name", getString(c, "l_name"));
				json.put("l_baselayer", true);
				json.put("l_legend_name", getString(c, "l_legend_name"));
				json.put("l_auth_cfg", getString(c, "l_auth_cfg"));
				json.put("l_username", getString(c, "l_username"));
				json.put("l_password", getString(c, "l_password"));
				json.put("l_ds_type", getString(c, "l_type"));
				json.put("l_delete", getString(c, "l_deleteable"));
				// Opacity, active and ex_store are not stored in the table, so every base layer
				// gets these fixed values.
				json.put("l_opacity", 1.0);
				json.put("l_active", true);
				json.put("l_ex_store", false);

				res.put(json);

			}
			c.close();

		} catch (Exception e) {

		}

		return res;
	}

	/**
	 * Builds the same JSON as getBaseLayerArray, but for the workspace's current user and project,
	 * and wraps each row in a JOgcLayer with a null second argument.
	 */
	public List<JOgcLayer> getBaseLayerList() {

		JUser user = JWorkspace.getInstance().getJUser();

		List<JOgcLayer> res = new ArrayList<>();

		try {

			Cursor c = db.query("j2m_layers",
					getArray("l_deleteable", "l_type", "l_username", "l_password", "l_auth_cfg", "l_password",
							"l_legend_name", "l_uuid", "l_url", "l_name"),
					"l_email = ? AND l_project = ? AND l_baselayer = ?",
					getArray(user.getEmail(), user.getCurrentProjectName(), "1"), null, null, "l_legend_name");

			while (c.moveToNext()) {
				JSONObject json = new JSONObject();
				json.put("l_uuid", getString(c, "l_uuid"));
				json.put("l_url", getString(c, "l_url"));
				json.put("l_name", getString(c, "l_name"));
				json.put("l_baselayer", true);
				json.put("l_legend_name", getString(c, "l_legend_name"));
				json.put("l_auth_cfg", getString(c, "l_auth_cfg"));
				json.put("l_username", getString(c, "l_username"));
				json.put("l_password", getString(c, "l_password"));
				json.put("l_ds_type", getString(c, "l_type"));
				json.put("l_delete", getString(c, "l_deleteable"));
				json.put("l_opacity", 1.0);
				json.put("l_active", true);
				json.put("l_ex_store", false);

				res.add(new JOgcLayer(json, null));

			}
			c.close();

		} catch (Exception e) {

		}

		return res;
	}
	/*
	 * --------------------------------------------- Config table
	 * ----------------------------------------------------------
	 */

	public void renameWorkspace(String uuid, String name, String desc) {
		// An update on j2m_configs fires the update_time trigger, which also refreshes c_date.
		try {
			ContentValues values = new ContentValues();
			values.put("c_name", name);
			values.put("c_description", desc);
			db.update("j2m_configs", values, "c_uuid = ?", new String[] { uuid });
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when no row matches, when c_json is not valid JSON, or on any other exception.
	 */
	public JSONObject getWorkspace(String uuid) {

		try {
			Cursor c = db.query("j2m_configs", getArray("c_json"), "c_uuid = ?", getArray(uuid), null, null, null, "1");

			JSONObject json = null;
			if (c.moveToNext()) {

				json = new JSONObject(c.getString(0));
			}
			c.close();
			return json;
		} catch (Exception e) {
			return null;
		}

	}

	public boolean isWorkspaceExisting(String uuid) {
		return isExisting(db.query("j2m_configs", getArray("c_uuid"), "c_uuid = ?", getArray(uuid), null, null, null, "1"));
	}

	public void deleteWorkspace(String uuid) {
		try {
			db.delete("j2m_configs", "c_uuid = ?", new String[] { uuid });

		} catch (Exception e) {
		}

	}

	/**
	 * On update only the name, description and JSON change, while email, project and uuid keep
	 * their stored values; insert adds all three.
	 */
	public void insertWorkspace(JSONObject config) {
		String uuid = JSONHelper.getString(config, "c_uuid");
		ContentValues values = new ContentValues();
		values.put("c_name", JSONHelper.getString(config, "c_name"));
		values.put("c_description", JSONHelper.getString(config, "c_description"));
		values.put("c_json", JSONHelper.getString(config, "c_json"));

		if (isWorkspaceExisting(uuid)) {
			db.update("j2m_configs", values, "c_uuid = ?", getArray(uuid));

		} else {
			values.put("c_email", JSONHelper.getString(config, "c_email"));
			values.put("c_project", JSONHelper.getString(config, "c_project"));
			values.put("c_uuid", uuid);
			db.insert("j2m_configs", null, values);
		}
	}

	public void insertWorkspace(String email, String proj, String uuid, String name, String desc, JSONObject obj) {
		try {

			ContentValues values = new ContentValues();

			values.put("c_name", name);
			values.put("c_description", desc);

			// An indent of 3 gives pretty-printed JSON. toString(int) can throw JSONException,
			// which the outer catch swallows, and then nothing is written.
			values.put("c_json", obj.toString(3));

			if (isWorkspaceExisting(uuid)) {
				db.update("j2m_configs", values, "c_uuid = ?", getArray(uuid));

			} else {
				values.put("c_email", email);
				values.put("c_project", proj);
				values.put("c_uuid", uuid);
				db.insert("j2m_configs", null, values);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Returns an empty object when the container's uuid has no row.
	 */
	public JSONObject getConfigToExport(JWorkspaceContainer container) {
		String[] fields = new String[] { "c_email", "c_project", "c_json" };

		Cursor c = db.query("j2m_configs", fields, "c_uuid = ?", new String[] { container.getUuid() }, null, null,
				null, "1");

		JSONObject config = new JSONObject();

		if (c.moveToNext()) {

			JSONObject json;
			// When the export gets a new uuid, the "uuid" key inside the stored JSON is rewritten
			// too, so the copy does not carry the old id.
			if (!container.getUuid().equals(container.getNewUuid())) {

				json = JSONHelper.getJSONObjectFromString(getString(c, "c_json"));

				JSONHelper.setString(json, "uuid", container.getNewUuid());

				JSONHelper.setString(config, "c_json", json.toString());

			} else {
				JSONHelper.setString(config, "c_json", getString(c, "c_json"));
			}

			JSONHelper.setString(config, "c_uuid", container.getNewUuid());
			JSONHelper.setString(config, "c_name", container.getNewName());
			JSONHelper.setString(config, "c_email", getString(c, "c_email"));
			JSONHelper.setString(config, "c_description", container.getNewDescription());
			JSONHelper.setBoolean(config, "shared", container.share());
			JSONHelper.setString(config, "c_project", getString(c, "c_project"));
			// The version tag is a fixed text value written into every export.
			JSONHelper.setString(config, "config_version", "1.0");


		}
		c.close();

		return config;

	}

	/**
	 * Newest first. c_date is text, and its fixed-width leading date and time fields make text
	 * order follow time order.
	 */
	public List<JSpinnerItem<JSONObject>> getConfigList(String user, String project) {

		List<JSpinnerItem<JSONObject>> configs = new ArrayList<>();

		Cursor c = db.query("j2m_configs", getArray("c_uuid", "c_name", "c_description", "c_date"), "c_email = ? AND c_project = ?",
				getArray(user, project), null, null, "c_date DESC", null);

		while (c.moveToNext()) {

			JSONObject json = new JSONObject();
			String name = getString(c, "c_name");
			JSONHelper.setString(json, "c_uuid", getString(c, "c_uuid"));
			JSONHelper.setString(json, "c_name", name);
			JSONHelper.setString(json, "c_description", getString(c, "c_description"));
			JSONHelper.setString(json, "c_date", getString(c, "c_date"));

			configs.add(new JSpinnerItem<>(name, json));

		}

		c.close();
		return configs;
	}

	/**
	 * Copies project, email and JSON from the row with the given uuid into a new row with the new
	 * uuid, name and description. c_date takes its default, and nothing is inserted when the
	 * source uuid is missing.
	 */
	public void duplicateConfig(JSONObject values, String uuid) {
		String q = "INSERT INTO j2m_configs (c_uuid, c_name, c_description, c_project, c_email, c_json) "
				+ "SELECT ?, ?, ?, c_project, c_email, c_json FROM j2m_configs WHERE c_uuid = ?";

		db.execSQL(q, getArray(JSONHelper.getString(values, "c_uuid"), JSONHelper.getString(values, "c_name"),
				JSONHelper.getString(values, "c_description"), uuid));
	}

	/**
	 * Changes only name and description; c_uuid is read from the same JSON to find the row.
	 */
	public void updateConfig(JSONObject values) {
		try {
			ContentValues v = new ContentValues();
			v.put("c_name", JSONHelper.getString(values, "c_name"));
			v.put("c_description", JSONHelper.getString(values, "c_description"));
			db.update("j2m_configs", v, "c_uuid = ?", getArray(JSONHelper.getString(values, "c_uuid")));
		} catch (Exception e) {
		}
	}

	public List<JWorkspaceContainer> getWorkspaceList(String user, String project) {

		List<JWorkspaceContainer> objects = new ArrayList<>();

		// The full name is looked up once, before the loop, and copied into every container.
		String full_name = J2MDbHelper.getInstance().getFullName(user);

		Cursor c = db.query("j2m_configs", getArray("c_uuid", "c_name", "c_description", "c_date"),
				"c_email = ? AND c_project = ?", getArray(user, project), null, null, "c_date DESC",
				null);

		while (c.moveToNext()) {

			JSONObject json = new JSONObject();

			String name = getString(c, "c_name");
			JSONHelper.setString(json, "c_uuid", getString(c, "c_uuid"));
			JSONHelper.setString(json, "c_name", name);
			JSONHelper.setString(json, "c_email", user);
			JSONHelper.setString(json, "c_description", getString(c, "c_description"));
			JSONHelper.setString(json, "c_date", getString(c, "c_date"));
			JSONHelper.setString(json, "c_project", project);
			JSONHelper.setString(json, "full_name", full_name);

			objects.add(new JWorkspaceContainer(json, JWorkspaceContainer.Source.OFFLINE));
		}

		c.close();

		return objects;
	}

	/*
	 * ------------------------------------- Files ------------------------------
	 */

	public void insertUploadedFile(String file, int date) {

		// f_name is the primary key, so inserting a name that is already stored fails;
		// SQLiteDatabase.insert then returns -1 instead of throwing.
		ContentValues values = new ContentValues();

		values.put("f_name", file);
		values.put("f_date", date);

		db.insert("j2m_files", null, values);

	}

	public List<String> deleteFiles(int date) {

		List<String> files = new ArrayList<>();

		// The cutoff is strict. Example: date 100 with rows dated 99 and 100 returns and deletes
		// only the row dated 99; the caller is left with the names to remove.
		Cursor c = db.query("j2m_files", new String[] { "f_name" }, "f_date <  " + date, null, null, null, null);

		while (c.moveToNext()) {
			files.add(getString(c, "f_name"));
		}

		c.close();

		// Deletes with the same condition as the query above, so the returned names match the
		// deleted rows.
		db.delete("j2m_files", "f_date <  " + date, null);

		return files;
	}

	/*
	 * ------------------------------------------- Auth table
	 * ------------------------------------------
	 */

	public HashMap<String, String> getAuthCfgParameterMap(String user) {

		// Keyed by auth_cfg; each value is whatever JNetworkHelper.getAuthenticationString builds
		// from the stored username and password.
		HashMap<String, String> authcfgs = new HashMap<>();

		Cursor c = db.query("j2m_auth", getArray("auth_cfg", "auth_username", "auth_password"), "auth_email = ?",
				getArray(user), null, null, null);

		while (c.moveToNext()) {
			authcfgs.put(getString(c, "auth_cfg"),
					JNetworkHelper.getAuthenticationString(getString(c, "auth_username"), getString(c, "auth_password")));
		}

		c.close();

		return authcfgs;
	}

	/**
	 * Label is auth_name and the value is the auth_cfg id, sorted by name.
	 */
	public List<JSpinnerItem<String>> getAuthPicklist(String user) {
		String[] fields = new String[] { "auth_cfg", "auth_name" };

		List<JSpinnerItem<String>> ids = new ArrayList<>();

		Cursor c = db.query("j2m_auth", fields, "auth_email = ? ", new String[] { user }, null, null,
				"auth_name ASC");

		while (c.moveToNext()) {
			ids.add(new JSpinnerItem<>(getString(c, "auth_name"), getString(c, "auth_cfg")));
		}

		c.close();

		return ids;
	}

	/**
	 * The email comes from the workspace's current user. An empty object is returned when no row
	 * matches.
	 */
	public JSONObject getAuthCfgObject(String cfg) {

		JSONObject obj = new JSONObject();

		String[] fields = new String[] { "auth_username", "auth_password" };

		Cursor c = db.query("j2m_auth", fields, "auth_email = ? and auth_cfg  = ?",
				new String[] { JWorkspace.getInstance().getJUser().getEmail(), cfg }, null, null, null);

		if (c.moveToNext()) {
			try {
				obj.put("auth_username", getString(c, "auth_username"));
				obj.put("auth_password", getString(c, "auth_password"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();

		return obj;
	}

	public List<JSONObject> getAuthCfgList(Set<String> cfgsInUse) {

		List<JSONObject> authcfgs = new ArrayList<>();

		String[] fields = new String[] { "auth_cfg", "auth_name", "auth_password", "auth_username" };

		// Rows are ordered by auth_name, and only the current workspace user's entries are listed.
		Cursor c = db.query("j2m_auth", fields, "auth_email = ? ",
				new String[] { JWorkspace.getInstance().getJUser().getEmail() }, null, null, "auth_name ASC");

		while (c.moveToNext()) {
			JSONObject json = new JSONObject();
			String cfg = getString(c, "auth_cfg");
			JSONHelper.setString(json, "auth_name", getString(c, "auth_name"));
			JSONHelper.setString(json, "auth_cfg", cfg);
			JSONHelper.setString(json, "auth_username", getString(c, "auth_username"));
			JSONHelper.setString(json, "auth_password", getString(c, "auth_password"));
			/* d_deleteable = if authcfg is not in usedcfg */
			JSONHelper.setBoolean(json, "d_deleteable", !cfgsInUse.contains(cfg));
			authcfgs.add(json);
		}

		c.close();
		return authcfgs;
	}

	public void addAuthCfg(JSONObject values) {
		try {
			ContentValues val = new ContentValues();
			val.put("auth_name", values.getString("auth_name"));
			val.put("auth_cfg", values.getString("auth_cfg"));
			val.put("auth_email", values.getString("auth_email"));
			val.put("auth_username", values.getString("auth_username"));
			val.put("auth_password", values.getString("auth_password"));

			// JSONObject.getString throws when a key is missing, and the catch then skips the
			// insert. A second entry with the same auth_cfg and email breaks the primary key, so
			// insert returns -1.
			db.insert("j2m_auth", null, val);

		} catch (Exception e) {
		}
	}

	/**
	 * auth_cfg is read through JSONHelper and used only in the where clause, so the id itself
	 * never changes.
	 */
	public void updateAuthCfg(JSONObject values, String user) {
		try {
			ContentValues val = new ContentValues();
			val.put("auth_name", values.getString("auth_name"));
			val.put("auth_username", values.getString("auth_username"));
			val.put("auth_password", values.getString("auth_password"));

			db.update("j2m_auth", val, "auth_cfg = ?  AND auth_email = ?",
					new String[] { JSONHelper.getString(values, "auth_cfg"), user });

		} catch (Exception e) {
		}
	}

	/**
	 * Deleting the entry shared by datasources does not update them; getAuthCfgList's deleteable
	 * flag is how in-use entries are detected.
	 */
	public void deleteAuthCfg(String cfg, String user) {

		db.delete("j2m_auth", "auth_cfg = ?  AND auth_email = ?", new String[] { cfg, user });
	}

	public void printQuery() {

	}

	/*
	 * ----------------------------------------------------------
	 * Helper----------------------------------------------------------
	 */

	private static String[] getArray(String... values) {
		// Returns the varargs array itself, as a short way to build column, selection and argument
		// arrays.
		return values;
	}

	/**
	 * Closes the cursor on both branches and returns true when it holds at least one row.
	 */
	private boolean isExisting(Cursor c) {
		if (c.getCount() <= 0) {

			c.close();
			return false;
		}

		c.close();
		return true;
	}

	/**
	 * Drops every table name this class uses, plus j2m_transactions; IF EXISTS lets it run when
	 * some tables are absent.
	 */
	private void dropTables(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS j2m_users");
		db.execSQL("DROP TABLE IF EXISTS j2m_auth");
		db.execSQL("DROP TABLE IF EXISTS j2m_layers");
		db.execSQL("DROP TABLE IF EXISTS j2m_configs");
		db.execSQL("DROP TABLE IF EXISTS j2m_datasources");
		db.execSQL("DROP TABLE IF EXISTS j2m_files");
		db.execSQL("DROP TABLE IF EXISTS j2m_transactions");
		db.execSQL("DROP TABLE IF EXISTS j2m_styles");
		db.execSQL("DROP TABLE IF EXISTS j2m_projects");

	}

	/**
	 * Tables are created first, because the triggers created at the end are attached to
	 * j2m_configs, j2m_styles and j2m_users. Several tables use composite primary keys such as
	 * email plus name, or uuid plus email plus project.
	 */
	private void createTables(SQLiteDatabase db) {

		db.execSQL(createTableString("j2m_users", getArray("u_email", "u_password", "u_project"),
				getArray(" TEXT ", " TEXT ", " TEXT "), getArray("u_email")));

		db.execSQL(createTableString("j2m_projects",
				getArray("p_email", "p_name", "p_license", "p_active", "p_admin", "p_config_uuid", "p_modules", "p_flag"),
				getArray(" TEXT ", " TEXT ", " TEXT ", " INTEGER ", " INTEGER ", " TEXT ", " TEXT ", " INTEGER "),
				getArray("p_email", "p_name")));

		/* auth table */
		String auth_table = "j2m_auth";
		String[] auth_columns = getArray("auth_email", "auth_name", "auth_cfg", "auth_username", "auth_password");
		String[] auth_column_type = getArray(" TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ");
		String[] auth_key = getArray("auth_cfg", "auth_email");

		db.execSQL(createTableString(auth_table, auth_columns, auth_column_type, auth_key));

		/* datasource table */
		String ds_table = "j2m_datasources";
		String[] ds_columns = getArray("d_uuid", "d_project", "d_email", "d_name", "d_type", "d_url", "d_auth_mode",
				"d_auth_cfg", "d_username", "d_password", "d_deleteable");
		String[] ds_column_type = getArray(" TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ",
				" TEXT ", " TEXT ", " TEXT ", " INTEGER ");
		String[] ds_key = getArray("d_uuid", "d_email", "d_project");

		db.execSQL(createTableString(ds_table, ds_columns, ds_column_type, ds_key));

		String layer_table = "j2m_layers";
		String[] layer_columns = getArray("l_uuid", "l_project", "l_email", "l_type", "l_name", "l_legend_name",
				"l_auth_mode", "l_auth_cfg", "l_username", "l_password", "l_url", "l_baselayer", "l_deleteable");
		String[] layer_column_type = getArray(" TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ",
				" TEXT ", " TEXT ", " TEXT ", " TEXT ", " INTEGER ", " INTEGER ");
		String[] layer_key = getArray("l_uuid", "l_email", "l_project");

		db.execSQL(createTableString(layer_table, layer_columns, layer_column_type, layer_key));

		/* config table */
		String cfg_table = "j2m_configs";
		String[] cfg_columns = getArray("c_uuid", "c_project", "c_email", "c_name", "c_json", "c_description",
				"c_date");
		// The default c_date is local date and time followed by a colon and the %s epoch seconds,
		// filled in when a row is inserted without a date.
		String[] cfg_column_type = getArray(
				" TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ",
				" TEXT  DEFAULT (strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime'))");
		String[] cfg_key = getArray("c_uuid");

		db.execSQL(createTableString(cfg_table, cfg_columns, cfg_column_type, cfg_key));

		/* File table */
		String f_table = "j2m_files";
		String[] f_columns = getArray("f_name", "f_date");
		String[] f_column_type = getArray(" TEXT ", " INTEGER ");
		String[] f_key = getArray("f_name");

		db.execSQL(createTableString(f_table, f_columns, f_column_type, f_key));

		/* Style Table*/
		String s_table = "j2m_styles";
		String[] s_columns = getArray("s_uuid", "s_project", "s_email", "s_name", "s_description",
				"s_json", "s_layer_name", "s_layer_url", "s_type", "s_geom_type", "s_layer_type",
				"s_else_style", "s_date");
		String[] s_column_type = new String[]{
				" TEXT ", " TEXT ", " TEXT ", " TEXT ",
				" TEXT ", " TEXT ", " TEXT ", " TEXT ",
				" TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT  DEFAULT (strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime'))"
		};
		String[] s_keys = new String[]{"s_uuid"};

		db.execSQL(createTableString(s_table, s_columns, s_column_type, s_keys));

		createTriggers(db);

	}

	private void createTriggers(SQLiteDatabase db) {

		// Each update of a config row stamps c_date. Its own inner update does not refire the
		// trigger while SQLite's recursive triggers setting stays off, which is the default.
		db.execSQL(
				"CREATE TRIGGER update_time  BEFORE update ON j2m_configs begin update j2m_configs"
						+ " set c_date = strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime') where c_uuid"
						+ " = old.c_uuid; end");

		db.execSQL(
				"CREATE TRIGGER update_style_time  BEFORE update ON j2m_styles begin update j2m_styles"
						+ " set s_date = strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime') where s_uuid"
						+ " = old.s_uuid; end");

		// The quoted literal becomes auth_cfg of the default auth row, and the update trigger
		// below must use the same literal to find that row.
		String cfg_cols = singleQuote("j2mcfg1");

		String[] auth_cols = getArray("auth_cfg", "auth_email", "auth_name", "auth_username", "auth_password");

		String auth_values = singleQuote("Job2Map");

		/* A new login user gets a default authentication entry with its own credentials */
		String trigger_insert_usr = "CREATE TRIGGER after_insert_loginuser AFTER INSERT ON j2m_users begin "
				+ createInsertString("j2m_auth", auth_cols,
				getArray(cfg_cols, "NEW.u_email", auth_values, "NEW.u_email", "NEW.u_password"))
				+ " end";

		// Each new j2m_users row gets an auth row with the fixed cfg id and name, the user's email
		// as both owner and username, and the user's password.
		db.execSQL(trigger_insert_usr);

		// Produces " UPDATE j2m_auth SET auth_password = NEW.u_password  WHERE auth_email =
		// NEW.u_email AND auth_cfg = 'j2mcfg1';", so any user update copies the password into that
		// default row.
		String insert_params = createUpdateString("j2m_auth", getArray("auth_password"), getArray("NEW.u_password"),
				createWhereClauseString(getArray("auth_email", "auth_cfg"),
						getArray("NEW.u_email", singleQuote("j2mcfg1"))));

		String trigger_update_usr = "CREATE TRIGGER after_update_loginuser AFTER UPDATE ON j2m_users begin "
				+ insert_params + " end";

		db.execSQL(trigger_update_usr);

	}

	/*
	 * ------------------------------------------------------String
	 * Builder----------------------------------------------------
	 */

	public static String createTableString(String tablename, String[] column_names, String[] column_type,
			String[] key) {
		// Column and type arrays must have the same length, and key must be non-empty. Example:
		// table t, columns a and b, types " TEXT " and " INTEGER ", key a gives "CREATE TABLE  t
		// (a  TEXT ,b  INTEGER , PRIMARY KEY (a ))".
		StringBuilder tmp = new StringBuilder();

		tmp.append("CREATE TABLE  ");
		tmp.append(tablename + " (");

		for (int i = 0; i < column_names.length; i++) {

			tmp.append(column_names[i] + " " + column_type[i] + ",");
		}

		tmp.append(" PRIMARY KEY (");
		for (int i = 0; i < key.length; i++) {
			tmp.append(key[i] + " ,");
		}

		// Cuts the comma after the last key column before the brackets are closed.
		tmp.setLength(tmp.length() - 1);
		tmp.append("))");

		return tmp.toString();
	}

	private String createUpdateString(String tablename, String[] col, String[] values, String where_clause) {

		// Values are inserted verbatim, so text literals must be pre-quoted and NEW.x references
		// are left bare. Example: col auth_password with value NEW.u_password gives " UPDATE
		// j2m_auth SET auth_password = NEW.u_password" followed by the where clause and ";".
		StringBuilder up = new StringBuilder(" UPDATE ").append(tablename).append(" SET ");

		for (int i = 0; i < col.length; i++) {
			up.append(col[i] + " = " + values[i]).append(",");
		}

		up.setLength(up.length() - 1);

		up.append(" ").append(where_clause).append(";");

		return up.toString();

	}

	private String createWhereClauseString(String[] col, String[] values) {

		// Joins the pairs with " AND " and puts no connector before the first pair; values are
		// taken verbatim, like in createUpdateString.
		StringBuilder s = new StringBuilder(" WHERE ");
		String connector = "";
		for (int i = 0; i < col.length; i++) {
			s.append(connector).append(col[i] + " = " + values[i]);
			connector = " AND ";
		}

		return s.toString();
	}

	private String createInsertString(String table, String[] col, String[] vals) {
		// Example: table t, columns a and b, values 'x' and NEW.y gives "INSERT INTO t(a,b) VALUES
		// ('x',NEW.y);".
		return "INSERT INTO " + table + commaSeparate(true, col) + " VALUES " + commaSeparate(true, vals) + ";";
	}

	public static String getString(Cursor c, String col) {
		// The column must be part of the query's selection, because getColumnIndex returns -1 for
		// a missing name.
		return c.getString(c.getColumnIndex(col));
	}

	public static String singleQuote(String value) {
		// Wraps the value in quotes exactly as given; it is used for fixed literals in the trigger
		// SQL.
		return "'" + value + "'";
	}

	public static String doubleQuote(String value) {
		return "\"" + value + "\"";
	}

	/**
	 * Needs at least one element, because the trailing-comma cut assumes something was appended.
	 */
	private String commaSeparate(boolean brackets, String... str) {
		StringBuilder sb = new StringBuilder();
		for (String s : str) {
			sb.append(s).append(",");
		}
		sb.setLength(sb.length() - 1);
		if (brackets) {
			return "(" + sb.toString() + ")";
		}
		return sb.toString();
	}

	/**
	 * For the Config table
	 */
	public void saveWorkspace() {

		// Writes the current workspace JSON over the stored config row of the current user's
		// current project. It only updates, so that row must already exist, for example from
		// insertWorkspace.
		JWorkspace w = JWorkspace.getInstance();

		JUser u = w.getJUser();

		try {

			ContentValues values = new ContentValues();
			values.put("c_json", w.getObject().toString(3));

			// Matching on email and project as well as uuid keeps the write within the current
			// user's current project; the update also fires the update_time trigger.
			db.update("j2m_configs", values, "c_email = ? AND c_project = ? AND c_uuid = ?",
					getArray(u.getEmail(), u.getCurrentProjectName(), u.getCurrentProject().getConfigUuid()));

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
