/*
 * Unbinds the given camera controller from its lifecycle when the owning Compose disposable effect
 * is disposed.
 */
package com.ixvolix.cargo.ui.screens

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult

private class CameraControllerUnbinder(
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.unbind()
    }
}
