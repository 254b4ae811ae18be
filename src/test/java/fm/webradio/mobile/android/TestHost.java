package fm.webradio.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import fm.webradio.mobile.android.service.RadioService;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/**
 * What Android does for the app and Robolectric leaves to the test: the app's signing certificate,
 * the paused main looper run while background threads work, and started-service intents handed to
 * the running RadioService.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Starts the station stand-in, and gives the app the signing certificate that an installed
     * app has (Robolectric's package manager has none).
     */
    public static void startHost() throws IOException {
        // On later calls this returns the server already running on port 8765, so calling it
        // before each test starts the server once per JVM.
        StationServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Without /debug.cer on the test classpath the stream is null, and readAllBytes throws
        // NullPointerException.
        try (InputStream certificate = TestHost.class.getResourceAsStream("/debug.cer")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(certificate.readAllBytes())};
        }
    }

    public static void idleUntil(BooleanSupplier condition) {
        // The limit is wall-clock time, about 20 s, checked between 50 ms idles.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idle(50);
        }
    }

    public static void idle(long millis) {
        // Moves the paused main looper's clock on by millis and runs what falls due. The 20 ms
        // real sleep then gives background threads time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The running RadioService, bound as the activity binds it. */
    public static RadioService radioService() {
        Application app = RuntimeEnvironment.getApplication();
        // An array, because the anonymous connection can only write into the contents of an
        // effectively final variable.
        RadioService[] service = new RadioService[1];
        app.bindService(new Intent(app, RadioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((RadioService.Binder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idleUntil(() -> service[0] != null);
        return service[0];
    }

    /** Hands each intent started for RadioService to it, as Android would. */
    public static void deliverStartedServices(RadioService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Every intent is handed over with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }
}
