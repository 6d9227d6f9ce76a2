/*
 * Base class for the app's Robolectric tests. Each test gets a fresh in-memory backend and helpers
 * that drive MainActivity as a user would. Background tasks run on the calling thread, but what
 * they post to the main looper waits, so every helper that clicks ends with settle. Tests start
 * with loginManaging or start, then use showView and act, and check results through names, row and
 * shows.
 */
package at.elravo.appsyncer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.elravo.appsyncer.app.AppSyncer;
import at.elravo.appsyncer.model.AppInfo;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Starts the backend stub where the app's setting points, and the app from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The tabs, by position. */
	protected static final int ON_SERVER = 0, ON_DEVICE = 1, SYNCED = 2;
	protected AppSyncer app;
	protected Backend backend;
	protected MainActivity activity;

	@Before
	public void startBackend() throws IOException {
		// the tasks run on the calling thread; what they post waits for settle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (AppSyncer) RuntimeEnvironment.getApplication();
		// Takes the port from the configured URL, so the app's requests reach this server.
		backend = new Backend(URI.create(app.getBackendUrl()).getPort());
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected void start() {
		// setup takes the activity through create, start and resume before settle runs what it
		// posted.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
	}

	protected void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void submit(String email, String password, int button) {
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(button).performClick();
		settle();
	}

	protected void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Makes an account that manages the given apps ("package:label"), and logs in with it. */
	protected void loginManaging(String email, String... apps) {
		start();
		// Registering stores the credentials, so the second start logs in by itself and loads the
		// apps added to the account in between.
		submit(email, "secret1", R.id.register);
		for(String managed : apps) {
			// For example, "com.example.a:A" gives package com.example.a and label A.
			String[] parts = managed.split(":");
			// Writes the apps straight into the backend's store, with no request from the app.
			backend.apps(email).addObject().put("packageName", parts[0]).put("name", parts[1]);
		}
		start();
	}

	protected void showView(int tab) {
		// Selecting a tab calls MainActivity.onTabSelected, which sets the list's state filter.
		activity.getSupportActionBar().getTabAt(tab).select();
		settle();
	}

	protected ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	/** The names of the apps in the shown view. */
	protected List<String> names() {
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < list().getAdapter().getCount(); ++i) {
			names.add(((AppInfo) list().getAdapter().getItem(i)).getName());
		}
		return names;
	}

	protected View row(String name) {
		// Builds a fresh row with no recycled view, so its click listeners act on the named app.
		// An unknown name gives index -1, and getItem fails on it.
		return list().getAdapter().getView(names().indexOf(name), null, list());
	}

	/** Taps the app's row and the dialog's item with this text. */
	protected void act(String name, int item) {
		row(name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(name, shadowOf(dialog).getTitle());
		// Finds the item by its text rather than its position, so the test does not depend on the
		// order of the dialog's items.
		shadowOf(dialog).clickOnItem(asList(shadowOf(dialog).getItems()).indexOf(app.getString(item)));
		settle();
	}

	/** Whether a view of the activity's window shows this text. */
	protected boolean shows(String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	protected View find(View view, String text) {
		// Hidden views and their children are skipped, so shows reports only text that is actually
		// on screen.
		if(!view.isShown()) {
			return null;
		}
		if(view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
