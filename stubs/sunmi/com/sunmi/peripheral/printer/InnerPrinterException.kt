// Stand-in for the Sunmi printer SDK (a device library no registry serves).
package com.sunmi.peripheral.printer

class InnerPrinterException(message: String? = null) : Exception(message)
