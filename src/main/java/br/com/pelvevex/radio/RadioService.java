/*
 * Plays one fixed live audio stream through an ExoPlayer and exposes it to the system through a
 * MediaSession. The session callback adds two custom commands, a sleep timer and an exit, but only
 * for controllers whose package name matches the app's own. On the main-thread handler, a tick
 * runnable checks every 500 ms whether the timer deadline has passed and stops playback. A second
 * loop hands NowPlaying.read() to a worker thread and posts the result back to publish the current
 * song and the item title. Public static volatile fields hold the song and timer state so other
 * code can read it without a reference to the service.
 */
package br.com.pelvevex.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serviço de reprodução da rádio. A sessão MediaSession expõe o controlo
 * de play/stop do sistema.
 */
public class RadioService extends MediaSessionService {

    /**
     * The only media item, set once in onCreate; the metadata poll replaces its metadata but keeps
     * this URI.
     */
    public static final String STREAM = "https://radio-stream.example:20034/;";

    /** Música atual da stream (estado global). */
    public static volatile String currentSong = "";

    /** Música anterior da stream. */
    public static volatile String previousSong = "";

    /** elapsedRealtime() da última atualização de metadados aplicada. Zero até a 1.ª. */
    public static volatile long metadataUpdated = 0L;

    /**
     * Custom action strings. onConnect offers them as session commands, and onCustomCommand
     * matches them against command.customAction.
     */
    public static final String TIMER = "nostalgia.timer";
    public static final String EXIT = "nostalgia.exit";

    /** elapsedRealtime() em que o timer termina; 0 = inativo. */
    public static volatile long deadline = 0L;

    /**
     * Created in onCreate, so they are null before it runs; onDestroy checks for null before
     * releasing them.
     */
    private ExoPlayer player;
    private MediaSession session;

    /** Protege callbacks já enfileirados após onDestroy(). */
    private boolean destroyed = false;

    /**
     * A single thread, so NowPlaying.read() calls never run in parallel; shutdownNow in onDestroy
     * interrupts any read in progress.
     */
    private final ExecutorService metadataWorker =
            Executors.newSingleThreadExecutor();

    /**
     * Runs on the main thread but does the blocking read on the worker, then posts back so the
     * player is only touched from the thread that created it. The next poll is queued in finally,
     * so the 15 s wait starts after each read ends, whether it succeeded or failed. For example, a
     * read that takes 2 s gives about one poll every 17 s.
     */
    private final Runnable pollMetadata = new Runnable() {
        @Override public void run() {
            metadataWorker.execute(() -> {
                try {
                    // Index 0 is used as the current song and index 1 as the previous one. A
                    // thrown exception skips the whole update, leaving the earlier values in
                    // place.
                    final String[] s = NowPlaying.read();
                    handler.post(() -> {
                        // This post can run after onDestroy has released the player, so it must do
                        // nothing once the flag is set.
                        if (destroyed) return;
                        currentSong = s[0];
                        previousSong = s[1];
                        // Uses elapsedRealtime so wall-clock changes don't affect it. The stamp is
                        // refreshed even when the song is unchanged.
                        metadataUpdated =
                                SystemClock.elapsedRealtime();
                        MediaItem item = player.getCurrentMediaItem();
                        if (item != null) {
                            // Swaps only the metadata of the current item: the title becomes the
                            // song and the artist the station name. The session can then show the
                            // song in its media controls.
                            player.replaceMediaItem(
                                    player.getCurrentMediaItemIndex(),
                                    item.buildUpon()
                                            .setMediaMetadata(
                                                    new MediaMetadata
                                                            .Builder()
                                                            .setTitle(currentSong)
                                                            .setArtist(
                                                                    "Nostalgia FM")
                                                            .build())
                                            .build());
                        }
                    });
                } catch (Exception ignored) {
                    // falha mantém o último estado válido
                } finally {
                    // Re-queuing through the handler reads the flag on the same thread that sets
                    // it, so the loop ends cleanly after destruction.
                    handler.post(() -> {
                        if (!destroyed) {
                            handler.postDelayed(pollMetadata, 15000);
                        }
                    });
                }
            });
        }
    };

