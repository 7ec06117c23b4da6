package com.dorroro.history

interface HistoryDao {
    fun insert(history: History)

    fun delete(history: History)

    /**
     * The adapter appends rows in the returned order, so this order is the display order.
     */
    fun getAll(): List<History>

    fun nukeTable()
}
