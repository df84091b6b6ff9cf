/*
 * Checks which controllers may use RadioService's session: any controller can play and pause, but
 * the TIMER and EXIT commands are offered only to the app's own package. The helpers await and
 * connect also serve LiveRadioTest, which sends the timer command through its own controller.
 */
package br.com.pelvevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private ServiceController<RadioService> service;

    @Before public void start() { service = Device.bindRadioService(); }

    @After public void stop() { service.destroy(); }

    static <T> T await(ListenableFuture<T> future) throws Exception {
        // Polls at most 100 times 50 ms, 5 s of the looper's clock, running the main looper so
        // media3's posted callbacks can complete the future; get() then returns, throws the
        // future's failure, or blocks if it never finished.
        for (int i = 0; i < 100 && !future.isDone(); i++) Device.idle(50);
        return future.get();
    }

    static MediaController connect(Context context) throws Exception {
        // The token names RadioService in this app; the given context decides which package the
        // controller shows to the session.
        return await(new MediaController.Builder(context,
                new SessionToken(context, new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class))).buildAsync());
    }

    @Test public void anyControllerPlaysButOnlyTheAppGetsItsCommands() throws Exception {
        Player player = service.get().onGetSession(null).getPlayer();
        Context app = RuntimeEnvironment.getApplication();
        // Reports another package name, so the session sees this controller as some other app.
        Context other = new ContextWrapper(app) { @Override public String getPackageName() { return "com.example.other"; } };
        MediaController own = connect(app), stranger = connect(other);
        stranger.play();
        Device.idle(200);
        // A stranger's play and pause reach the player.
        assertTrue(player.getPlayWhenReady());
        stranger.pause();
        Device.idle(200);
        assertFalse(player.getPlayWhenReady());

        SessionCommand timer = new SessionCommand(RadioService.TIMER, Bundle.EMPTY);
        SessionCommand exit = new SessionCommand(RadioService.EXIT, Bundle.EMPTY);
        assertTrue(own.getAvailableSessionCommands().contains(timer));
        assertTrue(own.getAvailableSessionCommands().contains(exit));
        assertFalse(stranger.getAvailableSessionCommands().contains(timer));
        assertFalse(stranger.getAvailableSessionCommands().contains(exit));
        // media3 refuses a command that onConnect did not offer before the callback sees it.
        Bundle fiveMinutes = new Bundle();
        fiveMinutes.putInt("minutes", 5);
        assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED, await(stranger.sendCustomCommand(timer, fiveMinutes)).resultCode);
        assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED, await(stranger.sendCustomCommand(exit, Bundle.EMPTY)).resultCode);
        // The refused commands left no timer and did not stop the service.
        assertEquals(0, RadioService.deadline);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The session's activity intent opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(own.getSessionActivity()).getSavedIntent().getComponent().getClassName());
        own.release();
        stranger.release();
    }
}
