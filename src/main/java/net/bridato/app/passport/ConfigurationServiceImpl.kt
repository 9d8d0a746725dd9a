/*
 * Implements ConfigurationService with Spring JdbcTemplate queries against the CFG schema. Each
 * search builds a fresh row handler, lets JdbcTemplate pass it every result row, then returns the
 * list that handler collected. The handlers are inner classes that keep their rows per instance,
 * so nothing carries over between calls.
 */
package net.bridato.app.passport

import java.sql.ResultSet
import javax.sql.DataSource

import net.bridato.app.passport.dto.Detection
import net.bridato.app.passport.dto.Routingcode

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowCallbackHandler

public class ConfigurationServiceImpl constructor(dataSource: DataSource) : ConfigurationService {

	private val jdbcTemplate = JdbcTemplate(dataSource)

	override fun searchRoutingcodesByTargetValue(value: String): MutableList<Routingcode> {
		val extractor = RoutingcodeQueryResultsetExtractor()
		// Matching is case-insensitive LIKE, so wildcards apply only if the caller puts them in
		// value. Only active routing codes referenced by a matching communication value are
		// returned.
		jdbcTemplate.query("select r.routingcode routingcode, r.instanceflag instance, r.exitpoint exitpoint, r.communicationprotocol protocol, r.created created, r.created_by created_by, r.last_update last_update, r.last_updated_by last_updated_by from CFG.xib_routingcode r where r.activeflag = 'Y' and r.routingcode IN (SELECT c.processroutingcode from cfg.xib_commvalue c where upper(c.value) like upper(?))", extractor, value)
		return extractor.result
	}

	override fun searchDetectionsContainingKey(key: String): MutableList<Detection> {
		val extractor = DetectionQueryResultsetExtractor()
		// The same key is bound once for each of the ten key columns, and a detection matches if
		// any column is LIKE the key. Detections are joined to active process properties on both
		// processidcode and xlevel.
		jdbcTemplate.query("select p.processidcode, p.xlevel, d.created, d.created_by, d.last_update, d.last_updated_by from cfg.xib_processidproperties p, cfg.xib_detect d where p.activeflag = 'Y' and d.processidcode = p.processidcode and d.xlevel = p.xlevel and (d.key1 like ? or d.key2 like ? or d.key3 like ? or d.key4 like ? or d.key5 like ? or d.key6 like ? or d.key7 like ? or d.key8 like ? or d.key9 like ? or d.key10 like ?)", extractor, key, key, key, key, key, key, key, key, key, key)
		return extractor.result
	}

	inner class RoutingcodeQueryResultsetExtractor() : RowCallbackHandler {

		private val rows = mutableListOf<Routingcode>()

		val result: MutableList<Routingcode>
			get() = rows

		/**
		 * Called once per row; the column names are the aliases given in the query.
		 */
		override fun processRow(rs: ResultSet) {
			val routingcode = rs.getString("routingcode")
			val rc = Routingcode(routingcode)
			rc.protocol = rs.getString("protocol")
			rc.instance = rs.getString("instance")
			rc.exitpoint = rs.getString("exitpoint")
			rc.created = rs.getTimestamp("created")
			rc.createdBy = rs.getString("created_by")
			rc.lastUpdate = rs.getTimestamp("last_update")
			rc.lastUpdatedBy = rs.getString("last_updated_by")
			rows.add(rc)
		}

	}

	inner class DetectionQueryResultsetExtractor() : RowCallbackHandler {

		private val rows = mutableListOf<Detection>()

		val result: MutableList<Detection>
			get() = rows

		override fun processRow(rs: ResultSet) {
			val detection = Detection()
			detection.name = rs.getString("processidcode")
			// The detection's name comes from processidcode. getInt returns 0 when xlevel is SQL
			// NULL.
			detection.xlevel = rs.getInt("xlevel")
			detection.created = rs.getTimestamp("created")
			detection.createdBy = rs.getString("created_by")
			detection.lastUpdate = rs.getTimestamp("last_update")
			detection.lastUpdatedBy = rs.getString("last_updated_by");
			rows.add(detection)
		}

	}

}
