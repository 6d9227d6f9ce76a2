/*
 * Holds application-wide state shared by the activity and the background tasks: one JSON mapper,
 * the managed apps from the backend, and two pending lists of apps to add and remove. Every state
 * method synchronizes on the application, and the pending lists leave it only as copies, so a task
 * can read them while the UI changes them. Through addApp and removeApp an app is never in both
 * pending lists, and adding it twice keeps one entry.
 */
package at.elravo.appsyncer.app;

import android.app.Application;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.model.AppInfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the user's managed apps and the changes to them that wait for the next sync.
 */
public class AppSyncer extends Application {
	// only the fields marked @JsonProperty go over the wire
	private final ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
	/**
	 * Unlike the pending lists, this one is stored and returned by reference, exactly as given; it
	 * is null until set.
	 */
	private List<AppInfo> managedApps;
	private final List<AppInfo> appsToAdd = new ArrayList<AppInfo>();
	private final List<AppInfo> appsToRemove = new ArrayList<AppInfo>();

	public String getBackendUrl() {
		return getString(R.string.backend_url);
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public synchronized List<AppInfo> getManagedApps() {
		return managedApps;
	}

	public synchronized void setManagedApps(List<AppInfo> managedApps) {
		this.managedApps = managedApps;
	}

	public synchronized List<AppInfo> getAppsToAdd() {
		return new ArrayList<AppInfo>(appsToAdd);
	}

	public synchronized void setAppsToAdd(List<AppInfo> apps) {
		replace(appsToAdd, apps);
	}

	public synchronized List<AppInfo> getAppsToRemove() {
		return new ArrayList<AppInfo>(appsToRemove);
	}

	public synchronized void setAppsToRemove(List<AppInfo> apps) {
		replace(appsToRemove, apps);
	}

	/**
	 * Adding an app that waits for removal withdraws the removal.
	 */
	public synchronized void addApp(AppInfo app) {
		mark(appsToAdd, appsToRemove, app);
	}

	public synchronized void addApps(List<AppInfo> apps) {
		for(AppInfo app : apps) {
			addApp(app);
		}
	}

	/**
	 * Removing an app that waits to be added withdraws the addition.
	 */
	public synchronized void removeApp(AppInfo app) {
		mark(appsToRemove, appsToAdd, app);
	}

	public synchronized void removeApps(List<AppInfo> apps) {
		for(AppInfo app : apps) {
			removeApp(app);
		}
	}

	/**
	 * Withdraws the opposite change where the app waits for one, else makes it wait for this one.
	 */
	private static void mark(List<AppInfo> pending, List<AppInfo> opposite, AppInfo app) {
		// Example: with B waiting in appsToAdd, removeApp(B) takes it out there and stops, leaving
		// both lists empty. removeApp(C), with C in neither list, puts C into appsToRemove once.
		if(!opposite.remove(app) && !pending.contains(app)) {
			pending.add(app);
		}
	}

	private static void replace(List<AppInfo> list, List<AppInfo> apps) {
		list.clear();
		// A null argument just empties the list.
		if(apps != null) {
			list.addAll(apps);
		}
	}
}
