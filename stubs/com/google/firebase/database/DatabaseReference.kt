// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
// FirebaseDatabase. setValue() writes there (null removes); keepSynced() does nothing.
// removeEventListener() stops the updates to a listener added at this path.
package com.google.firebase.database

class DatabaseReference internal constructor(
    val database: FirebaseDatabase,
    private val path: List<String>
) {

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun keepSynced(keepSynced: Boolean) {}

    /** Boolean, Long (or Int), Double, String, null, or a Map that writes a subtree. */
    fun setValue(value: Any?) {
        database.write(path, value)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(path, listener)
    }
}
