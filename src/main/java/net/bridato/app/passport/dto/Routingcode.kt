/*
 * Routing code record whose data-class equals, hashCode, toString and copy use only name, not the
 * body vars.
 */
package net.bridato.app.passport.dto

import java.util.Date

data class Routingcode(val name: String) {
    var protocol: String? = null
    var instance: String? = null
    var exitpoint: String? = null

    var created: Date? = null
    var createdBy: String? = null
    var lastUpdate: Date? = null
    var lastUpdatedBy: String? = null
}
