package com.syderix.sberai.util.provider

import org.eclipse.jgit.ignore.FastIgnoreRule
import org.jetbrains.annotations.TestOnly
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.use
import kotlin.io.lineSequence
import kotlin.text.Charsets

/**
 * Simple evaluator of .gitignore
 */
object GitignoreUtils {

  /**
   * Determines weather [file] is ignored by .gitignore rules
   *
   * @param root the base directory for `.gitignore` rules
   * @param file the candidate file to check
   * @return true if the file is considered ignored, false otherwise
   */
  fun isIgnored(root: Path, file: Path): Boolean {
    // Collect all ancestors from file up to root (inclusive), then apply  in ancestor-first order
    val dirs = mutableListOf<Path>()
    var d: Path? = file.parent
    while (d != null) {
      dirs.add(d)
      // The walk stops at root, so the root's own .gitignore is included.
      if (d == root) break
      d = d.parent
    }
    // Root-first order lets a deeper .gitignore override an outer one.
    dirs.reverse()
    var ignored = false
    for (dir: Path in dirs) {
      val gitignore = dir.resolve(".gitignore")
      if (Files.exists(gitignore) && Files.isRegularFile(gitignore)) {
        val (matched, localIgnored) = Files.newBufferedReader(gitignore, Charsets.UTF_8).use { br ->
          matchByFastRule(dir, file, br.lineSequence())
        }
        // A file that no deeper rule matches keeps the outer verdict.
        if (matched) {
          ignored = localIgnored
        }
      }
    }
    return ignored

  }

  /**
   * Evaluates [file] against provided [patterns] as if it were a single .gitignore file
   * located at [dir]. Uses JGit FastIgnoreRule.
   */
  @TestOnly
  internal fun isIgnored(dir: Path, file: Path, patterns: List<String>): Boolean {
    val (matched, ignored) = matchByFastRule(dir, file, patterns.asSequence())
    // When no rule matches, the file is not ignored.
    return matched && ignored
  }

  // Returns Pair(matched, ignored)
  private fun matchByFastRule(dir: Path, file: Path, patterns: Sequence<String>): Pair<Boolean, Boolean> {
    var matched = false
    var ignored = false
    // Patterns apply to the path relative to this .gitignore's own directory.
    val relative = dir.relativize(file).joinToString("/")
    for (line in patterns) {
      val rule = FastIgnoreRule(line)
      // Blank and comment lines give empty rules.
      if (rule.isEmpty) continue
      // The last matching line wins, and a "!" rule un-ignores. The directory flag lets "name/"
      // patterns match only directories.
      if (rule.isMatch(relative, Files.isDirectory(file))) {
        ignored = !rule.negation
        matched = true
      }
    }
    return Pair(matched, ignored)
  }
}
