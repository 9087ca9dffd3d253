/*
 * Property delegate that holds its value weakly. Reads give null once the referent is collected,
 * and each write, null included, wraps the value in a new WeakReference.
 */
package com.velvovik.internal

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class WeakReferenceDelegate<T>(
    private var reference: WeakReference<T>
) : ReadWriteProperty<Any?, T?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }

}
