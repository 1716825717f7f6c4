/*
 * Stand-in for the Google Play services task API that the Firebase stand-in returns: a task that
 * is already complete.
 */
package com.google.android.gms.tasks

class Task<T>(val result: T)

object Tasks {
    @JvmStatic fun <T> await(task: Task<T>): T = task.result
}
