/*
 * Sync task: sends pending app removals and then pending additions to the backend, or falls back
 * to a plain login when neither list has entries.
 */
package at.elravo.appsyncer.tasks;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.data.AsyncTaskResult;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.network.SyncRequest;

import java.util.List;

public abstract class SyncTask extends LoginTask {

	public SyncTask(AppSyncer app, String email, String password) {
		super(app, email, password, R.string.login_failed);
	}

	@Override
	protected AsyncTaskResult<List<AppInfo>> doInBackground(Void... params) {
		AsyncTaskResult<List<AppInfo>> result;
		List<AppInfo> destroy = getApp().getAppsToRemove();
		List<AppInfo> create = getApp().getAppsToAdd();
		if (destroy.isEmpty() && create.isEmpty()) {
			result = super.doInBackground(params);
		} else {
			// Removals go first, and additions are posted only if the removal post was accepted.
			// Each pending list is cleared, and the managed apps refreshed, only after its own
			// post succeeds, so a failure keeps the list for a later sync.
			result = doPost("apps/destroy", new SyncRequest(getApp(), getUser(), destroy));
			if (checkLoginSuccess() && !result.hasException()) {
				getApp().setAppsToRemove(null);
				getApp().setManagedApps(result.getResult());
				result = doPost("apps/create", new SyncRequest(getApp(), getUser(), create));
				if (checkLoginSuccess() && !result.hasException()) {
					getApp().setAppsToAdd(null);
					getApp().setManagedApps(result.getResult());
				}
			}
		}
		return result;
	}
}
