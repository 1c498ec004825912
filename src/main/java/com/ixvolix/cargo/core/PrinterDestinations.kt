/*
 * Saves a printer destination for labels, bons and invoices in private shared preferences. Getters
 * return only values allowed for that job and otherwise fall back to a default chosen by whether
 * the device reports as Sunmi; setters reject values that are not allowed.
 */
package com.ixvolix.cargo.core

import android.content.Context
import android.os.Build

class PrinterDestinations(context: Context) {
    /**
     * Using the application context keeps no Activity alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "amb_print_destinations_v1",
        Context.MODE_PRIVATE
    )

    // Labels go to the built-in Sunmi printer or a Bluetooth TSPL printer.
    fun label(): String =
        preferences.getString("label", null)
            ?.takeIf { it == SUNMI || it == BLUETOOTH }
            ?: if (hasSunmiPrinter()) SUNMI else BLUETOOTH

    /**
     * Bons and invoices never use Bluetooth, so a stored Bluetooth, unknown or missing value falls
     * back to the default.
     */
    fun bon(): String =
        preferences.getString("bon", defaultDestination)
            ?.takeIf { it == SUNMI || it == SYSTEM }
            ?: defaultDestination

    fun invoice(): String =
        preferences.getString("invoice", defaultDestination)
            ?.takeIf { it == SUNMI || it == SYSTEM }
            ?: defaultDestination

    /**
     * require throws IllegalArgumentException for other values; apply() saves in the background,
     * but later reads see the new value immediately.
     */
    fun setLabel(value: String) {
        require(value == SUNMI || value == BLUETOOTH)
        preferences.edit().putString("label", value).apply()
    }

    fun setBon(value: String) {
        require(value == SUNMI || value == SYSTEM)
        preferences.edit().putString("bon", value).apply()
    }

    fun setInvoice(value: String) {
        require(value == SUNMI || value == SYSTEM)
        preferences.edit().putString("invoice", value).apply()
    }

    /**
     * Recomputed on every read; for example, a non-Sunmi device yields SYSTEM.
     */
    private val defaultDestination: String
        get() = if (hasSunmiPrinter()) SUNMI else SYSTEM

    companion object {
        const val SUNMI = "sunmi_built_in"
        const val BLUETOOTH = "bluetooth_tspl"
        const val SYSTEM = "android_print_service"

        /**
         * Case-insensitive substring match on either the manufacturer or the brand.
         */
        fun hasSunmiPrinter(): Boolean =
            Build.MANUFACTURER.contains("sunmi", ignoreCase = true) ||
                Build.BRAND.contains("sunmi", ignoreCase = true)
    }
}
