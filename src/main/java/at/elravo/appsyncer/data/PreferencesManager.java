/*
 * Keeps the signed-in user's email and password in a private SharedPreferences file named after
 * this class. The keys come from string resources, so the constructor needs a Context. Each setter
 * commits synchronously, so the value is on disk before the call returns.
 */
package at.elravo.appsyncer.data;

import android.content.Context;
import android.content.SharedPreferences;

import at.elravo.appsyncer.R;

public class PreferencesManager {
    private SharedPreferences preferences;
    private String emailKey, passwordKey;
    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PreferencesManager.class.getSimpleName(), Context.MODE_PRIVATE);
        emailKey = context.getString(R.string.email_key);
        passwordKey = context.getString(R.string.password);
    }

    public String getUserEmail() {
        return preferences.getString(emailKey, null);
    }

    public void setUserEmail(String email) {
        preferences.edit().putString(emailKey, email).commit();
    }

    public String getUserPassword() {
        return preferences.getString(passwordKey, null);
    }

    public void setUserPassword(String password) {
        preferences.edit().putString(passwordKey, password).commit();
    }

    /**
     * Writes null under both keys. Both getters then return null, and the login screen no longer
     * finds a stored email.
     */
    public void clear() {
        setUserEmail(null);
        setUserPassword(null);
    }
}
