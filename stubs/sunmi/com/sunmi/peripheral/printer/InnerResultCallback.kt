// Stand-in for the Sunmi printer SDK (a device library no registry serves).
package com.sunmi.peripheral.printer

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}
