/*
 * Singleton (Boolean) -> Unit callback that ignores the value it receives.
 */
package com.ralnoro.main

object PlayFragmentStartFlippingPhotosCallback : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        // do nothing
    }
}
