// Stand-in for Firebase KTX (com.google.firebase.ktx), not the real one: the receiver of the
// Kotlin entry points such as Firebase.storage.
package com.google.firebase.ktx

object Firebase
