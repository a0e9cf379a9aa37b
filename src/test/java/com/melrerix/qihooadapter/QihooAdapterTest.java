/*
 * Tests QihooAdapter against Matrix, which logs each call with the activity it got, so the tests
 * compare the lines under its tag with the calls they expect. Initialize runs in setUp for a fresh
 * game activity, and tests that check later calls clear the log first.
 */
package com.melrerix.qihooadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QihooAdapterTest {
	private Activity game;
	private QihooAdapter adapter;

	@Before
	public void setUp() {
		// Matrix keeps its state in static fields, so the kill flag that the exit test sets is
		// reset before each test.
		Matrix.killAppTag = false;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = new QihooAdapter();
		adapter.Initialize(game);
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void initializeInitsThenStartsTheSdk() {
		assertSame(game, Matrix.activity);
		assertSame(adapter.mSDKCallback, Matrix.callBack);
		assertEquals(List.of("init " + game, "onStart " + game), logs(Matrix.TAG));
	}

	@Test
	public void lifecycleCallsReachTheSdkWithTheGamesActivity() {
		// Drops the init and onStart lines that setUp left.
		ShadowLog.clear();
		adapter.Resume();
		adapter.Restart();
		adapter.Pause();
		adapter.Stop();
		// setup() drives this uninitialized instance through onResume, yet the log below holds one
		// onResume and names the game activity on every line, so only its result, new-intent and
		// destroy hooks reach the SDK, carrying the game's activity.
		ActivityController<QihooAdapter> running = Robolectric.buildActivity(QihooAdapter.class).setup();
		running.get().onActivityResult(1, Activity.RESULT_OK, new Intent());
		running.newIntent(new Intent());
		List<String> seen = new ArrayList<>();
		// A proxy records each lifecycle callback by name, showing that destroying the adapter
		// also ran the platform's own onDestroy.
		running.get().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
				(proxy, method, args) -> { seen.add(method.getName()); return null; }));
		running.destroy();
		assertTrue(seen.contains("onActivityDestroyed")); // Activity.onDestroy ran too
		assertEquals(List.of("onResume " + game, "onRestart " + game, "onPause " + game, "onStop " + game,
				"onActivityResult " + game, "onNewIntent " + game, "destroy " + game), logs(Matrix.TAG));
	}

	@Test
	public void exitOpensTheQuitScreenWhoseAnswerEndsTheGameOrNot() {
		adapter.Exit();
		Intent quit = shadowOf(game).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), quit.getComponent().getClassName());
		assertEquals(2050, quit.getIntExtra("function_code", 0));
		assertFalse(quit.getBooleanExtra("screen_orientation", true));

		// Drops the invokeActivity line that Exit logged.
		ShadowLog.clear();
		// An answer of 0 and text that isn't JSON both leave the game running: no SDK or Unity
		// call, and the adapter isn't finishing.
		ContainerActivity.callback.onFinished("{\"which\": 0}");
		ContainerActivity.callback.onFinished("not json");
		assertEquals(List.of(), logs(Matrix.TAG));
		assertEquals(List.of(), logs("Unity"));
		assertFalse(adapter.isFinishing());

		// An answer of 1 sets the kill flag, destroys the SDK with the game's activity, sends
		// OnExit to Unity with an empty message and finishes the adapter.
		ContainerActivity.callback.onFinished("{\"which\": 1}");
		assertTrue(Matrix.killAppTag);
		assertEquals(List.of("setKillAppTag true", "destroy " + game), logs(Matrix.TAG));
		assertEquals(List.of("AndroidSDKAdapter.OnExit(\"\")"), logs("Unity"));
		assertTrue(adapter.isFinishing());
	}

	@Test
	public void accountSwitchIsLogged() {
		ShadowLog.clear();
		Matrix.callBack.execute(game, 1, "");
		assertEquals(List.of(), logs(QihooAdapter.LOG_TAG));
		// Only 258 logs the account-switch line; 1 logs nothing.
		Matrix.callBack.execute(game, 258, "");
		assertEquals(List.of("调用SDK切换账号功能"), logs(QihooAdapter.LOG_TAG));
	}
}
