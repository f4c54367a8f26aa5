/*
 * Maps file extensions and IDE file type names to a fixed set of languages, each carrying one
 * string for the model and one for logging. At class initialization every extension of every
 * constant is lowercased into one static lookup map. fromVirtualFile resolves a file through three
 * lookups into that map, and anything unmatched becomes UNKNOWN. A separate static set marks some
 * languages as experimental.
 */
package com.syderix.sberai.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public enum Language {

  /**
   * Argument order is model value, log value, then zero or more lookup keys, so JAVA registers
   * only the key "java".
   */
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
  CPP(
      "cpp",
      "cpp",
      "cpp",
      "c++",
      "cc",
      "cp",
      "cxx",
      "h++",
      "hh",
      "hpp",
      "hxx",
      "inc",
      "inl",
      "ipp",
      "tcc",
      "tpp"),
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
  /**
   * UNKNOWN registers no keys, so no lookup can find it; it is only returned as the fallback.
   */
  UNKNOWN("", "unknown");

  /**
   * isExperimental reads this set, so adding a constant here is all it takes to mark that language
   * experimental.
   */
  private static final Set<Language> EXP_LANGUAGES =
      EnumSet.of(BASH, SCALA, SWIFT, DOCKERFILE, JINJA, JSON, YAML, ABAP, RUBY);
  private static final Logger log = Logger.getInstance(Language.class);
  /**
   * Collectors.toMap throws on a duplicate key, so two constants sharing an extension (even
   * differing only in case) would make enum initialization fail; keys such as "c++", "c#" and
   * "shell script" are stored exactly as written, lowercased.
   */
  private static final Map<String, Language> extMap =
      Arrays.stream(Language.values())
          .flatMap(v -> Arrays.stream(v.extensions).map(String::toLowerCase).map(ext -> new Pair<>(ext, v)))
          .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
  private final String modelValue;
  private final String logValue;
  private final String[] extensions;

  Language(String modelValue, String logValue, String... extensions) {
    this.modelValue = modelValue;
    this.logValue = logValue;
    this.extensions = extensions;
  }

  @NotNull
  static Language parse(String key) {
    // Lowercasing makes lookup case-insensitive, so "PY" and "Py" both resolve to PYTHON.
    if (key != null) key = key.toLowerCase();
    var result = extMap.get(key);
    if (log.isDebugEnabled()) log.debug(key + "->" + result);
    // Callers never get null; a missing key always yields UNKNOWN.
    if (result == null) result = Language.UNKNOWN;
    return result;
  }

  @NotNull
  public static Language fromVirtualFile(@NotNull VirtualFile virtualFile) {
    // The first try is the extension, e.g. "Main.KT" gives "KT", which lowercases to "kt" and
    // resolves to KOTLIN.
    var lang = parse(virtualFile.getExtension());
    if (lang == Language.UNKNOWN) {
      // This fallback compares the file type name against the same keys, so a type name such as
      // "Shell Script" lowercases to "shell script" and resolves to BASH.
      lang = parse(virtualFile.getFileType().getName());
      if (lang == Language.UNKNOWN) {
        // The last fallback uses the bare file name, which lets a file named "Dockerfile" match
        // the key "dockerfile".
        lang = parse(virtualFile.getNameWithoutExtension());
      }
    }
    if (log.isDebugEnabled()) log.debug("Language resolved to " + lang);
    return lang;
  }

  public boolean isExperimental() {
    return EXP_LANGUAGES.contains(this);
  }

  public String getModelValue() {
    return modelValue;
  }

  public String getLogValue() {
    return logValue;
  }
}
