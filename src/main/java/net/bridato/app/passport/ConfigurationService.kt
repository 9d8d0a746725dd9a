/*
 * Lookups of configuration records: routing codes matched by target value, and detections whose
 * keys match a given key.
 */
package net.bridato.app.passport

import net.bridato.app.passport.dto.Detection
import net.bridato.app.passport.dto.Routingcode

public interface ConfigurationService {

	public fun searchRoutingcodesByTargetValue(value: String): MutableList<Routingcode>

	public fun searchDetectionsContainingKey(key: String): MutableList<Detection>

}
