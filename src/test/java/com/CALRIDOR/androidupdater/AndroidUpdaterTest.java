/*
 * Tests AndroidUpdater.run against a local HTTP server started for each test. When run returns
 * true, an update prompt appears; its buttons either kill the process or start a download under a
 * progress dialog, which ends in the installer, a toast or a killed process. The updater acts on
 * threads of its own, so every outcome is awaited with Poll.until rather than read at once.
 */
package com.CALRIDOR.androidupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;

import com.melrerix.snake.Poll;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdaterTest {
	/**
	 * One body served by both paths; it is refilled in setUp, and the download test compares the
	 * saved file with it byte for byte.
	 */
	private static final byte[] APK = new byte[5000];
	/**
	 * Holds the slow path's handler after its first 1024 bytes; tearDown counts it down too, so no
	 * handler is left blocked when the server stops.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);
	private HttpServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(APK, (byte) 7);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Port 0 lets the system pick a free port, which url() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.createContext("/slow.apk", exchange -> {
			// The header announces all 5000 bytes before any body is sent, so the download can
			// learn its full size while the rest is held back.
			exchange.sendResponseHeaders(200, APK.length);
			OutputStream body = exchange.getResponseBody();
			body.write(APK, 0, 1024);
			body.flush();
			try {
				rest.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			body.write(APK, 1024, APK.length - 1024);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		rest.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static File saved() {
		return new File(Environment.getExternalStorageDirectory(), "download/com.melrerix.snake");
	}

	private AlertDialog prompt(String path) throws Exception {
		// run must return true here, but the dialog appears later on the updater's own thread,
		// hence the poll.
		assertTrue(new AndroidUpdater().run(game, 2, url(path)));
		return Poll.until(ShadowAlertDialog::getLatestAlertDialog);
	}

	private ProgressDialog download(String path) throws Exception {
		prompt(path).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The prompt stays the latest dialog until the progress dialog replaces it, so the
		// instanceof check makes the poll wait for that replacement.
		return Poll.until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				? (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog() : null);
	}

	@Test
	public void onlyANewerServerVersionPromptsAndExitEndsTheProcess() throws Exception {
		// Versions 1 and 0 make run return false and leave no dialog at all.
		assertFalse(new AndroidUpdater().run(game, 1, url("/game.apk")));
		assertFalse(new AndroidUpdater().run(game, 0, url("/game.apk")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AlertDialog prompt = prompt("/game.apk");
		assertEquals("游戏更新", shadowOf(prompt).getTitle());
		// With no network set up, the message carries the line warning that the device is not on
		// Wifi.
		assertEquals("检测到新版本，立即更新吗？\n注意：当前不在Wifi网络中", shadowOf(prompt).getMessage());
		assertFalse(shadowOf(prompt).isCancelable());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Poll.until(() -> ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void onWifiThePromptHasNoWarning() throws Exception {
		ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Making Wifi the active network drops the warning line from the message.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AlertDialog prompt = prompt("/game.apk");
		assertEquals("检测到新版本，立即更新吗？", shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Poll.until(() -> ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void updateDownloadsTheFileThenOpensTheInstaller() throws Exception {
		ProgressDialog progress = download("/game.apk");
		Intent install = Poll.until(() -> shadowOf(game).getNextStartedActivity());
		Poll.until(game::isFinishing);

		assertEquals("正在更新", shadowOf(progress).getTitle());
		// Both are 4 for the 5000-byte body, matching sizes counted in whole kilobytes as
		// GameExample prints them: 5000 / 1024 truncates to 4.
		assertEquals(4, progress.getMax());
		assertEquals(4, progress.getProgress());
		File apk = saved();
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk, install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelStopsTheDownloadAndEndsTheProcess() throws Exception {
		ProgressDialog progress = download("/slow.apk");
		// A max of 4 shows the download has read the length header, while the slow handler still
		// holds back everything past the first 1 KB.
		Poll.until(() -> progress.getMax() == 4);
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Poll.until(() -> ShadowProcess.wasKilled(Process.myPid()));
		// Releasing the handler lets the server side finish; each downloadApkThread is then given
		// up to ten seconds to stop, so the file length read below is final.
		rest.countDown();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getSimpleName().equals("downloadApkThread")) {
				thread.join(10000);
			}
		}
		assertTrue(saved().length() < APK.length);
	}

	@Test
	public void aFailedDownloadShowsTheErrorAsAToast() throws Exception {
		// No context serves this path, so the server answers with an error status, and the toast's
		// text is the URL.
		download("/missing.apk");
		assertEquals(url("/missing.apk"), Poll.until(ShadowToast::getTextOfLatestToast));
	}
}
