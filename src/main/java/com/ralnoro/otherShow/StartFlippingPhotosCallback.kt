/*
 * A single shared readiness callback that ignores its result and does nothing.
 */
package com.ralnoro.otherShow

internal object StartFlippingPhotosCallback : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
    }
}
