// Stand-in for the Oracle JDBC driver's data source, which can't be had here: a plain DataSource
// that connects through DriverManager to the configured URL (an H2 database, see conf/).
package oracle.jdbc.pool

import org.springframework.jdbc.datasource.DriverManagerDataSource

class OracleDataSource : DriverManagerDataSource() {
	fun setURL(url: String?) = setUrl(url)
	fun setUser(user: String?) = setUsername(user)
}
