package com.github.prirodor.bilisound;

import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("bilisound.server", new StubServer(new File("stubs/server/data")).start(0));
    }
    @Test
    public void starts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(3000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("STARTED " + a + " servers=" + com.github.prirodor.bilisound.server.ServerManager.getServers());
    }
}
