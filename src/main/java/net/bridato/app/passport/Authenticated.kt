/*
 * Contract for a login backend: try a login, then report the failure reason.
 */
package net.bridato.app.passport

public interface Authenticated {

	public fun login(username: String, password: String): Boolean

	var thrown: Throwable?

	public val reasonMessage: String

}
