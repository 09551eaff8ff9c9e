package org.renvaren.app.lib.common.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * J30: a question streams its reply from the OpenAI-style stand-in through the manager that
 * AppApplication.getAiManager() picks for the configuration's provider (service "openai").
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

    @Test
    public void anthropicProviderStreamsTextDeltas() throws Exception {
        AIProvider provider = new AIProvider(AIProvider.ProviderService.ANTHROPIC);
        provider.setModel("claude-stub");
        provider.setApiKey("stand-in-key");
        String question = "What is grace?";
        assertEquals(AiServer.reply(question, 1), streamed(new AnthropicManager(provider), question));
    }

    @Test
    public void glooProviderFetchesATokenWithItsClientCredentials() throws Exception {
        AIProvider provider = new AIProvider(AIProvider.ProviderService.GLOO);
        provider.setClientId("stand-in-id");
        provider.setClientSecret("stand-in-secret");
        GlooManager manager = new GlooManager(provider);
        String question = "Where is Bethlehem?";
        assertEquals(AiServer.reply(question, 1), streamed(manager, question));
        assertTrue(provider.hasApiKey());
    }
}
