/*
 * Implements ModelAdaptor without calling any model: each ask ignores the request and progress
 * indicator and returns a response with a single prediction holding one of four fixed JUnit test
 * sources for a CalcUtilsTest class. The sources are handed out in rotation, so successive calls
 * cycle through them and start again after the fourth. The counter belongs to the instance, so
 * which source a call gets depends on how many calls this object has already served.
 */
package com.syderix.sberai.service.generation.tests.dummy

import com.intellij.openapi.progress.ProgressIndicator
import com.syderix.sberai.service.generation.common.Prediction
import com.syderix.sberai.service.generation.tests.dummy.model.TestGenRequest
import com.syderix.sberai.service.generation.tests.dummy.model.TestGenResponse

class DummyModelAdaptor : ModelAdaptor {
    /**
     * Four canned Java test classes, returned in this order; they differ in their imports and in
     * which assertions they contain.
     */
    private val sources = listOf(
        """
            package com.company;
            
            import org.junit.jupiter.api.Test;
            
            import static org.junit.jupiter.api.Assertions.*;
            
            class CalcUtilsTest {
            
                @Test
                void calculate() {
                    var d = new CalcUtils();
                    assertEquals(1, d.calculateM(1, 1));
                }
            }
        """.trimIndent(),

        """
            package com.company;

            import org.junit.jupiter.api.Test;
            
            import static org.junit.jupiter.api.Assertions.*;
            
            class CalcUtilsTest {
            
                @Test
                void calculateM() {
                    assertEquals(1, CalcUtils.calculateM(1, 1));
                }
            
                @Test
                void calculateD() {
                    assertEquals(4.555, CalcUtils.calculateD(1.5, 2.5, 3.5), 0.001);
                }
            }
        """.trimIndent(),

        """
            package com.company;
            
            import static org.junit.jupiter.api.Assertions.*;
            
            class CalcUtilsTest {
            
                @Test
                void calculateM() {
                    assertEquals(1, CalcUtils.calculateM(1, 1));
                }
            
                @Test
                void calculateD() {
                    assertEquals(4.555, CalcUtils.calculateD(1.5, 2.5, 3.5), 0.001);
                }
            }
        """.trimIndent(),

        """
            package com.company;
            
            import static org.junit.jupiter.api.Assertions.*;
            
            class CalcUtilsTest {
            
                @Test
                void calculateM() {
                }
            
                @Test
                void calculateD() {
                    assertEquals(4.555, CalcUtils.calculateD(1.5, 2.5, 3.5), 0.001);
                }
            }
        """.trimIndent()
    )
    /**
     * Counts ask calls and is never reset.
     */
    private var index = 0

    override fun ask(request: TestGenRequest, pi: ProgressIndicator): TestGenResponse {
        // The post-increment reads the current value and then advances it, so calls 0, 1, 2, 3 and
        // 4 return sources 0, 1, 2, 3 and 0.
        return TestGenResponse(listOf(
            Prediction(sources[(index++) % sources.size])
        ))
    }
}
