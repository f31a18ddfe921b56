// Stand-in for Cloud Storage for Firebase KTX (com.google.firebase.storage.ktx), not the real one:
// Firebase.storage gives the storage service.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
