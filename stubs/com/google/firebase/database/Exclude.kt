// Stand-in for Firebase Realtime Database: marks a property that setValue does not store.
package com.google.firebase.database

@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
