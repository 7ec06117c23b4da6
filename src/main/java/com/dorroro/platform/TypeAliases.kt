package com.dorroro.platform
