// Stand-in for the Sunmi printer SDK (a device library no registry serves).
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService?)
    abstract fun onDisconnected()
}
