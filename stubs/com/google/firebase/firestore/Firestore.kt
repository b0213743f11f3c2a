// Stand-in for Cloud Firestore's Kotlin extension `Firebase.firestore` (on the served
// com.google.firebase.Firebase): the process-wide in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore

import com.google.firebase.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
