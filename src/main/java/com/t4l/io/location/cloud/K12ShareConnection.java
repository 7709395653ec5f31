package com.t4l.io.location.cloud;

import com.t4l.Application;
import com.t4l.online.K12Share;
import com.t4l.online.Language;
import com.t4l.online.Project;
import com.t4l.online.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in account on the K12Share portal, through which the K12Share locations read and
 * write projects.
 */
public class K12ShareConnection {
	K12Share portal;

	User user;

	/**
	 * @param domain the portal's host, such as "www.k12share.com"; the part before the first dot
	 * is its subdomain
	 * @throws IOException when the portal refuses the name and password
	 */
	public K12ShareConnection(String name, String password, String domain) throws IOException {
		String subdomain = "www";
		int i = domain.indexOf('.');
		if (i > 0) {
			subdomain = domain.substring(0, i);
			domain = domain.substring(i + 1);
		}
		portal = new K12Share(Application.runtimeInstance, subdomain, domain, "ShareOnline", name, password, null);
		portal.login();
	}

	/** The signed-in user, asked of the portal once. */
	public synchronized User getUser() throws IOException {
		if (user == null)
			user = portal.whoAmI();
		return user;
	}

	public Project[] listProjects() throws IOException {
		return portal.listAllProjects();
	}

	/** Creates an empty project in the portal's first language. */
	public Project createProject(String title, String extension, boolean isDefault) throws IOException {
		Language[] languages = portal.getLanguages();
		if (languages == null || languages.length == 0)
			throw new IOException("The portal offers no language for new projects.");
		return portal.createProjectEntry(title, languages[0], extension, isDefault);
	}

	public void openProject(Project project) throws IOException {
		portal.openProject(project);
	}

	public void closeProject(Project project) throws IOException {
		portal.closeProject(project);
	}

	public void startSaveSession(Project project) throws IOException {
		portal.startSaveSession(project);
	}

	public void commitSaveSession(Project project) throws IOException {
		portal.commitSaveSession(project);
	}

	public void cancelSaveSession(Project project) throws IOException {
		portal.cancelSaveSession(project);
	}

	public void updateProjectInfo(Project project, Map newInfo) throws IOException {
		portal.updateProjectInfo(project, newInfo);
	}

	public void deleteProject(Project project) throws IOException {
		portal.deleteProject(project);
	}

	/** Makes the project the user's home page, or stops it being that. */
	public void makeDefault(Project project, boolean b) throws IOException {
		Map info = new HashMap();
		info.put("setAsDefault", b ? "1" : "0");
		portal.updateProjectInfo(project, info);
	}

	/** Sends a file into the folder dirPath of the project. */
	public void uploadFile(Project project, String filename, String dirPath, java.io.File file) throws IOException {
		portal.uploadFile(project, filename, dirPath, file);
	}
}
