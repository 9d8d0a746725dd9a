package net.bridato.util

import java.io.OutputStream

/**
 * Prints a list of objects as a text table. Each column reads one property through the getter of
 * the row object, so "entityName" calls getEntityName(). Nulls print as empty cells.
 */
public class TextTable {

	private class Column(val property: String, val header: String, val maxWidth: Int, val alignment: Int, val fixed: Boolean)

	private val columns = ArrayList<Column>()

	var tableData: List<*> = emptyList<Any>()
		@JvmName("assignTableData") set

	public fun setTableData(data: List<*>) {
		tableData = data
	}

	/**
	 * The column is as wide as its widest value or header, at most maxWidth; longer values are cut.
	 * Alignment: 0 left, 1 right, 2 centred.
	 */
	public fun addColumnConfiguration(property: String, header: String, maxWidth: Int, alignment: Int = 0) {
		columns.add(Column(property, header, maxWidth, alignment, false))
	}

	public fun addColumnConfigurationFixedWidth(property: String, header: String, width: Int) {
		columns.add(Column(property, header, width, 0, true))
	}

	public fun printTable(os: OutputStream) {
		val cells = tableData.map { row -> columns.map { valueOf(row, it.property) } }
		val widths = columns.mapIndexed { i, c ->
			if (c.fixed) c.maxWidth else minOf(c.maxWidth, (cells.map { it[i].length } + c.header.length).maxOrNull() ?: 0)
		}
		val text = StringBuilder()
		text.append(line(columns.map { it.header }, widths, columns.map { 0 }, " | "))
		text.append(line(widths.map { "-".repeat(it) }, widths, columns.map { 0 }, "-+-"))
		cells.forEach { text.append(line(it, widths, columns.map { c -> c.alignment }, " | ")) }
		os.write(text.toString().toByteArray())
		os.flush()
	}

	private fun line(values: List<String>, widths: List<Int>, alignments: List<Int>, separator: String): String {
		return values.indices.joinToString(separator, postfix = "\n") { i ->
			val v = values[i].take(widths[i])
			val space = widths[i] - v.length
			when (alignments[i]) {
				1 -> " ".repeat(space) + v
				2 -> " ".repeat(space / 2) + v + " ".repeat(space - space / 2)
				else -> v + " ".repeat(space)
			}
		}
	}

	private fun valueOf(row: Any?, property: String): String {
		if (row == null) return ""
		val getter = row.javaClass.getMethod("get" + property.replaceFirstChar { it.uppercaseChar() })
		return getter.invoke(row)?.toString() ?: ""
	}
}
