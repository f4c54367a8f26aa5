package com.syderix.sberai.metrics.fragments
