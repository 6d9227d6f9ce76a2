/*
 * Login task: posts the user to users/show and stores the returned apps as the managed apps once
 * the login is accepted.
 */
package at.elravo.appsyncer.tasks;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.data.AsyncTaskResult;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.network.Request;

import java.util.List;

public abstract class LoginTask extends ATask {

	public LoginTask(AppSyncer app, String email, String password) {
		super(app, email, password, R.string.login_failed);
	}

	public LoginTask(AppSyncer app, String email, String password, int error) {
		super(app, email, password, error);
	}

	@Override
	protected AsyncTaskResult<List<AppInfo>> doInBackground(Void... params) {
		AsyncTaskResult<List<AppInfo>> result = doPost("users/show", new Request(getApp(), getUser()));
		if (checkLoginSuccess() && !result.hasException()) {
			getApp().setManagedApps(result.getResult());
		}
		return result;
	}

	/**
	 * Reads the Response left by the last doPost. A nonzero status calls onFailedLogin and returns
	 * false, while a null response still returns true, leaving network errors to the result's
	 * exception.
	 */
	protected boolean checkLoginSuccess() {
		if (getResponse() != null && getResponse().hasError()) {
			onFailedLogin();
			return false;
		}
		return true;
	}

	protected abstract void onFailedLogin();
}
