package com.syderix.sberai.util

import kotlinx.coroutines.Job

/** A job that is already complete, for callers that must return a Job when nothing runs. */
fun completedJob(): Job = Job().apply { complete() }
