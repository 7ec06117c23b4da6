// Stand-in for the Firebase Realtime Database client (not served here). One in-memory tree per
// process instead of a server: DatabaseReference.setValue() writes it (a test's or a run's own
// input); each ValueEventListener gets the snapshot of its path on the main thread when added and
// again after each write that changes the data at its path. Nothing is read from a network.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    // The tree: a TreeMap<String, Any?> per node (children ordered by key), leaves are Boolean,
    // Long, Double or String. Writes replace the maps along the path, so old trees never change.
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        deliver(listener, path, root)
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        listeners.remove(path to listener)
    }

    /**
     * Normalizes less than Firebase: a whole Double such as 2.0 stays a Double instead of reading
     * back as Long 2, and a List stays one leaf instead of becoming a node keyed 0, 1, 2.
     */
    internal fun write(path: List<String>, value: Any?) {
        val old = root
        root = put(old, path, normalize(value))
        for ((listenerPath, listener) in listeners.toList()) {
            if (get(old, listenerPath) != get(root, listenerPath)) deliver(listener, listenerPath, root)
        }
    }

    private fun deliver(listener: ValueEventListener, path: List<String>, tree: Any?) {
        val snapshot = DataSnapshot(path.lastOrNull(), get(tree, path))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun get(node: Any?, path: List<String>): Any? =
        path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.takeIf { it.isNotEmpty() }
    }

    // A Map becomes a subtree (null entries dropped, an empty map is no data); Int becomes Long.
    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> TreeMap<String, Any?>().apply {
            value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
        }.takeIf { it.isNotEmpty() }
        is Int -> value.toLong()
        else -> value
    }

    companion object {
        private var instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /**
         * Test hook: forgets all data and all listeners (a fresh database for the next test).
         * References made before keep pointing at the old instance.
         */
        @JvmStatic
        fun reset() {
            instance = FirebaseDatabase()
        }
    }
}
