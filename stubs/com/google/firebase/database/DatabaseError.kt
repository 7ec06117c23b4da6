// Stand-in for the Firebase Realtime Database's DatabaseError: a failed read's message. The
// in-memory stand-in never fails a read, so nothing creates one today.
package com.google.firebase.database

class DatabaseError(val message: String) {
    fun toException(): Exception = Exception(message)
}
