package com.ixvolix.cargo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge
import com.ixvolix.cargo.scanner.HardwareBarcodeReceiver
import com.ixvolix.cargo.scanner.ScannerKeyWedge
import com.ixvolix.cargo.scanner.ZebraDataWedgeSetup
import com.ixvolix.cargo.ui.theme.AmbcargoTheme
import com.ixvolix.cargo.update.AppUpdateOverlay

class MainActivity : ComponentActivity() {
    private var hardwareReceiverRegistered = false
    private val hardwareReceiver = HardwareBarcodeReceiver()
    private val keyWedge = ScannerKeyWedge()

    override fun onStart() {
        super.onStart()
        ambAppInForeground.value = true
        if (!hardwareReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
                addAction("com.ixvolix.cargo.ACTION_BARCODE_SCAN")
            }
            // Scanner broadcasts come from other apps, so the receiver has to be exported.
            val flags = ContextCompat.RECEIVER_EXPORTED
            ContextCompat.registerReceiver(this, hardwareReceiver, filter, flags)
            hardwareReceiverRegistered = true
        }
        ZebraDataWedgeSetup.configure(this)
    }

    override fun onStop() {
        ambAppInForeground.value = false
        if (hardwareReceiverRegistered) {
            unregisterReceiver(hardwareReceiver)
            hardwareReceiverRegistered = false
        }
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (HardwareBarcodeBridge.hasActiveCapture()) {
            val scanned = keyWedge.accept(event)
            if (scanned != null) {
                HardwareBarcodeBridge.emit(scanned)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this@MainActivity) {
                AmbcargoTheme {
                    val sessionStore = remember { SessionStore(applicationContext) }
                    val repository = remember { AmbCargoRepository(sessionStore) }
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        AmbCargoApp(
                            sessionStore,
                            repository,
                        )
                        AppUpdateOverlay()
                    }
                }
            }
        }
    }
}
