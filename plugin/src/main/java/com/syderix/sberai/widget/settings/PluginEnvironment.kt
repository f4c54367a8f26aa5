package com.syderix.sberai.widget.settings

/**
 * The backend environments the dev-mode settings page can switch to; each is reached through its
 * unified config URL.
 */
enum class PluginEnvironment(val unifiedUrl: String) {
    DEV("https://dev.example/plugin.json"),
    ST("https://qa.example/plugin.json"),
    SIGMA("https://corp.example/plugin.json"),
    EXT("https://public.example/plugin.json"),
    ENT("https://enterprise.example/plugin.json"),
}
