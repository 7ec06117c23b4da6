// Stand-in for firebase-common-ktx's `Firebase` object (not served here): only the receiver of
// the `Firebase.database` extension (see com.google.firebase.database.ktx).
package com.google.firebase.ktx

object Firebase
