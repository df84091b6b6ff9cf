package br.com.pelvevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceController<RadioService> service;
    private ActivityController<MainActivity> activity;

    @Before public void start() {
        service = Device.bindRadioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void stop() {
        activity.pause().stop().destroy();
        service.destroy();
    }

    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static TextView find(MainActivity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no view shows " + text);
    }

    @Test public void opensThePlayerScreenAndConnectsToTheService() {
        MainActivity screen = activity.get();
        find(screen, "Nostalgia FM");
        find(screen, "Timer desligado");
        Device.idle(2000);
        Button play = (Button) find(screen, "▶  Ouvir ao vivo");
        assertTrue(play.isEnabled());
        find(screen, "Sua trilha sonora está aqui.");
    }
}
