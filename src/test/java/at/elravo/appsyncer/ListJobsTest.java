/*
 * Checks the three list views, the per-app dialog and the action mode for checked apps. The device
 * has two user apps and a system app, and the account manages A, which is installed, and C, which
 * is not.
 */
package at.elravo.appsyncer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ListJobsTest extends AppTest {
	@Before
	public void installApps() {
		install("com.example.a", "A", 0);
		install("com.example.b", "B", 0);
		install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
		loginManaging("list@example.com", "com.example.a:A", "com.example.c:C");
	}

	@Test
	public void eachViewShowsItsAppsAndSystemAppsAreLeftOut() {
		assertEquals(asList("C"), names());
		showView(ON_DEVICE);
		// The app under test is installed too and counts as a user app, so the device view holds B
		// and AppSyncer but not System.
		assertTrue(names().containsAll(asList("B", "AppSyncer")));
		assertEquals(2, names().size());
		showView(SYNCED);
		assertEquals(asList("A"), names());
		assertFalse(shows(app.getString(R.string.synced_empty)));
	}

	@Test
	public void aTapActsOnTheAppByItsState() {
		showView(ON_DEVICE);
		// A pending addition counts as synced at once, before any sync with the backend.
		act("B", R.string.add);
		assertFalse(names().contains("B"));
		showView(SYNCED);
		assertEquals(asList("A", "B"), names());
		// removing an app that waits to be added withdraws the addition
		act("B", R.string.remove);
		assertEquals(asList("A"), names());
		assertTrue(app.getAppsToAdd().isEmpty() && app.getAppsToRemove().isEmpty());
		act("A", R.string.launch);
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);

		showView(ON_SERVER);
		act("C", R.string.install);
		// Installing an app that is only on the server opens its market page by package name.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.c", market.getDataString());
		act("C", R.string.remove);
		// Removing C queues its removal and takes it out of the server view, leaving that view
		// empty.
		assertTrue(shows(app.getString(R.string.server_empty)));
		assertEquals("com.example.c", app.getAppsToRemove().get(0).getPackageName());

		showView(ON_DEVICE);
		act("AppSyncer", R.string.launch);
		// The app itself has a launch activity, so launching it starts an intent for its own
		// package.
		assertEquals(app.getPackageName(), shadowOf(activity).getNextStartedActivity().getPackage());
	}

	@Test
	public void theActionModeActsOnTheCheckedApps() {
		showView(ON_DEVICE);
		row("B").performLongClick();
		settle();
		// A long click starts the action mode with nothing checked, even though B was the row
		// pressed.
		assertTrue(shows("0 apps selected"));
		// with none checked the mode just ends
		find(activity.getWindow().getDecorView(), app.getString(R.string.add)).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, row("B").findViewById(R.id.check).getVisibility());

		// Select all checks both apps of the device view; tapping B afterwards unchecks it, which
		// leaves the app itself.
		shadowOf(activity).clickMenuItem(R.id.select_all);
		assertTrue(shows("2 apps selected"));
		row("B").performClick();
		assertTrue(shows("1 app selected"));
		find(activity.getWindow().getDecorView(), app.getString(R.string.add)).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add 1 app?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming adds the checked app, so it leaves this view and joins A in the synced view,
		// and the mode ends with the checkboxes hidden.
		assertEquals(asList("B"), names());
		assertEquals(View.GONE, row("B").findViewById(R.id.check).getVisibility());
		showView(SYNCED);
		assertTrue(names().containsAll(asList("A", "AppSyncer")));
		assertEquals(2, names().size());
	}
}
