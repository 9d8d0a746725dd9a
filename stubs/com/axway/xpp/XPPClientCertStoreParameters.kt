// Stand-in for the Passport client API's connection parameters (the API can't be had here).
package com.axway.xpp

class XPPClientCertStoreParameters(val host: String, val port: Int, val user: String, val password: CharArray)
