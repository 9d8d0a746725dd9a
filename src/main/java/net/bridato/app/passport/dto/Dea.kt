/*
 * Holds a DEA record keyed by its OID and prints its fields and attribute map as a key/value text
 * table to a stream.
 */
package net.bridato.app.passport.dto

import java.io.IOException
import java.io.OutputStream
import java.util.HashMap
import net.bridato.util.KeyValueTableItem
import net.bridato.util.TextTable

data class Dea(
    val oid: String
) {
    var name: String? = null
    var state: Int = 0
    var protocolType: String? = null
    var organization: String? = null
    /**
     * Strips every newline and carriage return, so "a\r\nb" is stored as "ab"; null stays null.
     */
    var description: String? = null
        set(value) {
            var d = value
            if (d != null) {
                d = d.replace("\n".toRegex(), "")
                d = d.replace("\r".toRegex(), "")
            }
            field = d
        }
    val attributes: MutableMap<String, String> = HashMap()
    @Throws(IOException::class)
    fun writeTextTable(os: OutputStream) {
        val t = TextTable()
        t.addColumnConfigurationFixedWidth("key", "DEA", 30)
        // name becomes the value column header, so it must be set first or the !! throws
        // NullPointerException.
        t.addColumnConfigurationFixedWidth("value", this.name!!, 80)
        val data: MutableList<KeyValueTableItem> = ArrayList()
        data.add(KeyValueTableItem("OID", oid))
        data.add(KeyValueTableItem("Name", name))
        data.add(KeyValueTableItem("State", state))
        data.add(KeyValueTableItem("Description", description))
        data.add(KeyValueTableItem("Protocol type", protocolType))
        data.add(KeyValueTableItem("*** Attributes ***", "**************************"))
        // HashMap has no fixed iteration order, so attribute rows can appear in any order after
        // the separator.
        for (key in attributes.keys) {
            data.add(KeyValueTableItem(key, attributes[key]))
        }
        t.setTableData(data)
        t.printTable(os)
    }
}
