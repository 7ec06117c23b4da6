// Stand-in for the Firebase Realtime Database's ValueEventListener (see FirebaseDatabase for when
// it is called; the in-memory stand-in never cancels, so onCancelled is not called).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
