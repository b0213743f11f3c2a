// Stand-in for firebase-firestore-ktx's `Firebase.firestore` (on the served
// com.google.firebase.ktx.Firebase): the process-wide in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
