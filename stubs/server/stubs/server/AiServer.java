/*
 * Stand-in for the AI providers that org/renvaren/app/lib/common/ai/** calls (OpenAIManager,
 * AnthropicManager, GlooManager, AeroAIManager); their base URLs come from the app configuration
 * (a provider's base-url), so each is pointed at one of the prefixes below. A language model can't
 * be had here: the reply is a plain text made from the question sent (see reply()), streamed in
 * chunks as the real services stream, each stream ending with "data: [DONE]".
 *
 * OpenAI style, base {url}/openai/v1/   (Authorization: Bearer <any non-blank key>)
 *   POST .../chat/completions   {model, messages, stream}: chat.completion, or when stream is true
 *                               chat.completion.chunk events with choices[0].delta.content
 *   POST .../responses          {model, input | messages, stream}: response, or typed events
 *                               (response.created, response.output_text.delta {type, delta}, ...)
 *   GET  .../models
 * Anthropic style, base {url}/anthropic/v1/   (x-api-key: <any non-blank key>)
 *   POST .../messages           {model, system, messages, stream}: message, or the events
 *                               message_start, content_block_start, content_block_delta
 *                               (text_delta), content_block_stop, message_delta, message_stop
 * Gloo, base {url}/gloo/
 *   POST .../oauth2/token       Basic client credentials, grant_type=client_credentials[, scope]
 *   POST .../ai/v2/chat/completions[/grounded]   Bearer token from oauth2/token; OpenAI chat shape
 *   GET  .../ai/v1/models (any path ending in /models)   {object:"list", data:[GlooModel]}
 * Aero, base {url}/aero/
 *   POST .../token              username and password (form, JSON or query): {access_token}
 *   GET  .../languages          [AeroLanguage]   (the token in Authorization: Bearer, or x-api-key)
 *   POST .../forced-alignment   multipart: files, mms_lang, ref_texts=[[{key,text}...]]: {task_id}
 *   GET  .../tasks/{task_id}    {state:"PENDING"} at the first poll, then {state:"SUCCESS",
 *                               result:[{filename, start, end, text, ...}]}: the audio's length
 *                               shared among the phrases by their text length
 * Paths are matched by their ending within each prefix, so a client that puts "v1/" in the base
 * URL or in the call path reaches the same handler.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AiServer extends StubServer {
    public static final int TOKEN_SECONDS = 3600;
    /** Words per streamed chunk. */
    public static final int CHUNK_WORDS = 3;

    private final JsonObject data;
    private final AtomicInteger counter = new AtomicInteger();
    /** Issued Gloo and Aero tokens -> expiry time in ms. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, AlignmentTask> tasks = new ConcurrentHashMap<>();

    static final class AlignmentTask {
        final List<Map<String, Object>> result;
        int polls;

        AlignmentTask(List<Map<String, Object>> result) {
            this.result = result;
        }
    }

    public AiServer() {
        this.data = readJson("ai.json").getAsJsonObject();
    }

    @Override
    public String name() {
        return "ai";
    }

    public String openAiBaseUrl() {
        return baseUrl() + "openai/v1/";
    }

    public String anthropicBaseUrl() {
        return baseUrl() + "anthropic/v1/";
    }

    public String glooBaseUrl() {
        return baseUrl() + "gloo/";
    }

    public String aeroBaseUrl() {
        return baseUrl() + "aero/";
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.startsWith("/openai/")) {
            // Any non-blank bearer key is accepted here. The real OpenAI API rejects a key it did
            // not issue with a 401.
            if (isBlank(bearer(exchange))) {
                sendJson(exchange, 401, openAiError("missing API key"));
            } else if (post && path.endsWith("/chat/completions")) {
                chatCompletions(exchange, "chatcmpl");
            } else if (post && path.endsWith("/responses")) {
                responses(exchange);
            } else if (path.endsWith("/models")) {
                modelList(exchange, data.getAsJsonArray("openai_models"));
            } else {
                notFound(exchange);
            }
        } else if (path.startsWith("/anthropic/")) {
            // Any non-blank key passes here. The real Anthropic API checks the x-api-key value and
            // answers 401 for an unknown key.
            if (isBlank(header(exchange, "x-api-key")) && isBlank(bearer(exchange))) {
                sendJson(exchange, 401, anthropicError("authentication_error", "missing x-api-key"));
            } else if (post && path.endsWith("/messages")) {
                messages(exchange);
            } else if (path.endsWith("/models")) {
                // The model list for this prefix comes back in the same OpenAI-style list shape as
                // the openai prefix, with owned_by "stub". The real Anthropic models endpoint uses
                // its own list shape.
                modelList(exchange, data.getAsJsonArray("anthropic_models"));
            } else {
                notFound(exchange);
            }
        } else if (path.startsWith("/gloo/")) {
            if (post && path.endsWith("/token")) {
                glooToken(exchange);
            } else if (path.endsWith("/models")) {
                JsonObject reply = new JsonObject();
                reply.addProperty("object", "list");
                reply.add("data", data.getAsJsonArray("gloo_models"));
                sendJson(exchange, 200, reply);
            } else if (post && (path.endsWith("/chat/completions") || path.endsWith("/chat/completions/grounded"))) {
                if (!tokenValid(bearer(exchange))) {
                    sendJson(exchange, 401, openAiError("invalid or expired token"));
                } else {
                    chatCompletions(exchange, "gloo");
                }
            } else {
                notFound(exchange);
            }
        } else if (path.startsWith("/aero/")) {
            aero(exchange, path, post);
        } else {
            notFound(exchange);
        }
    }

    // ----- the reply -----

    /**
     * The reply to a question: it quotes the question, counts its words and names its longest
     * words; a stand-in cannot answer it.
     */
    public static String reply(String question, int turn) {
        // A real chat model generates an answer. Here the text is only a template filled from the
        // last user message and the turn count. The system prompt, the model name, sampling
        // settings and earlier messages have no effect on it.
        String q = question == null ? "" : question.trim().replaceAll("\\s+", " ");
        if (q.isEmpty()) {
            return "No question reached the stand-in assistant.";
        }
        String[] words = q.split("[^\\p{L}\\p{N}’']+");
        List<String> real = new ArrayList<>();
        for (String w : words) {
            if (!w.isEmpty()) {
                real.add(w);
            }
        }
        Set<String> longest = new LinkedHashSet<>();
        List<String> sorted = new ArrayList<>(real);
        sorted.sort((a, b) -> b.length() - a.length());
        for (String w : sorted) {
            if (w.length() > 3 && longest.size() < 3) {
                longest.add(w.toLowerCase(Locale.ROOT));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("You asked: “").append(q).append("”. ");
        sb.append("Your question has ").append(real.size()).append(real.size() == 1 ? " word" : " words");
        if (!longest.isEmpty()) {
            sb.append(", and its main words are ").append(String.join(", ", longest));
        }
        sb.append(". ");
        if (turn > 1) {
            sb.append("This is message ").append(turn).append(" of our conversation. ");
        }
        sb.append("This reply comes from the stand-in assistant on this machine, which repeats a question rather than answering it.");
        return sb.toString();
    }

    /** The reply cut into chunks of CHUNK_WORDS words; joined they give the reply back. */
    public static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        String[] parts = text.split("(?<= )");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String p : parts) {
            sb.append(p);
            if (++n == CHUNK_WORDS) {
                chunks.add(sb.toString());
                sb.setLength(0);
                n = 0;
            }
        }
        if (sb.length() > 0) {
            chunks.add(sb.toString());
        }
        return chunks;
    }

    /** The text of the last user message and how many user messages there are. */
    private static Object[] question(JsonArray messages) {
        String text = null;
        int turns = 0;
        if (messages != null) {
            for (JsonElement e : messages) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject m = e.getAsJsonObject();
                String role = m.has("role") && !m.get("role").isJsonNull() ? m.get("role").getAsString() : "user";
                if (role.equals("user")) {
                    turns++;
                    text = textOf(m.get("content"));
                }
            }
        }
        return new Object[]{text, Math.max(turns, 1)};
    }

    /** A content that is a string, or a list of parts with "text". */
    private static String textOf(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return "";
        }
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        StringBuilder sb = new StringBuilder();
        if (content.isJsonArray()) {
            for (JsonElement part : content.getAsJsonArray()) {
                if (part.isJsonObject() && part.getAsJsonObject().has("text")) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(part.getAsJsonObject().get("text").getAsString());
                } else if (part.isJsonPrimitive()) {
                    sb.append(part.getAsString());
                }
            }
        }
        return sb.toString();
    }

    private static JsonObject json(HttpExchange exchange) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(body(exchange));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String name, String fallback) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static boolean streamed(JsonObject request) {
        JsonElement s = request.get("stream");
        return s != null && s.isJsonPrimitive() && s.getAsBoolean();
    }

    private static int tokensOf(String text) {
        return text.isEmpty() ? 0 : text.split("\\s+").length;
    }

    // ----- OpenAI style -----

    private void chatCompletions(HttpExchange exchange, String idPrefix) throws IOException {
        JsonObject request = json(exchange);
        if (request == null || !request.has("messages")) {
            sendJson(exchange, 400, openAiError("messages are required"));
            return;
        }
        Object[] q = question(request.getAsJsonArray("messages"));
        String text = reply((String) q[0], (Integer) q[1]);
        // When the request has no model, a default name is filled in. The real chat completions
        // endpoint requires the model field and rejects a request without it with a 400.
        String model = str(request, "model", idPrefix.equals("gloo") ? "gloo-stub-openai" : "gpt-stub-mini");
        String id = idPrefix + "-stub-" + counter.incrementAndGet();
        long created = System.currentTimeMillis() / 1000;
        if (!streamed(request)) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("role", "assistant");
            message.put("content", text);
            Map<String, Object> choice = new LinkedHashMap<>();
            choice.put("index", 0);
            choice.put("message", message);
            choice.put("finish_reason", "stop");
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("id", id);
            reply.put("object", "chat.completion");
            reply.put("created", created);
            reply.put("model", model);
            reply.put("choices", List.of(choice));
            // The usage figures are whitespace word counts, not tokenizer counts as the real
            // service reports. The prompt figure counts only the last user message, not the whole
            // conversation.
            reply.put("usage", usage("prompt_tokens", tokensOf((String) q[0]), "completion_tokens", tokensOf(text)));
            sendJson(exchange, 200, reply);
            return;
        }
        EventStream stream = openEventStream(exchange);
        List<String> chunks = chunks(text);
        for (int i = 0; i <= chunks.size(); i++) {
            Map<String, Object> delta = new LinkedHashMap<>();
            if (i == 0) {
                delta.put("role", "assistant");
            }
            if (i < chunks.size()) {
                delta.put("content", chunks.get(i));
            }
            Map<String, Object> choice = new LinkedHashMap<>();
            choice.put("index", 0);
            choice.put("delta", delta);
            choice.put("finish_reason", i < chunks.size() ? null : "stop");
            Map<String, Object> chunk = new LinkedHashMap<>();
            chunk.put("id", id);
            chunk.put("object", "chat.completion.chunk");
            chunk.put("created", created);
            chunk.put("model", model);
            chunk.put("choices", List.of(choice));
            stream.event(null, GSON.toJson(chunk));
        }
        stream.event(null, "[DONE]");
        stream.close();
    }

    private void responses(HttpExchange exchange) throws IOException {
        JsonObject request = json(exchange);
        if (request == null || !(request.has("input") || request.has("messages"))) {
            sendJson(exchange, 400, openAiError("input is required"));
            return;
        }
        Object[] q;
        JsonElement input = request.has("input") ? request.get("input") : request.get("messages");
        if (input.isJsonArray()) {
            q = question(input.getAsJsonArray());
        } else {
            q = new Object[]{input.getAsString(), 1};
        }
        String text = reply((String) q[0], (Integer) q[1]);
        String model = str(request, "model", "gpt-stub-mini");
        int n = counter.incrementAndGet();
        String id = "resp_stub_" + n;
        String itemId = "msg_stub_" + n;
        if (!streamed(request)) {
            sendJson(exchange, 200, response(id, itemId, model, "completed", text, (String) q[0]));
            return;
        }
        EventStream stream = openEventStream(exchange);
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("type", "response.created");
        created.put("response", response(id, itemId, model, "in_progress", null, (String) q[0]));
        stream.event("response.created", GSON.toJson(created));
        for (String chunk : chunks(text)) {
            Map<String, Object> delta = new LinkedHashMap<>();
            delta.put("type", "response.output_text.delta");
            delta.put("item_id", itemId);
            delta.put("output_index", 0);
            delta.put("content_index", 0);
            delta.put("delta", chunk);
            stream.event("response.output_text.delta", GSON.toJson(delta));
        }
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("type", "response.output_text.done");
        done.put("item_id", itemId);
        done.put("output_index", 0);
        done.put("content_index", 0);
        done.put("text", text);
        stream.event("response.output_text.done", GSON.toJson(done));
        Map<String, Object> completed = new LinkedHashMap<>();
        completed.put("type", "response.completed");
        completed.put("response", response(id, itemId, model, "completed", text, (String) q[0]));
        stream.event("response.completed", GSON.toJson(completed));
        stream.event(null, "[DONE]");
        stream.close();
    }

    private static Map<String, Object> response(String id, String itemId, String model, String status, String text, String question) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("object", "response");
        r.put("created_at", System.currentTimeMillis() / 1000);
        r.put("status", status);
        r.put("model", model);
        List<Object> output = new ArrayList<>();
        if (text != null) {
            Map<String, Object> part = new LinkedHashMap<>();
            part.put("type", "output_text");
            part.put("text", text);
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", "message");
            message.put("id", itemId);
            message.put("status", "completed");
            message.put("role", "assistant");
            message.put("content", List.of(part));
            output.add(message);
            r.put("output_text", text);
            r.put("usage", usage("input_tokens", tokensOf(question == null ? "" : question), "output_tokens", tokensOf(text)));
        }
        r.put("output", output);
        return r;
    }

    private static Map<String, Object> usage(String inName, int in, String outName, int out) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put(inName, in);
        u.put(outName, out);
        u.put("total_tokens", in + out);
        return u;
    }

    private static Map<String, Object> openAiError(String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("message", message);
        e.put("type", "invalid_request_error");
        return Map.of("error", e);
    }

    private void modelList(HttpExchange exchange, JsonArray ids) throws IOException {
        List<Map<String, Object>> models = new ArrayList<>();
        for (JsonElement id : ids) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id.getAsString());
            m.put("object", "model");
            m.put("owned_by", "stub");
            models.add(m);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("object", "list");
        reply.put("data", models);
        sendJson(exchange, 200, reply);
    }

    // ----- Anthropic style -----

    private void messages(HttpExchange exchange) throws IOException {
        JsonObject request = json(exchange);
        // The real Anthropic Messages API also requires model and max_tokens. Only messages is
        // checked here, and no limit is placed on the reply length.
        if (request == null || !request.has("messages")) {
            sendJson(exchange, 400, anthropicError("invalid_request_error", "messages: field required"));
            return;
        }
        Object[] q = question(request.getAsJsonArray("messages"));
        String text = reply((String) q[0], (Integer) q[1]);
        String model = str(request, "model", "claude-stub");
        String id = "msg_stub_" + counter.incrementAndGet();
        int inTokens = tokensOf((String) q[0]);
        if (!streamed(request)) {
            Map<String, Object> reply = message(id, model, text, "end_turn");
            reply.put("usage", Map.of("input_tokens", inTokens, "output_tokens", tokensOf(text)));
            sendJson(exchange, 200, reply);
            return;
        }
        EventStream stream = openEventStream(exchange);
        Map<String, Object> start = message(id, model, null, null);
        start.put("usage", Map.of("input_tokens", inTokens, "output_tokens", 0));
        stream.event("message_start", GSON.toJson(Map.of("type", "message_start", "message", start)));
        stream.event("content_block_start", GSON.toJson(Map.of("type", "content_block_start", "index", 0,
                "content_block", Map.of("type", "text", "text", ""))));
        for (String chunk : chunks(text)) {
            stream.event("content_block_delta", GSON.toJson(Map.of("type", "content_block_delta", "index", 0,
                    "delta", Map.of("type", "text_delta", "text", chunk))));
        }
        stream.event("content_block_stop", GSON.toJson(Map.of("type", "content_block_stop", "index", 0)));
        Map<String, Object> delta = new LinkedHashMap<>();
        delta.put("stop_reason", "end_turn");
        delta.put("stop_sequence", null);
        Map<String, Object> messageDelta = new LinkedHashMap<>();
        messageDelta.put("type", "message_delta");
        messageDelta.put("delta", delta);
        messageDelta.put("usage", Map.of("output_tokens", tokensOf(text)));
        stream.event("message_delta", GSON.toJson(messageDelta));
        stream.event("message_stop", GSON.toJson(Map.of("type", "message_stop")));
        // The real Anthropic stream ends with the message_stop event. This extra "[DONE]" data
        // line is not part of it.
        stream.event(null, "[DONE]");
        stream.close();
    }

    private static Map<String, Object> message(String id, String model, String text, String stopReason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("type", "message");
        m.put("role", "assistant");
        m.put("model", model);
        m.put("content", text == null ? List.of() : List.of(Map.of("type", "text", "text", text)));
        m.put("stop_reason", stopReason);
        m.put("stop_sequence", null);
        return m;
    }

    private static Map<String, Object> anthropicError(String type, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "error");
        m.put("error", Map.of("type", type, "message", message));
        return m;
    }

    // ----- tokens (Gloo, Aero) -----

    private String issueToken() {
        String token = "stub-" + java.util.UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        return token;
    }

    private boolean tokenValid(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void glooToken(HttpExchange exchange) throws IOException {
        String[] credentials = basic(exchange);
        Map<String, List<String>> form = params(body(exchange));
        if (credentials == null || isBlank(credentials[0]) || isBlank(credentials[1])) {
            sendJson(exchange, 401, error("invalid_client"));
            return;
        }
        if (!"client_credentials".equals(first(form, "grant_type"))) {
            sendJson(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", issueToken());
        reply.put("expires_in", TOKEN_SECONDS);
        reply.put("token_type", "Bearer");
        reply.put("scope", first(form, "scope") == null ? "api/access" : first(form, "scope"));
        sendJson(exchange, 200, reply);
    }

    // ----- Aero -----

    private void aero(HttpExchange exchange, String path, boolean post) throws IOException {
        if (post && path.endsWith("/token")) {
            String contentType = String.valueOf(header(exchange, "Content-Type"));
            String raw = body(exchange);
            String user;
            String password;
            if (contentType.contains("json")) {
                JsonObject o;
                try {
                    o = JsonParser.parseString(raw).getAsJsonObject();
                } catch (RuntimeException e) {
                    o = new JsonObject();
                }
                user = str(o, "username", null);
                password = str(o, "password", null);
            } else {
                Map<String, List<String>> form = params(raw);
                form.putAll(query(exchange));
                user = first(form, "username");
                password = first(form, "password");
            }
            if (isBlank(user) || isBlank(password)) {
                sendJson(exchange, 401, error("username and password are required"));
                return;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("access_token", issueToken());
            reply.put("token_type", "bearer");
            sendJson(exchange, 200, reply);
            return;
        }
        if (!aeroAuthorized(exchange)) {
            sendJson(exchange, 401, error("not authenticated"));
            return;
        }
        if (!post && path.endsWith("/languages")) {
            sendJson(exchange, 200, data.getAsJsonArray("aero_languages"));
        } else if (post && path.contains("align")) {
            submitAlignment(exchange);
        } else if (!post && path.matches(".*/(tasks?|status|[^/]*align[^/]*)/[^/]+")) {
            String taskId = path.substring(path.lastIndexOf('/') + 1);
            AlignmentTask task = tasks.get(taskId);
            if (task == null) {
                notFound(exchange);
                return;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            synchronized (task) {
                if (task.polls++ == 0) {
                    reply.put("state", "PENDING");
                } else {
                    reply.put("state", "SUCCESS");
                    reply.put("result", task.result);
                }
            }
            sendJson(exchange, 200, reply);
        } else {
            notFound(exchange);
        }
    }

    /** The token this server issued, in Authorization (Bearer or bare) or in any other header. */
    private boolean aeroAuthorized(HttpExchange exchange) {
        for (List<String> values : exchange.getRequestHeaders().values()) {
            for (String v : values) {
                String t = v.regionMatches(true, 0, "Bearer ", 0, 7) ? v.substring(7).trim() : v.trim();
                if (tokenValid(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void submitAlignment(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(header(exchange, "Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || b < 0) {
            sendJson(exchange, 400, error("multipart/form-data expected"));
            return;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        Map<String, String[]> parts = multipart(bodyBytes(exchange), boundary);
        String[] file = parts.get("files");
        String[] refTexts = parts.get("ref_texts");
        if (file == null || refTexts == null || isBlank(part(parts, "mms_lang"))) {
            sendJson(exchange, 400, error("files, ref_texts and mms_lang are required"));
            return;
        }
        List<String[]> phrases = new ArrayList<>();
        try {
            for (JsonElement group : JsonParser.parseString(refTexts[0]).getAsJsonArray()) {
                for (JsonElement p : group.getAsJsonArray()) {
                    JsonObject o = p.getAsJsonObject();
                    phrases.add(new String[]{str(o, "key", ""), str(o, "text", "")});
                }
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error("ref_texts must be [[{key, text}]]"));
            return;
        }
        double seconds = Wav.seconds(file[0].getBytes(StandardCharsets.ISO_8859_1));
        int totalChars = 0;
        for (String[] p : phrases) {
            totalChars += Math.max(1, p[1].length());
        }
        List<Map<String, Object>> result = new ArrayList<>();
        double at = 0;
        for (String[] p : phrases) {
            double length = seconds * Math.max(1, p[1].length()) / totalChars;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("filename", p[0] + ".wav");
            item.put("start", Math.round(at * 1000) / 1000.0);
            item.put("end", Math.round((at + length) * 1000) / 1000.0);
            item.put("text", p[1]);
            item.put("asr_transcription", p[1].toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N} ]", ""));
            item.put("match_score", 100);
            item.put("source_file", file[1]);
            result.add(item);
            at += length;
        }
        String taskId = "task-" + counter.incrementAndGet();
        tasks.put(taskId, new AlignmentTask(result));
        sendJson(exchange, 200, Map.of("task_id", taskId));
    }

    private static String part(Map<String, String[]> parts, String name) {
        String[] p = parts.get(name);
        return p == null ? null : p[0].trim();
    }

    /** name -> {content as ISO-8859-1 text (bytes kept one to one), filename or ""}. */
    private static Map<String, String[]> multipart(byte[] body, String boundary) {
        Map<String, String[]> parts = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher fileName = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                String fn = fileName.find() ? fileName.group(1) : "";
                if (fn.isEmpty()) {
                    content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
                parts.put(name.group(1), new String[]{content, fn});
            }
        }
        return parts;
    }
}
