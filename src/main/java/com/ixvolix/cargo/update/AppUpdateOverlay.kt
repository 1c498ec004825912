/*
 * Shows a blocking in-app update dialog whose content is driven by the private UpdateStage state
 * machine. Checks are requested on first composition, every half hour, and on each activity
 * resume. requestCheck throttles those requests and increments a nonce, which relaunches the check
 * effect; that effect asks AppUpdateManager for an update and chooses Hidden, Ready, Downloading
 * or Available. Download progress arrives through the shared AppUpdateManager.downloadState flow
 * and is mirrored into the local stage. Installing either opens the installer through
 * launchInstaller or first sends the user to the unknown-sources settings, keeping the download
 * pending so the activity result can resume the install.
 */
package com.ixvolix.cargo.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixvolix.cargo.R
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * States of the dialog. Hidden and Checking draw nothing at all. The other four carry the update
 * info used for the subtitle, and they select which body is shown. Downloading keeps the raw
 * progress value, which is clamped to 0..100 only where it is displayed.
 */
private sealed class UpdateStage {
    data object Hidden : UpdateStage()
    data object Checking : UpdateStage()
    data class Available(val info: AppUpdateManager.UpdateInfo) : UpdateStage()
    data class Downloading(val info: AppUpdateManager.UpdateInfo, val progress: Int) : UpdateStage()
    data class Ready(val downloaded: AppUpdateManager.DownloadedUpdate) : UpdateStage()
    data class Error(val info: AppUpdateManager.UpdateInfo, val message: String) : UpdateStage()
}

/**
 * 30 × 60 × 1000 = 1,800,000 ms. This is both the delay of the periodic loop and the minimum gap
 * requestCheck demands between unforced checks.
 */
private const val UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L

