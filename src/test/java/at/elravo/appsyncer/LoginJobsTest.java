/*
 * Checks the login screen end to end against the in-memory backend: validation before any request,
 * registration, login, automatic login with stored credentials, the failure toasts, the password
 * toggle and the about screen. assertLoginForm is the common end state of each failure: the toast
 * names the reason, and the form, not the list, is shown.
 */
package at.elravo.appsyncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import at.elravo.activities.AboutActivity;
import at.elravo.appsyncer.data.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTest {

	private void assertLoginForm(int toast) {
		assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
		// list() is null because the login fragment has replaced the list fragment and its view.
		assertNull(list());
	}

	@Test
	public void registerStoresTheCredentialsAndShowsTheList() {
		start();
		submit("new@example.com", "secret1", R.id.register);
		PreferencesManager prefs = new PreferencesManager(app);
		assertEquals("new@example.com", prefs.getUserEmail());
		assertEquals("secret1", prefs.getUserPassword());
		// Registration also makes an empty app list on the server, which is why the server view
		// shows its empty text.
		assertNotNull(backend.apps("new@example.com"));
		assertTrue(list().isShown());
		assertTrue(shows(app.getString(R.string.server_empty)));

		// With the stored credentials cleared, the next start shows the form again, so the same
		// address can be registered a second time, which the backend refuses.
		prefs.clear();
		start();
		submit("new@example.com", "secret2", R.id.register);
		assertLoginForm(R.string.register_failed);
	}

	@Test
	public void loginStoresTheManagedAppsAndAWrongPasswordIsRefused() {
		loginManaging("user@example.com", "com.example.a:A");
		new PreferencesManager(app).clear();
		// Forgets the apps loaded by the first login, so the checks below pass only if the second
		// login loads them again.
		app.setManagedApps(null);
		start();
		submit("user@example.com", "wrong12", R.id.login);
		assertLoginForm(R.string.login_failed);

		submit("user@example.com", "secret1", R.id.login);
		assertTrue(list().isShown());
		assertEquals("com.example.a", app.getManagedApps().get(0).getPackageName());
		assertEquals(1, app.getManagedApps().size());
	}

	@Test
	public void badInputIsRefusedBeforeAnyRequest() {
		start();
		submit("not-an-email", "secret1", R.id.login);
		assertLoginForm(R.string.email_invalid);
		submit("short@example.com", "12345", R.id.register);
		assertLoginForm(R.string.password_too_short);
		// Null means no account was ever created, so the short password stopped the registration
		// before any request.
		assertNull(backend.apps("short@example.com"));
	}

	@Test
	public void aStartWithStoredCredentialsLogsInByItself() {
		loginManaging("stay@example.com");
		assertNull(activity.findViewById(R.id.login_layout));
		assertTrue(list().isShown());
	}

	@Test
	public void withoutTheBackendALoginEndsInNoConnection() {
		// With the server stopped the connection fails, and the app reports this as no connection
		// rather than as a failed login.
		backend.stop();
		start();
		submit("user@example.com", "secret1", R.id.login);
		assertLoginForm(R.string.no_connection);
	}

	@Test
	public void showPasswordSwitchesBetweenHiddenAndPlain() {
		start();
		EditText password = (EditText) activity.findViewById(R.id.password);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		activity.findViewById(R.id.show_password).performClick();
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
		activity.findViewById(R.id.show_password).performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		start();
		shadowOf(activity).clickMenuItem(R.id.about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The text joins the label and the versionName of the test build.
		assertNotNull(find(about.getWindow().getDecorView(), "AppSyncer 1.0"));
	}
}
