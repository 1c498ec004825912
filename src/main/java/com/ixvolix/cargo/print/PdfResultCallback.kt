/*
 * Maps the printer's PDF job callbacks onto a single CompletableDeferred, so a suspended caller
 * learns whether the job succeeded. A successful run or print code 0 completes it. A rejection, a
 * raised exception or a nonzero code fails it with a localized IllegalStateException. Any callback
 * after the first is dropped.
 */
package com.ixvolix.cargo.print

import com.ixvolix.cargo.R
import com.sunmi.peripheral.printer.InnerResultCallback

import kotlinx.coroutines.CompletableDeferred

class PdfResultCallback(
    private val completed: CompletableDeferred<Unit>,
    private val printer: SunmiBuiltInPrinter
) : InnerResultCallback() {
    override fun onRunResult(isSuccess: Boolean) {
        if (completed.isCompleted) return
        if (isSuccess) completed.complete(Unit)
        else completed.completeExceptionally(IllegalStateException(printer.appContext.getString(R.string.sunmi_rejected)))
    }

    /**
     * Returned strings are not part of the outcome and are discarded.
     */
    override fun onReturnString(result: String?) = Unit
    override fun onRaiseException(code: Int, msg: String?) {
        if (completed.isCompleted) return
        completed.completeExceptionally(IllegalStateException(printer.appContext.getString(R.string.sunmi_error, code, msg.orEmpty())))
    }

    override fun onPrintResult(code: Int, msg: String?) {
        if (completed.isCompleted) return
        // Any nonzero code fails, with the code and an empty message if msg is null.
        if (code == 0) completed.complete(Unit)
        else completed.completeExceptionally(IllegalStateException(printer.appContext.getString(R.string.sunmi_print_failed, code, msg.orEmpty())))
    }
}
