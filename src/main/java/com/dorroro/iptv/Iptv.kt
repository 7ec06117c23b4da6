/*
 * Plain value for one IPTV entry, with optional extra info.
 */
package com.dorroro.iptv

data class Iptv(val title: String, val address: String, val info: String? = null)
