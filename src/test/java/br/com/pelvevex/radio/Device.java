package br.com.pelvevex.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the device's part that Robolectric leaves out, for the tests and the start: Android creates
 * RadioService when the app binds to it, and the radio's server is the stand-in in stubs/.
 */
final class Device {
    private Device() {}

    /** Creates RadioService and hands its binder to whoever binds to it; destroy it when done. */
    static ServiceController<RadioService> bindRadioService() {
        // As in a new process, the static fields that outlive a service start over.
        RadioService.currentSong = RadioService.previousSong = "";
        RadioService.metadataUpdated = 0;
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)));
        return service;
    }

    /** Runs the main looper for ms of its clock, in small steps that give the player's threads real time. */
    static void idle(long ms) {
        for (long step = 0; step < ms; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Starts the stand-in radio server from stubs/ and waits until it answers. */
    static Process startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/RadioServer.java").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub/server.log"))).start();
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 20034)) { return server; }
            catch (Exception notYet) { Thread.sleep(100); }
        }
        server.destroy();
        throw new IllegalStateException("the stand-in radio server did not start");
    }

    static void stopServer(Process server) throws InterruptedException {
        server.destroy();
        server.waitFor();
    }
}
