/*
 * Base for command-line commands built on Apache Commons CLI. A subclass fills options,
 * parseCommandLineArguments turns the arguments into cmd, and the typed accessors then read values
 * from cmd. Each failed check prints a message to stderr and ends the process with status 1
 * through quitError.
 */
package net.bridato.cli

import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.io.File

abstract class CliCommand {

    abstract fun defineCommandLineOptions()
    abstract val commandName: String

    var options: Options = Options()
    /**
     * Set in init by parsing no arguments, so accessors called before parseCommandLineArguments
     * see every option as absent.
     */
    var cmd: CommandLine

    /**
     * Options must be added before this call, since the parser recognizes only defined options; an
     * unknown or malformed argument exits with status 1.
     */
    fun parseCommandLineArguments(args: Array<String>) {
        try {
            val parser = DefaultParser()
            cmd = parser.parse(options, args)
        } catch (ex: ParseException) {
            System.err.println(ex.message)
            quitError()
        }
    }

    fun requireCliParamString(key: String, name: String): String {
        if (!cmd.hasOption(key)) {
            System.err.println("Option missing: $name ($key)")
            quitError()
        }

        // Characters up to space are trimmed, so a value such as "  " becomes empty and is
        // rejected, while the untrimmed value is what gets returned.
        if (cmd.getOptionValue(key).trim { it <= ' ' }.equals("", true)) {
            System.err.println("Option empty: $name ($key)")
            quitError()
        }

        return cmd.getOptionValue(key)
    }

    fun requireCliParamFile(key: String, name: String): File {
        if (!cmd.hasOption(key)) {
            System.err.println("Option missing: $name ($key)")
            quitError()
        }

        val f = File(cmd.getOptionValue(key))

        // Directories, missing paths and unreadable files all end the process.
        if (!f.isFile || !f.canRead()) {
            System.err.println("Invalid file: ${f.path} ($key)")
            quitError()
        }

        return f
    }

    fun requireCliParamInt(key: String, name: String): Int {
        if (!cmd.hasOption(key)) {
            System.err.println("Option missing: $name ($key)")
            quitError()
        }

        try {
            return Integer.parseInt(cmd.getOptionValue(key))
        } catch (ex: NumberFormatException) {
            System.err.println("Option not numeric: $name ($key)")
            quitError()
        }

        // Runtime.exit does not return normally, so this line only satisfies the return type.
        return 0
    }

    /**
     * The default applies only when the option is absent: "-n 12" gives 12, no -n gives def, and
     * "-n x" exits with status 1.
     */
    fun cliParamInt(key: String, name: String, def: Int): Int {
        if (!cmd.hasOption(key)) {
            return def
        }

        try {
            return Integer.parseInt(cmd.getOptionValue(key))
        } catch (ex: NumberFormatException) {
            System.err.println("Option not numeric: $name ($key)")
            quitError()
        }

        return 0
    }

    fun requireCliParamLong(key: String, name: String): Long {
        if (!cmd.hasOption(key)) {
            System.err.println("Option missing: $name ($key)")
            quitError()
        }

        try {
            return (cmd.getOptionValue(key).toLong())
        } catch (ex: NumberFormatException) {
            System.err.println("Option not numeric: $name ($key)")
            quitError()
        }

        return 0
    }

    fun cliParamLong(key: String, name: String, def: Long): Long {
        if (!cmd.hasOption(key)) {
            return def
        }

        try {
            return (cmd.getOptionValue(key).toLong())
        } catch (ex: NumberFormatException) {
            System.err.println("Option not numeric: $name ($key)")
            quitError()
        }

        return 0
    }

    fun quitError() {
        Runtime.getRuntime().exit(1)
    }

    fun printUsageAndQuit() {
        // Flushing first keeps earlier output ahead of the help text.
        System.out.flush()
        System.err.flush()

        val formatter = HelpFormatter()
        formatter.setWidth(110)
        formatter.setSyntaxPrefix("Usage: ")

        formatter.printHelp(commandName, options, true)

        Runtime.getRuntime().exit(0)
    }

    init {
        cmd = DefaultParser().parse(options, null)
    }
}
