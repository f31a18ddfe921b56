/*
 * Defines a plain enum of four constants that have no fields or methods.
 */
package com.ralnoro.basis

enum class ButtonAction {
    blank,
    successQuit,
    failQuit,
    tryAgain
}
