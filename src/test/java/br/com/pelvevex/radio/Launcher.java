package br.com.pelvevex.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine, not a test (the default test run leaves it out). It does the
 * device's part: starts the stand-in radio server unless one is up, creates RadioService when the
 * app binds to it and launches MainActivity. Then it runs the app in real time for -Dseconds,
 * printing the screen's texts when they change and each toast, and performs -Dtaps in order, a few
 * seconds apart: comma-separated visible texts of a button, or of the open dialog's item or button,
 * or "back". At the end it writes a screenshot.
 *   mvn -q test -Dtest=Launcher -Dseconds=60 -Dtaps="Ouvir ao vivo,15 min"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void start() throws Exception {
        Process server = null;
        try (Socket up = new Socket("127.0.0.1", 20034)) {
            System.out.println("Radio server already up");
        } catch (Exception down) {
            server = Device.startServer();
        }
        ServiceController<RadioService> service = Device.bindRadioService();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = activity.get();
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        taps.removeIf(String::isBlank);
        long start = System.currentTimeMillis(), end = start + 1000 * Long.getLong("seconds", 30), last = start, nextTap = start + 4000;
        String shown = "";
        Toast toast = null;
        while (System.currentTimeMillis() < end && !screen.isFinishing()) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String texts = texts(screen);
            if (!texts.equals(shown)) System.out.printf("%5.1f s  %s%n", (now - start) / 1000.0, shown = texts);
            if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null)
                System.out.printf("%5.1f s  toast: %s%n", (now - start) / 1000.0, ShadowToast.getTextOfLatestToast());
            if (!taps.isEmpty() && now >= nextTap) {
                String tap = taps.remove(0).trim();
                System.out.printf("%5.1f s  tap: %s%n", (now - start) / 1000.0, tap);
                tap(screen, tap);
                nextTap = now + 4000;
            }
        }
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        activity.pause().stop().destroy();
        service.destroy();
        if (server != null) Device.stopServer(server);
    }

    /** Current and previous song, status, play button and countdown. */
    static String texts(MainActivity screen) throws Exception {
        StringBuilder texts = new StringBuilder();
        for (String name : new String[]{"currentTrack", "previousTrack", "status", "play", "countdown"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) field.get(screen)).getText());
        }
        return texts.toString();
    }

    static void tap(MainActivity screen, String text) {
        if (text.equals("back")) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ListView items = dialog.getListView();
            for (int i = 0; items != null && i < items.getCount(); i++)
                if (items.getItemAtPosition(i).toString().contains(text)) { shadowOf(dialog).clickOnItem(i); return; }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
                if (dialog.getButton(which).getText().toString().contains(text)) { dialog.getButton(which).performClick(); return; }
        }
        for (TextView view : MainActivityTest.texts(screen.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof Button && view.getText().toString().contains(text)) { view.performClick(); return; }
        System.out.println("  nothing on screen shows " + text);
    }
}
