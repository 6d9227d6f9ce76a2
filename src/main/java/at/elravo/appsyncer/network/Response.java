/*
 * Holds the backend's JSON reply as read by Jackson: a status code, an error text and a user
 * payload.
 */
package at.elravo.appsyncer.network;

import at.elravo.appsyncer.model.User;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Response {

	@JsonProperty
	private String error;

	@JsonProperty
	private User message;

	@JsonProperty
	private int status;

	public User getMessage() {
		return message;
	}

	public String getError() {
		return error;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any nonzero status counts as an error, whatever the error text holds.
	 */
	public boolean hasError() {
		return status != 0;
	}

}
