/*
 * Detects Python data science imports in a block of text, testing each line on its own.
 */
package com.syderix.sberai.util.string;

import com.google.common.base.Splitter;

import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

public class PyCharmSpecificUtils {
    /**
     * Case-insensitive: "import numpy as np" matches the first branch and "from pandas import
     * DataFrame" matches the second.
     */
    public static final Pattern DS_IMPORTS_PATTERN = Pattern.compile(
            "(import\\s+.*(TensorFlow|NumPy|SciPy|Pandas|Matplotlib|Keras|SciKit-Learn|PyTorch)|from\\s+.*(TensorFlow|NumPy|SciPy|Pandas|Matplotlib|Keras|SciKit-Learn|PyTorch)\\s+import)",
            Pattern.CASE_INSENSITIVE);

    public static boolean isDsImportPresent(String text) {
        if (text == null) {
            return false;
        }
        // find matches anywhere within a line. The stream is parallel and anyMatch stops at the
        // first hit.
        return StreamSupport.stream(Splitter.on('\n').split(text).spliterator(), true)
                .anyMatch(line -> DS_IMPORTS_PATTERN.matcher(line).find());
    }
}
