/*
 * Shorthand for a function that takes no arguments and returns nothing, used as a callback.
 */
package com.dorroro

typealias Callback = () -> Unit
