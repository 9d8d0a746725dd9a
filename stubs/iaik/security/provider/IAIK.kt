// Stand-in for the IAIK security provider: the JDK's own providers serve the digests and X.509
// parsing the tool asks for, so this provider registers nothing.
package iaik.security.provider

import java.security.Provider

class IAIK : Provider("IAIK", "1.0", "Stand-in IAIK provider")
