package net.bridato.util

/**
 * A row of a two-column table: the columns read the properties "key" and "value".
 */
public class KeyValueTableItem(public val key: String, public val value: Any?)
