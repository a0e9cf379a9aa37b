/*
 * Runs the game's startup by hand and prints what a player would see. The SDK is initialized,
 * AndroidUpdater.run gets a version and URL from system properties, and the buttons named by other
 * properties are pressed. When an update is offered, the run polls for an outcome and stops if the
 * process was killed. Otherwise the adapter's lifecycle calls and Exit follow, and the quit dialog
 * is answered.
 */
package com.melrerix.snake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;

import com.CALRIDOR.androidupdater.AndroidUpdater;
import com.melrerix.qihooadapter.QihooAdapter;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game's part on a Robolectric device with external storage mounted: the Qihoo 360
 * adapter's calls, the update check, and the buttons the player presses.
 * mvn -q test -Dtest=GameExample -Dversion=2 -Durl=... -Dprompt=更新|退出 -Dquit="keep playing"|quit
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() throws Exception {
		// Sends the log, including each SDK call line, to standard output.
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		QihooAdapter qihoo = new QihooAdapter();
		qihoo.Initialize(game);

		int version = Integer.getInteger("version", 2);
		// The default URL expects a server on port 8000, which this test does not start.
		String url = System.getProperty("url", "http://127.0.0.1:8000/game.apk");
		boolean update = new AndroidUpdater().run(game, version, url);
		System.out.println("AndroidUpdater.run(game, " + version + ", " + url + ") = " + update);
		if (update) {
			AlertDialog prompt = Poll.until(ShadowAlertDialog::getLatestAlertDialog);
			press(prompt, System.getProperty("prompt", "更新"));
			// Each probe returns null until the process is killed, the installer is started or a
			// toast shows, so Poll keeps trying until one of them happens.
			String end = Poll.until(() -> {
				if (ShadowProcess.wasKilled(Process.myPid())) {
					return "the process was killed";
				}
				Intent install = shadowOf(game).getNextStartedActivity();
				if (install != null) {
					return "installer: " + install.getAction() + " " + install.getData() + " " + install.getType()
							+ "; game finishing: " + game.isFinishing();
				}
				String toast = ShadowToast.getTextOfLatestToast();
				return toast == null ? null : "toast: " + toast;
			});
			// The progress dialog is latest only after the update button; after exit the prompt
			// still is, and this summary is skipped.
			if (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) {
				ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
				File apk = new File(Environment.getExternalStorageDirectory(), "download/" + game.getPackageName());
				System.out.println("dialog " + shadowOf(progress).getTitle() + ": " + progress.getProgress() + "/"
						+ progress.getMax() + "KB; " + apk + " holds " + apk.length() + " bytes");
			}
			System.out.println(end);
			// A killed process counts as the game ending, so the exit part is skipped.
			if (ShadowProcess.wasKilled(Process.myPid())) {
				return;
			}
		}

		qihoo.Pause();
		qihoo.Stop();
		qihoo.Restart();
		qihoo.Resume();
		qihoo.Exit();
		Intent quit = shadowOf(game).getNextStartedActivity();
		System.out.println("started " + quit + " with " + quit.getExtras());
		// Exit only records the started intent; building the activity from it is what shows the
		// quit dialog to answer.
		Robolectric.buildActivity(ContainerActivity.class, quit).setup();
		press(ShadowAlertDialog.getLatestAlertDialog(), System.getProperty("quit", "quit"));
		// Runs the work the click posted to the main looper before the finishing state is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("adapter finishing: " + qihoo.isFinishing());
	}

	/** Shows the dialog as the player sees it, then presses the button of that name. */
	private static void press(AlertDialog dialog, String name) {
		System.out.println("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		// Prints the positive and then the negative button, and presses the first whose text
		// matches; no match fails the run.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			Button button = dialog.getButton(which);
			System.out.println("  [" + button.getText() + "]");
			if (button.getText().toString().equals(name)) {
				System.out.println("pressed " + name);
				button.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + name);
	}
}
