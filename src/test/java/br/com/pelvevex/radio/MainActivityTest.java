package br.com.pelvevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceController<RadioService> service;
    private ActivityController<MainActivity> activity;

    @Before public void start() {
        service = Device.bindRadioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void stop() {
        // The activity goes before the service it is bound to.
        activity.pause().stop().destroy();
        service.destroy();
    }

    /**
     * Depth-first over the view tree, parent before children; buttons count because they are
     * TextViews. The same list is filled and returned, so callers can pass a new one inline.
     */
    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static TextView find(MainActivity activity, String text) {
        // The first view in tree order whose whole text equals the argument; an AssertionError
        // makes a missing view fail the test like an assert.
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no view shows " + text);
    }

    @Test public void opensThePlayerScreenAndConnectsToTheService() throws Exception {
        MainActivity screen = activity.get();
        find(screen, "Nostalgia FM");
        find(screen, "TOCANDO AGORA");
        find(screen, "TOCOU ANTES");
        find(screen, "Timer desligado");
        assertNotNull(BitmapFactory.decodeStream(screen.getAssets().open("logo.png")));
        // The play button is checked only after two seconds of idling, once the activity has had
        // time to connect to the service.
        Device.idle(2000);
        Button play = (Button) find(screen, "▶  Ouvir ao vivo");
        assertTrue(play.isEnabled());
        find(screen, "Sua trilha sonora está aqui.");
    }

    @Test public void linksOpenInABrowserOrToastWithoutOne() {
        MainActivity screen = activity.get();
        find(screen, screen.getString(R.string.support_button)).performClick();
        Intent support = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://support.example/radio", support.getDataString());
        // From here Robolectric fails startActivity when nothing resolves the intent, so the
        // second link takes the path that shows a toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        find(screen, "Visitar radio.example ↗").performClick();
        assertEquals(screen.getString(R.string.browser_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test public void exitStopsTheRadioAndBackAsksFirst() {
        MainActivity screen = activity.get();
        Device.idle(1000);
        // Back is sent as a down and up pair, as a key press would be.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
        assertEquals("Continuar ouvindo", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button keeps the app: the dialog closes and the activity does not finish.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle(100);
        assertFalse(dialog.isShowing() || screen.isFinishing());

        // A pending timer and a playing player give Exit something to clear.
        RadioService.deadline = SystemClock.elapsedRealtime() + 60_000;
        Player player = service.get().onGetSession(null).getPlayer();
        player.play();
        find(screen, "Sair").performClick();
        Device.idle(1000);
        // Exit clears the deadline, stops the player, leaves the foreground, stops the service and
        // finishes the activity.
        assertEquals(0, RadioService.deadline);
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(RadioService.class.getName(), shadowOf(screen.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
