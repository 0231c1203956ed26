// Stand-in for Realm's @PrimaryKey (Realm is served here only as native builds): marks the field objects are saved by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
