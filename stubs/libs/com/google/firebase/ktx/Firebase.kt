// Stand-in for Firebase's Kotlin entry point (Firebase is not rebuilt): the receiver of Firebase.analytics.
package com.google.firebase.ktx

object Firebase
