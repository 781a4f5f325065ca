/*
 * Tests two things: the first writes a state file in the EntryGuard format and checks that
 * EntryGuards.update reads it, rewrites it in the Guard format and reads the rewritten file back
 * the same. The second installs a fresh TorClient in the app's TorController, asks for a new
 * identity twice through QueryTask and runs the main looper so both answers reach the list.
 */
package com.cyrolor.orchid.circuits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.directory.DirectoryImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.tellerex.rakkyo.AppTestBase;
import org.tellerex.rakkyo.TorController;



/** The state file's old EntryGuard lines, and the new identity limiter as the app asks for it. */
public class GuardStateTest extends AppTestBase {

	@Test
	public void oldEntryGuardLinesAreMigrated() throws Exception {
		final TorConfigImpl config = new TorConfigImpl();
		config.dataDirectory = Files.createTempDirectory("orchid").toFile();
		final File state = new File(config.dataDirectory, "state");
		// Three guards: relayA and relayB each have an EntryGuardAddedBy line, the
		// EntryGuardUnlistedSince line follows relayB, and noDate has no added line.
		Files.write(state.toPath(), String.join("\n", "EntryGuard relayA 1111111111111111111111111111111111111111 DirCache",
				"EntryGuardAddedBy 1111111111111111111111111111111111111111 0.2.9.10 2016-11-29 19:39:31",
				"EntryGuard relayB 2222222222222222222222222222222222222222 DirCache",
				"EntryGuardAddedBy 2222222222222222222222222222222222222222 0.2.9.10 2016-11-30 10:00:00",
				"EntryGuardUnlistedSince 2016-12-01 00:00:00",
				"EntryGuard noDate 3333333333333333333333333333333333333333 DirCache", "").getBytes());
		final EntryGuards guards = new EntryGuards(new DirectoryImpl(config));
		final TimeZone zone = TimeZone.getDefault();
		// The default zone is switched only around update; sampled_on must still match the file's
		// time exactly.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // the state file's times are UTC
		guards.update();
		TimeZone.setDefault(zone);
		// noDate, with no added line, is not sampled, leaving relayA and relayB.
		assertEquals(2, guards.sampled.size());
		assertEquals("relayA", guards.confirmed.get(0).nickname);
		assertEquals(1, guards.confirmed.get(1).confirmedIndex);
		// The unlisted line applies to relayB, the guard it follows.
		assertFalse(guards.sampled.get(1).listed);
		final String text = new String(Files.readAllBytes(state.toPath()));
		assertTrue(text, text.startsWith("Guard in=default rsa_id=1111111111111111111111111111111111111111 nickname=relayA listed=1 sampled_on=2016-11-29T19:39:31 "));
		assertTrue(text.contains(" sampled_by=0.2.9.10 ") && text.contains(" confirmed_idx=1\n") && !text.contains("EntryGuard"));
		// A second EntryGuards over the rewritten file must keep relayB at confirmed index 1.
		final EntryGuards again = new EntryGuards(new DirectoryImpl(config));
		again.update();
		assertEquals(guards.sampled.get(1).identity, again.confirmed.get(1).identity);
	}

	@Test
	public void secondNewIdentityWithinTenSecondsIsDelayed() throws Exception {
		final TorController controller = TorController.get(app);
		final TorClient client = new TorClient();
		controller.client = client;
		// A status is set by hand on a client that is never started.
		controller.status = new TorController.Status(3, 100, false, 0, 0, null);
		final List<Object> waits = new ArrayList<>();
		try {
			// Both queries run at once and each adds its answer to waits; the answers are posted
			// to the main looper, and idle delivers them.
			new TorController.QueryTask(controller, waits::add, 0).run();
			new TorController.QueryTask(controller, waits::add, 0).run();
			shadowOf(Looper.getMainLooper()).idle();
			// The first new identity waits 0 ms; the second, within ten seconds of it, waits over
			// 9000 ms and leaves an action pending in the limiter.
			assertEquals(0L, waits.get(0));
			assertTrue(waits.toString(), (Long) waits.get(1) > 9000L);
			assertNotNull(client.circuitManager.newIdentityLimiter.pending);
		} finally {
			// Stops circuit building on the client created here, whether or not the asserts
			// passed.
			client.circuitManager.stopBuildingCircuits(false);
		}
	}
}
