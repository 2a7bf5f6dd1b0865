// Stand-in for Firebase Realtime Database: a path into FirebaseDatabase's in-memory tree.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier
import java.util.TreeMap

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /** A new child under a key that sorts after every key pushed before it. */
    fun push(): DatabaseReference {
        val key = synchronized(database) { ++database.lastPushKey }
        return child("-%019d".format(key))
    }

    fun setValue(value: Any?): Task<Void> {
        val data = toData(value)
        synchronized(database) {
            var node: MutableMap<String, Any?> = database.root
            for (name in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[name] as? MutableMap<String, Any?> ?: TreeMap<String, Any?>().also { node[name] = it }
            }
            if (data == null) node.remove(path.last()) else node[path.last()] = data
        }
        return Tasks.forResult(null)
    }

    /** Like the service, answers once on the main thread with what is stored at this path. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            val value = synchronized(database) {
                path.fold(database.root as Any?) { node, name -> (node as? Map<*, *>)?.get(name) }
            }
            listener.onDataChange(DataSnapshot(value))
        }
    }

    /** Numbers, strings and booleans as such, maps by key, other objects as their bean properties. */
    private fun toData(value: Any?): Any? = when (value) {
        null, is Number, is String, is Boolean -> value
        is Map<*, *> -> value.entries.associateTo(TreeMap()) { it.key.toString() to toData(it.value) }
        else -> value.javaClass.methods
            .filter { it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) }
            .filter { it.declaringClass != Any::class.java && !it.isAnnotationPresent(Exclude::class.java) }
            .mapNotNull { method ->
                val name = Regex("^(get|is)([A-Z].*)").find(method.name)?.groupValues?.get(2)
                name?.let { it.replaceFirstChar(Char::lowercaseChar) to toData(method.invoke(value)) }
            }
            .filter { it.second != null }
            .toMap(TreeMap())
    }
}
