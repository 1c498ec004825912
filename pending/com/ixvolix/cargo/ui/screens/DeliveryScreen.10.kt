package com.ixvolix.cargo.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.ui.components.SignatureState
import com.ixvolix.cargo.util.createCameraFile
import java.io.File

// Moves a successfully captured photo into its slot, then clears the pending capture.
private fun onPhotoResult(
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  idPhoto: MutableState<File?>,
  handPhoto: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  ok: Boolean,
) {
  if (ok) {
    if (pendingType.value == "id") idPhoto.value = pendingFile.value
    if (pendingType.value == "hand") handPhoto.value = pendingFile.value
  }
  // Pending state is cleared whether or not the capture succeeded, so a cancelled shot leaves the
  // slot's earlier photo in place.
  pendingFile.value = null
  pendingUri.value = null
  pendingType.value = ""
}

// Starts the pending capture once the camera permission is granted; otherwise drops it.
private fun onCameraPermission(
  pendingUri: MutableState<Uri?>,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  pendingFile: MutableState<File?>,
  pendingType: MutableState<String>,
  granted: Boolean,
) {
  if (granted) {
    pendingUri.value?.let { camera.launch(it) }
  } else {
    // Denial drops the pending capture so a later result cannot be filed under this type.
    pendingFile.value = null
    pendingUri.value = null
    pendingType.value = ""
  }
}

private fun launchProofCamera(
  context: Context,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  type: String,
  prefix: String,
) {
  val (file, uri) = createCameraFile(context, prefix)
  // The pending type, file and URI are stored before launching because the result and permission
  // callbacks read them instead of receiving them.
  pendingType.value = type
  pendingFile.value = file
  pendingUri.value = uri
  if (ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
  ) {
    camera.launch(uri)
  } else {
    // On grant, onCameraPermission launches the camera with the stored URI, so the file is created
    // even if permission is later denied.
    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
  }
}

private fun acceptScannedCode(
  expected: Set<String>,
  onError: (String) -> Unit,
  codeNotInShipmentTemplate: String,
  shipment: Shipment,
  scanned: MutableState<Set<String>>,
  codeRaw: String,
) {
  // Codes are trimmed and uppercased before matching, e.g. " ab12 " becomes "AB12", so the
  // expected codes must already be in that form.
  val code = codeRaw.trim().uppercase()
  if (code in expected) {
    // Adding to a set means a repeated scan never raises the verified count.
    scanned.value = scanned.value + code
  } else {
    // An unknown code is reported but leaves the scanned set unchanged.
    onError(
      formatDeliveryString(
        codeNotInShipmentTemplate,
        code,
        shipment.shipmentNo,
      ),
    )
  }
}

@Composable
private fun completeDeliveryDialogContent(
  session: SessionStore,
  shipment: Shipment,
  detail: ShipmentDetail,
  expected: Set<String>,
  onError: (String) -> Unit,
  codeNotInShipmentTemplate: String,
  scanned: MutableState<Set<String>>,
  typed: MutableState<String>,
  scanner: MutableState<Boolean>,
  receiver: MutableState<String>,
  idType: MutableState<String>,
  idNumber: MutableState<String>,
  context: Context,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  idPhoto: MutableState<File?>,
  handPhoto: MutableState<File?>,
  signature: SignatureState,
  direct: MutableState<Boolean>,
  overrideMissing: MutableState<Boolean>,
  missingReason: MutableState<String>,
  notes: MutableState<String>,
) {
  // The height cap keeps a long form scrolling inside its container.
  LazyColumn(
    Modifier.heightIn(max = 610.dp),
    verticalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    addDeliveryItems(
      session,
      shipment,
      detail,
      expected,
      scanned,
      onError,
      codeNotInShipmentTemplate,
      typed,
      scanner,
      receiver,
      idType,
      idNumber,
      context,
      camera,
      cameraPermissionLauncher,
      pendingType,
      pendingFile,
      pendingUri,
      idPhoto,
      handPhoto,
      signature,
      direct,
      overrideMissing,
      missingReason,
      notes,
    )
  }
}

private fun LazyListScope.addDeliveryItems(
  session: SessionStore,
  shipment: Shipment,
  detail: ShipmentDetail,
  expected: Set<String>,
  scanned: MutableState<Set<String>>,
  onError: (String) -> Unit,
  codeNotInShipmentTemplate: String,
  typed: MutableState<String>,
  scanner: MutableState<Boolean>,
  receiver: MutableState<String>,
  idType: MutableState<String>,
  idNumber: MutableState<String>,
  context: Context,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  idPhoto: MutableState<File?>,
  handPhoto: MutableState<File?>,
  signature: SignatureState,
  direct: MutableState<Boolean>,
  overrideMissing: MutableState<Boolean>,
  missingReason: MutableState<String>,
  notes: MutableState<String>,
) {
  item {
    headerSection(expected, scanned)
  }
  item {
    scanSection(expected, onError, codeNotInShipmentTemplate, shipment, typed, scanned, scanner)
  }
  item {
    idSection(receiver, idType, idNumber)
  }
  item {
    photoSection(
      context,
      camera,
      cameraPermissionLauncher,
      pendingType,
      pendingFile,
      pendingUri,
      idPhoto.value,
      handPhoto.value,
    )
  }
  item {
    signatureSection(signature)
  }
  // The direct handover choice appears only with the permission and when the shipment's state
  // reason is "storage_required".
  if (session.can("delivery.direct_handover") &&
    detail.deliveryState.reason == "storage_required"
  ) {
    item {
      directSection(direct)
    }
  }
  if (session.can("delivery.override_missing")) {
    item {
      overrideSection(overrideMissing, missingReason)
    }
  }
  item {
    notesSection(notes)
  }
}

@Composable
private fun LazyItemScope.headerSection(
  expected: Set<String>,
  scanned: MutableState<Set<String>>,
) {
  Text(stringResource(R.string.scan_handover), fontWeight = FontWeight.Bold)
  // Only expected codes are ever added to the scanned set, so the first number never exceeds the
  // second.
  Text(
    stringResource(
      R.string.verified_count,
      scanned.value.size,
      expected.size,
    ),
    color = MaterialTheme.colorScheme.primary,
  )
}
