package com.evtetra.patinhoacessivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;

import com.velritix.basiccore.Run;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.sprite.GameEngine;
import app.sprite.GlStandIn;

/**
 * The README's start command (not a test): runs the app under Robolectric from AutoRun, follows
 * the started Intent into Run, prints the console and the open dialog whenever they change, and
 * reads standard input: a line answers the input dialog, a number picks a list row, a button's
 * text presses it, back and menu press those keys, quit ends. While the program's graphics screen
 * is open, the GL10 stand-in (stubs/gl) drives its render view's renderer, a frame a turn.
 */
public class AppConsole {
	static final String EOF = "\u0000eof";

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		Activity current;
		final GlStandIn gl = new GlStandIn();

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
			current = Robolectric.buildActivity(AutoRun.class).setup().get();
			String shown = "";
			long clock = System.nanoTime();
			while (true) {
				Intent next = shadowOf(current).getNextStartedActivity();
				if (next != null && Run.class.getName().equals(next.getComponent().getClassName()))
					current = Robolectric.buildActivity(Run.class, next).setup().get();
				long now = System.nanoTime();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
				clock = now;
				if (graphics()) gl.pump();
				String screen = screen();
				if (!screen.equals(shown)) System.out.print(screen);
				shown = screen;
				if (current.isFinishing()) {
					System.out.println("== the app has finished ==");
					return;
				}
				String line = lines.poll(100, TimeUnit.MILLISECONDS);
				if (line == null) continue;
				if (line.equals(EOF) || line.trim().equals("quit")) return;
				command(line);
			}
		}

		/** The dialog on top: the last shown that is still showing. */
		static Dialog dialog() {
			java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= 0; i--) {
				if (shown.get(i).isShowing()) return shown.get(i);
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
			Dialog d = dialog();
			if (d instanceof AlertDialog) {
				AlertDialog a = (AlertDialog) d;
				sb.append("-- dialog --\n");
				if (shadowOf(a).getTitle() != null && shadowOf(a).getTitle().length() > 0) sb.append("title: ").append(shadowOf(a).getTitle()).append('\n');
				if (shadowOf(a).getMessage() != null && shadowOf(a).getMessage().length() > 0) sb.append("message: ").append(shadowOf(a).getMessage()).append('\n');
				ListAdapter items = a.getListView() != null ? a.getListView().getAdapter() : null;
				for (int i = 0; items != null && i < items.getCount(); i++) sb.append(i).append(": ").append(items.getItem(i)).append('\n');
				if (d == Run.inputDialog) sb.append("input: (type a line)\n");
				for (int w : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
					Button b = a.getButton(w);
					if (b != null && b.getText().length() > 0) sb.append('[').append(b.getText()).append("] ");
				}
				sb.append('\n');
			}
			return sb.toString();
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
			if (!(d instanceof AlertDialog)) {
				System.out.println("(no dialog is open: type back, menu or quit)");
				return;
			}
			AlertDialog a = (AlertDialog) d;
			if (d == Run.inputDialog) {
				Run.inputField.setText(line);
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
}
