/*
 * Handler that unbinds the printer service registered with the given callback, using the printer's
 * application context.
 */
package com.ixvolix.cargo.print

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager

import kotlinx.coroutines.CoroutineScope

internal class UnbindServiceOnCancel(
    scope: CoroutineScope,
    private val printer: SunmiBuiltInPrinter,
    private val callback: InnerPrinterCallback
) : (Throwable?) -> Unit {
    /**
     * The cause that ended the wait is not inspected, and the unbind runs the same way for any
     * cause.
     */
    override fun invoke(cause: Throwable?) {
        // Failures while unbinding are ignored
        runCatching {
            InnerPrinterManager.getInstance().unBindService(printer.appContext, callback)
        }
    }
}