    /**
     * Uses the main looper, so tick, poll results, the session callbacks and the lifecycle methods
     * all run on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 500 ms for as long as the service lives, so the timer fires up to
     * about half a second late. The deadline is cleared before stopping so the stop happens only
     * once.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (deadline > 0
                    && SystemClock.elapsedRealtime() >= deadline) {
                deadline = 0;
                player.pause();
                player.stop();
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Passing true to setAudioAttributes lets the player manage audio focus itself.
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true);
        // Pauses playback when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // Keeps the CPU and Wi-Fi awake while streaming with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        player.setMediaItem(new MediaItem.Builder()
                .setUri(STREAM)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Nostalgia FM")
                        .setArtist("O melhor dos anos 70, 80 e 90")
                        .build())
                .build());

        // Tapping the session's media controls opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);

        session = new MediaSession.Builder(this, player)
                .setSessionActivity(contentIntent)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public MediaSession.ConnectionResult onConnect(
                            MediaSession session,
                            MediaSession.ControllerInfo controller) {
                        // Other controllers get the default result unchanged; only the app's own
                        // package also receives TIMER and EXIT.
                        MediaSession.ConnectionResult r =
                                MediaSession.Callback.super.onConnect(session, controller);
                        // Só a própria app recebe os comandos personalizados
                        if (!getPackageName().equals(controller.getPackageName())) return r;
                        return new MediaSession.ConnectionResult
                                .AcceptedResultBuilder(session)
                                .setAvailableSessionCommands(r
                                        .availableSessionCommands.buildUpon()
                                        .add(new SessionCommand(TIMER, Bundle.EMPTY))
                                        .add(new SessionCommand(EXIT, Bundle.EMPTY))
                                        .build())
                                .build();
                    }

                    @Override
                    public ListenableFuture<SessionResult> onCustomCommand(
                            MediaSession session,
                            MediaSession.ControllerInfo controller,
                            SessionCommand command, Bundle args) {
                        // The package check is repeated here, so the same action sent by another
                        // package falls through to NOT_SUPPORTED.
                        if (EXIT.equals(command.customAction)
                                && getPackageName().equals(controller.getPackageName())) {
                            // Clears the timer, stops playback, removes the foreground
                            // notification and asks the service to stop, which leads to onDestroy.
                            deadline = 0;
                            player.pause();
                            player.stop();
                            stopForeground(STOP_FOREGROUND_REMOVE);
                            stopSelf();
                            return Futures.immediateFuture(
                                    new SessionResult(SessionResult.RESULT_SUCCESS));
                        }
                        if (TIMER.equals(command.customAction)
                                && getPackageName().equals(controller.getPackageName())) {
                            // A missing key reads as 0, which turns the timer off. Values outside
                            // 0 to 180 are rejected. For example, 45 minutes gives a deadline of
                            // now plus 2,700,000 ms.
                            int minutes = args.getInt("minutes", 0);
                            if (minutes < 0 || minutes > 180) {
                                return Futures.immediateFuture(new SessionResult(
                                        SessionResult.RESULT_ERROR_BAD_VALUE));
                            }
                            // 0 minutos desativa o timer
                            deadline = minutes == 0 ? 0
                                    : SystemClock.elapsedRealtime()
                                    + minutes * 60_000L;
                            return Futures.immediateFuture(
                                    new SessionResult(SessionResult.RESULT_SUCCESS));
                        }
                        return Futures.immediateFuture(new SessionResult(
                                SessionResult.RESULT_ERROR_NOT_SUPPORTED));
                    }
                })
                .build();
        // Both loops start right after onCreate returns and then keep themselves going.
        handler.post(tick);
        handler.post(pollMetadata);
    }

    @Override
    public MediaSession onGetSession(
            MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session; access to the custom commands is filtered in the
        // callback, not here.
        return session;
    }

    @Override
    public void onDestroy() {
        // The flag is set first so callbacks already queued return early. Removing all messages
        // stops tick and any pending poll. The deadline is cleared because static fields outlive
        // this instance.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        metadataWorker.shutdownNow();
        deadline = 0;
        if (session != null) session.release();
        if (player != null) player.release();
        super.onDestroy();
    }
}
