package com.github.prirodor.bilisound;

import android.os.Looper;

import com.github.prirodor.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real App under Robolectric against the server replacement from stubs/, which starts
 * once and is pointed at through the setting bilisound.server before App starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(new File("stubs/server/data"));
            System.setProperty("bilisound.server", server.start(0));
        }
    }

    /**
     * Runs what the main looper holds until cond holds, for at most timeoutMs.
     */
    protected static boolean waitFor(Condition cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.holds()) return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
