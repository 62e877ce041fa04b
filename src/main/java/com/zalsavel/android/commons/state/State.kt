package com.zalsavel.android.commons.state

import com.zalsavel.android.commons.thread.EventsLoop

/**
 * Read side of a state holder. An observer gets the current value once it is added, then every
 * change, each delivered on [loop] (the main thread when no loop is given).
 */
interface State<T> {
    fun get(): T

    fun addObserver(observer: StateObserver<T>, loop: EventsLoop? = null)

    fun removeObserver(observer: StateObserver<T>)
}
