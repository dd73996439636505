/*
 * A stateless function object whose every call returns true.
 */
package com.su.sharkmanfunc

object AlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean {
        return true
    }
}
