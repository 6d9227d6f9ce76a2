/*
 * Base for background tasks that POST a JSON request to the backend and return the user's app list
 * or an error. Subclasses call doPost from doInBackground. doPost appends a path to the backend
 * URL, writes the request with the app's ObjectMapper, and reads the reply into a Response field.
 * It then maps that reply to an AsyncTaskResult. After doPost returns, subclasses read getResponse
 * to tell a rejected login apart from a network failure.
 */
package at.elravo.appsyncer.tasks;

import android.os.AsyncTask;
import android.util.Log;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.data.AsyncTaskResult;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.model.User;
import at.elravo.appsyncer.network.Request;
import at.elravo.appsyncer.network.Response;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class ATask extends AsyncTask<Void, Void, AsyncTaskResult<List<AppInfo>>> {

	protected String TAG;

	private AppSyncer app;
	private int errorMessage;
	private String email;
	private String password;
	private Response response;
	private User user;

	public ATask(AppSyncer app, String email, String password, int errorRessourceId) {
		this.app = app;
		this.password = password;
		this.email = email;
		this.errorMessage = errorRessourceId;
		user = new User(email, password);
		TAG = getClass().getSimpleName();
	}

	public Response getResponse() {
		return response;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	public User getUser() {
		return user;
	}

	protected AppSyncer getApp() {
		return app;
	}

	/**
	 * A failed network call or a null response becomes a no-connection error. A nonzero status
	 * becomes the error string whose resource id was given to the constructor. Otherwise the apps
	 * of the returned user are the result.
	 */
	protected AsyncTaskResult<List<AppInfo>> doPost(String uriPart, Request request) {
		HttpPost post = new HttpPost(getApp().getBackendUrl() + uriPart);
		InputStream is = null;
		DefaultHttpClient client = new DefaultHttpClient();
		ObjectMapper mapper = getApp().getObjectMapper();
		try {
			String body = mapper.writeValueAsString(request);
			// the request body carries the user's credentials, so it is not logged
			Log.d(TAG, uriPart + " >>");
			post.setHeader("content-type", "application/json");
			post.setEntity(new StringEntity(body, "UTF-8"));

			HttpResponse res = client.execute(post);
			is = res.getEntity().getContent();
			response = mapper.readValue(is, Response.class);
			res.getEntity().consumeContent();
			Log.d(TAG, "<< " + mapper.writeValueAsString(response));
		} catch (UnsupportedEncodingException e) {
			// These Jackson and encoding exceptions extend IOException, so they must be caught
			// before the IOException clause; that way they are rethrown instead of being reported
			// as no connection.
			die(e);
		} catch (JsonGenerationException e) {
			die(e);
		} catch (JsonMappingException e) {
			die(e);
		} catch (IOException e) {
			return new AsyncTaskResult<List<AppInfo>>(new Exception(getApp().getString(R.string.no_connection)));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A new client is made for each call, so it is shut down here whether or not the post
			// succeeded.
			client.getConnectionManager().shutdown();
		}

		if (response == null) {
			return new AsyncTaskResult<List<AppInfo>>(new Exception(getApp().getString(R.string.no_connection)));
		} else if (response.hasError()) {
			Log.d(TAG, "response error: " + response.getError());
			return new AsyncTaskResult<List<AppInfo>>(new Exception(getApp().getString(errorMessage)));
		}
		// With status 0, the result is the app list of the user in the message.
		return new AsyncTaskResult<List<AppInfo>>(response.getMessage().getApps());
	}

	private void die(Exception e) {
		Log.e(TAG, "unrecoverable error", e);
		throw new RuntimeException(e);
	}

	@Override
	protected abstract void onPostExecute(AsyncTaskResult<List<AppInfo>> result);

}
