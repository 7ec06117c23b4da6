package com.dorroro.bookmarks

/**
 * The IPTV tile opens this name; the screen is ChannelActivity, which ChannelAdapter needs.
 */
typealias IptvActivity = com.dorroro.channels.ChannelActivity
