// Stand-in for firebase-database-ktx (not served here): `Firebase.database` gives the one
// in-memory database of the process (see FirebaseDatabase).
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
