/*
 * Holds account data that Jackson maps through the annotated fields; the apps list is only ever
 * filled from JSON, never by the constructors.
 */
package at.elravo.appsyncer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class User {

	@JsonProperty
	private String email;

	@JsonProperty
	private String password;

	@JsonProperty
	private List<AppInfo> apps;

	public User() {
	}

	public User(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public List<AppInfo> getApps() {
		return apps;
	}
}
