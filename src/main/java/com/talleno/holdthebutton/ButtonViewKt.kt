@file:JvmName("ButtonViewKt")

package com.talleno.holdthebutton

/**
 * Makes a "when" statement be used as an expression, so the compiler requires it to be exhaustive.
 * It performs no check at runtime and just returns the receiver.
 */
val <T> T.exhaustive: T
    get() = this
