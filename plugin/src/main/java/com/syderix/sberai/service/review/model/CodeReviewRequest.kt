/*
 * Wraps one string as the payload of a code review request.
 */
package com.syderix.sberai.service.review.model

data class CodeReviewRequest(val str: String)
