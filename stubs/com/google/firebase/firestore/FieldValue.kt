// Stand-in for Cloud Firestore's FieldValue (server timestamp only): the in-memory FirebaseFirestore
// stand-in stores it as the java.util.Date of the write.
package com.google.firebase.firestore

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}
