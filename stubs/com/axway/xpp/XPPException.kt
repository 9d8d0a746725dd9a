// Stand-in for the Passport client API's exception (the API can't be had here).
package com.axway.xpp

class XPPException(message: String) : Exception(message)
