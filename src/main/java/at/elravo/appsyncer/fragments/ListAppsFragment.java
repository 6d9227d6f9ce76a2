/*
 * Lists the installed apps that are not system apps and sorts them against the server-managed list
 * into three buckets: on the server but not installed, synced, and installed but not synced. Only
 * the bucket picked by setDisplayedState is shown. An AsyncTask scans the PackageManager in the
 * background and hands its list to setResult, which shows the list and calls redraw. redraw merges
 * that scan with the app's managed list and its pending add and remove lists. Tapping a row opens
 * an action dialog for the row's state, and a long press starts an action mode that adds or
 * removes the checked apps in bulk. The instance is retained, so the task, its result and the
 * action mode survive configuration changes, and onResume rebuilds the visible state from them.
 */
package at.elravo.appsyncer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.adapter.AppInfoListAdapter;
import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.model.AppInfo;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ListAppsFragment extends SherlockFragment implements AppInfoListAdapter.OnAppClicked {
    protected static final String TAG = ListAppsFragment.class.getSimpleName();
    private PackageManager packageManager;
    private AsyncTask<PackageManager, Integer, List<AppInfo>> task;
    private ListView list;
    private View loadingView;
    private ProgressBar progressBar;
    private TextView status;
    private AppInfoListAdapter adapter;
    private AppSyncer app;
    private List<AppInfo> taskResult;
    private ActionMode actionMode;
    /**
     * Rebuilt from scratch on every redraw that has a scan result. They hold the same AppInfo
     * objects as taskResult, except onServer, which holds the server-only entries.
     */
    private List<AppInfo> synced = new ArrayList<AppInfo>(), onDevice = new ArrayList<AppInfo>(), onServer = new ArrayList<AppInfo>();
    private float scale;
    /**
     * -1 shows onServer and 1 shows synced. Any other value shows onDevice, and the same value
     * picks the action-mode menu and the bulk action.
     */
    private int displayedState = -1;
    /**
     * Snapshot of app.getManagedApps(), refreshed in setResult and reload so it matches the scan
     * it is merged with.
     */
    private List<AppInfo> serverApps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps task, taskResult, adapter and actionMode when the activity
        // is recreated. Only the views are inflated again.
        setRetainInstance(true);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_apps, container, false);
        setHasOptionsMenu(true);
        list = (ListView) view.findViewById(R.id.list);
        // Returning true marks a long press on the ListView itself as handled. Long presses on
        // rows reach onAppLongClicked through the adapter instead.
        list.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        loadingView = view.findViewById(R.id.loading);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        status = (TextView) view.findViewById(R.id.status);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is built only once, because the retained fragment is attached again after
        // each recreation and the existing adapter must be kept.
        if(adapter == null) {
            adapter = new AppInfoListAdapter(activity.getApplicationContext(), this);
        }
        app = (AppSyncer) activity.getApplication();
        packageManager = activity.getPackageManager();
        scale = activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending task means the scan is still running, so the spinner stays visible. Otherwise
        // the list is shown, and an action mode that was active before recreation is started
        // again, because the old mode belonged to the destroyed activity.
        if(task != null) {
            showLoading();
        } else {
            showList();
            if(actionMode != null) {
                startMultiselect();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the scan loop at its next isCancelled check and keeps onPostExecute
        // from calling setResult on a destroyed fragment.
        if(task != null) {
            task.cancel(true);
        }
    }

    /**
     * Redraws at once. If no scan result exists yet, redraw starts a load instead.
     */
    public synchronized void setDisplayedState(int state) {
        this.displayedState = state;
        redraw();
    }

    /**
     * Runs on the UI thread from onPostExecute. Clearing task first lets onResume show the list,
     * and a later redraw with a null result starts a new scan. The managed list is read again
     * because it may have changed while the scan ran.
     */
    public synchronized void setResult(List<AppInfo> result) {
        this.task = null;
        this.taskResult = result;
        serverApps = app.getManagedApps();
        showList();
        redraw();
    }

    /**
     * Needs the views from onCreateView, since it touches progressBar and the loading layout. Any
     * running scan is cancelled, and a fresh task is created because an AsyncTask can execute only
     * once.
     */
    public void reload() {
        progressBar.setProgress(0);
        serverApps = app.getManagedApps();
        showLoading();
        // With taskResult null and task set, any redraw during loading does nothing, so the old
        // list is not shown again.
        this.taskResult = null;
        if(this.task != null) {
            this.task.cancel(true);
        }
        this.task = createTask();
        this.task.execute(packageManager);
    }

    private void showList() {
        list.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void showLoading() {
        list.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Gives each scanned app a state: 0 (device only) or 1 (synced). Server entries with no
     * installed match become onServer with state -1. The bucket for displayedState goes to the
     * adapter, and an empty message appears if that bucket is empty.
     */
    public void redraw() {
        if(this.taskResult != null) {
            synced.clear();
            onServer.clear();
            onDevice.clear();

            // A null managed list is treated as empty, so every installed app counts as
            // device-only.
            serverApps = serverApps == null ? new ArrayList<AppInfo>() : serverApps;
            // The copy is taken apart during the loop, and serverApps itself stays unchanged. What
            // is left in the copy are the managed apps that are not installed.
            List<AppInfo> copy = new ArrayList<AppInfo>(serverApps);

            List<AppInfo> destroy = app.getAppsToRemove();
            List<AppInfo> create = app.getAppsToAdd();
            // Each later check overrides the earlier ones: managed gives 1, pending removal gives
            // 0, pending add gives 1. For example, a managed app queued for removal ends as 0 and
            // lands in onDevice, and an unmanaged app queued for adding ends as 1 and lands in
            // synced.
            for(AppInfo appInfo : this.taskResult) {
                appInfo.setState(0);
                if(copy.contains(appInfo)) {
                    appInfo.setState(1);
                }
                if(destroy.contains(appInfo)) {
                    appInfo.setState(0);
                }
                if(create.contains(appInfo)) {
                    appInfo.setState(1);
                }
                // Removed from the copy even for system apps, so an installed system app never
                // shows as server-only. Matching here and in contains uses AppInfo.equals.
                copy.remove(appInfo);
                // System apps still get a state but appear in neither device bucket.
                if(!appInfo.isSystemApp()) {
                    switch(appInfo.getState()) {
                        default:
                            onDevice.add(appInfo);
                            break;
                        case 1:
                            synced.add(appInfo);
                            break;
                    }
                }
            }
            // Server-only apps that are queued for removal are dropped, so they leave the onServer
            // list before the server is updated.
            copy.removeAll(destroy);
            onServer.addAll(copy);
            for(AppInfo info : onServer) {
                // managed on the server but not installed on this device
                info.setState(-1);
            }
            Log.d(TAG, "display state:" + displayedState);
            // -1 means no empty-list message. Each branch replaces it with a string id only when
            // its bucket has no entries.
            int statusText = -1;
            switch(displayedState) {
                case -1:
                    adapter.setInfos(onServer);
                    statusText = onServer.size() == 0 ? R.string.server_empty : statusText;
                    break;
                case 1:
                    adapter.setInfos(synced);
                    statusText = synced.size() == 0 ? R.string.synced_empty : statusText;
                    break;
                default:
                    adapter.setInfos(onDevice);
                    statusText = onDevice.size() == 0 ? R.string.device_empty : statusText;
                    break;
            }
            if(statusText != -1) {
                status.setText(statusText);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }
            // Set again on every redraw so the ListView shows the adapter's new list.
            list.setAdapter(adapter);
        } else {
            // With no result and no running task, the first redraw (for example from
            // setDisplayedState) starts the scan. setResult later calls redraw again with data.
            if(task == null) {
                reload();
            }
        }
    }

    private AsyncTask<PackageManager, Integer, List<AppInfo>> createTask() {
        return new AsyncTask<PackageManager, Integer, List<AppInfo>>() {
            // Shadows the fragment's TAG, so log lines from the task get their own suffix.
            private final String TAG = ListAppsFragment.TAG + "::AsyncTask";

            @Override
            protected List<AppInfo> doInBackground(PackageManager... params) {
                PackageManager packageManager = params[0];
                List<AppInfo> infos = new ArrayList<AppInfo>();
                if(!isCancelled()) {
                    Log.d(TAG, "running");
                    // An empty package list skips the loop, so the division in the progress step
                    // never runs with size 0.
                    List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
                    int i = 0, size = packages.size();
                    for(PackageInfo packageInfo : packages) {
                        if(isCancelled()) {
                            return null;
                        }
                        // Progress is in percent of packages handled. With 200 packages, the first
                        // gives (1*100)/200 = 0 and the last gives 100.
                        publishProgress((++i * 100) / size);
                        // scale was read in onAttach. It is passed on so AppInfo can size its
                        // content for the screen density.
                        infos.add(new AppInfo(packageManager, packageInfo, scale));
                    }
                    return infos;
                } else {
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The progress bar can be null if the task publishes progress before onCreateView
                // has run.
                if(progressBar != null) {
                    progressBar.setProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(List<AppInfo> res) {
                Log.d(TAG, "done");
                // A cancelled scan's list is dropped, so only the task started by the latest
                // reload can set the result.
                if(!isCancelled()) {
                    setResult(res);
                    Log.d(TAG, "result set");
                }
            }
        };
    }

    /**
     * Outside action mode, a tap opens a dialog whose choices depend on the app's state. Inside
     * action mode, the tap only updates the count shown in the title.
     */
    @Override
    public void onAppClicked(final AppInfo info) {
        if(actionMode == null) {
            DialogInterface.OnClickListener listener;
            int[] options;
            // The order of the options array decides the which index that each listener gets.
            // Position 0 is the first label shown.
            switch(info.getState()) {
                case -1:
                    options = new int[]{R.string.install, R.string.remove};
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case 0:
                                    // A market: URI opens the app's store page so the server-only
                                    // app can be installed.
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + info.getPackageName())
                                    );
                                    startActivity(intent);
                                    return;
                                case 1:
                                // Any index other than 0 removes the app. redraw then runs at once
                                // so the row moves to its new bucket.
                                default:
                                    app.removeApp(info);
                                    redraw();
                                    return;
                            }
                        }
                    };
                    break;
                case 0:
                    options = new int[]{R.string.add, R.string.launch};
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case 0:
                                    app.addApp(info);
                                    redraw();
                                    break;
                                case 1:
                                default:
                                    launch(info);
                                    break;
                            }
                        }
                    };
                    break;
                case 1:
                default:
                    options = new int[]{R.string.launch, R.string.remove};
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case 0:
                                    launch(info);
                                    break;
                                case 1:
                                default:
                                    app.removeApp(info);
                                    redraw();
                                    break;
                            }
                        }
                    };
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(info.getName());
            // The string ids are resolved in array order, so list position i in the dialog matches
            // options[i] and the listener's which.
            String[] strings = new String[options.length];
            for(int i = 0; i < options.length; ++i) {
                strings[i] = getString(options[i]);
            }
            builder.setItems(strings, listener).show();
        } else {
            refreshActionModeTitle();
        }
    }

    private void refreshActionModeTitle() {
        if(adapter != null && actionMode != null) {
            // The title is formatted with the checked count and a singular or plural word: the
            // singular word for exactly 1 and the plural word otherwise, including 0.
            int checked = adapter.getChecked().size();
            actionMode.setTitle(
                    String.format(getString(R.string.multiselect),
                            checked,
                            checked == 1 ? getString(R.string.multiselect_item) : getString(R.string.multiselect_items))
            );
        }
    }

    /**
     * Apps without a launch intent (none is returned for the package) are ignored without any
     * message.
     */
    private void launch(AppInfo info) {
        Intent intent = packageManager.getLaunchIntentForPackage(info.getPackageName());
        if(intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onAppLongClicked(AppInfo info) {
        if(actionMode == null) {
            startMultiselect();
        }
    }

    private void startMultiselect() {
        // onCreateActionMode also stores the mode, so refreshActionModeTitle works during creation
        // even before startActionMode returns.
        actionMode = getSherlockActivity().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed after it was
                // created.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.setMultipleChoiceEnabled(false);
                actionMode = null;
                redraw();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                refreshActionModeTitle();
                // The bulk-action menu matches the shown bucket. The default branch covers the
                // synced list (state 1).
                switch(displayedState) {
                    default:
                        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.multiselect_synced, menu);
                        break;
                    case 0:
                        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.multiselect_on_device, menu);
                        break;
                    case -1:
                        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.multiselect_on_server, menu);
                        break;
                }
                adapter.setMultipleChoiceEnabled(true);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                int action, ok, cancel;
                int checked = adapter.getChecked().size();
                // With nothing checked, a menu action just closes the mode and no confirmation
                // dialog appears.
                if(checked == 0) {
                    actionMode.finish();
                    return true;
                }
                // Only the on-device list adds apps in bulk. The synced and server-only lists both
                // remove them, so they share the same wording.
                switch(displayedState) {
                    default:
                        action = R.string.multiselect_remove;
                        ok = R.string.multiselect_remove_ok;
                        cancel = R.string.multiselect_remove_cancel;
                        break;
                    case 0:
                        action = R.string.multiselect_add;
                        ok = R.string.multiselect_add_ok;
                        cancel = R.string.multiselect_add_cancel;
                        break;
                    case -1:
                        action = R.string.multiselect_remove;
                        ok = R.string.multiselect_remove_ok;
                        cancel = R.string.multiselect_remove_cancel;
                        break;
                }
                builder.setMessage(String.format(
                        getString(action),
                        checked,
                        getString(checked == 1 ? R.string.multiselect_item : R.string.multiselect_items
                        )));
                builder.setNegativeButton(cancel, null);
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // displayedState is read when the user confirms, not when the dialog
                        // opened. The checked set is likewise read from the adapter at confirm
                        // time.
                        switch(displayedState) {
                            default:
                                app.removeApps(adapter.getChecked());
                                break;
                            case 0:
                                app.addApps(adapter.getChecked());
                                break;
                            case -1:
                                app.removeApps(adapter.getChecked());
                                break;
                        }
                        // Finishing the mode runs onDestroyActionMode, and its redraw sorts the
                        // changed apps into their new buckets.
                        actionMode.finish();
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch(item.getItemId()) {
            // Enters multiselect, checks every row, then sets the title again, because the title
            // set during creation came before checkAll.
            case R.id.select_all:
                Log.d(TAG, "select all");
                startMultiselect();
                adapter.checkAll();
                refreshActionModeTitle();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
