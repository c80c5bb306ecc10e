/*
 * Registered by WryActivity only for the process's first activity; on its create event it calls
 * two Rust hooks in this order.
 */
package es.peltetia.dicta

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object WryLifecycleObserver : DefaultLifecycleObserver {
  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
    Rust.onFirstActivityCreate()
    Rust.onFirstActivityCreateWry()
  }
}
