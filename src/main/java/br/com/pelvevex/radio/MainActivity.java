/*
 * Builds the player screen in code and drives the RadioService media session through a
 * MediaController. onStart connects to the session asynchronously, and onStop releases that
 * connection. The play button, sleep-timer buttons and exit flow send transport calls or custom
 * session commands through the controller. update() redraws the track text, status, button label,
 * tape animation and countdown from the controller and from static fields read on RadioService. It
 * runs on every player event and on a 500 ms repeating refresh; that refresh and every future
 * callback are posted to the main-thread handler, so views are only touched on the main thread.
 */
package br.com.pelvevex.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.util.Locale;

public class MainActivity extends Activity {
    private final int BG = Color.rgb(24, 23, 21);
    private final int CREAM = Color.rgb(246, 232, 207);
    private final int AMBER = Color.rgb(231, 176, 111);
    private final int MUTED = Color.rgb(166, 158, 143);
    /**
     * Set only once the pending connection completes and still matches connection; onStop and
     * finishExit null both fields together.
     */
    private MediaController controller;
    private ListenableFuture<MediaController> connection;
    /**
     * Carries the refresh loop, the future callbacks and the exit fallback.
     * removeCallbacksAndMessages(null) in onStop and finishExit cancels all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView currentTrack, previousTrack, status, countdown;
    private Button play;
    private Tape tape;
    private static final String SUPPORT_URL = "https://support.example/radio";
    private AlertDialog exitDialog;
    private Runnable unregisterBack;
    /**
     * Latches once exitRadio starts, so repeated taps, back presses and the two completion paths
     * cannot start the exit twice.
     */
    private boolean exiting = false;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 7 dp at density 2.625 is 18.375, plus
     * .5 is 18.875, truncated to 18.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable panel(int color, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
    private TextView label(String text, int sp, int color) { TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(7), 0, dp(7)); return t; }
    private Button button(String text) { Button b = new Button(this); b.setText(text); b.setTextColor(CREAM); b.setTextSize(14); b.setAllCaps(false); b.setMinHeight(dp(50)); b.setBackground(panel(0xFF36312B, 16)); return b; }
    private void gap(LinearLayout layout, int dp) { layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 33+ back gestures reach confirmExit through an OnBackInvokedCallback. The
        // returned Runnable is kept so onDestroy can unregister it; older versions arrive through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) unregisterBack = ModernBack.register(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24), dp(16), dp(24), dp(24));
        scroll.addView(content); setContentView(scroll);
        // On API 30+ the system bar insets are added to the base padding whenever insets change,
        // so content clears the status and navigation bars. The insets are returned unconsumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) content.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets s = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(dp(24), dp(16) + s.top, dp(24), dp(24) + s.bottom);
            return insets;
        });

        content.addView(label("UMA VIAGEM NO TEMPO", 11, AMBER));
        TextView title = label("Nostalgia FM", 34, CREAM); title.setTypeface(Typeface.create("serif", Typeface.BOLD)); content.addView(title);
        content.addView(label("Músicas que fazem parte de você.", 14, MUTED)); gap(content, 22);
        // Full width and a fixed 208 dp tall; onDraw scales its 340×208 drawing space to whatever
        // size the view gets.
        tape = new Tape(); content.addView(tape, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(208))); gap(content, 16);
        content.addView(label("70’s   /   80’s   /   90’s", 20, AMBER));
        content.addView(label("TOCANDO AGORA", 12, AMBER)); currentTrack = label("Carregando música…", 21, CREAM); content.addView(currentTrack);
        content.addView(label("TOCOU ANTES", 12, AMBER)); previousTrack = label("Carregando música anterior…", 16, MUTED); content.addView(previousTrack);
        gap(content, 10); status = label("Conectando ao player…", 13, MUTED); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(status);
        // Play stays disabled until update() sees a connected controller.
        gap(content, 10); play = button("▶  Ouvir ao vivo"); play.setTextColor(BG); play.setTextSize(18); play.setBackground(panel(AMBER, 28)); play.setEnabled(false); content.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));
        play.setOnClickListener(v -> {
            if (controller == null) return;
            // Pauses only when playback is intended and error-free. Otherwise, whether paused or
            // in error, it jumps to the live default position, re-prepares and plays, which also
            // serves as the retry after a player error.
            if (controller.getPlayWhenReady() && controller.getPlayerError() == null) controller.pause();
            else { controller.seekToDefaultPosition(); controller.prepare(); controller.play(); }
            // Refreshes the label right away instead of waiting for the next player event or
            // refresh tick.
            update();
        });

        gap(content, 24); LinearLayout timer = new LinearLayout(this); timer.setOrientation(LinearLayout.VERTICAL); timer.setPadding(dp(16), dp(12), dp(16), dp(16)); timer.setBackground(panel(0xFF26231F, 20)); content.addView(timer);
        timer.addView(label("☾  Hora de descansar", 19, CREAM));
        timer.addView(label("A rádio desliga sozinha no tempo escolhido.", 12, MUTED));
        countdown = label("Timer desligado", 22, AMBER); timer.addView(countdown);
        LinearLayout row = new LinearLayout(this); timer.addView(row);
        // Each preset button captures its own minutes value and passes it straight to setTimer.
        for (int minutes : new int[]{15, 30, 60, 90}) { Button b = button(minutes + " min"); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1); p.setMargins(dp(3), dp(6), dp(3), dp(6)); row.addView(b, p); b.setOnClickListener(v -> setTimer(minutes)); }
        Button custom = button("Outro tempo / cancelar"); timer.addView(custom);
        // The chosen item index picks from a parallel value array, so labels and values must stay
        // in the same order. The last item maps to 0, which setTimer sends without the playback
        // check.
        custom.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Desligar a rádio após…").setItems(new String[]{"5 minutos", "120 minutos", "180 minutos", "Cancelar timer"}, (d, i) -> setTimer(new int[]{5, 120, 180, 0}[i])).show());
        gap(content, 18); Button support = button(getString(R.string.support_button)); support.setTextColor(BG); support.setBackground(panel(AMBER, 16)); content.addView(support);
        support.setOnClickListener(v -> openLink(SUPPORT_URL));
        gap(content, 12); Button site = button("Visitar radio.example ↗"); content.addView(site);
        site.setOnClickListener(v -> openLink("https://www.radio.example"));
        gap(content, 12); Button exit = button(getString(R.string.exit_button)); content.addView(exit);
        exit.setOnClickListener(v -> exitRadio());
        content.addView(label("O TEMPO PASSA. A BOA MÚSICA FICA.", 10, MUTED));
    }

    /**
     * Hands the URL to any activity that can view it; when none exists, a long toast is shown
     * instead of the exception propagating.
     */
    private void openLink(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, R.string.browser_unavailable, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Routes to the same confirmation dialog as the API 33+ callback.
     */
    @Override public void onBackPressed() { confirmExit(); }

    /**
     * Isolates the OnBackInvokedCallback calls, which onCreate reaches only on API 33+.
     */
    private static class ModernBack {
        static Runnable register(MainActivity activity) {
            OnBackInvokedCallback callback = activity::confirmExit;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            // Unregisters the exact callback instance that was registered.
            return () -> activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
        }
    }

    private void confirmExit() {
        // Does nothing while an exit is under way, the activity is finishing, or a dialog is
        // already showing, so repeated back presses do not stack dialogs.
        if (exiting || isFinishing() || (exitDialog != null && exitDialog.isShowing())) return;
        exitDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.continue_listening, (d, w) -> d.dismiss())
            .setPositiveButton(R.string.exit_button, (d, w) -> exitRadio())
            .create();
        // Clearing the reference on dismiss lets the next back press build a fresh dialog and
        // keeps onDestroy from dismissing a stale one.
        exitDialog.setOnDismissListener(d -> exitDialog = null);
        exitDialog.show();
    }

    private void exitRadio() {
        if (exiting) return;
        exiting = true;
        RadioService.deadline = 0; // Exit cancels a pending timer.
        // Without a controller there is no playback to stop, so the activity finishes at once.
        if (controller == null) { finishExit(); return; }
        controller.pause();
        controller.stop();
        // finishExit runs when this future completes, whether it succeeds or fails, and the 1500
        // ms post covers a future that never completes. Whichever runs first finishes the
        // activity; the other sees isFinishing and returns.
        controller.sendCustomCommand(new SessionCommand(RadioService.EXIT, Bundle.EMPTY), Bundle.EMPTY)
            .addListener(this::finishExit, handler::post);
        handler.postDelayed(this::finishExit, 1500); // Fallback if the exit command does not complete.
    }

    private void finishExit() {
        // Guards against the second of the two exit paths.
        if (isFinishing()) return;
        // Drops the refresh loop and whichever exit path has not run yet, so update() cannot touch
        // views after finishing.
        handler.removeCallbacksAndMessages(null);
        if (connection != null) MediaController.releaseFuture(connection);
        connection = null;
        controller = null;
        stopService(new Intent(this, RadioService.class));
        finishAndRemoveTask();
    }

    @Override protected void onDestroy() {
        // A dialog that is still showing is dismissed before the activity's window goes away.
        if (exitDialog != null) exitDialog.dismiss();
        if (unregisterBack != null) unregisterBack.run();
        super.onDestroy();
    }

    @Override protected void onStart() {
        super.onStart();
        // A new connection is built on every start, and connection holds the newest pending
        // future.
        ListenableFuture<MediaController> pending = new MediaController.Builder(this,
                new SessionToken(this, new ComponentName(this, RadioService.class))).buildAsync();
        connection = pending;
        pending.addListener(() -> {
            // Ignores a connection that completes after onStop nulled connection, or after a newer
            // onStart replaced it.
            if (connection != pending) return;
            try {
                controller = pending.get();
                // Any batch of player events triggers a full redraw of the screen state.
                controller.addListener(new Player.Listener() { @Override public void onEvents(Player player, Player.Events events) { update(); } });
                update();
            } catch (Exception e) { status.setText("Não foi possível iniciar. Reabra o aplicativo."); }
        }, handler::post);
        // Starts the repeating refresh; onStop removes it together with any other queued
        // callbacks.
        handler.post(refresh);
    }

    @Override protected void onStop() {
        // Stops the refresh loop and pending callbacks before the controller they use is released.
        handler.removeCallbacksAndMessages(null);
        if (connection != null) MediaController.releaseFuture(connection);
        connection = null;
        controller = null;
        super.onStop();
    }

    private void setTimer(int minutes) {
        if (controller == null) return;
        // Positive minutes require playback to be intended. Zero passes through, so the timer can
        // be cleared while paused.
        if (minutes > 0 && !controller.getPlayWhenReady()) { Toast.makeText(this, "Inicie a rádio antes de ativar o timer.", Toast.LENGTH_SHORT).show(); return; }
        Bundle args = new Bundle(); args.putInt("minutes", minutes);
        // The value travels under the "minutes" key. A non-success result code and an exception
        // from get each show their own toast, and both are handled on the main thread.
        ListenableFuture<SessionResult> pending = controller.sendCustomCommand(new SessionCommand(RadioService.TIMER, Bundle.EMPTY), args);
        pending.addListener(() -> {
            // Redraws so the countdown reflects the new deadline as soon as the command succeeds.
            try { if (pending.get().resultCode != SessionResult.RESULT_SUCCESS) Toast.makeText(this, "Não foi possível ajustar o timer.", Toast.LENGTH_SHORT).show(); update(); }
            catch (Exception e) { Toast.makeText(this, "Tente ajustar o timer novamente.", Toast.LENGTH_SHORT).show(); }
        }, handler::post);
    }

    private void update() {
        // Track metadata older than 90 seconds is treated as stale.
        boolean fresh = RadioService.metadataUpdated > 0 && SystemClock.elapsedRealtime() - RadioService.metadataUpdated < 90_000;
        currentTrack.setText(fresh ? RadioService.currentSong : "Nostalgia FM · ao vivo");
        // The previous title is shown only when the metadata is fresh and the title is non-empty.
        previousTrack.setText(fresh && !RadioService.previousSong.isEmpty() ? RadioService.previousSong : "Aguardando informações da transmissão…");
        // Track text updates even before the controller connects; the player-dependent parts wait
        // for it.
        if (controller == null) return;
        play.setEnabled(true);
        // A player in error counts as not intended, so the button offers play, which doubles as a
        // retry.
        boolean intended = controller.getPlayWhenReady() && controller.getPlayerError() == null;
        play.setText(intended ? "Ⅱ  Pausar rádio" : "▶  Ouvir ao vivo");
        if (controller.getPlayerError() != null) status.setText("Sem conexão com a rádio. Toque para tentar novamente.");
        else if (intended && controller.getPlaybackState() == Player.STATE_BUFFERING) status.setText("Sintonizando a Nostalgia FM…");
        else status.setText(controller.isPlaying() ? "● AO VIVO · O melhor do flashback" : "Sua trilha sonora está aqui.");
        // invalidate starts a redraw; while spinning, onDraw keeps scheduling its own frames.
        tape.spinning = controller.isPlaying(); tape.invalidate();
        // deadline is measured on the elapsed-realtime clock; zero or a past deadline clamps to 0
        // and shows the timer as off. Seconds round up: 61001 ms left gives (61001+999)/1000 = 62,
        // shown as 01:02, and 1 ms left shows 00:01.
        long left = Math.max(0, RadioService.deadline - SystemClock.elapsedRealtime());
        if (left == 0) countdown.setText("Timer desligado");
        else { long s = (left + 999) / 1000; countdown.setText(String.format(Locale.getDefault(), "Desliga em %02d:%02d", s / 60, s % 60)); }
    }

    /**
     * Reposts itself every 500 ms, so the countdown and the metadata staleness check advance even
     * without player events. It stops only when the handler's callbacks are removed.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() { update(); handler.postDelayed(this, 500); } };

    /**
     * Draws a cassette in a fixed 340×208 coordinate space scaled to the view, with reels that
     * rotate while spinning is true.
     */
    private class Tape extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Bitmap logo;
        boolean spinning = false;
        /**
         * The logo is decoded once; any failure leaves logo null, and onDraw then skips the image.
         */
        Tape() { super(MainActivity.this); setContentDescription("Fita cassete Nostalgia FM, anos 70, 80 e 90"); try (InputStream in = getAssets().open("logo.png")) { logo = BitmapFactory.decodeStream(in); } catch (Exception ignored) {} }
        private void rect(Canvas canvas, float l, float t, float r, float b, int color, float radius) { paint.setColor(color); canvas.drawRoundRect(l, t, r, b, radius, radius, paint); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The scale is non-uniform, so a wide view stretches the drawing horizontally. The
            // matching restore is at the end of onDraw.
            canvas.save(); canvas.scale(getWidth() / 340f, getHeight() / 208f);
            rect(canvas, 0, 0, 340, 208, 0xFFB68856, 20); rect(canvas, 7, 7, 333, 201, 0xFFD2AB76, 16); rect(canvas, 16, 16, 324, 163, 0xFFF3E5CA, 12);
            paint.setColor(0xFF2C2823); paint.setTypeface(Typeface.create("monospace", Typeface.BOLD)); paint.setTextSize(11); canvas.drawText("SIDE A", 28, 37, paint); canvas.drawText("STEREO", 265, 37, paint);
            // Fits the logo into a 124×57 box keeping its aspect ratio, centred on (170, 53.5).
            // For example, a 400×100 image gives r = min(0.31, 0.57) = 0.31, so it is drawn
            // 124×31.
            if (logo != null) { float r=Math.min(124f/logo.getWidth(), 57f/logo.getHeight()), w=logo.getWidth()*r, h=logo.getHeight()*r; canvas.drawBitmap(logo, null, new RectF(170-w/2,53.5f-h/2,170+w/2,53.5f+h/2), paint); }
            rect(canvas, 29, 91, 311, 149, 0xFF2B2925, 27);
            // Each reel turns by (elapsed ms mod 4000) × 0.09 degrees, sweeping 0 to about 360
            // degrees every 4 seconds, then draws six spokes 60 degrees apart. The inner
            // save/restore keeps one reel's rotation from carrying into the next.
            for(int x:new int[]{76,264}){ paint.setColor(0xFFE4D4B3); canvas.drawCircle(x,120,23,paint); paint.setColor(0xFF36312B); canvas.drawCircle(x,120,15,paint); canvas.save(); canvas.rotate(spinning ? (SystemClock.elapsedRealtime()%4000)*.09f:0,x,120); for(int i=0;i<6;i++){canvas.rotate(60,x,120);rect(canvas,x-3,100,x+3,110,0xFFE4D4B3,1);} canvas.restore(); }
            rect(canvas,120,105,220,135,0xFF8F785A,6); paint.setColor(0xFFD2AB76); paint.setTextSize(11); canvas.drawText("NOSTALGIA",139,124,paint);
            // While spinning, the view schedules another frame in 40 ms, about 25 frames a second.
            // This stops once update() sets spinning to false.
            rect(canvas,91,172,249,202,0xFFAC804E,7); for(float h:new float[]{19,321}){paint.setColor(0xFF6A5136);canvas.drawCircle(h,188,4,paint);} canvas.restore(); if(spinning) postInvalidateDelayed(40);
        }
    }
}
