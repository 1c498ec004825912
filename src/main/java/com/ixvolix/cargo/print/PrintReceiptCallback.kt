/*
 * Turns the printer service's result callbacks into one deferred outcome. Success completes it
 * with Unit. A false run result, a raised exception or a nonzero print code fails it with a
 * localized IllegalStateException. Each handler checks isCompleted first, so only the first signal
 * counts.
 */
package com.ixvolix.cargo.print

import com.ixvolix.cargo.R
import com.sunmi.peripheral.printer.InnerResultCallback
import kotlinx.coroutines.CompletableDeferred

internal class PrintReceiptCallback(
    private val completion: CompletableDeferred<Unit>,
    private val printer: SunmiBuiltInPrinter
) : InnerResultCallback() {
    override fun onRunResult(isSuccess: Boolean) {
        if (isSuccess && !completion.isCompleted) completion.complete(Unit)
        if (!isSuccess && !completion.isCompleted) {
            completion.completeExceptionally(IllegalStateException(printer.appContext.getString(R.string.sunmi_rejected)))
        }
    }

    override fun onReturnString(result: String?) = Unit

    override fun onRaiseException(code: Int, msg: String?) {
        if (completion.isCompleted) return
        // The code and message fill the string resource, and a null message becomes an empty
        // string.
        val message = printer.appContext.getString(R.string.sunmi_error, code, msg.orEmpty())
        completion.completeExceptionally(
            IllegalStateException(message)
        )
    }

    override fun onPrintResult(code: Int, msg: String?) {
        // Code 0 means success; any other code fails with that code and message.
        if (code == 0) {
            if (!completion.isCompleted) completion.complete(Unit)
        } else if (!completion.isCompleted) {
            val message = printer.appContext.getString(R.string.sunmi_print_failed, code, msg.orEmpty())
            completion.completeExceptionally(
                IllegalStateException(message)
            )
        }
    }
}
