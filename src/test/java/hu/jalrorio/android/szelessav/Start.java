/*
 * Runs the launcher activity in Robolectric against StandInServer and prints a text snapshot of
 * each screen whenever it changes, together with every new toast. Each loop pass moves the main
 * looper on by one step, follows any activity the app started, and destroys the previous screen if
 * it is finishing. The output is a sequence of "screen" headers, indented view lines and toast
 * lines, ending when nothing has changed for 100 steps in a row.
 */
package hu.jalrorio.android.szelessav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import example.StandInServer;

/**
 * The app's start (README: mvn -q test -Dtest=Start): the launcher activity run in its host,
 * Robolectric, against the stand-in servers, printing what each screen shows until the app waits
 * for a touch.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		StandInServer.start();
		try {
			Host.phone(Host.APN, TelephonyManager.NETWORK_TYPE_HSDPA);
			ActivityController<? extends Activity> screen = Host.launch();
			print("screen " + screen.get().getClass().getSimpleName());
			String shown = "";
			int toasts = 0;
			// The loop ends after 100 steps in a row with no change, which is 10 s of looper time;
			// any new text or toast resets quiet to 0.
			for (int quiet = 0; quiet < 100; quiet++) {
				Host.step();
				ActivityController<? extends Activity> next = Host.follow();
				if (next != null) {
					// The old screen is torn down only if it is finishing, so a screen that stays
					// open is not destroyed.
					if (screen.get().isFinishing()) screen.pause().stop().destroy();
					screen = next;
					print("screen " + screen.get().getClass().getSimpleName());
					shown = "";
				}
				String now = show(screen.get());
				if (!now.equals(shown)) {
					System.out.print(now);
					shown = now;
					quiet = 0;
				}
				List<Toast> all = shadowOf(Host.app()).getShownToasts();
				// toasts counts the toasts already printed, so each pass prints only the new ones.
				for (; toasts < all.size(); toasts++) {
					print("  toast: " + ReflectionHelpers.getField(shadowOf(all.get(toasts)), "text"));
					quiet = 0;
				}
			}
			print("waiting for a touch on " + screen.get().getClass().getSimpleName());
		} finally {
			StandInServer.stop();
		}
	}

	private static String show(Activity activity) {
		StringBuilder out = new StringBuilder();
		views(activity.getWindow().getDecorView(), out);
		// Only the latest dialog is shown, and only while it is showing; a progress dialog and an
		// alert are printed differently.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof ProgressDialog && dialog.isShowing()) {
			out.append("  progress dialog: ").append(shadowOf((ProgressDialog) dialog).getMessage()).append('\n');
		} else if (dialog instanceof AlertDialog && dialog.isShowing()) {
			out.append("  alert: ").append(shadowOf((AlertDialog) dialog).getMessage()).append(" [Ok]\n");
		}
		return out.toString();
	}

	private static void views(View view, StringBuilder out) {
		// Hidden views and their subtrees are skipped, so only what the user would see is printed.
		if (!view.isShown()) return;
		// Spinner is tested before ViewGroup because a Spinner is also a ViewGroup, and its items
		// are read from the adapter rather than from its child views. The selected item is printed
		// in brackets.
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			out.append("  list:");
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
				out.append(i == spinner.getSelectedItemPosition() ? " [" : " ").append(spinner.getAdapter().getItem(i))
						.append(i == spinner.getSelectedItemPosition() ? "]" : "");
			}
			out.append('\n');
		} else if (view instanceof TextView) {
			out.append("  text: ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
		} else if (view instanceof ImageView && view.getId() != View.NO_ID) {
			out.append("  image: ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static void print(String line) {
		System.out.println(line);
	}
}
