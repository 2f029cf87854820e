/*
 * run boots the activity the app's manifest launches and works through the calls one at a time. It
 * hands each call to press or call, then idles the main looper so posted work has run, then calls
 * show. show keeps three pieces of state across calls: how many Unity log lines, which dialog and
 * which notification it has already printed. This way each item is printed once, after the call
 * that caused it.
 */
package com.lanvonor.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays Unity's part and no more. Under Robolectric it launches the app's launcher
 * activity as Android does, then makes each call of -Dcalls the way a Unity script calls
 * AndroidJavaClass.CallStatic: "Name:arg|arg|...", calls split by ";", each argument converted to
 * its parameter's type (byte[] in hex; a Context parameter gets the activity). "press:TEXT" taps
 * the button with that text on the showing dialog. After each call it prints Unity's messages and
 * what the call showed. Not a test: surefire's default pattern leaves it out (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private Activity activity;
	/**
	 * Index into the Unity log list, which only grows, up to which lines are already printed.
	 */
	private int messagesShown = 0;
	private Dialog dialogShown;
	private Notification notificationShown;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class named in the manifest is loaded by reflection and must be an
		// Activity.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume with the launch intent.
		activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("started " + launch);
		// An unset or empty property gives one empty string, which is skipped, as is the empty
		// piece after a trailing ';'.
		for (String call : System.getProperty("calls", "").split(";")) {
			if (call.isEmpty())
				continue;
			System.out.println("> " + call);
			String[] parts = call.split(":", 2);
			// The -1 keeps trailing empty strings, so "AlertMessage:T|M|Yes|" passes "" as the
			// last argument.
			String[] args = parts.length > 1 ? parts[1].split("\\|", -1) : new String[0];
			if (parts[0].equals("press"))
				press(args[0]);
			else
				call(parts[0], args);
			ShadowLooper.idleMainLooper();
			show();
		}
	}

	private void call(String name, String[] args) throws Exception {
		// Overloads are not told apart: the first static match in getMethods' unspecified order is
		// invoked.
		for (Method method : Plugin.class.getMethods()) {
			if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()))
				continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			// i walks the parameters and a walks the arguments. A Context parameter takes no
			// argument, arguments left over are ignored, and too few throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0, a = 0; i < types.length; i++) {
				Class<?> type = types[i];
				if (type == Context.class)
					values[i] = activity;
				else if (type == int.class)
					values[i] = Integer.parseInt(args[a++]);
				else if (type == float.class)
					values[i] = Float.parseFloat(args[a++]);
				else if (type == boolean.class)
					values[i] = Boolean.parseBoolean(args[a++]);
				else if (type == byte[].class)
					values[i] = HexFormat.of().parseHex(args[a++]);
				else
					values[i] = args[a++];
			}
			// The receiver is null because the method is static. An exception the method throws
			// comes out wrapped in InvocationTargetException and ends run.
			method.invoke(null, values);
			return;
		}
		throw new IllegalArgumentException("Plugin has no static method " + name);
	}

	private static Button[] buttons(Dialog dialog) {
		// The cast also covers DatePickerDialog, which extends AlertDialog.
		AlertDialog alert = (AlertDialog) dialog;
		return new Button[] { alert.getButton(AlertDialog.BUTTON_POSITIVE),
				alert.getButton(AlertDialog.BUTTON_NEGATIVE), alert.getButton(AlertDialog.BUTTON_NEUTRAL) };
	}

	private void press(String text) {
		for (Button button : buttons(ShadowDialog.getLatestDialog())) {
			// getButton can return null, and isShown skips hidden buttons. contentEquals compares
			// the text with the button's CharSequence.
			if (button != null && button.isShown() && text.contentEquals(button.getText())) {
				button.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("The showing dialog has no button " + text);
	}

	private void show() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; messagesShown < messages.size(); messagesShown++)
			System.out.println("Unity: " + messages.get(messagesShown).msg);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Comparing with dialogShown keeps the same dialog from being printed again after every
		// later call.
		if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
			dialogShown = dialog;
			StringBuilder line = new StringBuilder("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
					+ " / " + shadowOf((AlertDialog) dialog).getMessage() + " /");
			for (Button button : buttons(dialog))
				if (button != null && button.isShown())
					line.append(" [").append(button.getText()).append(']');
			System.out.println(line);
		}
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Only a notification object different from the last one printed is printed.
			if (n != notificationShown) {
				notificationShown = n;
				System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / sound " + n.sound);
			}
		}
		// Drains every started intent. The inner loop follows EXTRA_INTENT, so a chooser prints
		// first and then the intent it wraps.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;)
			for (; intent != null; intent = intent.getParcelableExtra(Intent.EXTRA_INTENT))
				System.out.println("activity: " + intent + " " + intent.getExtras());
	}
}
