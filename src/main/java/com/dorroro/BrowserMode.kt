/*
 * The two browsing modes, normal or incognito, that callers choose between.
 */
package com.dorroro

enum class BrowserMode {
    Normal, Incognito
}
