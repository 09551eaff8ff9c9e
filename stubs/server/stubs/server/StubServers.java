/*
 * Start helper for the stand-ins of this package: starts the audio Bible API, the platform Bible
 * API, the feeds, the connectivity check and the AI providers on 127.0.0.1 and sets, for each, the
 * System property that the app reads in place of the fixed address it names:
 *
 *   app.server.audio         audio Bible API base, e.g. http://127.0.0.1:PORT/   (ApiClient)
 *   app.server.platform      platform Bible API base, http://127.0.0.1:PORT/v1/  (ApiRequestBuilder)
 *   app.server.connectivity  full URL of the check, http://127.0.0.1:PORT/generate_204 (DispatchRunnable)
 *   app.server.feed          feed host; a feed is at {it}feeds/{name}.xml
 *   app.server.openai, app.server.anthropic, app.server.gloo, app.server.aero   AI provider bases
 *
 * In a test:   StubServers stubs = StubServers.startAll(); ... stubs.stopAll();
 * From a shell (after the test classes are compiled):
 *   java -cp target/test-classes:GSON_JAR stubs.server.StubServers
 * prints name=url lines (and writes them to the file named by -Dstubs.out, as a properties file)
 * and serves until stopped. -Dstubs.port.NAME=N asks for port N for the server NAME (audio,
 * platform, feed, connectivity, ai); otherwise a free port is taken.
 */
package stubs.server;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class StubServers {
    public final AudioBibleServer audio = new AudioBibleServer();
    public final PlatformBibleServer platform = new PlatformBibleServer();
    public final FeedServer feed = new FeedServer();
    public final ConnectivityServer connectivity = new ConnectivityServer();
    public final AiServer ai = new AiServer();

    /** Starts every stand-in and sets the app.server.* properties. */
    public static StubServers startAll() throws IOException {
        StubServers s = new StubServers();
        for (StubServer server : new StubServer[]{s.audio, s.platform, s.feed, s.connectivity, s.ai}) {
            server.start(Integer.getInteger("stubs.port." + server.name(), 0));
        }
        for (Map.Entry<String, String> e : s.settings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
        return s;
    }

    /** The setting name -> URL of each running stand-in. */
    public Map<String, String> settings() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("app.server.audio", audio.baseUrl());
        map.put("app.server.platform", platform.baseUrl());
        map.put("app.server.connectivity", connectivity.checkUrl());
        map.put("app.server.feed", feed.baseUrl());
        map.put("app.server.openai", ai.openAiBaseUrl());
        map.put("app.server.anthropic", ai.anthropicBaseUrl());
        map.put("app.server.gloo", ai.glooBaseUrl());
        map.put("app.server.aero", ai.aeroBaseUrl());
        return map;
    }

    /** Stops every stand-in and clears the app.server.* properties. */
    public void stopAll() {
        for (StubServer server : new StubServer[]{audio, platform, feed, connectivity, ai}) {
            server.stop();
        }
        for (String key : new String[]{"audio", "platform", "connectivity", "feed", "openai", "anthropic", "gloo", "aero"}) {
            System.clearProperty("app.server." + key);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServers stubs = startAll();
        Map<String, String> settings = stubs.settings();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        String out = System.getProperty("stubs.out");
        if (out != null && !out.isEmpty()) {
            try (Writer w = Files.newBufferedWriter(Paths.get(out), StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
        }
        System.out.print(sb);
        System.out.println("stand-ins running; stop with Ctrl-C");
        System.out.flush();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stubs.stopAll();
            stopped.countDown();
        }));
        stopped.await();
    }
}
