/*
 * Holds a user's login email and password together with a project list and the name of the
 * selected project. The selected project is kept only as a name and is resolved against the list
 * when it is asked for.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import java.util.List;

public class JUser {

	private final String email;
	private final String password;
	private String currentProject;
	private List<JProject> projectList;
	
	public JUser(String email, String password, String currentProject, List<JProject> projects) {
		this.email = email;
		this.password = password;
		this.currentProject = currentProject;
		this.projectList = projects;
	}
	
	/**
	 * Linear search by name; the first match wins when names repeat, and the list must not be
	 * null.
	 */
	public JProject getCurrentProject() {
		for (JProject project : projectList) {
			if (project.getName().equals(currentProject)) {
				return project;
			}
		}
		
		// no project matches the current project name
		return null;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getCurrentProjectName() {
		return currentProject;
	}
	
	public List<JProject> getProjectList() {
		return projectList;
	}

	public void setProjectList(List<JProject> value) {
		projectList = value;
	}

	public void setCurrentProject(String name) {
		currentProject = name;
	}
}
