/*
 * Contact keyed by an immutable id; company, email, identifier, protocol and function stay null
 * until set.
 */
package net.bridato.app.passport.dto

data class Contact(
    val id: String
) {
    var companyId: String? = null
    var companyName: String? = null
    var email: String? = null
    var identifier: String? = null
    var protocol: String? = null
    var function: String? = null
}
