/*
 * Marker interface with no methods, used as a type for inline completion actions.
 */
package com.syderix.sberai.completion.inline.action;

public interface InlineCompletionAction {
}
