/*
 * Maps a file to a language constant by looking it up in one case-insensitive table built from the
 * extension lists of all the constants. The lookup tries the file's extension first, then its file
 * type name, then its bare name. Each constant also carries a model value and a log value, and
 * several constants share one model value.
 */
package com.syderix.sberai.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public enum Language {
    JAVA("java", "java", "java"),
    PYTHON("python", "python", "python", "py"),
    JAVASCRIPT("js", "javascript", "js"),
    JAVASCRIPT_REACT("js", "javascriptreact", "jsx"),
    TYPESCRIPT("js", "typescript", "ts"),
    TYPESCRIPT_REACT("js", "typescriptreact", "tsx"),
    JAVASCRIPT_ES6("js", "javascriptes6", "es6"),
    COFFEESCRIPT("js", "coffeescript", "coffee"),
    VUEJS("js", "vuejs", "vue"),
    DSL("dsl", "dsl", "sc"),
    C("c", "c", "c", "h"),
    CPP("cpp", "cpp", "cpp", "c++", "cc", "cp", "cxx", "h++", "hh", "hpp", "hxx", "inc", "inl", "ipp", "tcc", "tpp"),
    OBJECTIVEC("objectivec", "objectivec", "objectivec", "m", "mm"),
    CSHARP("c#", "c#", "cs", "cake", "cshtml", "csx", "c#"),
    GO("go", "go", "go"),
    GROOVY("groovy", "groovy", "groovy", "grt", "gtpl", "gvy"),
    KOTLIN("kotlin", "kotlin", "kt", "ktm", "kts"),
    SQL("sql", "sql", "sql", "cql", "ddl", "prc", "viw"),
    BASH("bash", "bash", "sh", "shell script", "bash"),
    SCALA("scala", "scala", "scala", "scala worksheet"),
    SWIFT("swift", "swift", "swift"),
    DOCKERFILE("dockerfile", "dockerfile", "dockerfile"),
    JINJA("jinja", "jinja", "j2", "jinja", "jinja2"),
    JSON("json", "json", "json"),
    YAML("yaml", "yaml", "yaml", "yml"),
    ABAP("abap", "abap", "abap"),
    RUBY("ruby", "ruby", "rb", "rbw"),
    RUST("rust", "rust", "rs"),
    BATCH("batch", "batch", "bat", "cmd"),
    ERLANG("erlang", "erlang", "erl", "hrl"),
    CUDA("cuda", "cuda", "cu", "cush"),
    HTML("html", "html", "html", "htm"),
    CSS("css", "css", "css"),
    PHP("php", "php", "php"),
    CLOJURE("clojure", "clojure", "clj", "cljs", "cljr", "edn"),
    HASKEL("haskel", "haskel", "hs"),
    JULIA("julia", "julia", "jl"),
    LUA("lua", "lua", "lua"),
    PASCAL("pascal", "pascal", "pas"),
    PERL("perl", "perl", "pl", "pm"),
    DART("dart", "dart", "dart"),
    VISUAL_BASIC("visualbasic", "visualbasic", "vb"),
    ONEC("1c", "1c", "bsl", "cf"),
    GHERKIN("gherkin", "gherkin", "feature"),
    FREEMAKER("freemaker", "freemaker", "ftl", "ftlx"),
    PLANTUML("plantuml", "plantuml", "plantuml", "puml"),
    MARKDOWN("markdown", "markdown", "md", "markdown"),
    UNKNOWN("", "unknown");

    /**
     * Keys are lowercased extensions or names. UNKNOWN lists none, so it never appears as a value
     * in this table.
     */
    private static final Map<String, Language> extMap;
    private final static Logger log = Logger.getInstance(Language.class);

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so listing the same
        // string under two constants would make class initialization fail; each key must belong to
        // exactly one constant.
        extMap = Arrays.stream(Language.values())
                .flatMap(v -> Arrays.stream(v.extensions)
                        .map(String::toLowerCase)
                        .map(ext -> new Pair<>(ext, v))
                )
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
    }

    @NotNull
    static Language parse(String value) {
        // Lowercasing makes the lookup case-insensitive to match the lowercased keys; a null value
        // is passed to the lookup unchanged.
        if (null != value) {
            value = value.toLowerCase();
        }
        var result = extMap.get(value);
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(value + "->" + result);
        }
        // Any string without a table entry yields UNKNOWN rather than null, which keeps the
        // @NotNull contract.
        return result != null ? result : UNKNOWN;
    }

    @NotNull
    public static Language fromVirtualFile(@NotNull VirtualFile virtualFile) {
        // Each fallback runs only if the step before it found nothing. For example, for a file
        // named Dockerfile with no extension, if the first two lookups miss, the name step
        // lowercases "Dockerfile" to "dockerfile" and gets DOCKERFILE.
        var lang = parse(virtualFile.getExtension());
        if (lang == UNKNOWN) {
            // File type names go through the same table, so multi-word keys such as "shell script"
            // or "scala worksheet" can match here.
            lang = parse(virtualFile.getFileType().getName());
            if (lang == UNKNOWN) {
                lang = parse(virtualFile.getNameWithoutExtension());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Language resolved to " + lang);
        }
        return lang;
    }

    /**
     * The model value does not identify a constant uniquely: JAVASCRIPT, TYPESCRIPT, VUEJS and the
     * other JavaScript variants all return "js".
     */
    public String getModelValue() {
        return modelValue;
    }

    public String getLogValue() {
        return logValue;
    }

    private final String modelValue;
    private final String logValue;
    /**
     * Extensions are stored as given and are lowercased only when the table is built.
     */
    private final String[] extensions;

    Language(String modelValue, String logValue, String... extensions) {
        this.modelValue = modelValue;
        this.logValue = logValue;
        this.extensions = extensions;
    }
}
