package com.syderix.sberai.client.chat.model

// ─── Файл-правило ────────────────────────────────────────────────────────────

data class RuleFile(val path: String)
