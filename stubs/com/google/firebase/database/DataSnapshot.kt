// Stand-in for the Firebase Realtime Database's DataSnapshot: the data at one path of the
// in-memory tree when it was taken. value is null where there is no data; a node with children
// gives a Map as its value.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()
}
