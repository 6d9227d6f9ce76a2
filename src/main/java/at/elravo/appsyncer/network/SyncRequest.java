/*
 * Request body that adds a list of apps, written as the JSON field "apps", to what the Request
 * superclass carries.
 */
package at.elravo.appsyncer.network;

import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.model.User;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SyncRequest extends Request {

	@JsonProperty
	private List<AppInfo> apps;

	public SyncRequest(AppSyncer app, User user, List<AppInfo> apps) {
		super(app, user);
		this.apps = apps;
	}
}
