// Stand-in for the Sunmi printer SDK (a device library no registry serves): not the vendor's code,
// only what the app calls. Binding connects at once to SimulatedSunmiPrinter.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {
    /** Reports the simulated printer to [callback] before returning; true means bound. */
    @Throws(InnerPrinterException::class)
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        callback.onConnected(SimulatedSunmiPrinter)
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) = Unit

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
