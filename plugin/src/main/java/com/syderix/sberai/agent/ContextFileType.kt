/*
 * The kinds of saved context entries that ContextFileState picks when converting attachments.
 */
package com.syderix.sberai.agent

enum class ContextFileType {
    FILE,
    OPENED_TAB,
    WEB_PAGE,
    IMAGE,
}
