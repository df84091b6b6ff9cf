package br.com.pelvevex.radio;

import static br.com.pelvevex.radio.MainActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs that need the radio's server: the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {
    /**
     * Status text once the stream is live; waitFor compares it whole, so any change to the
     * screen's wording must be made here too.
     */
    private static final String LIVE = "● AO VIVO · O melhor do flashback";
    /**
     * Static so it outlives one test; tests that stop and restart the server reassign it so that
     * start and stopServer act on the running process.
     */
    private static Process server;
    private ServiceController<RadioService> service;
    private ActivityController<MainActivity> activity;
    private MainActivity screen;
    /**
     * Taken straight from the service's session, so tests read the real player state without going
     * through a controller.
     */
    private Player player;

    @Before public void start() throws Exception {
        // Null before the first test; not alive after a test called Device.stopServer, which
        // destroys and waits for the process.
        if (server == null || !server.isAlive()) server = Device.startServer();
        service = Device.bindRadioService();
        player = service.get().onGetSession(null).getPlayer();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        screen = activity.get();
        // A second of the looper's clock lets the activity reach the service before a test clicks
        // anything.
        Device.idle(1000);
    }

    @After public void stop() {
        activity.pause().stop().destroy();
        service.destroy();
    }

    @AfterClass public static void stopServer() throws Exception { Device.stopServer(server); }

    /** Idles until the view shows text, for at most 20 s of the looper's clock. */
    static void waitFor(TextView view, String text) {
        // 400 steps of 50 ms give at most 20 s; the assert after the loop reports the last text
        // seen when it never matched.
        for (int i = 0; i < 400 && !view.getText().toString().equals(text); i++) Device.idle(50);
        assertEquals(text, view.getText().toString());
    }

    @Test public void playsPausesAndRetriesAfterAnError() throws Exception {
        // find throws when no view shows exactly that text, so these lookups also check the
        // screen's starting texts.
        TextView status = find(screen, "Sua trilha sonora está aqui."), play = find(screen, "▶  Ouvir ao vivo");
        play.performClick();
        waitFor(status, "Sintonizando a Nostalgia FM…");
        waitFor(status, LIVE);
        assertEquals("Ⅱ  Pausar rádio", play.getText().toString());
        Device.idle(1000);
        // The extra second lets the service post its foreground notification while playing.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        play.performClick();
        waitFor(status, "Sua trilha sonora está aqui.");
        Device.idle(500);
        assertFalse(player.isPlaying());

        // With the server gone a click must end in the error status; restarting it and clicking
        // again checks that play retries.
        Device.stopServer(server);
        play.performClick();
        waitFor(status, "Sem conexão com a rádio. Toque para tentar novamente.");
        server = Device.startServer();
        play.performClick();
        waitFor(status, LIVE);
    }

    @Test public void showsTheSongsOnAirAndFallsBackWhenTheyGoStale() throws Exception {
        TextView label = find(screen, "TOCANDO AGORA");
        // The current title's view is the sibling right after its label in the same parent.
        TextView current = (TextView) ((ViewGroup) label.getParent()).getChildAt(((ViewGroup) label.getParent()).indexOfChild(label) + 1);
        // Waits at most 20 s for the first metadata update, then 600 ms more for the screen to
        // show it.
        for (int i = 0; i < 400 && RadioService.metadataUpdated == 0; i++) Device.idle(50);
        Device.idle(600);
        List<String> playlist = Files.readAllLines(Path.of("stubs/playlist.txt"));
        int onAir = playlist.indexOf(current.getText().toString());
        assertTrue(onAir >= 0);
        // The previous title is the playlist line before the one on air, wrapping round: on air at
        // 0 in a 5-line list gives (0 + 5 - 1) % 5 = 4, the last line, matching the server's
        // newest-first order.
        find(screen, playlist.get((onAir + playlist.size() - 1) % playlist.size()));
        // The session's media item carries the same title as the screen.
        assertEquals(current.getText().toString(), player.getCurrentMediaItem().mediaMetadata.title.toString());

        // A failed poll keeps the last titles; 90 s without fresh ones brings back the fallbacks.
        Device.stopServer(server);
        Device.idle(20_000);
        assertEquals(playlist.get(onAir), current.getText().toString());
        // 20 s plus 71 s is 91 s since the server stopped.
        Device.idle(71_000);
        assertEquals("Nostalgia FM · ao vivo", current.getText().toString());
        find(screen, "Aguardando informações da transmissão…");
    }

    @Test public void sleepTimerStopsTheRadio() throws Exception {
        TextView play = find(screen, "▶  Ouvir ao vivo"), countdown = find(screen, "Timer desligado");
        find(screen, "15 min").performClick();
        // Before playback the timer is refused with a toast and the deadline stays 0.
        assertEquals("Inicie a rádio antes de ativar o timer.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RadioService.deadline);

        play.performClick();
        waitFor(find(screen, "Sintonizando a Nostalgia FM…"), LIVE);
        find(screen, "15 min").performClick();
        Device.idle(200);
        assertEquals("Desliga em 15:00", countdown.getText().toString());
        // The deadline is on the elapsedRealtime clock, which Robolectric advances with the
        // looper.
        assertTrue(RadioService.deadline > SystemClock.elapsedRealtime());
        // Jumps the looper clock the whole 15 minutes at once so the timer fires; the second after
        // it lets the player settle into idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        Device.idle(1000);
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals("Timer desligado", countdown.getText().toString());
        assertEquals("▶  Ouvir ao vivo", play.getText().toString());

        play.performClick();
        Device.idle(200);
        find(screen, "30 min").performClick();
        Device.idle(200);
        assertTrue(RadioService.deadline > 0);
        find(screen, "Outro tempo / cancelar").performClick();
        // The fourth item is the one that cancels, as the asserts below show by a deadline of 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Device.idle(200);
        assertEquals(0, RadioService.deadline);
        assertEquals("Timer desligado", countdown.getText().toString());

        Bundle tooLong = new Bundle();
        tooLong.putInt("minutes", 181);
        MediaController own = RadioServiceTest.connect(RuntimeEnvironment.getApplication());
        // 181 minutes is refused as a bad value; the minutes ride in the args bundle while the
        // command itself carries an empty one, and the app's own package is the one offered TIMER.
        assertEquals(SessionResult.RESULT_ERROR_BAD_VALUE,
                RadioServiceTest.await(own.sendCustomCommand(new SessionCommand(RadioService.TIMER, Bundle.EMPTY), tooLong)).resultCode);
        own.release();
    }
}
