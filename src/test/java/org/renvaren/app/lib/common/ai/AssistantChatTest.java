package org.renvaren.app.lib.common.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.ReaderConfigProvider;
import app.network2.ResponseCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.gloo.GlooModel;
import org.renvaren.app.lib.common.ai.gloo.GlooModelsListener;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bririvan.zh.tov.bible.AppApplication;

import stubs.server.AiServer;
import stubs.server.StubServers;

/**
 * A question streams its reply from the OpenAI-style stand-in through the manager that
 * AppApplication.getAiManager() picks for the configuration's provider (service "openai"); the
 * Anthropic-style and Gloo providers, when the configuration enables them, carry a conversation too.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantChatTest {
    private StubServers stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StubServers.startAll();
    }

    @After
    public void tearDown() {
        stubs.stopAll();
    }

    /** Collects the streamed pieces until "[DONE]". */
    static final class Collector implements ResponseCallback {
        final List<String> chunks = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile String error;

        @Override
        public void onFailure(String message) {
            error = "failure: " + message;
            done.countDown();
        }

        @Override
        public void onResponseError(String message) {
            error = "error: " + message;
            done.countDown();
        }

        @Override
        public void onResponseSuccess(String message) {
            if ("[DONE]".equals(message)) {
                done.countDown();
            } else {
                chunks.add(message);
            }
        }
    }

    private static AIProvider configuredProvider() {
        // As Config.xml's <provider service="openai">; app.server.openai points it at the stand-in.
        AIProvider provider = new AIProvider(AIProvider.ProviderService.OPENAI);
        provider.setBaseUrl("http://127.0.0.1:1/unused/");
        provider.setModel("gpt-stub-mini");
        provider.setApiKey("stand-in-key");
        return provider;
    }

    @Test
    public void questionStreamsItsReplyInChunks() throws Exception {
        // The app's own path: the library loads Config.xml's assistant, and the application picks its manager.
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // On a device the manifest's androidx.startup provider does this; Robolectric starts no providers.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        assertTrue(app.getSpeechHelper().loadLibrary(false));
        AIManager manager = app.getAiManager();
        assertTrue(manager instanceof OpenAIManager);
        String question = "Who wrote the letter to the Romans?";
        Messages messages = manager.addUserMessageToHistory("assistant-chat", question, "Answer briefly.");

        Collector collector = new Collector();
        manager.sendMessages(messages, collector, 0.7f);
        assertTrue("no [DONE] in time", collector.done.await(20, TimeUnit.SECONDS));
        assertEquals(null, collector.error);

        String expected = AiServer.reply(question, 1);
        assertEquals(AiServer.chunks(expected).size(), collector.chunks.size());
        assertEquals(expected, String.join("", collector.chunks));

        // The app's listener keeps the reply in the history; the next question follows it.
        for (String chunk : collector.chunks) {
            manager.appendAssistantResponse("assistant-chat", chunk);
        }
        manager.finalizeAssistantResponse("assistant-chat", 20);
        Messages next = manager.addUserMessageToHistory("assistant-chat", "And to the Galatians?", "Answer briefly.");
        assertEquals(4, next.size());
        assertEquals("system", next.get(0).role);
        assertEquals("assistant", next.get(2).role);
        assertEquals(expected, next.get(2).content);
    }

    @Test
    public void missingKeyIsReportedAsAnError() throws Exception {
        AIProvider provider = configuredProvider();
        provider.setApiKey(null);
        OpenAIManager manager = new OpenAIManager(provider);
        Collector collector = new Collector();
        manager.sendMessages(manager.addUserMessageToHistory("assistant-chat", "Hello?", ""), collector, 0.7f);
        assertTrue(collector.done.await(20, TimeUnit.SECONDS));
        assertTrue(collector.error, collector.error.startsWith("error: Chat Error: 401"));
        assertTrue(collector.chunks.isEmpty());
    }

    private static String streamed(AIManager manager, String question) throws Exception {
        Collector collector = new Collector();
        manager.sendMessages(manager.addUserMessageToHistory("assistant-chat", question, "Answer briefly."), collector, 0.7f);
        assertTrue(collector.done.await(20, TimeUnit.SECONDS));
        assertEquals(null, collector.error);
        return String.join("", collector.chunks);
    }

    /** The manager the application picks once the configuration's assistant enables this provider. */
    private static AIManager configured(String provider) {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        ReaderConfigProvider config = new ReaderConfigProvider();
        config.source = app.sharedState;
        config.parse("<app-definition><assistant enabled=\"true\">" + provider + "</assistant></app-definition>");
        return app.getAiManager();
    }

    /** A question, its streamed reply kept in the history as the app's chat does, and the reply. */
    private static String turn(AIManager manager, String question) throws Exception {
        String reply = streamed(manager, question);
        manager.appendAssistantResponse("assistant-chat", reply);
        manager.finalizeAssistantResponse("assistant-chat", 20);
        return reply;
    }

    @Test
    public void anthropicStyleProviderCarriesTheConversation() throws Exception {
        // Config.xml naming an Anthropic-style provider: the application picks its manager, which
        // sends the key as x-api-key, the system prompt apart and every turn; the deltas make the reply.
        AIManager manager = configured("<provider service=\"anthropic\" enabled=\"true\"><base-url>http://127.0.0.1:1/unused/</base-url>"
                + "<model>claude-stub</model><api-key>stand-in-key</api-key></provider>");
        assertTrue(manager instanceof AnthropicManager);
        assertEquals(AiServer.reply("What is grace?", 1), turn(manager, "What is grace?"));
        assertEquals(AiServer.reply("And mercy?", 2), turn(manager, "And mercy?"));
    }

    @Test
    public void glooProviderFetchesATokenOnceAndListsItsModels() throws Exception {
        AIManager manager = configured("<provider service=\"gloo\" enabled=\"true\"><base-url>http://127.0.0.1:1/unused/</base-url>"
                + "<client-id>stand-in-id</client-id><client-secret>stand-in-secret</client-secret></provider>");
        assertTrue(manager instanceof GlooManager);
        assertEquals(AiServer.reply("Where is Bethlehem?", 1), turn(manager, "Where is Bethlehem?"));
        // The token its client credentials fetched serves the next question too.
        String token = manager.getProvider().getApiKey();
        assertTrue(token, token.startsWith("stub-"));
        assertEquals(AiServer.reply("And Nazareth?", 2), turn(manager, "And Nazareth?"));
        assertEquals(token, manager.getProvider().getApiKey());

        // The models the service offers, as the assistant's model choice lists them.
        List<String> names = new CopyOnWriteArrayList<>();
        ((GlooManager) manager).getModels(new GlooModelsListener() {
            public void onModelsSuccess(List<GlooModel> models) { for (GlooModel m : models) names.add(m.getName() + (m.isDeprecated() ? " (deprecated)" : "")); }
            public void onModelsError(String message) { names.add("error: " + message); }
            public void onModelsFailure(String message) { names.add("failure: " + message); }
        });
        for (int i = 0; i < 200 && names.isEmpty(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(List.of("Stub model (OpenAI family)", "Stub model (Anthropic family)", "Retired stub model (deprecated)"), names);
    }
}
