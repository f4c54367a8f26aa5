package com.syderix.sberai.service.settings
