package com.dorroro

/**
 * Delegate of the browser's bottom bar; nothing calls it yet.
 */
interface IToolbarBottom
