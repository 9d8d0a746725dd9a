/*
 * Runs an interactive console login against an Authenticated backend and can keep the username and
 * password in a Properties file. When useStore is set, authenticate first tries credentials from
 * loadCredentials, then prompts, allowing up to three login attempts. A successful login with
 * typed credentials is written back through storeCredentials. Keys in the file are storeKey
 * followed by "user" or "pass", so several keys can share one file. message holds the backend's
 * reason for the last failed login.
 */
package net.bridato.app.passport

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Properties

public class Authenticator constructor(public val appName: String = "Passport", public val useStore: Boolean = false, public val storeKey: String = "test.", public var storeFile: File = File(".ppt_cred"), public val verbose: Boolean = false) {

	public var message: String = ""
		private set

	init {
		// Expand "~" to the user's home directory. Every "~" in the path is replaced, not only a
		// leading one.
		storeFile = File(storeFile.path.replace("~", System.getProperty("user.home")))
	}

	/**
	 * Returns true only after a.login succeeds. Returns false after three failed attempts, after
	 * three blank usernames in one attempt, or on any failure whose reason does not start with
	 * "Identification failed".
	 */
	public fun authenticate(a: Authenticated): Boolean {
		var user: String? = null
		var pass: String? = null
		message = ""
		var cnt = 0
		var usingStoredCredentials = false
		if (useStore) {
			val cred = loadCredentials()
			if (cred != null) {
				user = cred.user
				pass = cred.pass
				usingStoredCredentials = true
			}
		}
		outer@ while (true) {
			if (++cnt > 3) {
				println("Aborting...")
				return false
			}
			// Stored credentials are tried only on the first attempt; later attempts prompt again.
			if (cnt > 1) {
				user = null
				pass = null
			}
			if (user == null) {
				println("Please log into $appName")
				usingStoredCredentials = false
			}
			var cntUser = 0
			while (user == null || user == "") {
				if (++cntUser > 3) {
					println("Aborting...")
					return false
				}
				print("Username: ")
				user = readLine()
			}
			var cntPass = 0
			while (pass == null || pass == "") {
				// Three blank passwords end this attempt, and the next attempt asks for the
				// username again.
				if (++cntPass > 3) {
					println()
					// Start over with a new login attempt
					continue@outer
				}
				val c = System.console()
				if (c != null) {
					val ptmp = c.readPassword("Password: ")
					pass = if (ptmp != null) String(ptmp) else null
				} else {
					print("Password: ")
					pass = readLine() ?: ""
				}
			}
			if (a.login(user, pass)) {
				// Only typed credentials are saved, so credentials read from the store are not
				// rewritten.
				if (useStore && !usingStoredCredentials) {
					storeCredentials(user, pass)
					println("$appName credentials saved in $storeFile")
				}
				return true
			}
			message = a.reasonMessage
			if (message.startsWith("Identification failed")) {
				println("Invalid user/password")
			} else {
				println("Error: $message")
				return false
			}
		}
	}

	public fun storeCredentials(user: String, pass: String) {
		val p = Properties()
		if (storeFile.exists()) {
			p.load(FileReader(storeFile))
		}
		p.setProperty(storeKey + "user", user)
		p.setProperty(storeKey + "pass", pass)
		if (!storeFile.exists()) {
			storeFile.createNewFile()
		}
		// Permissions are narrowed before the password is written into the file.
		restrictToOwner(storeFile)
		p.store(FileWriter(storeFile), "PPT tool credential store")
	}

	private fun restrictToOwner(file: File) {
		// Each permission is first cleared for everyone, then granted back to the owner only.
		file.setReadable(false, false)
		file.setReadable(true, true)
		file.setWritable(false, false)
		file.setWritable(true, true)
		file.setExecutable(false, false)
	}

	public fun loadCredentials(): Credentials? {
		val p = Properties()
		if (verbose) {
			println("Checking credential store for cached credentials: $storeFile")
		}
		if (storeFile.exists()) {
			p.load(FileReader(storeFile))
			val u = p.getProperty(storeKey + "user")
			val pw = p.getProperty(storeKey + "pass")
			if (u != null && pw != null) {
				if (verbose) {
					println("Found cached credentials")
				}
				return Credentials(u, pw)
			}
		} else if (verbose) {
			println("Credential store not found")
		}
		return null
	}

	public data class Credentials(public var user: String, public var pass: String)


}
