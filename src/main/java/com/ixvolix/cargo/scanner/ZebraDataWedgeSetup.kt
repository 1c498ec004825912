/*
 * Configures Zebra DataWedge, but only on devices whose manufacturer contains zebra, symbol or
 * motorola; other devices return without sending anything. It builds a profile bound to this
 * package's activities with barcode input enabled, intent output using ZEBRA_ACTION and keystroke
 * output disabled. It then sends that profile in one SET_CONFIG broadcast.
 */
package com.ixvolix.cargo.scanner

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

object ZebraDataWedgeSetup {
    fun configure(context: Context) {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        if (!manufacturer.contains("zebra", true) && !manufacturer.contains("symbol", true) &&
            !manufacturer.contains("motorola", true)
        ) return
        // The "*" entry covers every activity of this package.
        val app = Bundle().apply { putString("PACKAGE_NAME", context.packageName); putStringArray("ACTIVITY_LIST", arrayOf("*")) }
        val barcode = configurePlugin("BARCODE", Bundle().apply { putString("scanner_input_enabled", "true") })
        val intent = configurePlugin("INTENT", Bundle().apply {
            putString("intent_output_enabled", "true")
            putString("intent_action", HardwareBarcodeBridge.ZEBRA_ACTION)
            putString("intent_category", "")
            putString("intent_delivery", "2")
        })
        // Turning keystroke output off keeps scans from also arriving as typed keys alongside the
        // intent.
        val keystroke = configurePlugin("KEYSTROKE", Bundle().apply { putString("keystroke_output_enabled", "false") })
        val profile = Bundle().apply {
            putString("PROFILE_NAME", "AMB_CARGO_HARDWARE")
            putString("PROFILE_ENABLED", "true")
            // Lets the request create the profile when it does not already exist.
            putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
            putParcelableArray("APP_LIST", arrayOf(app))
            putParcelableArrayList("PLUGIN_CONFIG", arrayListOf(barcode, intent, keystroke))
        }
        // No result is awaited, and any exception from sending the broadcast is swallowed.
        runCatching {
            context.sendBroadcast(
                Intent("com.symbol.datawedge.api.ACTION").putExtra("com.symbol.datawedge.api.SET_CONFIG", profile),
            )
        }
    }

    private fun configurePlugin(name: String, params: Bundle) = Bundle().apply {
        putString("PLUGIN_NAME", name)
        putString("RESET_CONFIG", "true")
        putBundle("PARAM_LIST", params)
    }
}
