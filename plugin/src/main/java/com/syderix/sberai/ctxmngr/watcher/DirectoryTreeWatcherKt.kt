package com.syderix.sberai.ctxmngr.watcher
