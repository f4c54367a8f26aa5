// Stand-in for the plug-in's private backend service (written for this project): the "models".
// Chat/agent replies are computed from the request (tool calls the user asked for by name with JSON
// arguments, otherwise text built from the messages or tool results); code completion reuses lines
// of the context; embeddings are hashed bag-of-words vectors; reranking is term overlap; test
// generation writes a JUnit 5 skeleton from the target's method names.
package com.syderix.sberai.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandinModel {
    static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}_]+|[^\\s\\p{L}\\p{N}_]");
    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    static final int DIM = 256;
    final AtomicLong ids = new AtomicLong();
    final long chunkDelayMs;

    StandinModel(long chunkDelayMs) { this.chunkDelayMs = chunkDelayMs; }

    /** Rough token count: words and single punctuation marks. */
    static int tokens(String s) { return s == null ? 0 : (int) TOKEN.matcher(s).results().count(); }

    /** Lower-case terms; identifiers also give their camelCase parts. */
    static List<String> terms(String s) {
        List<String> out = new ArrayList<>();
        for (Matcher m = WORD.matcher(s == null ? "" : s); m.find(); ) {
            String w = m.group();
            out.add(w.toLowerCase(Locale.ROOT));
            String[] parts = w.split("(?<=\\p{Ll})(?=\\p{Lu})");
            if (parts.length > 1) for (String p : parts) out.add(p.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Text of a message content: a string or a list of parts. */
    static String text(Object content) {
        if (content instanceof String || content == null) return content == null ? "" : (String) content;
        List<String> parts = new ArrayList<>();
        for (Object p : Json.list(content)) parts.add(Json.map(p).get("text") instanceof String t ? t : "[" + Json.map(p).get("type") + "]");
        return String.join("\n", parts);
    }

    static String clip(String s, int max) { return s.length() <= max ? s : s.substring(0, max) + "…"; }

    // ---- chat / agent completions -------------------------------------------------------------

    static final class Reply {
        String text;
        List<Map<String, Object>> toolCalls = List.of();
        String finish = "stop";
        int promptTokens, completionTokens;
    }

    Reply chat(Map<String, Object> rq) {
        List<Object> messages = Json.list(rq.get("messages"));
        if (messages.isEmpty()) throw BackendStandin.bad("messages must be a non-empty array");
        List<Object> tools = Json.list(rq.get("tools"));
        Reply r = new Reply();
        r.promptTokens = tokens(tools.isEmpty() ? "" : Json.write(tools));
        String lastUser = "";
        for (Object m : messages) {
            Map<String, Object> msg = Json.map(m);
            // Prompt tokens are counted as words and single punctuation marks, plus 4 for each
            // message. The OpenAI API counts usage with its BPE tokenizer instead, so the numbers
            // here differ from what it would report.
            r.promptTokens += 4 + tokens(text(msg.get("content"))) + callTokens(Json.list(msg.get("tool_calls")));
        }
        // text inside <system-reminder> is no request: trailing messages holding only reminders are passed over
        int end = messages.size();
        while (end > 1 && reminderOnly(Json.map(messages.get(end - 1)))) end--;
        for (Object m : messages.subList(0, end)) if ("user".equals(Json.map(m).get("role"))) lastUser = unreminded(Json.map(m));
        Map<String, Object> last = Json.map(messages.get(end - 1));
        if ("tool".equals(last.get("role"))) {
            r.text = fromToolResults(messages.subList(0, end));
        } else {
            // Of tool_choice, only "none" is read here. "required" or a named function forces no
            // call, unlike the OpenAI API, where either makes the model call a tool.
            if ("user".equals(last.get("role")) && !"none".equals(rq.get("tool_choice")))
                r.toolCalls = toolCalls(lastUser, tools, !Boolean.FALSE.equals(rq.get("parallel_tool_calls")));
            if (r.toolCalls.isEmpty()) r.text = answer(messages, lastUser, tools);
            else r.finish = "tool_calls";
        }
        if (r.text != null) {
            long max = Json.num(rq.get("max_completion_tokens"), Json.num(rq.get("max_tokens"), Long.MAX_VALUE));
            Matcher m = TOKEN.matcher(r.text);
            for (long n = 0; m.find(); n++) if (n == max) { r.text = r.text.substring(0, m.start()).stripTrailing(); r.finish = "length"; break; }
            r.completionTokens = tokens(r.text);
        } else {
            r.completionTokens = callTokens(r.toolCalls);
        }
        return r;
    }

    static final Pattern REMINDER = Pattern.compile("(?s)<system-reminder>.*?(</system-reminder>|$)");

    static String unreminded(Map<String, Object> msg) { return REMINDER.matcher(text(msg.get("content"))).replaceAll(""); }

    static boolean reminderOnly(Map<String, Object> msg) {
        return "user".equals(msg.get("role")) && text(msg.get("content")).contains("<system-reminder>") && unreminded(msg).isBlank();
    }

    static int callTokens(List<?> calls) { return calls.stream().mapToInt(c -> 1 + tokens(Json.str(Json.map(c).get("function")))).sum(); }

    static List<String> toolNames(List<Object> tools) {
        List<String> names = new ArrayList<>();
        for (Object t : tools) if (Json.map(Json.map(t).get("function")).get("name") instanceof String n) names.add(n);
        return names;
    }

    /** A call per JSON object in the text, to the offered tool named last before that object. */
    List<Map<String, Object>> toolCalls(String text, List<Object> tools, boolean parallel) {
        List<String> names = toolNames(tools);
        List<Map<String, Object>> calls = new ArrayList<>();
        int from = 0;
        for (int k = text.indexOf('{'); k >= 0 && (parallel || calls.isEmpty()); k = text.indexOf('{', Math.max(k + 1, from))) {
            Object[] parsed = Json.parsePrefix(text, k);
            if (parsed == null || !(parsed[0] instanceof Map)) continue;
            String name = null;
            int at = -1;
            for (String n : names) {
                int p = lastMention(text.substring(from, k), n);
                if (p > at) { at = p; name = n; }
            }
            if (name != null) calls.add(Json.obj("id", "call_" + ids.incrementAndGet(), "type", "function",
                    "function", Json.obj("name", name, "arguments", Json.write(parsed[0]))));
            from = (int) parsed[1];
        }
        return calls;
    }

    static int lastMention(String s, String name) {
        for (int p = s.lastIndexOf(name); p >= 0; p = p == 0 ? -1 : s.lastIndexOf(name, p - 1)) {
            int end = p + name.length();
            if ((p == 0 || !isIdent(s.charAt(p - 1))) && (end == s.length() || !isIdent(s.charAt(end)))) return p;
        }
        return -1;
    }

    static boolean isIdent(char c) { return Character.isLetterOrDigit(c) || c == '_' || c == '-'; }

    /** Reports the trailing tool results, naming each tool from the assistant call it answers. */
    static String fromToolResults(List<Object> messages) {
        Map<String, String> names = new HashMap<>();
        for (Object m : messages)
            for (Object c : Json.list(Json.map(m).get("tool_calls")))
                names.put(Json.str(Json.map(c).get("id")), Json.str(Json.map(Json.map(c).get("function")).get("name")));
        int first = messages.size();
        while (first > 0 && "tool".equals(Json.map(messages.get(first - 1)).get("role"))) first--;
        StringBuilder b = new StringBuilder();
        for (Object m : messages.subList(first, messages.size())) {
            Map<String, Object> msg = Json.map(m);
            String result = text(msg.get("content")).strip();
            b.append(b.length() > 0 ? "\n\n" : "").append("The tool `")
                    .append(names.getOrDefault(Json.str(msg.get("tool_call_id")), "unknown")).append("` returned ")
                    .append(result.isEmpty() ? "nothing." : tokens(result) + " tokens:\n```\n" + clip(result, 2000) + "\n```");
        }
        return b.toString();
    }

    /** Plain text from the conversation: a commit-style summary of a diff, code edited as asked (see
     *  {@link #edit}), a summary of the conversation when asked for one, else the user's words echoed
     *  with some facts of the request. */
    static String answer(List<Object> messages, String user, List<Object> tools) {
        String[] files = user.split("(?m)^(?=\\+\\+\\+ )");
        if (files.length > 1) {
            List<String> names = new ArrayList<>();
            StringBuilder b = new StringBuilder();
            for (String f : Arrays.asList(files).subList(1, files.length)) {
                String[] lines = f.split("\n");
                String path = lines[0].substring(4).split("\t")[0].strip().replaceFirst("^b/", "");
                names.add(path.substring(path.lastIndexOf('/') + 1));
                b.append("\n- ").append(path).append(": +").append(Arrays.stream(lines).filter(l -> l.startsWith("+")).count() - 1)
                        .append(" -").append(Arrays.stream(lines).filter(l -> l.startsWith("-") && !l.startsWith("---")).count());
            }
            return "Update " + String.join(", ", names) + "\n" + b;
        }
        String edited = edit(user);
        if (edited != null) return edited;
        if (user.toLowerCase(Locale.ROOT).contains("summar")) {
            StringBuilder b = new StringBuilder("Summary of the conversation so far:");
            for (Object m : messages.subList(0, messages.size() - 1)) {
                Map<String, Object> msg = Json.map(m);
                String t = text(msg.get("content")).strip();
                String line = t.isEmpty() ? Json.list(msg.get("tool_calls")).size() + " tool call(s)" : clip(t.split("\n")[0], 120);
                b.append("\n- ").append(msg.get("role")).append(": ").append(line);
            }
            return b.toString();
        }
        List<String> names = toolNames(tools);
        String said = user.strip();
        return (said.isEmpty() ? "You sent an empty message." : "You said: \"" + clip(said, 600) + "\"")
                + "\n\n(Stand-in model: " + messages.size() + " message(s) in the request"
                + (names.isEmpty() ? "" : "; to call one of the tools " + String.join(", ", names)
                + ", name it followed by its arguments as a JSON object") + ".)";
    }

    static final Pattern FENCE = Pattern.compile("(?ms)^```([^\n]*)\n(.*?)\n?^```[ \t]*$");
    static final Pattern EDIT = Pattern.compile(
            "(?i)\\b(?:replace|rename|change)\\s+[`'\"]?([\\w$]+)[`'\"]?\\s+(?:with|to|into)\\s+[`'\"]?([\\w$]+)");

    /** The last fenced code block of the message, as a fenced block, with each "replace A with B" /
     *  "rename A to B" / "change A to B" of the text outside the blocks applied to whole words; null
     *  when the message has no block or no such instruction. */
    static String edit(String user) {
        String info = null, code = null;
        for (Matcher f = FENCE.matcher(user); f.find(); ) { info = f.group(1); code = f.group(2); }
        if (code == null) return null;
        boolean any = false;
        for (Matcher e = EDIT.matcher(FENCE.matcher(user).replaceAll("")); e.find(); any = true)
            code = code.replaceAll("(?<![\\w$])" + Pattern.quote(e.group(1)) + "(?![\\w$])", Matcher.quoteReplacement(e.group(2)));
        return any ? "```" + info + "\n" + code + "\n```" : null;
    }

    Map<String, Object> usage(long in, long out) {
        return Json.obj("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out);
    }

    Map<String, Object> completionJson(Reply r, String model) {
        Map<String, Object> message = Json.obj("role", "assistant");
        if (r.text != null) message.put("content", r.text);
        if (!r.toolCalls.isEmpty()) message.put("tool_calls", r.toolCalls);
        return Json.obj("id", "chatcmpl-" + ids.incrementAndGet(), "object", "chat.completion",
                "created", Instant.now().getEpochSecond(), "model", model,
                "choices", List.of(Json.obj("index", 0, "message", message, "finish_reason", r.finish)),
                "usage", usage(r.promptTokens, r.completionTokens));
    }

    /** Writes the reply as OpenAI chat-completion chunks ("data: {...}" events, then [DONE]). */
    void stream(OutputStream out, Reply r, String model, boolean separateUsage, Runnable firstToken) throws IOException {
        String id = "chatcmpl-" + ids.incrementAndGet();
        long created = Instant.now().getEpochSecond();
        List<Map<String, Object>> deltas = new ArrayList<>();
        for (int i = 0; i < r.toolCalls.size(); i++) {
            Map<String, Object> call = r.toolCalls.get(i), fn = Json.map(call.get("function"));
            deltas.add(Json.obj("tool_calls", List.of(Json.obj("index", i, "id", call.get("id"), "type", "function",
                    "function", Json.obj("name", fn.get("name"), "arguments", "")))));
            deltas.add(Json.obj("tool_calls", List.of(Json.obj("index", i, "function", Json.obj("arguments", fn.get("arguments"))))));
        }
        if (r.text != null) {
            // Text goes out in pieces of up to three words with their trailing whitespace, whereas
            // the OpenAI API usually streams about one token per chunk.
            Matcher m = Pattern.compile("(?:\\S+\\s*){1,3}|\\s+").matcher(r.text);
            while (m.find()) deltas.add(Json.obj("content", m.group()));
        }
        if (deltas.isEmpty()) deltas.add(Json.obj("content", ""));
        deltas.get(0).put("role", "assistant");
        for (Map<String, Object> delta : deltas) {
            event(out, chunk(id, created, model, delta, null));
            firstToken.run();
            if (chunkDelayMs > 0) try { Thread.sleep(chunkDelayMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        Map<String, Object> last = chunk(id, created, model, Json.obj(), r.finish);
        // When separateUsage is false, usage is put on the chunk that carries finish_reason. The
        // OpenAI API sends usage in a stream only as an extra chunk with empty choices, after
        // stream_options.include_usage asks for it.
        if (!separateUsage) last.put("usage", usage(r.promptTokens, r.completionTokens));
        event(out, last);
        if (separateUsage) event(out, Json.obj("id", id, "object", "chat.completion.chunk", "created", created,
                "model", model, "choices", List.of(), "usage", usage(r.promptTokens, r.completionTokens)));
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static Map<String, Object> chunk(String id, long created, String model, Map<String, Object> delta, String finish) {
        return Json.obj("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
                "choices", List.of(Json.obj("index", 0, "delta", delta, "finish_reason", finish)));
    }

    static void event(OutputStream out, Object data) throws IOException {
        out.write(("data: " + Json.write(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---- E5 code completion -------------------------------------------------------------------

    /** Completes the cursor line from a longer line of the context that starts the same way. */
    Map<String, Object> completion(Map<String, Object> rq) {
        String prompt = Json.str(rq.getOrDefault("prompt", "")), suffix = Json.str(rq.getOrDefault("suffix", ""));
        if (prompt == null) throw BackendStandin.bad("prompt is required");
        suffix = suffix == null ? "" : suffix;
        int cut = prompt.lastIndexOf('\n') + 1;
        String key = prompt.substring(cut).stripLeading(), rest = suffix.split("\n", 2)[0].strip();
        List<String> corpus = new ArrayList<>();
        String[] before = prompt.substring(0, cut).split("\n");
        for (int i = before.length - 1; i >= 0; i--) corpus.add(before[i]);
        corpus.addAll(List.of(suffix.split("\n")));
        for (Object sn : Json.list(Json.map(rq.get("extra_body")).get("snippets")))
            corpus.addAll(List.of(String.valueOf(Json.map(sn).getOrDefault("content", "")).split("\n")));
        Set<String> found = new LinkedHashSet<>();
        long n = Math.max(1, Json.num(rq.get("n"), 1));
        if (key.length() >= 2) for (String line : corpus) {
            String t = line.strip();
            if (t.startsWith(key) && t.length() > key.length()) {
                String c = t.substring(key.length());
                if (!rest.isEmpty() && c.endsWith(rest)) c = c.substring(0, c.length() - rest.length());
                if (!c.isBlank()) found.add(c);
                if (found.size() >= n) break;
            }
        }
        if (found.isEmpty() && key.isEmpty() && balance(prompt) > -balance(suffix)) found.add("}");
        List<Object> choices = new ArrayList<>();
        for (String c : found) choices.add(Json.obj("index", choices.size(), "text", c, "finish_reason", "stop", "logprobs", null));
        // The choices are the distinct matches found, up to n, or a single empty choice when
        // nothing matched. The OpenAI completions API instead returns exactly n choices.
        if (choices.isEmpty()) choices.add(Json.obj("index", 0, "text", "", "finish_reason", "stop", "logprobs", null));
        int out = 0;
        for (String c : found) out += tokens(c);
        return Json.obj("id", "cmpl-" + ids.incrementAndGet(), "object", "text_completion",
                "created", Instant.now().getEpochSecond(), "model", Json.str(rq.getOrDefault("model", BackendStandin.CODE_MODEL)),
                "choices", choices, "usage", usage(tokens(prompt) + tokens(suffix), out));
    }

    static int balance(String s) { return (int) (s.chars().filter(c -> c == '{').count() - s.chars().filter(c -> c == '}').count()); }

    // ---- E6 embeddings, E7 rerank -------------------------------------------------------------

    Map<String, Object> embeddings(Map<String, Object> rq, String defaultModel) {
        Object input = rq.get("input");
        List<Object> inputs = input instanceof String ? List.of(input) : Json.list(input);
        if (!(input instanceof String) && !(input instanceof List)) throw BackendStandin.bad("input must be a string or an array");
        List<Object> data = new ArrayList<>();
        long used = 0;
        for (Object in : inputs) {
            String s = Json.str(in);
            used += tokens(s);
            // The request's dimensions and encoding_format fields are not read, so every vector
            // has DIM plain numbers. The OpenAI embeddings API can shorten vectors or send them as
            // base64.
            double[] v = new double[DIM];
            for (String t : terms(s)) {
                int h = t.hashCode() * 0x9E3779B1;
                v[Math.floorMod(h, DIM)] += (h >>> 31) == 0 ? 1 : -1;
            }
            double norm = Math.sqrt(Arrays.stream(v).map(x -> x * x).sum());
            List<Double> vec = new ArrayList<>();
            for (int i = 0; i < DIM; i++) vec.add(norm == 0 ? (i == 0 ? 1.0 : 0.0) : Math.round(v[i] / norm * 1e6) / 1e6);
            data.add(Json.obj("object", "embedding", "index", data.size(), "embedding", vec));
        }
        Object model = rq.get("model");
        return Json.obj("id", "emb-" + ids.incrementAndGet(), "object", "list", "created", Instant.now().getEpochSecond(),
                "model", model instanceof String ? model : defaultModel, "data", data,
                "usage", Json.obj("prompt_tokens", used, "total_tokens", used));
    }

    Map<String, Object> rerank(Map<String, Object> rq) {
        Set<String> query = new HashSet<>(terms(Json.str(rq.get("query"))));
        List<Object> docs = Json.list(rq.get("documents"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) {
            String doc = Json.str(docs.get(i));
            Set<String> d = new HashSet<>(terms(doc));
            d.retainAll(query);
            double score = query.isEmpty() ? 0 : Math.round(1e4 * d.size() / query.size()) / 1e4;
            results.add(Json.obj("index", i, "relevance_score", score, "document", doc));
        }
        results.sort((a, b) -> Double.compare((Double) b.get("relevance_score"), (Double) a.get("relevance_score")));
        long top = Json.num(rq.get("top_n"), results.size());
        return Json.obj("id", "rerank-" + ids.incrementAndGet(), "model", Json.str(rq.getOrDefault("model", "")),
                "results", results.subList(0, (int) Math.min(top, results.size())));
    }

    // ---- E10 test generation ------------------------------------------------------------------

    static final Pattern METHOD = Pattern.compile(
            "\\bfun\\s+(?:<[^>]*>\\s*)?(?:[\\w.]+\\.)?(\\w+)\\s*\\(|\\b(\\w+)\\s*\\([^;{}()]*\\)\\s*(?:throws\\s[\\w.,\\s]+)?\\{");
    static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "synchronized", "when", "try", "init");

    Map<String, Object> testgen(Map<String, Object> rq) {
        String code = Json.str(rq.get("targetCode"));
        if (code == null) throw BackendStandin.bad("targetCode is required");
        Map<String, Object> params = Json.map(rq.get("params"));
        boolean java = "java".equalsIgnoreCase(Json.str(params.get("language")));
        String target = Json.str(rq.getOrDefault("targetName", "")), kind = Json.str(rq.getOrDefault("kind", "CREATE"));
        boolean method = "method".equals(rq.get("codeElement"));
        String[] path = target.isBlank() ? new String[]{"Target"} : target.split("[.#]");
        String owner = path[Math.max(0, path.length - (method ? 2 : 1))];
        String cls = owner.isEmpty() ? "Target" : Character.toUpperCase(owner.charAt(0)) + owner.substring(1);
        Set<String> methods = new LinkedHashSet<>();
        if (method) methods.add(path[path.length - 1]);
        for (Matcher m = METHOD.matcher(code); m.find(); ) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            if (!KEYWORDS.contains(name) && !name.equals(cls)) methods.add(name);
        }
        String tests = Objects.toString(rq.get("testCode"), ""), error = Objects.toString(rq.get("error"), "");
        String result;
        if ("HEAL".equals(kind) && !tests.isBlank()) {
            result = heal(tests, error);
        } else if ("IMPROVE".equals(kind) && !tests.isBlank()) {
            methods.removeIf(tests::contains);
            int end = tests.lastIndexOf('}');
            result = end < 0 ? tests : tests.substring(0, end) + testMethods(cls, methods, java) + tests.substring(end);
        } else {
            result = (java ? "import org.junit.jupiter.api.Test;\n\nimport static org.junit.jupiter.api.Assertions.*;\n\nclass "
                    : "import org.junit.jupiter.api.Assertions.*\nimport org.junit.jupiter.api.Test\n\nclass ")
                    + cls + "Test {" + testMethods(cls, methods, java) + "}\n";
        }
        String lang = java ? "java" : "kotlin";
        return Json.obj("result", result, "raw", "```" + lang + "\n" + result + "```", "config", "",
                "usage", usage(tokens(code) + tokens(tests), tokens(result)));
    }

    static String testMethods(String cls, Set<String> methods, boolean java) {
        StringBuilder b = new StringBuilder();
        if (methods.isEmpty()) b.append(java
                ? "\n    @Test\n    void classExists() {\n        assertNotNull(" + cls + ".class);\n    }\n"
                : "\n    @Test\n    fun `" + cls + " exists`() {\n        assertNotNull(" + cls + "::class)\n    }\n");
        for (String m : methods) b.append(java
                ? "\n    @Test\n    void " + m + "IsDeclared() {\n        assertTrue(java.util.Arrays.stream(" + cls
                        + ".class.getDeclaredMethods()).anyMatch(m -> m.getName().equals(\"" + m + "\")));\n    }\n"
                : "\n    @Test\n    fun `" + m + " is declared`() {\n        assertTrue(" + cls
                        + "::class.java.declaredMethods.any { it.name == \"" + m + "\" })\n    }\n");
        return b.toString();
    }

    static final Pattern TEST = Pattern.compile("(?m)^([ \\t]*)@Test\\s*\\n\\s*(?:fun\\s+`([^`]+)`|(?:public\\s+)?(?:fun|void)\\s+(\\w+))");

    /** Disables the tests the error names (or all of them when it names none), citing the error. */
    static String heal(String tests, String error) {
        String reason = error.isBlank() ? "failed" : error.strip().split("\n")[0].replace("\\", "\\\\").replace("\"", "'");
        Matcher m = TEST.matcher(tests);
        boolean named = false;
        while (m.find()) named |= error.contains(m.group(2) != null ? m.group(2) : m.group(3));
        StringBuilder b = new StringBuilder();
        for (m.reset(); m.find(); )
            if (!named || error.contains(m.group(2) != null ? m.group(2) : m.group(3)))
                m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + "@org.junit.jupiter.api.Disabled(\"" + reason + "\")\n" + m.group()));
        return m.appendTail(b).toString();
    }
}
