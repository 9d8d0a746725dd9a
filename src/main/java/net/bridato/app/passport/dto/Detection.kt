/*
 * Mutable detection record with a name, a level, and creation and last-update audit fields,
 * defaulting to null or zero.
 */
package net.bridato.app.passport.dto

import java.util.Date

class Detection {
    var name: String? = null
    var xlevel = 0
    var created: Date? = null
    var createdBy: String? = null
    var lastUpdate: Date? = null
    var lastUpdatedBy: String? = null
}
