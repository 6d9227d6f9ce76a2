/*
 * Holds one app's package name and label, which Jackson reads and writes through the annotated
 * fields. For apps read from the package manager it also holds the icon and the system flag; these
 * stay unset in objects built from JSON. The state is a plain int that other code sets.
 */
package at.elravo.appsyncer.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An app on this device or on the server. Only the package name and the label go over the wire;
 * two AppInfos are equal when their package names are.
 */
public class AppInfo {
	private static final int ICON_SIZE = 48;

	@JsonProperty
	private String packageName;

	@JsonProperty
	private String name;

	private Drawable icon;
	private boolean systemApp;
	/** -1 on the server only, 0 on this device only, 1 synced */
	private int state;

	public AppInfo() {
	}

	public AppInfo(PackageManager packageManager, PackageInfo packageInfo, float scale) {
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		packageName = packageInfo.packageName;
		name = applicationInfo.loadLabel(packageManager).toString();
		systemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		icon = applicationInfo.loadIcon(packageManager);
		// The icon's side in pixels is ICON_SIZE times the given scale, for example 96 at scale 2.
		// Setting the bounds is what lets it be drawn as a compound drawable.
		int size = (int) (ICON_SIZE * scale);
		icon.setBounds(0, 0, size, size);
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AppInfo && packageName.equals(((AppInfo) o).packageName);
	}

	@Override
	public int hashCode() {
		return packageName.hashCode();
	}
}
