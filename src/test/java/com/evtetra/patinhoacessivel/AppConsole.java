package com.evtetra.patinhoacessivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velritix.basiccore.Run;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import app.sprite.GameEngine;
import app.sprite.GlStandIn;

/**
 * The README's start command (not a test): runs the app under Robolectric, in native graphics mode,
 * from AutoRun. It does the host's part: follows each started activity of the app and goes back to
 * the one below when it finishes, calls the holder callbacks of the SurfaceViews in the activities
 * it shows, as they are added, and as the activities leave, sends the battery broadcast, and takes
 * camera shots as a plain grey frame. It prints the activity, Run's console, a preference screen's
 * rows (and check boxes), the open dialog and the toasts whenever they change, and reads standard
 * input: a line goes into the open dialog's text field, a number picks a list or preference row, a
 * button's text presses it, back and menu press those keys, touch X Y touches the window, battery N
 * sends a battery level, quit ends. While the program's graphics screen is open, the GL10 stand-in
 * (stubs/gl) drives its render view's renderer, a frame a turn.
 */
public class AppConsole {
	static final String EOF = "\u0000eof";

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = AppConsole.CameraStandIn.class)
	public static class Session {
		Activity current;
		ActivityController<? extends Activity> controller;
		/** The activities below the current one, as Android's back stack holds them. */
		final ArrayDeque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
		final GlStandIn gl = new GlStandIn();
		/** The surface views whose surfaces exist: created and not destroyed since. */
		final Set<SurfaceView> created = new HashSet<>();
		int toastsShown;

		@Test
		public void run() throws Exception {
			LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
			Thread reader = new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String l; (l = in.readLine()) != null;) lines.add(l);
				} catch (Exception e) {
					// standard input closed
				}
				lines.add(EOF);
			});
			reader.setDaemon(true);
			reader.start();
			// as on a device with only this app: an Intent that no activity answers throws
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			battery(100);
			show(Robolectric.buildActivity(AutoRun.class));
			String shown = "";
			long clock = System.nanoTime();
			while (true) {
				for (Intent next; (next = shadowOf(current).getNextStartedActivity()) != null;) {
					if (next.getComponent() == null || !next.getComponent().getPackageName().equals(current.getPackageName())) continue;
					ActivityController<? extends Activity> from = controller.pause();
					surfaces(from.get().getWindow().getDecorView(), false);
					show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
					from.stop();
					if (from.get().isFinishing()) from.destroy();
					else below.push(from);
				}
				if (current.isFinishing() && !below.isEmpty()) {
					ActivityController<? extends Activity> top = controller.pause();
					surfaces(current.getWindow().getDecorView(), false);
					controller = below.pop();
					current = controller.restart().resume().get();
					surfaces(current.getWindow().getDecorView(), true);
					top.stop().destroy();
				}
				long now = System.nanoTime();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
				clock = now;
				surfaces(current.getWindow().getDecorView(), true);
				if (graphics()) gl.pump();
				String screen = screen();
				if (!screen.equals(shown)) System.out.print(screen);
				shown = screen;
				List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
				for (; toastsShown < toasts.size(); toastsShown++)
					System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
				if (current.isFinishing() && below.isEmpty()) {
					System.out.println("== the app has finished ==");
					return;
				}
				String line = lines.poll(100, TimeUnit.MILLISECONDS);
				if (line == null) continue;
				if (line.equals(EOF) || line.trim().equals("quit")) return;
				command(line);
			}
		}

		/** Shows a new activity as a window system does: set up, then its surfaces created and sized. */
		void show(ActivityController<? extends Activity> next) {
			controller = next.setup();
			current = controller.get();
			shadowOf(Looper.getMainLooper()).idle();
			surfaces(current.getWindow().getDecorView(), true);
		}

		/**
		 * The holder callbacks of the surface views under v, once each, as they show (created, then
		 * changed with the view's size) or leave (destroyed); the GL10 stand-in drives render views.
		 */
		void surfaces(View v, boolean shown) {
			if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && (shown ? created.add((SurfaceView) v) : created.remove(v))) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
					if (!shown) {
						c.surfaceDestroyed(holder);
						continue;
					}
					c.surfaceCreated(holder);
					c.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
				}
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i), shown);
		}

		/** The sticky battery broadcast of a charging battery at level (of 100), 25.0 degrees, 4200 mV. */
		static void battery(int level) {
			RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_LEVEL, level)
					.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
					.putExtra(BatteryManager.EXTRA_VOLTAGE, 4200));
		}

		/** The dialog on top of the current activity: the last of its dialogs shown that is still showing. */
		Dialog dialog() {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= 0; i--) {
				Context c = shown.get(i).getContext();
				while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
				if (shown.get(i).isShowing() && c == current) return shown.get(i);
			}
			return null;
		}

		boolean graphics() {
			return GameEngine.instance != null && GameEngine.instance.activity == current && GameEngine.instance.renderView != null;
		}

		String screen() {
			StringBuilder sb = new StringBuilder("== ").append(current.getClass().getSimpleName());
			if (current instanceof Run) sb.append(Run.programRunning ? ": program running" : ": program stopped");
			if (graphics()) sb.append(", graphics screen open");
			sb.append(" ==\n");
			if (current instanceof Run && ((Run) current).console != null) sb.append(((Run) current).console.getText());
			ListAdapter rows = current instanceof PreferenceActivity ? ((PreferenceActivity) current).getListView().getAdapter() : null;
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				Object row = rows.getItem(i);
				sb.append(i).append(": ").append(row);
				if (row instanceof CheckBoxPreference) sb.append(((CheckBoxPreference) row).isChecked() ? " [on]" : " [off]");
				sb.append('\n');
			}
			Dialog d = dialog();
			if (d instanceof AlertDialog) {
				AlertDialog a = (AlertDialog) d;
				sb.append("-- dialog --\n");
				if (shadowOf(a).getTitle() != null && shadowOf(a).getTitle().length() > 0) sb.append("title: ").append(shadowOf(a).getTitle()).append('\n');
				if (shadowOf(a).getMessage() != null && shadowOf(a).getMessage().length() > 0) sb.append("message: ").append(shadowOf(a).getMessage()).append('\n');
				ListAdapter items = a.getListView() != null ? a.getListView().getAdapter() : null;
				for (int i = 0; items != null && i < items.getCount(); i++) sb.append(i).append(": ").append(items.getItem(i)).append('\n');
				if (field(a) != null) sb.append("input: (type a line)\n");
				for (int w : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
					Button b = a.getButton(w);
					if (b != null && b.getText().length() > 0) sb.append('[').append(b.getText()).append("] ");
				}
				sb.append('\n');
			}
			return sb.toString();
		}

		/** The text field of dialog d, if it has one. */
		static EditText field(Dialog d) {
			for (View v : d.getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD)) if (v instanceof EditText) return (EditText) v;
			return null;
		}

		void command(String line) {
			String cmd = line.trim();
			Dialog d = dialog();
			if (cmd.equals("back") || cmd.equals("menu")) {
				int code = cmd.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
				for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
					KeyEvent e = new KeyEvent(action, code);
					if (d != null) d.dispatchKeyEvent(e);
					else current.dispatchKeyEvent(e);
				}
				return;
			}
			String[] word = cmd.split("\\s+");
			if (word.length == 3 && word[0].equals("touch") && word[1].matches("\\d+") && word[2].matches("\\d+")) {
				long t = SystemClock.uptimeMillis();
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
					current.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Integer.parseInt(word[1]), Integer.parseInt(word[2]), 0));
				return;
			}
			if (word.length == 2 && word[0].equals("battery") && word[1].matches("\\d+")) {
				battery(Integer.parseInt(word[1]));
				return;
			}
			ListView rows = current instanceof PreferenceActivity ? ((PreferenceActivity) current).getListView() : null;
			if (d == null && rows != null && cmd.matches("\\d+") && Integer.parseInt(cmd) < rows.getCount()) {
				rows.performItemClick(null, Integer.parseInt(cmd), Integer.parseInt(cmd));
				return;
			}
			if (!(d instanceof AlertDialog)) {
				System.out.println("(no dialog is open: type back, menu, touch X Y, battery N, a row number or quit)");
				return;
			}
			AlertDialog a = (AlertDialog) d;
			EditText field = field(a);
			if (field != null) {
				field.setText(line);
				a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return;
			}
			if (a.getListView() != null && cmd.matches("\\d+") && Integer.parseInt(cmd) < a.getListView().getCount()) {
				a.getListView().performItemClick(null, Integer.parseInt(cmd), Integer.parseInt(cmd));
				return;
			}
			for (int w : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
				Button b = a.getButton(w);
				if (b != null && b.getText().toString().equalsIgnoreCase(cmd)) {
					b.performClick();
					return;
				}
			}
			System.out.println("(type a row number, a button's text, back, menu or quit)");
		}
	}

	/** The device camera's part: a shot is a plain grey 640x480 frame, handed on later as JPEG. */
	@Implements(Camera.class)
	public static class CameraStandIn extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.GRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (shutter != null) shutter.onShutter();
				if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
			});
		}
	}
}
