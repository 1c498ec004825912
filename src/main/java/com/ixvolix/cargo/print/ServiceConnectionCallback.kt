/*
 * Bridges the printer service binding to a suspended coroutine. On connection it stores the
 * service on the printer and resumes the waiting continuation with it. A null service cancels the
 * continuation with a localized error. A disconnect clears the stored service.
 */
package com.ixvolix.cargo.print

import com.ixvolix.cargo.R
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class ServiceConnectionCallback(
    private val continuation: CancellableContinuation<SunmiPrinterService>,
    private val printer: SunmiBuiltInPrinter
) : InnerPrinterCallback() {
    override fun onConnected(service: SunmiPrinterService?) {
        if (service == null) {
            if (continuation.isActive) {
                continuation.cancel(IllegalStateException(printer.appContext.getString(R.string.sunmi_no_printer)))
            }
            return
        }
        // The service is stored even when the continuation is no longer active.
        printer.service = service
        if (continuation.isActive) {
            continuation.resume(service)
        }
    }

    override fun onDisconnected() { printer.service = null }
}
