/*
 * Registers the IAIK and XPP security providers, then runs PPTool's option definition, argument
 * parsing, configuration, command and shutdown in that order. Any exception is printed and skips
 * shutdown.
 */
package net.bridato.app.passport

import com.axway.xpp.provider.XPPProvider
import iaik.security.provider.IAIK
import java.security.Security

fun main(args: Array<String>) {
    try {
        Security.addProvider(IAIK())
        Security.addProvider(XPPProvider())
        val ppt = PPTool()
        ppt.defineCommandLineOptions()
        ppt.parseCommandLineArguments(args)
        ppt.readConfiguration()
        ppt.processCommand()
        ppt.shutdown()
    } catch (ex: Exception) {
        System.err.println("Error: " + ex.message)
        ex.printStackTrace()
    }
}
