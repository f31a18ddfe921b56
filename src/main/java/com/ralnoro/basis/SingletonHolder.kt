/*
 * Lazily builds a single T on the first getInstance call using double-checked locking; the
 * argument of any later call is ignored.
 */
package com.ralnoro.basis

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }

        return synchronized(this) {
            instance?.let { it }
                ?: creator!!(arg).also {
                    instance = it
                    // Dropping the creator lets it, and anything it captures, be collected.
                    creator = null
                }
        }
    }
}
