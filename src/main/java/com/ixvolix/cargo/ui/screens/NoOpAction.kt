/*
 * Provides a shared function object that does nothing when invoked.
 */
package com.ixvolix.cargo.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
