/*
 * Wraps a User so that Jackson writes it under the key user in the request body.
 */
package at.elravo.appsyncer.network;

import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.model.User;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of every backend call: the user, whose credentials the backend checks.
 */
public class Request {

	@JsonProperty
	private User user;

	public Request(AppSyncer app, User user) {
		this.user = user;
	}
}
