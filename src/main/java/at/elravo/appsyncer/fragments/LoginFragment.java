/*
 * Shows a login form, or a progress panel while a login or registration task runs. The task is
 * kept in a retained field so it survives activity recreation. On start, a stored email triggers
 * an automatic login with the stored password. Otherwise the form is shown. Each task sends its
 * result to handle. On success, handle saves the credentials through PreferencesManager and
 * notifies the callback. On failure, it clears the task, shows the form again and shows the error
 * message in a toast.
 */
package at.elravo.appsyncer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.elravo.activities.AboutActivity;
import at.elravo.appsyncer.R;
import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.data.AsyncTaskResult;
import at.elravo.appsyncer.data.PreferencesManager;
import at.elravo.appsyncer.model.AppInfo;
import at.elravo.appsyncer.tasks.ATask;
import at.elravo.appsyncer.tasks.LoginTask;
import at.elravo.appsyncer.tasks.RegisterTask;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class LoginFragment extends SherlockFragment {
    private static final String VALID_EMAIL = "(?i)^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$";
    private static final String TAG = LoginFragment.class.getSimpleName();
    private ATask task;
    private LinearLayout login, loading;
    private EditText email, password;
    private TextView text;
    /**
     * Must be set through setCallback before any task succeeds, because handle calls it with no
     * null check.
     */
    private OnLoginSuccessful callback;
    private PreferencesManager prefsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps task alive across recreation, so onActivityCreated can tell
        // a running task from a fresh start.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        email = ((EditText) v.findViewById(R.id.email));
        password = ((EditText) v.findViewById(R.id.password));
        login = (LinearLayout) v.findViewById(R.id.login_layout);
        loading = (LinearLayout) v.findViewById(R.id.loading_layout);
        text = (TextView) v.findViewById(R.id.loading_text);
        v.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInput()) {
                    login(email.getText().toString(), password.getText().toString());
                }
            }
        });
        v.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInput()) {
                    register(email.getText().toString(), password.getText().toString());
                }
            }
        });
        ((CheckBox) v.findViewById(R.id.show_password)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches the password field between plain and masked text.
                password.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.invalidate();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefsManager = new PreferencesManager(getActivity().getApplicationContext());
        // A non-null task means a retained login or registration is still running, so only the
        // progress panel is restored and no second task starts.
        if(task == null) {
            // Stored credentials trigger a login without any input. The stored password may be
            // null if only the email was ever saved.
            if(prefsManager.getUserEmail() != null) {
                login(prefsManager.getUserEmail(), prefsManager.getUserPassword());
            } else {
                displayLogin();
            }
        } else {
            displayLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(task != null) {
            task.cancel(true);
        }
    }

    /**
     * The email is checked first. If it fails, the password is not checked, so the user sees one
     * toast at a time. Passwords need at least 6 characters.
     */
    private boolean checkInput() {
        boolean ret = true;
        if(!email.getText().toString().matches(VALID_EMAIL)) {
            ret = false;
            Toast.makeText(getActivity(), getString(R.string.email_invalid), Toast.LENGTH_LONG).show();
        } else if(password.length() < 6) {
            ret = false;
            Toast.makeText(getActivity(), getString(R.string.password_too_short), Toast.LENGTH_LONG).show();
        }
        return ret;
    }

    private void displayLogin() {
        Log.d(TAG, "displayLogin");
        login.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }

    private void displayLoading() {
        Log.d(TAG, "displayLoading");
        loading.setVisibility(View.VISIBLE);
        login.setVisibility(View.GONE);
        // The message names the kind of task and is filled with the email the task holds, so it
        // must run after task is assigned.
        if(task instanceof RegisterTask) {
            text.setText(String.format(getString(R.string.registering), task.getEmail()));
        } else {
            text.setText(String.format(getString(R.string.logging_in), task.getEmail()));
        }
    }

    private void login(String email, String password) {
        // The application context is cast to AppSyncer, which the tasks take as their first
        // argument. A failed login adds no handling here and is reported through onPostExecute.
        task = new LoginTask(((AppSyncer) getActivity().getApplicationContext()), email, password) {
            @Override
            protected void onPostExecute(AsyncTaskResult<List<AppInfo>> result) {
                handle(result);
            }

            @Override
            protected void onFailedLogin() {

            }
        };
        // Called after task is set because displayLoading reads the task's type and email.
        displayLoading();
        task.execute((Void) null);
    }

    private void register(String email, String password) {
        task = new RegisterTask(((AppSyncer) getActivity().getApplicationContext()), email, password) {
            @Override
            protected void onPostExecute(AsyncTaskResult<List<AppInfo>> result) {
                handle(result);
            }
        };
        displayLoading();
        task.execute((Void) null);
    }

    /**
     * On failure, task is cleared before the form shows, so a later onActivityCreated does not
     * restore the progress panel. On success, the email and password are read from task before it
     * is cleared. The callback runs before the clear.
     */
    private void handle(AsyncTaskResult<List<AppInfo>> result) {
        if(result.hasException()) {
            task = null;
            displayLogin();
            Toast.makeText(getActivity(), result.getException().getMessage(), Toast.LENGTH_LONG).show();
        } else {
            prefsManager.setUserEmail(task.getEmail());
            prefsManager.setUserPassword(task.getPassword());
            callback.onLoginSuccessful();
            task = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.about:
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // Passes false under the extra "EXTRA_ShowGooglePlayLicenses" to AboutActivity.
                intent.putExtra("EXTRA_ShowGooglePlayLicenses", false);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setCallback(OnLoginSuccessful callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the host and called once per successful login or registration.
     */
    public interface OnLoginSuccessful {
        void onLoginSuccessful();
    }
}
