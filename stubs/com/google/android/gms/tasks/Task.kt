/* Stand-in for Google Play services' Task: an already finished result, its listeners called at once. */
package com.google.android.gms.tasks

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw IllegalStateException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }

    companion object {
        @JvmStatic fun <T> done(value: T) = Task(value, null)
        @JvmStatic fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}