@Composable
fun AppUpdateOverlay() {
    val context = LocalContext.current
    // Uses the result-registry owner when it is a ComponentActivity, otherwise walks the context
    // wrappers. The result can be null, and then no resume observer is registered.
    val activity = LocalActivityResultRegistryOwner.current as? ComponentActivity
        ?: context.findUpdateActivity()
    // Remembered without keys, so one manager lives as long as this composable stays in
    // composition. It is built on the application context rather than the activity.
    val updateManager = remember {
        AppUpdateManager(context.applicationContext)
    }

    // Resolved here during composition because launchInstaller and the click handlers run outside
    // composition, where stringResource cannot be called.
    val packageInstallerUnavailable = stringResource(R.string.package_installer_unavailable)
    val openInstallerFailed = stringResource(R.string.open_installer_failed)
    val openUnknownSettingsFailed = stringResource(R.string.open_unknown_settings_failed)
    val updateDownloadFailed = stringResource(R.string.update_download_failed)

    var stage by remember { mutableStateOf<UpdateStage>(UpdateStage.Hidden) }
    // Fingerprint the user chose "later" for. It is held only in remembered state, so it is
    // forgotten once this composable leaves composition.
    var dismissedFingerprintThisSession by remember { mutableStateOf<String?>(null) }
    // A value of 0 means no check has been requested yet. Each increment changes the key of the
    // check effect below, which cancels it and starts it again.
    var checkNonce by remember { mutableLongStateOf(0L) }
    // Set only while the user has been sent to the unknown-sources settings. It is consumed by the
    // settings result or by Retry, and cleared when no update is found or the error is closed.
    var pendingInstallAfterUnknownSources by remember {
        mutableStateOf<AppUpdateManager.DownloadedUpdate?>(null)
    }
    // The flow lives on AppUpdateManager itself rather than on the remembered instance, so every
    // overlay observes the same download.
    val sharedDownloadState by AppUpdateManager.downloadState.collectAsState()
    // elapsedRealtime of the last accepted check request. The value 0 means never, and
    // requestCheck treats that as due.
    var lastCheckAtMs by remember { mutableLongStateOf(0L) }

    // Runs when the user comes back from settings, whatever the result code. The permission is
    // read again instead of trusting the result code.
    val unknownSourcesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val pending = pendingInstallAfterUnknownSources
        // The pending value is cleared before launching, so a later Retry does not start the same
        // install a second time.
        if (pending != null && updateManager.canRequestPackageInstalls()) {
            pendingInstallAfterUnknownSources = null
            launchInstaller(
                updateManager = updateManager,
                pending = pending,
                stageSink = { stage = it },
                packageInstallerUnavailable = packageInstallerUnavailable,
                openInstallerFailed = openInstallerFailed,
            )
        } else if (pending != null) {
            // Permission is still missing, so the dialog stays on Ready and keeps the pending
            // download. Its button then asks for the permission again.
            stage = UpdateStage.Ready(pending)
        }
    }

    // Sets Ready first so the dialog shows the install state while the installer or the settings
    // screen opens. launchInstaller replaces Ready with Error if the launch throws.
    fun installOrRequestPermission(downloaded: AppUpdateManager.DownloadedUpdate) {
        stage = UpdateStage.Ready(downloaded)
        if (updateManager.canRequestPackageInstalls()) {
            launchInstaller(
                updateManager = updateManager,
                pending = downloaded,
                stageSink = { stage = it },
                packageInstallerUnavailable = packageInstallerUnavailable,
                openInstallerFailed = openInstallerFailed,
            )
        } else {
            // The waiting flag is recorded in the manager so that a later check can finish the
            // install on its own if the settings result is never delivered (see the
            // cached-download branch below).
            updateManager.markWaitingForInstallPermission(downloaded)
            pendingInstallAfterUnknownSources = downloaded
            // If the settings screen cannot be opened, the error is shown and the pending download
            // stays set. Retry then calls this function again.
            try {
                unknownSourcesLauncher.launch(updateManager.unknownSourcesSettingsIntent())
            } catch (error: Exception) {
                stage = UpdateStage.Error(
                    downloaded.info,
                    error.message ?: openUnknownSettingsFailed,
                )
            }
        }
    }

    // Keeps following the shared download state; this runs again on every change.
    LaunchedEffect(sharedDownloadState) {
        // Downloading always overwrites the stage, even Hidden, so a running download reopens the
        // dialog. Finished and Error change the stage only while it shows Downloading, so a result
        // arriving after dismissal stays hidden. Both reset the shared state to Idle so the same
        // result is not handled again.
        sharedDownloadState.let { state ->
            when (state) {
                is AppUpdateManager.GlobalDownloadState.Downloading -> {
                    stage = UpdateStage.Downloading(state.info, state.progress)
                }
                is AppUpdateManager.GlobalDownloadState.Finished -> {
                    if (stage is UpdateStage.Downloading) {
                        stage = UpdateStage.Ready(state.downloaded)
                    }
                    AppUpdateManager.resetDownloadState()
                }
                is AppUpdateManager.GlobalDownloadState.Error -> {
                    if (stage is UpdateStage.Downloading) {
                        stage = UpdateStage.Error(
                            state.info,
                            state.error.message ?: updateDownloadFailed,
                        )
                    }
                    AppUpdateManager.resetDownloadState()
                }
                AppUpdateManager.GlobalDownloadState.Idle -> Unit
            }
        }
    }

    // Requests a new check whenever the activity returns to the foreground (ON_RESUME).
    DisposableEffect(activity) {
        // Without an activity there is nothing to observe. A DisposableEffect must still return an
        // onDispose block.
        if (activity == null) return@DisposableEffect onDispose { }

        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_RESUME) {
                    // The lambdas read and write the current state at call time. Because
                    // requestCheck throttles, a resume within 30 minutes of the last accepted
                    // check does nothing.
                    requestCheck(
                        currentStage = { stage },
                        currentLastCheckAtMs = { lastCheckAtMs },
                        onCheckRequested = { lastCheckAtMs = it },
                        onStageChanged = { stage = it },
                        onCheckNonceRequested = { checkNonce++ },
                    )
                }
            }
        }
        activity.lifecycle.addObserver(observer)
        // Runs when the activity key changes or the overlay leaves composition, so observers do
        // not pile up on the lifecycle.
        onDispose {
            activity.lifecycle.removeObserver(observer)
        }
    }

    // Used as the dialog's dismiss handler, so back and outside taps do nothing. Only the buttons
    // can hide the dialog.
    fun noop() = Unit

    // Requests a first check, then another every half hour (UPDATE_CHECK_INTERVAL_MS).
    LaunchedEffect(Unit) {
        // lastCheckAtMs is still 0 here, so this first request goes through unless a download is
        // already shown.
        requestCheck(
            currentStage = { stage },
            currentLastCheckAtMs = { lastCheckAtMs },
            onCheckRequested = { lastCheckAtMs = it },
            onStageChanged = { stage = it },
            onCheckNonceRequested = { checkNonce++ },
        )

        // After each delay the gap since the previous accepted check is usually at least the
        // interval. If a resume check was accepted in between, the gap is shorter and that tick is
        // skipped. Example: a check at T and a resume check at T+10 min mean the tick at T+30 min
        // sees a 20-minute gap and does nothing.
        while (isActive) {
            delay(UPDATE_CHECK_INTERVAL_MS)
            requestCheck(
                currentStage = { stage },
                currentLastCheckAtMs = { lastCheckAtMs },
                onCheckRequested = { lastCheckAtMs = it },
                onStageChanged = { stage = it },
                onCheckNonceRequested = { checkNonce++ },
            )
        }
    }

    // Read during composition so the effect is keyed on the value. A new nonce cancels any check
    // still in flight and starts another.
    val requestedNonce = checkNonce
    LaunchedEffect(requestedNonce) {
        try {
            // Nonce 0 is the initial composition, before requestCheck has asked for anything.
            if (requestedNonce == 0L) return@LaunchedEffect
            // A check never interrupts a download the dialog is showing.
            if (stage is UpdateStage.Downloading) return@LaunchedEffect

            val info = updateManager.checkForUpdate()
            // No update available: the dialog is hidden and any install waiting on permission is
            // forgotten.
            if (info == null) {
                pendingInstallAfterUnknownSources = null
                stage = UpdateStage.Hidden
                return@LaunchedEffect
            }

            // The same update the user deferred with "later" stays hidden. An update with a
            // different fingerprint is shown again.
            if (info.fingerprint == dismissedFingerprintThisSession) {
                stage = UpdateStage.Hidden
                return@LaunchedEffect
            }

            // An already downloaded file skips straight to Ready. If the manager recorded that it
            // was waiting for permission and the permission is now granted, the install resumes
            // without a tap. This covers the case where the user granted it in settings but the
            // result callback was lost.
            val cached = updateManager.findCachedDownload(info)
            if (cached != null) {
                stage = UpdateStage.Ready(cached)
                if (updateManager.isWaitingForInstallPermission(info) && updateManager.canRequestPackageInstalls()) {
                    updateManager.clearWaitingInstallPermission()
                    pendingInstallAfterUnknownSources = null
                    launchInstaller(
                        updateManager = updateManager,
                        pending = cached,
                        stageSink = { stage = it },
                        packageInstallerUnavailable = packageInstallerUnavailable,
                        openInstallerFailed = openInstallerFailed,
                    )
                }
                return@LaunchedEffect
            }

            // A download already running for this same fingerprint is followed instead of being
            // offered again. A download for another fingerprint falls through to Available.
            val globalDownload = AppUpdateManager.downloadState.value
            if (globalDownload is AppUpdateManager.GlobalDownloadState.Downloading && globalDownload.info.fingerprint == info.fingerprint) {
                stage = UpdateStage.Downloading(globalDownload.info, globalDownload.progress)
                return@LaunchedEffect
            }

            stage = UpdateStage.Available(info)
        } catch (error: Exception) {
            // Any failure of the check is logged and hides the dialog instead of leaving it in
            // Checking.
            Log.e("AMB_UPDATE", "Background update check failed", error)
            stage = UpdateStage.Hidden
        }
    }

    // Copied to a local val so the smart casts below hold for the whole body.
    val visibleStage = stage
    // Checking shows nothing, so no spinner appears while a check runs.
    if (visibleStage is UpdateStage.Hidden || visibleStage is UpdateStage.Checking) return

    // usePlatformDefaultWidth is off so the content below can fill the screen with its own dimmed
    // scrim.
    Dialog(
        onDismissRequest = ::noop,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.58f)),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp),
                shape = RoundedCornerShape(28.dp),
                color = AmbWhite,
                shadowElevation = 20.dp,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Surface(
                        modifier = Modifier.size(62.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = AmbYellow,
                    ) {
                        Box(
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = if (visibleStage is UpdateStage.Ready) {
                                    Icons.Filled.SystemUpdateAlt
                                } else {
                                    Icons.Filled.Download
                                },
                                contentDescription = null,
                                modifier = Modifier.size(31.dp),
                                tint = AmbBlack,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = stringResource(R.string.update_title),
                        color = AmbBlack,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )

                    // The else branch covers Hidden and Checking, which have already returned
                    // above, so in practice target is set here.
                    val target = when (visibleStage) {
                        is UpdateStage.Available -> visibleStage.info
                        is UpdateStage.Downloading -> visibleStage.info
                        is UpdateStage.Ready -> visibleStage.downloaded.info
                        is UpdateStage.Error -> visibleStage.info
                        else -> null
                    }

                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = target?.let {
                            stringResource(R.string.apk_available, it.fileName)
                        } ?: stringResource(R.string.update_action_required),
                        color = AmbBlack.copy(alpha = 0.72f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )

                    Spacer(modifier = Modifier.height(18.dp))

                    when (visibleStage) {
                        is UpdateStage.Available -> {
                            Text(
                                text = stringResource(R.string.update_available_hint),
                                color = AmbBlack.copy(alpha = 0.68f),
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 19.sp,
                            )

                            Spacer(modifier = Modifier.height(20.dp))

                            // Keyed on visibleStage so the lambda captures the current info. The
                            // stage is not set here: progress from startDownload reaches the stage
                            // through downloadState and the effect that follows it.
                            val onInstallClick = remember(context, updateManager, visibleStage) {
                                {
                                    AppUpdateManager.startDownload(
                                        context,
                                        updateManager,
                                        visibleStage.info,
                                    )
                                    Unit
                                }
                            }
                            Button(
                                onClick = onInstallClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(54.dp),
                                shape = RoundedCornerShape(18.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AmbYellow,
                                    contentColor = AmbBlack,
                                ),
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.SystemUpdateAlt,
                                    contentDescription = null,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.download_and_install),
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }

                            // Records the fingerprint so later checks for this same update stay
                            // hidden.
                            val onDismissClick = remember(visibleStage) {
                                {
                                    dismissedFingerprintThisSession = visibleStage.info.fingerprint
                                    stage = UpdateStage.Hidden
                                    Unit
                                }
                            }
                            TextButton(onClick = onDismissClick) {
                                Text(
                                    text = stringResource(R.string.later),
                                    color = AmbBlack.copy(alpha = 0.62f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }

                        is UpdateStage.Downloading -> {
                            LinearProgressIndicator(
                                progress = (visibleStage.progress.coerceIn(0, 100)) / 100f,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(9.dp),
                                color = AmbYellow,
                                trackColor = Color(0xFFE8E8E4),
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = stringResource(R.string.downloading_progress, visibleStage.progress.coerceIn(0, 100)),
                                color = AmbBlack,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = stringResource(R.string.keep_open),
                                color = AmbBlack.copy(alpha = 0.62f),
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            )
                        }

                        is UpdateStage.Ready -> {
                            // The permission is read during composition, so this hint changes only
                            // when the dialog recomposes, for example on a stage change.
                            val readyHint = if (updateManager.canRequestPackageInstalls()) {
                                stringResource(R.string.update_ready)
                            } else {
                                stringResource(R.string.allow_install_hint)
                            }
                            Text(
                                text = readyHint,
                                color = AmbBlack.copy(alpha = 0.70f),
                                textAlign = TextAlign.Center,
                            )
                            Spacer(modifier = Modifier.height(18.dp))

                            // installOrRequestPermission is a local function that reads state when
                            // it is called. The keys list the values it depends on.
                            val onReadyInstallClick = remember(
                                visibleStage,
                                updateManager,
                                unknownSourcesLauncher,
                                openUnknownSettingsFailed,
                                packageInstallerUnavailable,
                                openInstallerFailed,
                            ) {
                                {
                                    installOrRequestPermission(visibleStage.downloaded)
                                    Unit
                                }
                            }
                            Button(
                                onClick = onReadyInstallClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(54.dp),
                                shape = RoundedCornerShape(18.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AmbYellow,
                                    contentColor = AmbBlack,
                                ),
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.SystemUpdateAlt,
                                    contentDescription = null,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (updateManager.canRequestPackageInstalls()) {
                                        stringResource(R.string.install_update)
                                    } else {
                                        stringResource(R.string.allow_continue)
                                    },
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                        }

                        is UpdateStage.Error -> {
                            Text(
                                text = visibleStage.message,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 19.sp,
                            )
                            Spacer(modifier = Modifier.height(18.dp))

                            // If an install is still pending, Retry repeats the install or the
                            // permission request. Otherwise it forces a check that bypasses the
                            // 30-minute throttle. For example, after the installer fails, pending
                            // is null, so the check finds the cached download and returns the
                            // dialog to Ready.
                            val onRetryClick = remember(
                                updateManager,
                                packageInstallerUnavailable,
                                openInstallerFailed,
                                unknownSourcesLauncher,
                                openUnknownSettingsFailed,
                            ) {
                                {
                                    val downloadedForInstall = pendingInstallAfterUnknownSources
                                    if (downloadedForInstall != null) {
                                        installOrRequestPermission(downloadedForInstall)
                                    } else {
                                        requestCheck(
                                            currentStage = { stage },
                                            currentLastCheckAtMs = { lastCheckAtMs },
                                            onCheckRequested = { lastCheckAtMs = it },
                                            onStageChanged = { stage = it },
                                            onCheckNonceRequested = { checkNonce++ },
                                            force = true,
                                        )
                                    }
                                    Unit
                                }
                            }
                            Button(
                                onClick = onRetryClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AmbYellow,
                                    contentColor = AmbBlack,
                                ),
                            ) {
                                Text(
                                    text = stringResource(R.string.retry),
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }

                            // Clears both the manager's waiting flag and the pending download so
                            // no later check installs on its own. Unlike "later", it records no
                            // fingerprint, so the next check can show the update again.
                            val onDismissErrorClick = remember(updateManager) {
                                {
                                    updateManager.clearWaitingInstallPermission()
                                    pendingInstallAfterUnknownSources = null
                                    stage = UpdateStage.Hidden
                                    Unit
                                }
                            }
                            TextButton(onClick = onDismissErrorClick) {
                                Text(
                                    text = stringResource(R.string.close),
                                    color = AmbBlack.copy(alpha = 0.62f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }

                        else -> Unit
                    }
                }
            }
        }
    }
}

/**
 * State is passed as getters and setters so that long-lived effects and observers read current
 * values instead of stale captures. Nothing happens while Downloading. Otherwise the request runs
 * when forced, when no check was ever made, or when at least UPDATE_CHECK_INTERVAL_MS has passed.
 * Example: with the last check at 1,000,000, now = 2,000,000 gives a gap of 1,000,000, which is
 * less than 1,800,000, so it is skipped. At now = 2,800,000 the request runs.
 */
private fun requestCheck(
    currentStage: () -> UpdateStage,
    currentLastCheckAtMs: () -> Long,
    onCheckRequested: (Long) -> Unit,
    onStageChanged: (UpdateStage) -> Unit,
    onCheckNonceRequested: () -> Unit,
    force: Boolean = false,
) {
    // elapsedRealtime keeps counting through sleep and is not affected by wall-clock changes, so
    // the throttle does not jump when the clock is set.
    val now = SystemClock.elapsedRealtime()
    val stage = currentStage()
    if (stage is UpdateStage.Downloading) return

    if (force || currentLastCheckAtMs() == 0L || now - currentLastCheckAtMs() >= UPDATE_CHECK_INTERVAL_MS) {
        // Order matters. The time is recorded and the dialog hidden as Checking before the nonce
        // changes, so the check effect starts from a non-Downloading stage.
        onCheckRequested(now)
        onStageChanged(UpdateStage.Checking)
        onCheckNonceRequested()
    }
}


/**
 * The waiting flag is cleared before the install is attempted, so a later check does not launch
 * the installer again. A missing installer activity maps to a fixed message. Any other failure is
 * logged and shown with its own message, or with the fallback text. On success the stage is left
 * as it was.
 */
private fun launchInstaller(
    updateManager: AppUpdateManager,
    pending: AppUpdateManager.DownloadedUpdate,
    stageSink: (UpdateStage) -> Unit,
    packageInstallerUnavailable: String,
    openInstallerFailed: String,
) {
    try {
        updateManager.clearWaitingInstallPermission()
        updateManager.install(pending)
    } catch (_: ActivityNotFoundException) {
        stageSink(
            UpdateStage.Error(
                pending.info,
                packageInstallerUnavailable,
            ),
        )
    } catch (error: Exception) {
        Log.e("AMB_UPDATE", "Unable to open package installer", error)
        stageSink(
            UpdateStage.Error(
                pending.info,
                error.message ?: openInstallerFailed,
            ),
        )
    }
}

/**
 * Follows baseContext through the wrapper chain and returns the first ComponentActivity found. It
 * returns null once the chain reaches a context that is not a wrapper.
 */
private fun Context.findUpdateActivity(): ComponentActivity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    return null
}
