package com.ixvolix.cargo.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands a scanner broadcast's code (Sunmi or the app's own action) to [HardwareBarcodeBridge]. */
class HardwareBarcodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        HardwareBarcodeBridge.emit(HardwareBarcodeBridge.extractBroadcast(intent))
    }
}
