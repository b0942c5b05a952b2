// Stand-in for Play services' tasks: the wearable stand-in answers at once, so a task only holds its result.
package com.google.android.gms.tasks

class Task<T>(val result: T)

object Tasks {
    fun <T> await(task: Task<T>): T = task.result
}
