/*
 * Starts the ppt launcher two folders above the working directory as a separate process, with
 * stderr merged into stdout. It checks exit codes and output for help, examples, -lnx, a call with
 * no arguments and an unknown stream.
 */
package net.bridato.app.passport

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LauncherTest {

	private fun launch(vararg args: String): Pair<Int, String> {
		val process = ProcessBuilder(listOf("../../ppt") + args).redirectErrorStream(true).start()
		val out = process.inputStream.bufferedReader().readText()
		return process.waitFor() to out
	}

	@Test
	fun `the launcher prints usage, examples and the carried text, and refuses a missing command or stream`() {
		val (helpCode, help) = launch("-h")
		// The help output must carry no logging framework warning.
		assertTrue(helpCode == 0 && help.startsWith("Usage: ppt") && !help.contains("StatusLogger"), help)
		assertTrue(launch("-ex").second.startsWith("- Search DEAs on stream 1 by name"))
		assertEquals(0, launch("-lnx").first)
		val (noneCode, none) = launch()
		assertTrue(noneCode == 1 && none.startsWith("Missing required option"), none)
		assertEquals("Invalid stream: 9\n", launch("-s", "9", "-lc").second)
	}
}
