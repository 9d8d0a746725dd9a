/*
 * Unchecked exception offering an optional message and an optional cause.
 */
package net.bridato.app.passport

class QueryException : RuntimeException {
	constructor() : super() {}
	constructor(msg: String) : super(msg) {}
	constructor(msg: String, cause: Throwable) : super(msg, cause) {}
}
