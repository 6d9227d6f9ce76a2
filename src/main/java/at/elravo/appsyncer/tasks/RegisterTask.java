/*
 * Registration task: posts the user to users/create and returns doPost's result unchanged,
 * reporting a rejection with the register_failed string.
 */
package at.elravo.appsyncer.tasks;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.data.AsyncTaskResult;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.network.Request;

import java.util.List;

public abstract class RegisterTask extends ATask {
	
	public RegisterTask(AppSyncer app, String email, String password) {
		super(app, email, password, R.string.register_failed);
	}

	@Override
	protected AsyncTaskResult<List<AppInfo>> doInBackground(Void... params) {
		return doPost("users/create", new Request(getApp(), getUser()));
	}
}
