/*
 * Checks the sync from the menu. Pending additions and removals must reach the backend and the
 * list must show the result, and stored credentials that the backend refuses must be cleared so
 * that the login form returns.
 */
package at.elravo.appsyncer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import at.elravo.appsyncer.data.PreferencesManager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SyncJobTest extends AppTest {

	@Test
	public void syncSendsThePendingChangesAndShowsWhatTheBackendHolds() {
		install("com.example.a", "A", 0);
		install("com.example.b", "B", 0);
		install("com.example.d", "D", 0);
		loginManaging("sync@example.com", "com.example.a:A");
		showView(ON_DEVICE);
		act("B", R.string.add);
		act("D", R.string.add);
		showView(SYNCED);
		// At this point B and D wait to be added and A waits to be removed.
		act("A", R.string.remove);

		shadowOf(activity).clickMenuItem(R.id.sync);
		settle();
		Set<String> held = new HashSet<String>();
		for(JsonNode app : backend.apps("sync@example.com")) {
			held.add(app.get("packageName").asText());
		}
		assertEquals(new HashSet<String>(asList("com.example.b", "com.example.d")), held);
		assertTrue(app.getAppsToAdd().isEmpty());
		assertTrue(app.getAppsToRemove().isEmpty());
		// After the reload, the synced view shows what the backend holds.
		assertEquals(asList("B", "D"), names());
		showView(ON_DEVICE);
		// A is still installed, so once it is removed from the account it appears as an app only
		// on the device.
		assertTrue(names().contains("A"));
	}

	@Test
	public void refusedCredentialsAreClearedAndTheLoginScreenShows() throws IOException {
		loginManaging("gone@example.com");
		// a fresh backend has no account for the stored credentials
		backend.stop();
		startBackend();
		shadowOf(activity).clickMenuItem(R.id.sync);
		settle();
		// onFailedLogin cleared the stored email and posted the return to the login screen, which
		// settle has run.
		assertNull(new PreferencesManager(app).getUserEmail());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
	}
}
