/*
 * Drives TimerActivity and SettimeActivity under Robolectric, checking the program list, the edit
 * and settings modes, the passcode kept in preferences and the dialogs. It also checks the
 * commands sent over Wi-Fi to a TimerDevice, or to a bare socket, that listens on port 8899.
 * Helpers click a view and then idle the main looper, so that work the click posted has run before
 * anything is asserted. settime() takes the activity the app started for a result, and close()
 * feeds that result back through onActivityResult, so the two must be called in that order.
 * Network tests give the shadow WifiManager an SSID so the app's poll finds the timer, then idle
 * the looper in real time until NetThread's answer shows as a dialog.
 */
package com.dorronor.wifitimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.TimerDevice;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {
	/**
	 * Some tests replace this with a freshly set-up TimerActivity, and every helper reads the
	 * field, so they always act on the newest screen.
	 */
	TimerActivity activity;
	/**
	 * Written by settime() and read by close(), which needs its request code to hand the result
	 * back.
	 */
	IntentForResult started;
	/**
	 * Stays null unless connect(int) ran, and stop() closes it so the next test can bind port 8899
	 * again.
	 */
	TimerDevice timer;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(TimerActivity.class);
	}

	@After
	public void stop() throws Exception {
		if (timer != null) timer.close();
	}

	// ---- helpers ----

	void idle() {
		// Runs the tasks already queued on the main looper, such as dialogs and list updates
		// posted by clicks or by NetThread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// ids that the app looks up by name
	int id(String name) {
		// getIdentifier returns 0 when no id has that name, so a misspelt name only fails at the
		// later findViewById.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown yet or the latest one has no dialogtext view;
		// waitForDialog treats null as "keep waiting".
		TextView text = d == null ? null : (TextView) d.findViewById(R.id.dialogtext);
		return text == null ? null : text.getText().toString();
	}

	// types into the latest dialog's field and taps its OK
	void answerDialog(int field, String typed) {
		// The cast assumes the latest dialog is an AlertDialog; the text must be set before OK is
		// clicked so the click handler reads it.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(typed);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// runs the main looper as a phone would while NetThread talks to the timer
	String waitForDialog(String expected) throws InterruptedException {
		// Polls for up to 10 s of wall time, idling every 20 ms. It matches on a prefix because
		// some answers add lines, such as the battery level after "SUCCESS".
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			String text = dialogText();
			if (text != null && text.startsWith(expected)) return text;
		}
		// fail throws, so the return below is never reached.
		fail("no dialog \"" + expected + "\"; last: " + dialogText());
		return null;
	}

	// a timer on this machine, that the app's 2 s poll connects to
	void connect(int battery) throws Exception {
		// The constructor binds port 8899, so a port still in use fails here, and start() runs the
		// accept loop on its own thread.
		timer = new TimerDevice(battery);
		timer.start();
		connect();
	}

	void connect() throws Exception {
		// The SSID set here must appear in the "CONNECTED TO TIMER" dialog that the assertion
		// below checks.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Porch");
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		waitForNetThread(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(waitForDialog("CONNECTED TO TIMER").contains("Porch"));
	}

	// NetThread makes its handler when it starts
	void waitForNetThread(TimerActivity screen) throws Exception {
		// Reads the private handler by reflection and spins without a timeout, so a NetThread that
		// never starts hangs the test.
		Field handler = TimerActivity.NetThread.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		while (handler.get(screen.netThread) == null) Thread.sleep(10);
	}

	// the SettimeActivity that the app started, opened as Android would
	SettimeActivity settime() {
		// Consumes the recorded start; it returns null when the app started nothing, which the
		// ninth-program test relies on.
		started = shadowOf(activity).getNextStartedActivityForResult();
		// Built from the app's own intent, so its extras reach SettimeActivity just as the app
		// sent them.
		return Robolectric.buildActivity(SettimeActivity.class, started.intent).setup().get();
	}

	// taps Save, Cancel or Delete and hands the result back to the app
	void close(SettimeActivity s, int button) {
		s.findViewById(button).performClick();
		// The result is delivered by calling onActivityResult directly, with the request code
		// recorded by settime() and the code and intent that the tapped button set.
		activity.onActivityResult(started.requestCode, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	void tapRow(SettimeActivity s, int sec) {
		// Second rows are found by their id name, e.g. sec 10 looks up "TextView10".
		s.findViewById(s.getResources().getIdentifier("TextView" + sec, "id", s.getPackageName())).performClick();
	}

	/**
	 * hour is on a 24-hour clock, so add(14, 5, 10) shows as "10 sec. @ 2:05pm".
	 */
	void add(int hour, int min, int sec) {
		click(R.id.add_button);
		SettimeActivity s = settime();
		((TimePicker) s.findViewById(R.id.timePicker1)).setHour(hour);
		((TimePicker) s.findViewById(R.id.timePicker1)).setMinute(min);
		tapRow(s, sec);
		close(s, R.id.save_button);
	}

	// ---- the jobs on the phone ----

	@Test
	public void startShowsNoProgramsAndTheButtons() throws Exception {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(TimerActivity.class.getName(), launch.getComponent().getClassName());
		// Only the first and last of the eight program rows are checked to be hidden.
		for (int row : new int[] {R.id.tableRow1, R.id.tableRow8}) assertEquals(View.GONE, visibility(row));
		assertEquals("Test      3 sec.", text(R.id.test_button));
		assertEquals("Add Edit Send Read Battery", text(R.id.add_button) + " " + text(R.id.edit_button) + " "
				+ text(R.id.send_button) + " " + text(R.id.read_button) + " " + text(R.id.battery_button));
		assertEquals(View.GONE, visibility(R.id.relativeLayout3));

		ActivityController<TimerActivity> screen = Robolectric.buildActivity(TimerActivity.class).setup();
		waitForNetThread(screen.get());
		// After destroy, msg is cleared and the clock is advanced 4 s, two poll periods; msg still
		// being null shows that no poll ran after the screen went away.
		screen.destroy();								// the 2 s poll stops with the screen
		screen.get().msg = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(screen.get().msg);
	}

	@Test
	public void addSortsProgramsAndRefusesTheNinth() {
		// Added out of time order, the programs come back sorted by time of day, and a length of
		// 60 shows as "Latch".
		add(14, 5, 10);
		add(18, 30, 60);
		add(6, 30, 0);
		assertEquals("0 sec. @ 6:30am", text(id("textView1")));
		assertEquals("10 sec. @ 2:05pm", text(id("textView2")));
		assertEquals("Latch @ 6:30pm", text(id("textView3")));
		assertEquals(View.GONE, visibility(R.id.tableRow4));

		// Cancel adds nothing, so the fourth row stays hidden.
		click(R.id.add_button);
		close(settime(), R.id.cancel_button);
		assertEquals(View.GONE, visibility(R.id.tableRow4));
		// With no extras, Save still returns result code 1.
		SettimeActivity bare = Robolectric.buildActivity(SettimeActivity.class).setup().get();	// no extras
		bare.findViewById(R.id.save_button).performClick();
		assertEquals(1, shadowOf(bare).getResultCode());

		// Five more make eight programs, which fills tableRow8; hour 0 sorts first and shows as
		// 12:00am.
		for (int hour = 0; hour < 5; hour++) add(hour, 0, 5);
		assertEquals("5 sec. @ 12:00am", text(id("textView1")));
		assertEquals(View.VISIBLE, visibility(R.id.tableRow8));
		// The ninth Add only shows a dialog and starts no SettimeActivity.
		click(R.id.add_button);
		assertEquals("8 PROGRAMS ALLOWED", dialogText());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void editChangesAndDeletesAProgram() {
		add(7, 15, 20);
		add(9, 0, 5);
		// In edit mode the Edit button reads "Done", and tapping a program row opens it in
		// SettimeActivity with Delete shown.
		click(R.id.edit_button);
		assertEquals("Done", text(R.id.edit_button));

		click(R.id.tableRow1);
		SettimeActivity s = settime();
		assertEquals(View.VISIBLE, s.findViewById(R.id.delete_button).getVisibility());
		assertEquals(7, (int) ((TimePicker) s.findViewById(R.id.timePicker1)).getHour());
		((TimePicker) s.findViewById(R.id.timePicker1)).setHour(22);
		// Moving 7:15 to 22:15 re-sorts the list, so the 9:00 program becomes the first row.
		close(s, R.id.save_button);
		assertEquals("5 sec. @ 9:00am", text(id("textView1")));
		assertEquals("20 sec. @ 10:15pm", text(id("textView2")));

		click(R.id.tableRow1);
		// Deleting the first row moves the remaining program up and hides the second row.
		close(settime(), R.id.delete_button);
		assertEquals("20 sec. @ 10:15pm", text(id("textView1")));
		assertEquals(View.GONE, visibility(R.id.tableRow2));
	}

	@Test
	public void testLengthIsSetWithoutTheTimePicker() {
		click(R.id.edit_button);
		// In edit mode the Test button edits the test length, so SettimeActivity hides both its
		// time picker and Delete.
		click(R.id.test_button);
		SettimeActivity s = settime();
		assertEquals(View.INVISIBLE, s.findViewById(R.id.timePicker1).getVisibility());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.delete_button).getVisibility());
		assertEquals("60", ((TextView) s.findViewById(R.id.TextView60)).getText().toString());
		s.findViewById(R.id.TextView60).performClick();
		close(s, R.id.save_button);
		assertEquals("Test      60 sec.", text(R.id.test_button));
	}

	@Test
	public void clearAllEmptiesTheProgram() {
		add(8, 0, 10);
		click(R.id.edit_button);
		click(R.id.test_button);
		SettimeActivity s = settime();
		// A test length of 9 s turns Send into "Clear All", which empties the list, puts the test
		// length back to 3 s and leaves edit mode.
		tapRow(s, 9);
		close(s, R.id.save_button);
		assertEquals("Clear All", text(R.id.send_button));
		click(R.id.send_button);
		assertEquals(View.GONE, visibility(R.id.tableRow1));
		assertEquals("Test      3 sec.", text(R.id.test_button));
		assertEquals("Edit", text(R.id.edit_button));
	}

	@Test
	public void settingsPanelOpensAndCloses() {
		click(R.id.edit_button);
		// In edit mode Read becomes "Settings"; OK closes the panel and also leaves edit mode, so
		// Read is back.
		assertEquals("Settings", text(R.id.read_button));
		click(R.id.read_button);
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayout3));
		click(R.id.ok_button);
		assertEquals(View.GONE, visibility(R.id.relativeLayout3));
		assertEquals("Read", text(R.id.read_button));

		click(R.id.edit_button);
		click(R.id.read_button);
		// The first Back only closes the settings panel, and the second one finishes the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, visibility(R.id.relativeLayout3));
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void passcodeIsKeptAndAShortOneRefused() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		click(R.id.enterpasscode_button);
		// "12" is refused as too short, and nothing is stored, so pc0 still reads as its default
		// 0.
		answerDialog(R.id.editTextEnterPasscode, "12");
		assertEquals("PASSCODE WAS TOO SHORT", dialogText());
		assertEquals(0, prefs.getInt("pc0", 0));

		click(R.id.enterpasscode_button);
		answerDialog(R.id.editTextEnterPasscode, "4709");
		// The four digits are stored one per key, pc0 to pc3, and a new TimerActivity loads them,
		// so passcode[3] is 9.
		assertEquals("4709", "" + prefs.getInt("pc0", -1) + prefs.getInt("pc1", -1) + prefs.getInt("pc2", -1) + prefs.getInt("pc3", -1));
		assertEquals(9, Robolectric.setupActivity(TimerActivity.class).passcode[3]);
	}

	@Test
	public void timerButtonsWithoutATimerSayNoConnection() throws Exception {
		for (int button : new int[] {R.id.send_button, R.id.read_button, R.id.battery_button, R.id.test_button, R.id.skipsleep_button, R.id.setpasscode_button}) {
			// Clearing the shadow's dialogs keeps the previous button's dialog from satisfying the
			// check. No SSID is set, so every timer button gets the same refusal.
			ShadowDialog.reset();
			click(button);
			assertEquals("NO WIFI CONNECTION TO TIMER", dialogText());
		}
	}

	// ---- the jobs that talk to the timer (stubs/TimerDevice) ----

	@Test
	public void sendVerifiesAndReadBringsTheProgramBack() throws Exception {
		// Battery byte 200 reads as 73%, since the TimerDevice comments map 127 to 227 onto 0 to
		// 100%.
		connect(200);
		add(6, 45, 12);
		add(21, 10, 60);
		click(R.id.send_button);
		assertEquals("SUCCESS\n\nPROGRAM TRANSFERRED AND VERIFIED.\n\nBATTERY LEVEL 73%", waitForDialog("SUCCESS"));

		// A new screen connects to the same TimerDevice. Its three local programs must be replaced
		// by the two the timer holds, and the loop waits up to 10 s for row 3 to hide because the
		// read finishes on NetThread.
		activity = Robolectric.setupActivity(TimerActivity.class);
		connect();
		for (int hour = 1; hour < 4; hour++) add(hour, 0, 5);		// the timer's 2 programs replace these 3
		click(R.id.read_button);
		for (long end = System.currentTimeMillis() + 10000; visibility(R.id.tableRow3) != View.GONE && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
		assertEquals("12 sec. @ 6:45am", text(id("textView1")));
		assertEquals("Latch @ 9:10pm", text(id("textView2")));
		assertEquals(View.GONE, visibility(R.id.tableRow3));
	}

	@Test
	public void batteryLevelChargingAndNotAvailable() throws Exception {
		connect(200);
		click(R.id.battery_button);
		assertEquals("BATTERY LEVEL 73%", waitForDialog("BATTERY"));
		timer.close();

		// By the TimerDevice comments, 240 is above the charging threshold and 4 means not
		// available. Each round builds a new screen and a new TimerDevice because the previous one
		// was closed.
		int[] bytes = {240, 4};
		String[] shown = {"BATTERY CHARGING", "BATTERY LEVEL NOT AVAILABLE"};
		for (int x = 0; x < 2; x++) {
			activity = Robolectric.setupActivity(TimerActivity.class);
			connect(bytes[x]);
			click(R.id.battery_button);
			assertEquals(shown[x], waitForDialog("BATTERY"));
			timer.close();
		}
	}

	@Test
	public void testRunShowsTheBattery() throws Exception {
		connect(200);
		click(R.id.test_button);
		assertEquals("TEST RUN IN PROGRESS\n\nBATTERY LEVEL 73%", waitForDialog("TEST RUN"));
	}

	@Test
	public void skipSleepAndRename() throws Exception {
		connect(200);
		click(R.id.edit_button);
		click(R.id.read_button);
		click(R.id.skipsleep_button);
		waitForDialog("TIMER WILL SKIP\nWIFI SLEEP TONIGHT");

		click(R.id.renametimer_button);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editTextWifiChannel)).setText("11");
		answerDialog(R.id.editTextTimerName, "Barn");
		waitForDialog("ATTEMPTING TO SET\nNEW TIMER NAME");
	}

	@Test
	public void timerPasscodeIsSetChangedAndChecked() throws Exception {
		connect(200);
		click(R.id.setpasscode_button);					// none set: asks for a new one
		answerDialog(R.id.editTextNewPasscode, "1234");
		waitForDialog("NEW PASSCODE SET\nIN TIMER");
		idle();
		// A passcode set in the timer is also saved locally, so pc3 holds the last digit, 4.
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pc3", 0));

		click(R.id.setpasscode_button);
		answerDialog(R.id.editTextOldPasscode, "9999");
		// A wrong old passcode is refused on the phone without waiting for the timer, so the
		// dialog is read straight away.
		assertTrue(dialogText().startsWith("The passcode you entered does not match"));

		click(R.id.setpasscode_button);
		answerDialog(R.id.editTextOldPasscode, "1234");
		answerDialog(R.id.editTextNewPasscode, "5678");
		waitForDialog("NEW PASSCODE SET\nIN TIMER");

		click(R.id.enterpasscode_button);
		// The phone now sends 1234 while the timer holds 5678, so the battery request is denied.
		answerDialog(R.id.editTextEnterPasscode, "1234");
		click(R.id.battery_button);
		waitForDialog("INCORRECT PASSCODE");

		click(R.id.setpasscode_button);					// 0000 clears it: any passcode is let in
		answerDialog(R.id.editTextOldPasscode, "5678");
		answerDialog(R.id.editTextNewPasscode, "0000");
		waitForDialog("NEW PASSCODE SET\nIN TIMER");
		click(R.id.enterpasscode_button);
		answerDialog(R.id.editTextEnterPasscode, "1111");
		click(R.id.battery_button);
		waitForDialog("BATTERY LEVEL 73%");
	}

	@Test
	public void aSlowPasscodeAnswerIsWaitedForAndAnUnansweredChangeKeepsTheOldPasscode() throws Exception {
		// A bare socket on 8899 takes the timer's place. Its thread reads until the passcode-read
		// byte 170 (per the TimerDevice comments) or end of stream. It answers passcode 1,2,3,4 a
		// second late, then reads for up to 5 s without replying, so the change times out and the
		// phone's passcode stays all zeros.
		try (ServerSocket slow = new ServerSocket(8899)) {
			new Thread(() -> {
				try (Socket s = slow.accept()) {
					for (int b = 0; b != 170 && b != -1; b = s.getInputStream().read());
					Thread.sleep(1000);
					s.getOutputStream().write(new byte[] {1, 2, 3, 4, 0, 0, 0, 0});
					s.setSoTimeout(5000);
					while (s.getInputStream().read() != -1);	// then answers nothing
				} catch (Exception e) {}
			}).start();
			connect();
			click(R.id.setpasscode_button);
			answerDialog(R.id.editTextOldPasscode, "1234");
			answerDialog(R.id.editTextNewPasscode, "5678");
			waitForDialog("TIMEOUT ERROR WHILE ATTEMPTING");
			assertEquals("[0, 0, 0, 0]", Arrays.toString(activity.passcode));
		}
	}

	@Test
	public void aSilentTimerTimesOut() throws Exception {
		// The socket is bound but never accepts, so the battery request gets no answer and ends in
		// a timeout dialog.
		try (ServerSocket silent = new ServerSocket(8899)) {
			connect();
			click(R.id.battery_button);
			waitForDialog("TIMEOUT ERROR");
		}
	}
}
