/*
 * Wraps a workspace that can exist as an online JSON record, an offline one, or both, together
 * with pending edits (new name, description, uuid) and selection flags. The mode follows which
 * records are present: the constructor sets ONLINE or OFFLINE from the source, and adding the
 * other record moves it to BOTH. The shared getters read the online record only in ONLINE mode and
 * the offline record in both OFFLINE and BOTH. Shared state is kept in the online record, and the
 * local share flag is separate from it.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONObject;

public class JWorkspaceContainer extends JSONHelper {

	private String newName;
	private String newDescription;
	private JSONObject offlineObject;
	private JSONObject onlineObject;
	private String newUuid;
	private Mode mode;
	private boolean share;

	/**
	 * Public flag with no use inside this class.
	 */
	public boolean checked = false;

	public JWorkspaceContainer(JSONObject object, Source source) {
		if (source == Source.ONLINE) {
			this.onlineObject = object;
			this.mode = Mode.ONLINE;
		} else {
			this.offlineObject = object;
			this.mode = Mode.OFFLINE;
		}
	}

	public String getUuid() {
		if (mode == Mode.ONLINE) {
			return getString(onlineObject, "c_uuid");
		} else {
			return getString(offlineObject, "c_uuid");
		}
	}

	/**
	 * As in getUuid, any mode other than ONLINE, including BOTH, reads the offline record.
	 */
	public String getUuid(Mode typeMode) {
		if (typeMode == Mode.ONLINE) {
			return getString(onlineObject, "c_uuid");
		} else {
			return getString(offlineObject, "c_uuid");
		}
	}
	
	/**
	 * Moves to BOTH only when an online record already exists; otherwise the mode is left as it
	 * was.
	 */
	public void setOfflineObject(JSONObject object) {
		offlineObject = object;
		if (onlineObject != null) {
			this.mode = Mode.BOTH;
		}
	}
	
	/**
	 * Always sets BOTH, even if no offline record has been set.
	 */
	public void addOnlineObject(JSONObject object) {
		onlineObject = object;
		this.mode = Mode.BOTH;
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public String getEmail() {
		if (mode == Mode.ONLINE) {
			return getString(onlineObject, "c_email");
		} else {
			return getString(offlineObject, "c_email");
		}
	}
	
	public String getFullName() {
		if (mode == Mode.ONLINE) {
			return getString(onlineObject, "full_name");
		} else {
			return getString(offlineObject, "full_name");
		}
	}
	
	/**
	 * In BOTH mode this returns the offline name; getOnlineName reads the online one directly.
	 */
	public String getName() {
		if (mode == Mode.ONLINE) {
			return getOnlineName();
		} else {
			return getOfflineName();
		}
	}
	
	public String getDescription() {
		if (mode == Mode.ONLINE) {
			return getOnlineDescription();
		} else {
			return getOfflineDescription();
		}
	}
	
	public String getProjectName() {
		if (mode == Mode.ONLINE) {
			return getString(onlineObject, "c_project");
		} else {
			return getString(offlineObject, "c_project");
		}
	}
	
	public String getOnlineName() {
		return getString(onlineObject, "c_name");
	}
	
	public String getOfflineName() {
		return getString(offlineObject, "c_name");
	}
	
	public String getOnlineDescription() {
		return getString(onlineObject, "c_description");
	}
	
	public String getOfflineDescription() {
		return getString(offlineObject, "c_description");
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String value) {
		newName = value;
	}
	
	public String getNewDescription() {
		return newDescription;
	}

	public void setNewDescription(String value) {
		newDescription = value;
	}
	
	public JSONObject getOfflineObject() {
		return offlineObject;
	}
	
	public JSONObject getOnlineObject() {
		return onlineObject;
	}
	
	public String getNewUuid() {
		return newUuid;
	}

	public void setNewUuid(String value) {
		newUuid = value;
	}
	
	/**
	 * Local flag that nothing in this class links to isShared or to the online record.
	 */
	public boolean share() {
		return share;
	}

	public void share(boolean value) {
		share = value;
	}
	
	/**
	 * OFFLINE always gives false; otherwise the online "shared" value is read, with false when it
	 * is absent.
	 */
	public boolean isShared() {
		if (mode == Mode.OFFLINE) {
			return false;
		} else {
			return getBoolean(onlineObject, "shared", false);
		}
	}
	
	public void toggleShared() {
		// Writes into the online record, so the change is seen through isShared in ONLINE and BOTH
		// modes.
		setBoolean(onlineObject, "shared", !isShared());
	}
	
	public enum Mode {
		ONLINE,
		OFFLINE,
		BOTH
	}
	
	public enum Source {
		ONLINE,
		OFFLINE
	}
}
