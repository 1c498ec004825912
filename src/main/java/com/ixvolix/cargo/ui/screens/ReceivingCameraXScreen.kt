/*
 * Shows a full-screen CameraX capture screen inside a Compose dialog, where the user takes photos
 * up to a limit, removes them, opens a gallery picker or leaves. The caller owns the photo list,
 * the limit, the import flag and the error text, and every change goes back out through the
 * callbacks. The screen itself keeps only camera state: whether a capture is running, whether
 * binding worked, the flash mode and which lens is active. One LifecycleCameraController per
 * context is bound to the lifecycle owner and shown through a PreviewView. The activity's bars are
 * made black on entry and restored on dispose, while the dialog's own window is styled separately.
 */
package com.ixvolix.cargo.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.util.createCameraFile
import java.io.File

/**
 * Removal is allowed whenever no capture or import is running, even at the limit; maxPhotos only
 * blocks capture and the gallery. The error text is shown exactly as passed in, and onError(null)
 * clears it before each capture and gallery attempt.
 */
@Composable
fun ReceivingCameraXScreen(
    photos: List<File>,
    maxPhotos: Int,
    importingPhotos: Boolean,
    error: String?,
    onPhotoCaptured: (File) -> Unit,
    onOpenGallery: () -> Unit,
    onRemovePhoto: (File) -> Unit,
    onDone: () -> Unit,
    onError: (String?) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so the walk runs again only when the composition gets a new context. The
    // result is null when no Activity is found, and every later use of the window is null-safe for
    // that case.
    val activityWindow = remember(context) {
        var current: Context? = context

        // Unwrap context wrappers until the hosting activity is reached.
        while (current is ContextWrapper && current !is Activity) {
            // Each step moves one wrapper inward. The loop stops at the first Activity, or at a
            // context that is not a ContextWrapper.
            current = current.baseContext
        }

        (current as? Activity)?.window
    }
    // A change of owner restarts the binding effect below, which unbinds and binds the controller
    // again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Force dark system bars on the activity while the camera is shown and restore them afterwards.
    DisposableEffect(activityWindow) {
        // Values are read before anything is changed so onDispose can put them back. Each is null
        // when there is no window, and the let calls in onDispose then skip that restore.
        val previousStatusBarColor = activityWindow?.statusBarColor
        val previousNavigationBarColor = activityWindow?.navigationBarColor
        // isNavigationBarContrastEnforced exists only from API 29, so older versions store null
        // and skip both the set and the restore.
        val previousNavigationContrast = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activityWindow?.isNavigationBarContrastEnforced
        } else {
            null
        }
        // The same insets controller object is kept and reused in onDispose to restore the icon
        // appearance flags.
        val previousInsetsController = activityWindow?.let {
            WindowCompat.getInsetsController(it, it.decorView)
        }
        val previousLightStatusBars = previousInsetsController?.isAppearanceLightStatusBars
        val previousLightNavigationBars = previousInsetsController?.isAppearanceLightNavigationBars

        activityWindow?.statusBarColor = Color.Black.toArgb()
        activityWindow?.navigationBarColor = Color.Black.toArgb()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activityWindow?.isNavigationBarContrastEnforced = false
        }
        // False asks for light icons, so they stay visible on the black bars set just above.
        previousInsetsController?.isAppearanceLightStatusBars = false
        previousInsetsController?.isAppearanceLightNavigationBars = false

        // Runs when the composable leaves composition or activityWindow changes, undoing each
        // change made above.
        onDispose {
            previousStatusBarColor?.let { activityWindow?.statusBarColor = it }
            previousNavigationBarColor?.let { activityWindow?.navigationBarColor = it }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                previousNavigationContrast?.let { activityWindow?.isNavigationBarContrastEnforced = it }
            }
            previousLightStatusBars?.let { previousInsetsController?.isAppearanceLightStatusBars = it }
            previousLightNavigationBars?.let { previousInsetsController?.isAppearanceLightNavigationBars = it }
        }
    }
    // Built once per context, so recompositions reuse the same camera session. Passing only
    // IMAGE_CAPTURE leaves image analysis and video capture off.
    val controller = remember(context) {
        LifecycleCameraController(context).apply {
            setEnabledUseCases(CameraController.IMAGE_CAPTURE)
            imageCaptureMode = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
            // Flash starts off here to match the initial flashMode state, so the icon and the
            // controller agree before the first tap.
            imageCaptureFlashMode = ImageCapture.FLASH_MODE_OFF
            // The back camera matches useFrontCamera starting as false, which the flip handler
            // relies on to choose the other lens.
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            isTapToFocusEnabled = true
            isPinchToZoomEnabled = true
        }
    }
    // Guards against overlapping takePicture calls. It is set true before a capture and reset on
    // each of the three ways out: saved, error callback, and a thrown exception.
    var captureInProgress by remember { mutableStateOf(false) }
    // Gates flash, capture and flip. It stays false until binding succeeds, and stays false for
    // good if binding fails.
    var cameraReady by remember { mutableStateOf(false) }
    // Mirrors the controller's flash mode so the icon can be chosen from state. Each tap writes
    // the new value to the controller.
    var flashMode by remember { mutableIntStateOf(ImageCapture.FLASH_MODE_OFF) }
    // Tracks which selector is active so flip can choose the other one. It only changes after
    // hasCamera confirms the target lens.
    var useFrontCamera by remember { mutableStateOf(false) }

    DisposableEffect(controller, lifecycleOwner) {
        try {
            // If binding throws, cameraReady stays false so the camera controls remain disabled.
            // The message falls back to "Camera unavailable" when the exception has no localized
            // message.
            controller.bindToLifecycle(lifecycleOwner)
            cameraReady = true
        } catch (error: Exception) {
            cameraReady = false
            onError("Unable to start camera: ${error.localizedMessage ?: "Camera unavailable"}")
        }

        onDispose {
            // Detaches the camera from the lifecycle. The remembered controller itself is kept for
            // any rebind.
            controller.unbind()
        }
    }

    // Remembered on importingPhotos and onDone. captureInProgress is read through its state
    // delegate, so each call sees the current value. While a capture or import is running, back
    // and dismiss do nothing, so the screen cannot close in the middle of a save.
    val exitCamera = remember(importingPhotos, onDone) {
        {
            if (!captureInProgress && !importingPhotos) {
                onDone()
            }
        }
    }

    // Always enabled, so back presses are consumed here even when exitCamera ignores them.
    BackHandler(
        enabled = true,
        onBack = exitCamera
    )

    // The dialog covers the whole screen. Back presses reach exitCamera through onDismissRequest,
    // taps outside are ignored, and the platform width limit is off so the window can fill the
    // display.
    Dialog(
        onDismissRequest = exitCamera,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The dialog's window is reached through the parent view when it implements
        // DialogWindowProvider. Otherwise it is null and the styling block below is skipped.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window

        // onDispose is empty, so none of these window changes are reverted.
        DisposableEffect(dialogWindow) {
            if (dialogWindow != null) {
                // Without this flag the window's status and navigation bar colours set below would
                // not be drawn.
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                dialogWindow.setBackgroundDrawable(ColorDrawable(Color.Black.toArgb()))
                dialogWindow.decorView.setBackgroundColor(Color.Black.toArgb())
                WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
                // MATCH_PARENT in both directions makes the dialog window fill the screen instead
                // of wrapping its content.
                dialogWindow.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                dialogWindow.decorView.requestApplyInsets()
                dialogWindow.statusBarColor = Color.Black.toArgb()
                dialogWindow.navigationBarColor = Color.Black.toArgb()
                // The navigation bar divider colour only exists from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    dialogWindow.navigationBarDividerColor = Color.Black.toArgb()
                }
                // Turning off contrast enforcement stops the system adding its own scrim over the
                // black bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    dialogWindow.isNavigationBarContrastEnforced = false
                    dialogWindow.isStatusBarContrastEnforced = false
                }
                WindowCompat.getInsetsController(
                    dialogWindow,
                    dialogWindow.decorView
                ).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
                // Posted to the decor view, so it runs after the current work on the UI thread.
                // The full-screen layout and the insets request are then applied a second time.
                dialogWindow.decorView.post {
                    dialogWindow.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    dialogWindow.decorView.requestApplyInsets()
                }
            }
            onDispose { }
        }

        // The outer box is black and ignores insets, so the areas behind the system bars stay
        // black.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // safeDrawing padding keeps the preview and the controls clear of the system bars and
            // display cutouts.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = Alignment.TopStart
            ) {
            // The factory runs once, and attaching the controller there is what connects the
            // preview to the bound camera. FILL_CENTER crops the frame to fill the view, and
            // COMPATIBLE renders through a TextureView.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    PreviewView(viewContext).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        setController(controller)
                    }
                }
            )

            // The column is drawn over the preview, so the top bar and bottom panel sit on top of
            // the camera image.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The enabled condition matches the guard inside exitCamera, so the button looks
                // disabled exactly when it would do nothing.
                IconButton(
                    onClick = exitCamera,
                    enabled = !captureInProgress && !importingPhotos
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back to receiving",
                        tint = Color.White
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "AMB CARGO · CAMERA",
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // For example, with three photos and a limit of 10 this reads "3 / 10 photos".
                    Text(
                        text = "${photos.size} / $maxPhotos photos",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 12.sp
                    )
                }
                // Each tap cycles OFF to AUTO to ON and back to OFF; from AUTO the next value is
                // ON. Any unexpected value falls back to OFF. The new mode is sent to the
                // controller right away, so the next capture uses it.
                IconButton(
                    onClick = {
                        flashMode = when (flashMode) {
                            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
                            else -> ImageCapture.FLASH_MODE_OFF
                        }
                        controller.imageCaptureFlashMode = flashMode
                    },
                    enabled = cameraReady && !captureInProgress
                ) {
                    // The else branch covers OFF and any other value, matching the fallback of the
                    // cycle above.
                    val flashIcon = when (flashMode) {
                        ImageCapture.FLASH_MODE_AUTO -> Icons.Default.FlashAuto
                        ImageCapture.FLASH_MODE_ON -> Icons.Default.FlashOn
                        else -> Icons.Default.FlashOff
                    }
                    Icon(
                        imageVector = flashIcon,
                        contentDescription = "Flash mode",
                        tint = Color.White
                    )
                }
                TextButton(
                    onClick = exitCamera,
                    enabled = !captureInProgress && !importingPhotos
                ) {
                    Text("Cancel", color = Color.White)
                }
            }

            // The weighted spacer takes the remaining height, pushing the bottom panel to the
            // bottom edge.
            Spacer(modifier = Modifier.weight(1f))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The thumbnail strip and its spacing are only shown when at least one photo
                // exists.
                if (photos.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // index + 1 gives labels that start at one, so the first photo is
                        // described as "Selected photo 1".
                        photos.forEachIndexed { index, photo ->
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(9.dp)),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Coil loads each file asynchronously, so a thumbnail may appear
                                // blank briefly.
                                Image(
                                    painter = rememberAsyncImagePainter(photo),
                                    contentDescription = "Selected photo ${index + 1}",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )

                                // The remove badge sits at the thumbnail's top-right corner. It is
                                // disabled while a capture or import runs, so the list does not
                                // change while a save is finishing.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(20.dp)
                                        .background(
                                            color = Color.Black.copy(alpha = 0.8f),
                                            shape = CircleShape
                                        )
                                        .clickable(enabled = !captureInProgress && !importingPhotos) {
                                            onRemovePhoto(photo)
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Remove photo ${index + 1}",
                                        modifier = Modifier.size(14.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                }

                // Shown only when non-null. Starting a capture or opening the gallery clears it
                // through onError(null).
                if (error != null) {
                    Text(
                        text = error,
                        color = Color(0xFFFFBDBD),
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled once the limit is reached; for example, with maxPhotos 10 and ten
                    // photos, the gallery cannot be opened.
                    Column(
                        modifier = Modifier
                            .width(86.dp)
                            .clickable(
                                enabled = !captureInProgress &&
                                    !importingPhotos &&
                                    photos.size < maxPhotos
                            ) {
                                // The old error is cleared first, so a previous failure is not
                                // shown next to the gallery result.
                                onError(null)
                                onOpenGallery()
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The most recent photo stands in as the gallery button's image; with no
                        // photos, a library icon is shown instead.
                        if (photos.isNotEmpty()) {
                            Image(
                                painter = rememberAsyncImagePainter(photos.last()),
                                contentDescription = "Open gallery",
                                modifier = Modifier
                                    .size(38.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(1.dp, Color.White, RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.PhotoLibrary,
                                contentDescription = "Open gallery",
                                modifier = Modifier.size(32.dp),
                                tint = Color.White
                            )
                        }
                        Text(
                            text = "GALLERY",
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }

                    // The shutter button's enabled flag and the guard inside onClick check the
                    // same conditions, so a click that reaches the handler after state has changed
                    // still does nothing.
                    IconButton(
                        onClick = {
                            if (captureInProgress || importingPhotos || photos.size >= maxPhotos || !cameraReady) {
                                // Returns from the click lambda only, without starting a capture
                                // or clearing the error.
                                return@IconButton
                            }

                            captureInProgress = true
                            onError(null)
                            val (photoFile, _) = createCameraFile(context, "fast_receiving")
                            val outputOptions = ImageCapture.OutputFileOptions
                                .Builder(photoFile)
                                .build()

                            try {
                                // Before this call, captureInProgress is set, the error is
                                // cleared, and the first element of createCameraFile's pair
                                // becomes the output file. The callbacks run on the main executor,
                                // so their state writes happen on the main thread.
                                controller.takePicture(
                                    outputOptions,
                                    ContextCompat.getMainExecutor(context),
                                    object : ImageCapture.OnImageSavedCallback {
                                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                            captureInProgress = false
                                            // The limit is checked again when the save finishes.
                                            // For example, with maxPhotos 10 and photos.size 10,
                                            // the new file is deleted instead of being passed to
                                            // onPhotoCaptured.
                                            if (photos.size < maxPhotos) {
                                                onPhotoCaptured(photoFile)
                                            } else {
                                                photoFile.delete()
                                            }
                                        }

                                        // Resets the flag so the shutter is enabled again, deletes
                                        // the unusable output file, and reports the failure, with
                                        // "Try again" as the fallback text.
                                        override fun onError(exception: ImageCaptureException) {
                                            captureInProgress = false
                                            photoFile.delete()
                                            onError.invoke(
                                                "Unable to capture photo: ${exception.localizedMessage ?: "Try again"}"
                                            )
                                        }
                                    }
                                )
                            } catch (error: Exception) {
                                // This covers takePicture throwing immediately, before any
                                // callback; it does the same cleanup as the error callback.
                                captureInProgress = false
                                photoFile.delete()
                                onError("Unable to capture photo: ${error.localizedMessage ?: "Try again"}")
                            }
                        },
                        modifier = Modifier
                            .size(78.dp)
                            .border(4.dp, Color.White, CircleShape)
                            .padding(7.dp)
                            .background(Color.White, CircleShape),
                        enabled = cameraReady &&
                            !captureInProgress &&
                            !importingPhotos &&
                            photos.size < maxPhotos
                    ) {
                        // While a capture runs, a spinner replaces the camera icon, giving
                        // feedback while the button is disabled.
                        if (captureInProgress) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(30.dp),
                                color = Color.Black
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.CameraAlt,
                                contentDescription = "Take photo",
                                modifier = Modifier.size(34.dp),
                                tint = Color.Black
                            )
                        }
                    }

                    // Flip is not limited by the photo count, only by camera readiness and by no
                    // capture or import running.
                    Column(
                        modifier = Modifier
                            .width(86.dp)
                            .clickable(
                                enabled = cameraReady && !captureInProgress && !importingPhotos
                            ) {
                                // The target is always the lens opposite the current one, based on
                                // useFrontCamera.
                                val nextCameraSelector = if (useFrontCamera) {
                                    CameraSelector.DEFAULT_BACK_CAMERA
                                } else {
                                    CameraSelector.DEFAULT_FRONT_CAMERA
                                }
                                try {
                                    // The selector and the flag change together, and only when the
                                    // target lens exists, so they never disagree. A missing lens
                                    // or a thrown exception leaves both unchanged and reports an
                                    // error.
                                    if (controller.hasCamera(nextCameraSelector)) {
                                        controller.cameraSelector = nextCameraSelector
                                        useFrontCamera = !useFrontCamera
                                    } else {
                                        onError("This device has no alternate camera.")
                                    }
                                } catch (error: Exception) {
                                    onError("Unable to switch cameras: ${error.localizedMessage ?: "Try again"}")
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Icon(
                            imageVector = Icons.Default.Cameraswitch,
                            contentDescription = "Switch camera",
                            modifier = Modifier.size(32.dp),
                            tint = Color.White
                        )
                        Text(
                            text = "FLIP",
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // At the limit the hint tells the user to finish; for example, with a limit of 10
                // it reads "10 photos ready · Tap DONE".
                Text(
                    text = if (photos.size >= maxPhotos) {
                        "$maxPhotos photos ready · Tap DONE"
                    } else {
                        "Tap to capture · Return to Receiving"
                    },
                    color = Color.White.copy(alpha = 0.83f),
                    fontSize = 12.sp
                )
            }
            }
            }
        }
    }
}
