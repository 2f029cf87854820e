/*
 * Robolectric tests that drive Plugin's static entry points against an OverrideActivity and read
 * the effects back. Unity messages are read from log lines the stub UnityPlayer writes under the
 * tag "Unity". Started intents and dialogs come from shadows, alerts from the shadow
 * NotificationManager, and HTTP calls from a local HttpServer. setUp resets the Plugin singleton's
 * throttle times and fish-on flag, turns GoPro off and registers device "rod", so each test starts
 * from the same state. Sensor readings go in as 20-byte packets that carry nine signed big-endian
 * 16-bit samples.
 */
package com.lanvonor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * Expected notification titles for the two kinds of alert.
	 */
	private static final String FISH_ON = "My Bite Buddy: Fish On!";
	private static final String BITE = "My Bite Buddy: Fish Bite";
	/**
	 * The largest positive 16-bit sample; one packet of it raises fish on in the tests below.
	 */
	private static final int STRONG = 0x7fff;
	private static final int MODERATE = 1600; // 0.3 of the full scale at sensitivity 1

	private OverrideActivity activity;
	private HttpServer server;
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Saved so tearDown can put back the property that the GoPro test overwrites.
	 */
	private final String goProAddress = System.getProperty("gopro.address");

	@Before
	public void setUp() {
		// onCreate runs here, so the stub UnityPlayerActivity makes this activity
		// UnityPlayer.currentActivity.
		activity = Robolectric.setupActivity(OverrideActivity.class);
		Plugin plugin = Plugin.getInstance();
		// Plugin is a singleton shared by all tests, so alert times left by an earlier test could
		// otherwise throttle this test's first alert.
		plugin.fishOnAlertTime = 0;
		plugin.fishBiteAlertTime = 0;
		Plugin.tiggeredFishOn = false;
		// GoPro starts disabled, so only the GoPro test produces camera requests.
		Plugin.ConfigureGoPro("", 0, false);
		// Registers "rod" as enabled with fish-on and bite sounds; settingExistingDeviceReplacesIt
		// shows that a later call for the same name replaces it.
		Plugin.SetAlertMessage("rod", 0.5f, 0.2f, "/sdcard/on.mp3", "/sdcard/bite.mp3", 1f, true);
	}

	@After
	public void tearDown() {
		System.setProperty("gopro.address", goProAddress);
		if (server != null)
			server.stop(0);
	}

	/**
	 * Idles the main looper first so posted work has run. It returns every Unity message logged so
	 * far in the test, not only new ones, each followed by ';'.
	 */
	private String unity() {
		ShadowLooper.idleMainLooper();
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sb.append(item.msg).append(';');
		return sb.toString();
	}

	private String startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records e.g. "DELETE /posts/7 Bearer abc"; the header part is "null" when no
			// Authorization was sent.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization"));
			// 204 with length -1 answers with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Polls for at most 400 × 25 ms = 10 s. On timeout it returns quietly, so the assertion that
	 * follows reports the failure.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
			Thread.sleep(25);
	}

	/** Sends packets whose nine samples all hold the given 16-bit value. */
	private void feed(String name, int sample, int packets) {
		// Bytes 0 and 19 stay zero; bytes 1–18 take the samples high byte first, e.g. 1600 =
		// 0x0640 gives 0x06, 0x40.
		byte[] packet = new byte[20];
		for (int i = 1; i < 19; i += 2) {
			packet[i] = (byte) (sample >> 8);
			packet[i + 1] = (byte) sample;
		}
		for (int p = 0; p < packets; p++)
			Plugin.ProcessBluetoothCharacteristic(activity, name, "uuid", packet);
	}

	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The showing alert, or null; each alert replaces the one before under id 0. */
	private Notification notification() {
		return shadowOf(notifications()).getNotification(0);
	}

	private String alert() {
		Notification n = notification();
		// Null when no alert is showing.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void imagePickerSendsPickedUri() {
		Plugin.ImagePicker();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The cancelled result must send nothing; only the OK result after it reaches Unity.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals("", unity());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/7")));
		assertEquals("NotificationManager.ImagePickerResponse(content://images/7);", unity());
	}

	@Test
	public void postInstagramSendsImageAndText() {
		Plugin.PostInstagram("/sdcard/fish.png", "Caught one");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.instagram.android", share.getPackage());
		assertEquals("image/*", share.getType());
		assertEquals(Uri.parse("file:///sdcard/fish.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Caught one", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void postEmailAttachesImageThroughChooser() {
		Plugin.PostEmail("/sdcard/fish.png", "Caught one");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals(Uri.parse("file:///sdcard/fish.png"), email.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Caught one", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void alertMessageAnswersYesAndNo() {
		Plugin.AlertMessage("Bite Buddy", "Fish on?", "Yes", "No");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bite Buddy", shadowOf(dialog).getTitle());
		assertEquals("Fish on?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clicking the positive button sends true to NotificationManager.AlertResponse.
		assertEquals("NotificationManager.AlertResponse(true);", unity());

		Plugin.AlertMessage("Bite Buddy", "Fish on?", "Yes", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The No label is empty this time. Only one false appears in the combined log, so this
		// negative click sends nothing.
		Plugin.AlertMessage("Bite Buddy", "Fish on?", "Yes", "");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("NotificationManager.AlertResponse(true);NotificationManager.AlertResponse(false);", unity());
	}

	@Test
	public void datePickerOpensOnTodayAndSendsSetDate() {
		Plugin.DatePicker();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Only the day is compared with today.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
		// Month 0 is January; the response "1/5/2024" shows the month sent one-based as
		// month/day/year.
		dialog.updateDate(2024, 0, 5);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("NotificationManager.DatePickerResponse(1/5/2024);", unity());
	}

	@Test
	public void postDeleteSendsTokenAndSwallowsErrors() throws IOException {
		String address = startServer();
		Plugin.PostDelete("Bearer abc", "http://" + address + "/posts/7");
		// The token is sent as the Authorization header of a DELETE.
		assertEquals(List.of("DELETE /posts/7 Bearer abc"), requests);
		// A malformed URL must not throw out of PostDelete.
		Plugin.PostDelete("Bearer abc", "not a url");
		server.stop(0);
		// With the server stopped the request fails without throwing, and the count stays at 1.
		Plugin.PostDelete("Bearer abc", "http://" + address + "/posts/8");
		assertEquals(1, requests.size());
	}

	/** Records each flash mode the camera is given, and its release; can refuse the parameters. */
	@Implements(Camera.class)
	public static class RecordingCamera extends ShadowCamera {
		/**
		 * Appended from the plugin's thread as well as read by the test, hence synchronized.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		static volatile boolean refuse;
		static RecordingCamera refused; // keeps a refused camera from being released by its finalizer

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// The flash mode is recorded before any refusal, so a refused call still appears in
			// calls.
			super.setParameters(parameters);
			calls.add(parameters.getFlashMode());
			if (refuse) {
				refused = this;
				throw new RuntimeException("setParameters failed");
			}
		}

		@Implementation
		protected void release() {
			super.release();
			calls.add("release");
		}
	}

	@Test
	@Config(shadows = RecordingCamera.class)
	public void flashLightBlinksThenReleasesCamera() throws InterruptedException {
		RecordingCamera.calls.clear();
		// FlashLight returns before its work is done, so the test waits for the release. Two
		// blinks give two torch/off pairs and then a release.
		Plugin.FlashLight(2);
		waitFor(() -> RecordingCamera.calls.contains("release"));
		assertEquals(List.of("torch", "off", "torch", "off", "release"), RecordingCamera.calls);
		RecordingCamera.calls.clear();
		// Zero blinks set no flash mode and only release the camera.
		Plugin.FlashLight(0);
		waitFor(() -> RecordingCamera.calls.contains("release"));
		assertEquals(List.of("release"), RecordingCamera.calls);
		RecordingCamera.calls.clear();
		RecordingCamera.refuse = true;
		// The first setParameters throws, and the camera is still released afterwards.
		Plugin.FlashLight(2);
		waitFor(() -> RecordingCamera.calls.contains("release"));
		RecordingCamera.refuse = false;
		assertEquals(List.of("torch", "release"), RecordingCamera.calls);
	}

	@Test
	public void strongMovementRaisesFishOnAndModerateABite() {
		// Three moderate packets raise a bite with the bite sound and high priority.
		feed("rod", MODERATE, 3);
		Notification bite = notification();
		assertEquals(BITE, bite.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Uri.parse("file:///sdcard/bite.mp3"), bite.sound);
		assertEquals(Notification.PRIORITY_HIGH, bite.priority);

		// One strong packet replaces the bite under the same id with a fish-on alert at max
		// priority. Tapping it opens OverrideActivity.
		feed("rod", STRONG, 1);
		Notification fishOn = notification();
		assertEquals(FISH_ON, fishOn.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Uri.parse("file:///sdcard/on.mp3"), fishOn.sound);
		assertEquals(Notification.PRIORITY_MAX, fishOn.priority);
		Intent tap = shadowOf(fishOn.contentIntent).getSavedIntent();
		assertEquals(OverrideActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void goProRecordsAfterFishOnOnlyWhenEnabled() throws Exception {
		// Points the plugin's GoPro requests at the local server.
		System.setProperty("gopro.address", startServer());
		// While GoPro is disabled, a fish on sends no request.
		Plugin.SetGoPro("off", 0, false);
		feed("rod", STRONG, 1);
		Plugin.MovedToForeground();
		Plugin.getInstance().fishOnAlertTime = 0;
		Plugin.SetGoPro("pw", 1, true);
		feed("rod", STRONG, 1);
		waitFor(() -> requests.size() >= 4);
		// Four GET requests in this order, each carrying the password as t and a one-byte p; no
		// Authorization header.
		assertEquals(List.of("GET /bacpac/PW?t=pw&p=%01 null", "GET /camera/CM?t=pw&p=%00 null",
				"GET /bacpac/SH?t=pw&p=%01 null", "GET /bacpac/SH?t=pw&p=%00 null"), requests);
	}

	@Test
	public void fishOnBlocksAlertsUntilForegroundAndTenSecondsThenReportsOnce() {
		feed("rod", STRONG, 1);
		assertEquals(FISH_ON, alert());
		// Cleared so that any later alert can be seen.
		notifications().cancelAll();
		// Even 11 s later no new alert shows while the app has not come to the foreground.
		Plugin.getInstance().fishOnAlertTime -= 11000;
		feed("rod", STRONG, 3);
		assertNull(alert());

		Plugin.MovedToForeground();
		// Two foreground moves report FishOnInBackground for "rod" only once.
		Plugin.MovedToForeground();
		assertEquals("DeviceManager.FishOnInBackground(rod);", unity());
		// After the block is lifted, a fish on 9 s ago still holds back the next one, while 11 s
		// lets it through.
		Plugin.getInstance().fishOnAlertTime = System.currentTimeMillis() - 9000;
		feed("rod", STRONG, 1);
		assertNull(alert());
		Plugin.getInstance().fishOnAlertTime -= 2000;
		feed("rod", STRONG, 1);
		assertEquals(FISH_ON, alert());
	}

	@Test
	public void badPacketsUnknownAndDisabledDevicesRaiseNothing() {
		// Packets of 19 and 21 bytes are ignored; only 20-byte packets count.
		Plugin.ProcessBluetoothCharacteristic(activity, "rod", "uuid", new byte[19]);
		Plugin.ProcessBluetoothCharacteristic(activity, "rod", "uuid", new byte[21]);
		// A device name that was never set raises nothing.
		feed("other", STRONG, 3);
		// Setting "rod" with the last argument false disables it.
		Plugin.SetAlertMessage("rod", 0.5f, 0.2f, "/sdcard/on.mp3", "/sdcard/bite.mp3", 1f, false);
		feed("rod", STRONG, 3);
		assertNull(alert());
	}

	@Test
	public void readingsInDeadBandRaiseNothing() {
		Plugin.SetAlertMessage("rod", 0.08f, 0.05f, "/sdcard/on.mp3", "/sdcard/bite.mp3", 1f, true);
		feed("rod", 530, 20); // 0.099 of the full scale
		assertNull(alert());
		feed("rod", 540, 3); // 0.101
		assertEquals(FISH_ON, alert());
	}

	@Test
	public void samplesAreSignedBigEndian() {
		feed("rod", 0xfffe, 5); // -2, not 65534
		assertNull(alert());
		// 0x8000 is -32768, the largest magnitude, so the sample's size counts whatever its sign.
		feed("rod", 0x8000, 1);
		assertEquals(FISH_ON, alert());
	}

	@Test
	public void biteAtMostEveryFourSecondsAndNotWithinTenOfFishOn() {
		Plugin plugin = Plugin.getInstance();
		feed("rod", MODERATE, 3);
		assertEquals(BITE, alert());
		notifications().cancelAll();
		// A second bite within four seconds of the first is held back.
		feed("rod", MODERATE, 3);
		assertNull(alert());
		plugin.fishBiteAlertTime -= 5000;
		// With the last bite 5 s back, a fish on 9 s ago still blocks the bite; at 11 s the bite
		// shows.
		plugin.fishOnAlertTime = System.currentTimeMillis() - 9000;
		feed("rod", MODERATE, 3);
		assertNull(alert());
		plugin.fishOnAlertTime -= 2000;
		feed("rod", MODERATE, 3);
		assertEquals(BITE, alert());
	}

	@Test
	public void settingExistingDeviceReplacesIt() {
		Plugin.SetAlertMessage("rod", 0.5f, 0.2f, "/sdcard/other.mp3", "/sdcard/bite.mp3", 1f, true);
		feed("rod", STRONG, 1);
		assertEquals(Uri.parse("file:///sdcard/other.mp3"), notification().sound);
	}
}
