/*
 * Checks two rules that search depends on: which inputs ServerManager.parseAid turns into a video
 * id, and which values RemoteConfig.parseConfig keeps from good, mistyped and non-JSON config.
 * setUp swaps RemoteConfig.instance for a new one and binds this test to the EventBus, so the
 * events the bus delivers collect in a list. tearDown unbinds and puts the app's config back.
 */
package com.github.prirodor.bilisound.server;

import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.ui.activity.BaseActivity;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules search rests on: which input names a video, and which config values the app takes.
 */
public class ServerRulesTest extends AppTestBase {
    /**
     * A format template: %s takes the client_flags array. After Java and JSON unescaping, the
     * trusted host is the regex ^a\.example$.
     */
    private static final String CONFIG = "{\"service_suspended\": false, \"https_fallback\": true,"
            + " \"parser_server\": [\"http://a.example\"], \"trusted_hosts\": [\"^a\\\\.example$\"], \"client_flags\": %s}";
    private RemoteConfig appConfig;
    private final List<Event> events = new ArrayList<>();

    /**
     * Collects every event the bus delivers while bound. The config test expects exactly one,
     * EVENT_CONFIG_UPDATED, from a good parse.
     */
    @BindEventBus
    public void onEvent(Event event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // App's own fetch is done before its config is set aside
        assertTrue(waitFor(() -> !ServerManager.getServers().isEmpty(), 5000));
        // Kept here so tearDown can restore it after the test's own parses.
        appConfig = RemoteConfig.instance;
        RemoteConfig.instance = new RemoteConfig();
        EventBus.bind(this);
    }

    @After
    public void tearDown() {
        EventBus.unbind(this);
        RemoteConfig.instance = appConfig;
    }

    /**
     * Builds one client_flags entry for versions min to max. EXACT (1,1) matching version 1 shows
     * that both ends count.
     */
    private static String flag(String name, int min, int max) {
        return "{\"flag\": \"" + name + "\", \"min_version\": " + min + ", \"max_version\": " + max + "}";
    }

    @Test
    public void parseAidAcceptsNumbersAndVideoLinksOnly() {
        String[] accepted = {"170001", "av170001", "AV170001", "av170001 and more text",
                "http://www.bilibili.com/video/av170001/", "https://m.bilibili.com/video/av170001.html",
                "www.bilibili.com/mobile/video/av170001/index_3.html#page=3", "bilibili.com/video/av170001?t=30",
                "http://www.bilibilijj.com/video/av170001", "http://ibilibili.com/video/av170001", "biliget.com/video/av170001"};
        // Accepted forms are a bare number, an av prefix in either case, or a video link on one of
        // the listed hosts. Text after the id is allowed.
        for (String input : accepted) {
            assertEquals(input, 170001, ServerManager.parseAid(input));
        }
        String[] refused = {null, "", "av", "hello av170001", "http://www.example.com/video/av170001",
                "https://www.bilibili.com/video/BV1xx411c7mD", "-170001", "av99999999999"};
        // Text before the id, another host, a BV id, a minus sign, and 99999999999, which is past
        // the int limit of 2147483647, all give -1.
        for (String input : refused) {
            assertEquals(input, -1, ServerManager.parseAid(input));
        }
        // A DISCONNECT flag covering version 1 switches parsing off: the same av170001 that was
        // accepted above now gives -1.
        RemoteConfig.instance.parseConfig(String.format(CONFIG, "[" + flag("DISCONNECT", 0, 100) + "]"));
        assertEquals(-1, ServerManager.parseAid("av170001"));
    }

    @Test
    public void parseConfigKeepsFlagsOfThisVersionAndOldValuesOnBadConfig() {
        RemoteConfig config = RemoteConfig.instance;
        // this build is version 1
        config.parseConfig(String.format(CONFIG, "[" + flag("EXACT", 1, 1) + "," + flag("OLDER", 0, 0) + ","
                + flag("NEWER", 2, 9) + "," + flag("RANGE", 0, 5) + "," + flag("EXACT", 1, 1) + "]"));
        // OLDER (0 to 0) and NEWER (2 to 9) miss version 1, and the second EXACT is dropped as a
        // repeat, which leaves EXACT and RANGE in their listed order.
        assertArrayEquals(new String[]{"EXACT", "RANGE"}, config.getClientFlags());
        assertTrue(RemoteConfig.hasFlag("RANGE"));
        assertFalse(RemoteConfig.hasFlag("NEWER"));
        assertArrayEquals(new String[]{"http://a.example"}, config.getParserServers());
        assertTrue(RemoteConfig.isTrustedUrl("http://a.example/x.png"));
        assertEquals(Arrays.asList(BaseActivity.EVENT_CONFIG_UPDATED), events);

        // HTML is not JSON, so this parse keeps every value as it was.
        config.parseConfig("<html>502 Bad Gateway</html>");
        config.parseConfig("{\"service_suspended\": true, \"https_fallback\": \"no\", \"parser_server\": [\"http://b.example\"]}");
        // values before the mistyped key are taken, the later ones stay; no update is announced
        assertTrue(config.serviceSuspended);
        assertTrue(config.httpsFallback);
        assertArrayEquals(new String[]{"http://a.example"}, config.getParserServers());
        assertArrayEquals(new String[]{"^a\\.example$"}, config.getTrustedHosts());
        assertArrayEquals(new String[]{"EXACT", "RANGE"}, config.getClientFlags());
        assertEquals(1, events.size());
    }
}
