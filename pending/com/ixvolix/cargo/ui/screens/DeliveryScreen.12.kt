package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.ui.components.SignaturePad
import com.ixvolix.cargo.ui.components.SignatureState
import java.io.File

// Row of the two proof photo buttons (receiver ID and handover) in the complete-delivery dialog.
@Composable
private fun LazyItemScope.proofPhotoButtonsItem(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingType: MutableState<String?>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>,
    idPhoto: MutableState<File?>,
    handPhoto: MutableState<File?>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(
            onClick = remember(context, camera, cameraPermissionLauncher) {
                {
                    launchIdProofCamera(
                        context,
                        camera,
                        cameraPermissionLauncher,
                        pendingType,
                        pendingFile,
                        pendingUri
                    )
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            idPhotoButtonContent(idPhoto)
        }
        OutlinedButton(
            onClick = remember(context, camera, cameraPermissionLauncher) {
                {
                    launchHandProofCamera(
                        context,
                        camera,
                        cameraPermissionLauncher,
                        pendingType,
                        pendingFile,
                        pendingUri
                    )
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            handPhotoButtonContent(handPhoto)
        }
    }
}

/**
 * Starts the camera for the receiver ID photo. The "id" and "receiver_id" pair is what sets this
 * apart from the handover launcher.
 */
private fun launchIdProofCamera(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingType: MutableState<String?>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>
) {
    launchProofCamera(
        context,
        camera,
        cameraPermissionLauncher,
        pendingType,
        pendingFile,
        pendingUri,
        "id",
        "receiver_id"
    )
}

@Composable
private fun RowScope.idPhotoButtonContent(idPhoto: MutableState<File?>) {
    // The text beside the icon labels the button, so the icon has no content description of its
    // own.
    Icon(Icons.Default.Badge, contentDescription = null)
    // A check mark is put in front of the label once an ID photo is stored, and is absent while
    // none is.
    Text(
        if (idPhotoValue(idPhoto) == null) {
            stringResource(R.string.id_photo_short)
        } else {
            "\u2713 ${stringResource(R.string.id_photo_short)}"
        }
    )
}

/**
 * Starts the camera for the handover photo, with the "hand" and "handover" pair.
 */
private fun launchHandProofCamera(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingType: MutableState<String?>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>
) {
    launchProofCamera(
        context,
        camera,
        cameraPermissionLauncher,
        pendingType,
        pendingFile,
        pendingUri,
        "hand",
        "handover"
    )
}

@Composable
private fun RowScope.handPhotoButtonContent(handPhoto: MutableState<File?>) {
    Icon(Icons.Default.PhotoCamera, contentDescription = null)
    Text(
        if (handPhotoValue(handPhoto) == null) {
            stringResource(R.string.handover_short)
        } else {
            "\u2713 ${stringResource(R.string.handover_short)}"
        }
    )
}

/**
 * The receiver's signature heading sits above the pad that draws into the given signature state.
 */
@Composable
private fun LazyItemScope.receiverSignatureItem(signature: SignatureState) {
    Text(stringResource(R.string.receiver_signature), fontWeight = FontWeight.Bold)
    SignaturePad(signature)
}
