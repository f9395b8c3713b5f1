package com.prinotro.apix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedOutputStream;
import java.util.List;

/** The app's jobs, run as a user runs them on the phone, with the HC-06 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void stop() {
		phone.close();
	}

	private void connect() throws Exception {
		phone.act("bt");
		phone.act("wait 0.7");
	}

	private String text(int id) {
		return phone.app.getString(id);
	}

	private String state(int i) {
		return phone.app.getResources().getStringArray(R.array.states)[i];
	}

	private Notification notice() {
		return shadowOf(phone.notifications()).getNotification(1);
	}

	@Test
	public void connect_opensTheLinkAndMainShowsConnected() throws Exception {
		// The system may restore MainActivity straight into a new process.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		phone.act("bt");
		assertTrue(ConnectActivity.Socket.isConnected());
		assertTrue(phone.top() instanceof ConnectActivity);
		phone.act("wait 0.7");
		assertTrue(phone.top() instanceof MainActivity);
		assertEquals(text(R.string.Connected), phone.status());
	}

	@Test
	public void connect_checksBluetoothPairingAndTheLink() throws Exception {
		phone.act("bluetooth off");
		phone.act("bt");
		assertEquals(text(R.string.Encendido), phone.status());
		phone.act("back");
		phone.act("bluetooth on");
		phone.act("pair off");
		phone.act("bt");
		assertEquals(text(R.string.Vinculado), phone.status());
		phone.act("back");
		phone.act("pair on");
		phone.act("reach off");
		phone.act("bt");
		phone.act("wait 1");
		assertEquals(text(R.string.Timeoff), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof ConnectActivity);
		assertEquals(R.drawable.button_bluetooth_off, phone.shows(R.id.bt));
		phone.act("reach on");
		phone.act("bt");
		assertTrue(ConnectActivity.Socket.isConnected());
	}

	@Test
	public void disconnectAndReturn() throws Exception {
		connect();
		phone.act("back");
		assertTrue(phone.top() instanceof ConnectActivity);
		assertTrue(phone.top().findViewById(R.id.go).isShown());
		phone.act("go");
		assertTrue(phone.top() instanceof MainActivity);
		phone.act("back");
		phone.act("bt");
		assertNull(ConnectActivity.Socket);
		assertEquals(View.GONE, phone.top().findViewById(R.id.go).getVisibility());
		assertEquals(R.drawable.button_bluetooth_off, phone.shows(R.id.bt));
	}

	@Test
	public void lamp_switchesOverTheLinkAndNeedsOne() throws Exception {
		connect();
		phone.act("lamp");
		assertEquals("d403#", phone.module.heard.get(phone.module.heard.size() - 1));
		assertTrue(phone.module.lamp);
		assertEquals(R.drawable.button_lamp_on, phone.shows(R.id.butt));
		phone.act("lamp");
		assertFalse(phone.module.lamp);
		assertEquals(R.drawable.button_lamp_off, phone.shows(R.id.butt));
		phone.act("reach off");
		int heard = phone.module.heard.size();
		phone.act("lamp");
		assertEquals(heard, phone.module.heard.size());
		assertEquals(R.drawable.button_lamp_off, phone.shows(R.id.butt));
	}

	@Test
	public void statePoll_showsTheReportedStateAndDropsBadFrames() throws Exception {
		connect();
		phone.act("state d430#");
		phone.act("wait 6");
		assertEquals(state(3), phone.status());
		List<String> heard = phone.module.heard;
		assertEquals(List.of("d400#", "d430#"), heard.subList(heard.size() - 2, heard.size()));
		phone.act("state d12345d440#");
		phone.act("wait 6");
		assertEquals(state(4), phone.status());
		assertEquals("d440#", heard.get(heard.size() - 1));
		// A reply that comes in two reads.
		phone.act("state d4");
		phone.act("wait 6");
		PipedOutputStream rest = shadowOf(ConnectActivity.Socket).getInputStreamFeeder();
		rest.write("20#".getBytes());
		rest.flush();
		phone.act("wait 0");
		assertEquals(state(2), phone.status());
		// The link drops during a poll: the poll still ends when the screen goes.
		phone.act("reach off");
		phone.act("wait 6");
		phone.act("back");
		for (Thread poll : Thread.getAllStackTraces().keySet())
			if (poll instanceof MainActivity.ThreadApix) {
				poll.join(1000);
				assertFalse(poll.isAlive());
			}
	}

	@Test
	public void shutdownWarnings_thirdNoticeTurnsTheLampOff() throws Exception {
		connect();
		phone.act("lamp");
		phone.act("state d420#");
		phone.act("wait 700");
		for (int n = 1; n <= 3; n++) {
			phone.act("wait 700");
			assertEquals("Notificación " + n + "/3", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		assertFalse(phone.module.lamp);
		phone.act("open");
		assertEquals(R.drawable.button_lamp_on, phone.shows(R.id.butt));
		phone.act("wait 6");
		assertEquals(R.drawable.button_lamp_off, phone.shows(R.id.butt));
		assertEquals("d402#", phone.module.heard.get(phone.module.heard.size() - 1));
		phone.act("lamp");
		phone.act("wait 6");
		assertTrue(phone.module.lamp);
		assertEquals(R.drawable.button_lamp_on, phone.shows(R.id.butt));
	}

	@Test
	public void notices_countAgainFromOneWithoutTurningOff() {
		NotificationService service = Robolectric.setupService(NotificationService.class);
		for (int n = 1; n <= 4; n++)
			service.onStartCommand(new Intent(), 0, n);
		assertEquals("Notificación 1/3", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, shadowOf(notice().contentIntent).getSavedIntent().getIntExtra("Apagar", -1));
	}
}
