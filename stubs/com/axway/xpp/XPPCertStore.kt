// Stand-in for the Passport server and its client API, which can't be had here. The store of a
// host and port is the folder passport/<host>_<port>/ under the working directory: users.properties
// there holds user=password lines, and each entity is a subfolder (see XPPEntity).
package com.axway.xpp

import java.io.File
import java.util.Properties

class XPPCertStore private constructor(private val dir: File) {

	companion object {
		fun getInstance(type: String, parameters: XPPClientCertStoreParameters): XPPCertStore {
			val dir = File("passport", parameters.host + "_" + parameters.port)
			val users = Properties()
			val usersFile = File(dir, "users.properties")
			if (usersFile.isFile) usersFile.reader().use { users.load(it) }
			if (users.getProperty(parameters.user) != String(parameters.password)) {
				throw XPPException("Identification failed for user " + parameters.user)
			}
			return XPPCertStore(dir)
		}
	}

	/**
	 * The entity exists only in memory until importEntity stores it. No private keys are kept,
	 * so the password protects nothing here.
	 */
	fun createEntity(name: String, password: String) = XPPEntity(File(dir, name))

	fun importEntity(entity: XPPEntity) = entity.save()

	fun updateEntity(entity: XPPEntity) = entity.save()

	fun removeEntity(entity: XPPEntity) {
		entity.dir.deleteRecursively()
	}

	fun getEntity(name: String): XPPEntity? {
		val entityDir = File(dir, name)
		return if (name.isNotEmpty() && entityDir.isDirectory) XPPEntity(entityDir) else null
	}

	val entities: List<XPPEntity>
		get() = (dir.listFiles() ?: arrayOf()).filter { it.isDirectory }.sortedBy { it.name }.map { XPPEntity(it) }

	fun getCertificates(state: Int): List<XPPCertificate> = entities.flatMap { it.certificates }.filter { it.state == state }

	/**
	 * Every change is written at once, so nothing is left to flush.
	 */
	fun close() {}
}
