package com.syderix.sberai.service.chat

import com.intellij.openapi.components.service
import com.syderix.sberai.client.chat.ChatRequestBuilder
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.AppSettingsService

private const val FILE_PATH_PROMPT = """RULE: When generating code blocks, if the file path is known from the context or attached files, ALWAYS include the exact file path after the language identifier in this format:
```language path/to/file.ext
code content
```
Example:
```java src/main/java/Main.java
public class Main {
    // code
}
```"""

private const val NESTED_FENCE_PROMPT = """RULE: When a code block itself contains fenced code blocks (e.g. showing markdown examples), use 4 backticks for the outer fence:
````markdown
Example:
```python
print("hello")
```
````"""

/**
 * Falls back to fixed per-field defaults when no settings entry matches the selected id; the first
 * matching entry wins.
 */
fun ChatRequestBuilder.applySelectedChatModelSettings(): ChatRequestBuilder = apply {
    val settings = service<ChatSettingsService>()
    val modelId = settings.chatModel

    val appSettings = service<AppSettingsService>()
    val model = appSettings.chatModelSettings.firstOrNull { it.id == modelId }

    // The selected id is sent even when no settings entry matches it.
    model(modelId)
    temperature(model?.aiApi?.temperature ?: 0.2)
    topP(model?.aiApi?.topP ?: 0.95)
    n(model?.aiApi?.n ?: 2)
    maxTokens(model?.aiApi?.maxTokens ?: 2048)
}

fun currentAskModelContextWindowSize(): Long {
    val settings = service<ChatSettingsService>()
    val modelId = settings.chatModel

    val appSettings = service<AppSettingsService>()
    val model = appSettings.chatModelSettings.firstOrNull { it.id == modelId }

    // Default 262144 = 256 * 1024, used when the model has no entry or no size.
    return model?.pluginSide?.contextWindowSize ?: 262144L
}
