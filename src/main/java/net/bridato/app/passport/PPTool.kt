/*
 * Implements the "ppt" command-line tool. It reads and maintains partner connection settings
 * (DEAs), certificates and contacts through Oracle JDBC data sources and through an authenticated
 * Passport PS API client. defineCommandLineOptions registers one required group of mutually
 * exclusive commands plus modifier options. processCommand reads the parsed cmd, builds the
 * services for the selected stream (1–4 or test, defaulting to test) and runs the one command that
 * was given. readConfiguration must run before processCommand, because createDataSource and the
 * host/port lookups read the loaded properties. Results go to stdout as text tables, plain lines
 * or CSV, and certificate exports write files.
 */
package net.bridato.app.passport

import com.axway.xpp.XPPCertificate
import com.axway.xpp.XPPException

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Properties

import javax.sql.DataSource
import javax.xml.bind.DatatypeConverter

import net.bridato.app.passport.dto.Contact
import net.bridato.app.passport.dto.printAsTable
import net.bridato.cli.CliCommand
import net.bridato.util.TextTable

import oracle.jdbc.pool.OracleDataSource

import org.apache.commons.cli.Option
import org.apache.commons.cli.OptionGroup
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * The class uses this.options and cmd as members of CliCommand. defineCommandLineOptions fills the
 * options before parsing, and processCommand reads the parse result stored in cmd.
 */
class PPTool : CliCommand() {
    
    override val commandName: String
        get() = "ppt"    
    
    /**
     * Registers the command options in a single OptionGroup and the modifier options directly on
     * options. The modifiers only affect the commands named in their descriptions and are read
     * with defaults inside processCommand.
     */
    override fun defineCommandLineOptions() {
        
        // --- Command ---
        val optionGroupCommand = OptionGroup()
        // A required OptionGroup makes commons-cli reject a command line with none or with more
        // than one of these options. At most one dispatch branch in processCommand can match,
        // which is why several branches end without return and simply fall through.
        optionGroupCommand.isRequired = true
        optionGroupCommand.addOption(Option.builder("t").longOpt("test")
                .desc("Test passport connection")
                .build())
        
        optionGroupCommand.addOption(Option.builder("h").longOpt("help")
                .desc("Print usage")
                .build())
        
        // Takes a DEA name that is passed straight to searchDeaByName. The examples use a trailing
        // % as a wildcard, for example "-dd ACME%".
        optionGroupCommand.addOption(Option.builder("dd").longOpt("display-dea")
                .hasArg()
                .argName("DEA")
                .desc("Display DEA")
                .build())
        
        optionGroupCommand.addOption(Option.builder("de").longOpt("display-entity")
                .hasArg()
                .argName("NAME")
                .desc("Display certs of entity")
                .build())
        
        optionGroupCommand.addOption(Option.builder("rme").longOpt("remove-entity")
                .hasArg()
                .argName("NAME")
                .desc("Remove entity")
                .build())
        
        optionGroupCommand.addOption(Option.builder("dc").longOpt("display-cert")
                .hasArg()
                .argName("NAME")
                .desc("Display certificate")
                .build())
        
        optionGroupCommand.addOption(Option.builder("ec").longOpt("export-cert")
                .hasArg()
                .argName("NAME")
                .desc("Export certificate")
                .build())
        
        optionGroupCommand.addOption(Option.builder("lc").longOpt("list-cert")
                .desc("List names of all certificates")
                .build())
        
        // Reads its protocol from -p, which defaults to "%" when omitted, so without -p the
        // partner IDs of every protocol are listed.
        optionGroupCommand.addOption(Option.builder("lpid").longOpt("list-partner-id")
                .desc("List all partner IDs. (Use with -p)")
                .build())
                
        
        optionGroupCommand.addOption(Option.builder("lcd").longOpt("list-cert-detail")
                .desc("Export detail list of all certs. (DB expensive!)")
                .build())        
        
        // The argument is read as an integer number of days and added to the current date to form
        // the upper bound of the search window.
        optionGroupCommand.addOption(Option.builder("lex").longOpt("expiring-certs")
                .hasArg()
                .argName("DAYS")
                .desc("List certificates expiring between now and N days in the future.")
                .build())            
        
        optionGroupCommand.addOption(Option.builder("sd").longOpt("search-dea")
                .desc("Search DEA")
                .build())
        
        optionGroupCommand.addOption(Option.builder("sud").longOpt("search-usage-dea")
                .desc("Search for usage of DEA")
                .hasArg()
                .argName("DEA name")
                .build())        
        
        optionGroupCommand.addOption(Option.builder("sc").longOpt("search-contacts")
                .desc("Search contacts")
                .build())
        
        optionGroupCommand.addOption(Option.builder("ex").longOpt("examples")
                .desc("Print usage examples")
                .build())
        
        // Runs the same attribute search as -sd and then, for each partner ID found, queries the
        // contacts database several times, so the cost grows with the number of DEAs.
        optionGroupCommand.addOption(Option.builder("ac").longOpt("analyse-contacts")
                .desc("Performs search-dea and checks availability of techical contact per identifier. (DB expensive!)")
                .build())        
        
        optionGroupCommand.addOption(Option.builder("ic").longOpt("import-cert")
                .desc("Import certificate into entity. Create entity when not existing.")
                .build())          
        
        optionGroupCommand.addOption(Option.builder("loc").longOpt("obsolete-certs")
                .desc("List obsolete/expired certificates")
                .build())  
        
        // Deletes only after an interactive confirmation; see the -cpp branch in processCommand.
        optionGroupCommand.addOption(Option.builder("cpp").longOpt("clean-passport")
                .desc("Clean obsolete certificates and entities from Passport PS")
                .build())          
        
        // Short option only, with no long name or description. It is handled near the end of
        // processCommand by printing a fixed decoded text.
        optionGroupCommand.addOption(Option.builder("lnx").build())                
        
        optionGroupCommand.addOption(Option.builder("exp").longOpt("export")
                .desc("CSV export of full configuration")
                .build())        
        
        this.options.addOptionGroup(optionGroupCommand)
        // --- Command ---
        
        this.options.addOption(Option.builder("s").longOpt("stream")
                .hasArg()
                .argName("STREAM")
                .desc("Select stream (1,2,3,4,test)")
                .build())               
                        
        this.options.addOption(Option.builder("p").longOpt("proto")
                .hasArg()
                .argName("PROTOCOL")
                .desc("Protocol (AS2, OFTPv2, FTP Server)(Parameter for -sc, -sd and -lpid)")
                .build())          
        
        this.options.addOption(Option.builder("i").longOpt("ident")
                .hasArg()
                .argName("IDENT")
                .desc("Identifier (AS-ID, Odette-ID, etc)(Parameter for -sc and -sd)")
                .build())     
        
        this.options.addOption(Option.builder("d").longOpt("desc")
                .hasArg()
                .argName("DESC")
                .desc("Description (Parameter for -sd)")
                .build())     
        
        this.options.addOption(Option.builder("icf").longOpt("ignore-contacts")
                .hasArg()
                .argName("FILENAME")
                .desc("List of E-Mail addresses to filter out (Parameter for -ac)")
                .build()) 
        
        this.options.addOption(Option.builder("f").longOpt("function")
                .hasArg()
                .argName("FUNCTION")
                .desc("Function (Default 'Technical Contact')(Parameter for -sc)")
                .build())      
        
        this.options.addOption(Option.builder("cn").longOpt("company")
                .hasArg()
                .argName("COMPANY")
                .desc("Company name (Parameter for -sc)")
                .build())              
        
        // One flag with two meanings: a read filter for -lcd and -de, and the last argument of
        // importCertificateIntoEntity for -ic.
        this.options.addOption(Option.builder("a")
                .desc("Search only AVAILABLE certificates (Parameter for -lcd and -de) / Activate on import (Parameter for -ic)")
                .build())
        
        this.options.addOption(Option.builder("b64")
                .desc("Export certificate base64 encoded (Parameter for -ec)")
                .build())        
        
        this.options.addOption(Option.builder("v")
                .desc("Verbose mode")
                .build())
        
        this.options.addOption(Option.builder("cname").longOpt("certificate-name")
                .hasArg()
                .argName("CERT")
                .desc("Name of passport certificate (Parameter for -ic)")
                .build())           
        
        this.options.addOption(Option.builder("ename").longOpt("entity-name")
                .hasArg()
                .argName("ENTY")
                .desc("Name of passport entity (Parameter for -ic)")
                .build())     
        
        this.options.addOption(Option.builder("cfile").longOpt("certificate-file")
                .hasArg()
                .argName("CFILE")
                .desc("Name of certificate file to import (Parameter for -ic)")
                .build())  
        
        // Passed as the cascade flag of deleteEntity for -rme. Without it the value false is
        // passed.
        this.options.addOption(Option.builder("casc")
                .desc("Cascade (Parameter for -rme)")
                .build())         
        
        // numberOfArgs(2) together with valueSeparator() (default '=') splits one argument into a
        // key and a value. For example, "-c netaddress=%edi-gw%" gives key netaddress and value
        // %edi-gw%. getOptionProperties("c") later returns all such pairs as Properties, and
        // repeating -c adds more pairs.
        this.options.addOption(Option.builder("c").longOpt("search-criteria")
                .argName("key=value")
                .desc("Search criteria. Accepts % wildcard in key and value. (Parameter for -sd)")
                .hasArg()
                .numberOfArgs(2)
                .valueSeparator()                
                .build())          
        
    }
    
    /**
     * Prints fixed example invocations and then ends the JVM, so processCommand never continues
     * past the -ex check.
     */
    private fun printUsageExamplesAndQuit() {
        println("- Search DEAs on stream 1 by name: -s1 -dd ACME%")
        println("- Search DEAs on stream 1 by attribute: -s1 -sd -c netaddress=%edi-gw.partner.example%")
        println("- Search certificate on stream 1 by name: -s1 -dc ACME_%")
        println("- Search contact by protocol identifier: -sc -i 123456789TEST -p AS2")
        println("- Search contact by company name: -sc -cn INITECH%")
        println("- Create a detail list of all certificates on stream 1: -lcd -s 1")
        println("- Search active certificates on stream 2 that will be expired in 14 days: -s2 -lex 14")
        println("- Display active certificate(s) of entity: -de GLOBEX_SSL_ENTY -a")
        println("- Search all OFTPv2 DEAs: -sd -p \"Gateway OFTP\"")
        println("- Create a report about the availability of contacts for stream 2 AS2 connections: -s2 -ac -p %AS2%")
        println("- Create a report about the availability of contacts for a DEA on stream 1: -s1 -ac -c name=ACMEAS2_AS2S_RP_CLT_RCV_DEA")
        println("- Search DEAs containing an entity: -sd -c %CertificateId=ACME_ENC_ENTY")
        println("- Export certificate DER encoded: -ec ACME_ENC_CERT_2016 (Saves ACME_ENC_CERT_2016.cer in local directory)")
        println("- Export certificate BASE64 encoded: -ec ACME_ENC_CERT_2016 -b64 (Saves ACME_ENC_CERT_2016.pem in local directory)")
        println("- Search the usage of a DEA (or other value) in routing codes and detections: -sud XYZ.AS2.PROD%")
        println("- Import a certificate into an entity. Create entity if not existing, set trusted and available: -ic -cname ACME_ALL_SSL_2020 -ename ACME_ALL_ENTY -cfile acme.pem")
        println("- Delete an entity with all its certificates: -rme ACME_ALL_ENTY -casc")
        println("- Export full passport configuration as CSV: -exp")
        // Runtime.exit(0) stops the process with status 0 right here. No configuration or data
        // source is touched before this point.
        Runtime.getRuntime().exit(0)
    }
    
    /**
     * Stays null until readConfiguration runs. createDataSource dereferences it with !!, so using
     * any command that reaches a data source without loading it first throws a
     * NullPointerException. The outer catch in processCommand reports it.
     */
    private var config : Properties? = null
    private val log: Logger = LogManager.getLogger(PPTool::class.java)
    
    /**
     * Loads conf/connection.properties, a path resolved against the process working directory. A
     * missing file throws FileNotFoundException, which is an IOException, and the exception goes
     * to the caller. Each call replaces the previously loaded properties.
     */
    @Throws(IOException::class)
    fun readConfiguration() {
        val fis = FileInputStream(File("conf/connection.properties"))
        val config = Properties()
        config.load(fis)
        fis.close()
        this.config = config
    }
    
    /**
     * Dispatches the parsed command. Help and examples come first, then -sc (contacts only), then
     * stream selection builds the PM, PS, configuration and API services. A chain of if
     * (cmd.hasOption(...)) branches follows. Every exception inside the try, such as a failed
     * config read, a bad port number or a database error, is caught at the end and printed with
     * its stack trace.
     */
    fun processCommand() {
        
        // Checked before any service is built, so asking for help needs no data source.
        if (cmd.hasOption("h")) {
            this.printUsageAndQuit()
        }
        
        if (cmd.hasOption("ex")) {
            this.printUsageExamplesAndQuit()
        }
        
        // Read once here and used by -lcd and -de. The -ic branch reads -a again on its own.
        var activeOnly = false
        if (cmd.hasOption("a")) {
            activeOnly = true
        }
        
        try {
            
            // Built for every command that gets this far, including commands that never use
            // contacts. This already needs the "contacts.jdbc.*" properties.
            val contactsService = ContactsServiceImpl(createDataSource("contacts"))            
            
            var passportPMService : PassportPMService? = null
            var passportPSService : PassportPSService? = null        
            var configurationService : ConfigurationService? = null
            var passportPSApiService : PassportPSAPIService? = null
            var credentialStoreKey : String? = null
            
            // Contact search runs and returns before stream selection, so -s has no effect on it
            // and no stream services are created.
            if (cmd.hasOption("sc")) {             
                
                // Each filter falls back to "%" so an unspecified criterion matches anything. The
                // function filter falls back to "Technical Contact" instead.
                val protocol = cmd.getOptionValue("p", "%")
                val identifier = cmd.getOptionValue("i", "%")
                val function = cmd.getOptionValue("f", "Technical Contact")
                val companyName = cmd.getOptionValue("cn", "%")
                // Echoes the effective filters, defaults included, in quotes, so an empty result
                // can be checked against what was actually searched.
                println("Searching: Function: ".plus("\"").plus(function).plus("\"").plus(". Identifier: ").plus("\"").plus(identifier).plus("\"")
                        .plus(" Protocol: ").plus("\"").plus(protocol).plus("\"").plus(" Company: ").plus("\"").plus(companyName).plus("\""))
                val contacts = contactsService.searchContacts(function, identifier, protocol, companyName)                
                
                // The table is printed only when at least one contact came back. Its column keys
                // name Contact properties read by TextTable.
                if (contacts.size > 0) {
                    val t = TextTable()
                    t.addColumnConfiguration("protocol", "Protocol", 50)
                    t.addColumnConfiguration("identifier", "Identifier", 50)
                    t.addColumnConfiguration("function", "Function", 50)
                    t.addColumnConfiguration("companyName", "Company Name", 50)
                    t.addColumnConfiguration("email", "E-Mail", 70)
                    t.setTableData(contacts)
                    t.printTable(System.out)
                } else {
                    println("Nothing found")
                }
                return
            }    
            
            
            // Each stream uses its own JDBC prefix ("s1"…"s4", "test") for the PM and PS data
            // sources. Streams 1–4 share "prod.gui" for configuration, and test uses "test.gui".
            // The API host and port come from "<prefix>.passport.host/port", and
            // credentialStoreKey is set to the same prefix plus a dot.
            if (cmd.hasOption("s")) {
                
                
                
                
                // Exact string comparison, so " 1" or "01" match no branch. The stream blocks
                // differ only in their prefixes.
                if (cmd.getOptionValue("s").equals("1")) {
                    println("Selected Stream: 1")
                    passportPMService = PassportPMServiceImpl(createDataSource("s1"))
                    passportPSService = PassportPSServiceImpl(createDataSource("s1"))                    
                    configurationService = ConfigurationServiceImpl(createDataSource("prod.gui"))
                    
                    // Defaults used when the property file has no host or port entry for this
                    // stream.
                    var host = "localhost"
                    var port = "7777"
                    
                    // The elvis operator keeps the default both when the property is absent and
                    // when config is null.
                    host = config?.getProperty("s1.passport.host") ?: host
                    port = config?.getProperty("s1.passport.port") ?: port                    
                    
                    // toInt() throws NumberFormatException for a non-numeric port value. The outer
                    // catch handles it and no command runs.
                    passportPSApiService = PassportPSAPIServiceImpl(host, port.toInt(), cmd.hasOption("v"))
                    
                    // Prefix later handed to every Authenticator, so each stream keeps separate
                    // entries in the credential store.
                    credentialStoreKey = "s1."
                }
                
                if (cmd.getOptionValue("s").equals("2")) {
                    println("Selected Stream: 2")
                    passportPMService = PassportPMServiceImpl(createDataSource("s2"))
                    passportPSService = PassportPSServiceImpl(createDataSource("s2"))                    
                    configurationService = ConfigurationServiceImpl(createDataSource("prod.gui"))                    
                    
                    var host = "localhost"
                    var port = "7777"
                    
                    host = config?.getProperty("s2.passport.host") ?: host
                    port = config?.getProperty("s2.passport.port") ?: port                    
                    
                    passportPSApiService = PassportPSAPIServiceImpl(host, port.toInt(), cmd.hasOption("v"))
                    credentialStoreKey = "s2."
                }
                
                if (cmd.getOptionValue("s").equals("3")) {
                    println("Selected Stream: 3")
                    passportPMService = PassportPMServiceImpl(createDataSource("s3"))
                    passportPSService = PassportPSServiceImpl(createDataSource("s3"))                    
                    configurationService = ConfigurationServiceImpl(createDataSource("prod.gui"))                    
                    
                    var host = "localhost"
                    var port = "7777"
                    
                    host = config?.getProperty("s3.passport.host") ?: host
                    port = config?.getProperty("s3.passport.port") ?: port                    
                    
                    passportPSApiService = PassportPSAPIServiceImpl(host, port.toInt(), cmd.hasOption("v"))
                    credentialStoreKey = "s3."
                }
                
                if (cmd.getOptionValue("s").equals("4")) {
                    println("Selected Stream: 4")
                    passportPMService = PassportPMServiceImpl(createDataSource("s4"))
                    passportPSService = PassportPSServiceImpl(createDataSource("s4"))                    
                    configurationService = ConfigurationServiceImpl(createDataSource("prod.gui"))                    
                    
                    var host = "localhost"
                    var port = "7777"
                    
                    host = config?.getProperty("s4.passport.host") ?: host
                    port = config?.getProperty("s4.passport.port") ?: port                    
                    
                    passportPSApiService = PassportPSAPIServiceImpl(host, port.toInt(), cmd.hasOption("v"))
                    credentialStoreKey = "s4."
                }
                
                // Unlike streams 1–4, the test stream is matched ignoring case, so "T", "test" and
                // "TEST" all select it.
                if (cmd.getOptionValue("s").equals("t", true) || cmd.getOptionValue("s").equals("test", true)) {
                    println("Selected Stream: Test")
                    passportPMService = PassportPMServiceImpl(createDataSource("test"))                    
                    passportPSService = PassportPSServiceImpl(createDataSource("test"))
                    configurationService = ConfigurationServiceImpl(createDataSource("test.gui"))                    
                    
                    var host = "localhost"
                    var port = "7777"
                    
                    host = config?.getProperty("test.passport.host") ?: host
                    port = config?.getProperty("test.passport.port") ?: port                    
                    
                    passportPSApiService = PassportPSAPIServiceImpl(host, port.toInt(), cmd.hasOption("v"))
                    credentialStoreKey = "test."
                }
                
                // Every matching branch sets all four services, so a null PM service means the
                // value matched no branch. After this return Kotlin treats passportPMService as
                // non-null for the rest of the method.
                if (passportPMService == null) {
                    println("Invalid stream: ".plus(cmd.getOptionValue("s")))
                    return
                }
            } else {
                // Without -s the test stream is used. The body mirrors the "test" branch above.
                println("Selected Stream: Test")
                passportPMService = PassportPMServiceImpl(createDataSource("test"))
                passportPSService = PassportPSServiceImpl(createDataSource("test"))
                configurationService = ConfigurationServiceImpl(createDataSource("test.gui"))                
                
                var host = "localhost"
                var port = "7777"
                
                host = config?.getProperty("test.passport.host") ?: host
                port = config?.getProperty("test.passport.port") ?: port                                    
                
                passportPSApiService = PassportPSAPIServiceImpl(host, port.toInt(), cmd.hasOption("v"))
                credentialStoreKey = "test."
            }
            
            // Checking these four together lets the compiler treat them as non-null in every
            // command branch below, so no further null checks are needed there.
            if (passportPSService == null || configurationService == null || passportPSApiService == null || credentialStoreKey == null) {
                System.err.println("Unexpected error in service creation. Aborting.")
                return
            }
            
            // Prints every DEA whose name matches the argument, using each DEA's own
            // writeTextTable layout.
            if (cmd.hasOption("dd")) {
                
                val deaName = requireCliParamString("dd", "Name of DEA")
                val deas = passportPMService.searchDeaByName(deaName)
                if (deas.isEmpty()) {
                    println("Nothing found")
                } else {
                    deas.forEach { dea ->        
                        dea.writeTextTable(System.out)        
                    }
                }
                return
            }
            
            // Only this Authenticator receives the -v flag, and only this one reports a successful
            // login explicitly. It logs out right after the test. The branch has no return, but
            // the option group guarantees no later branch matches.
            if (cmd.hasOption("t")) {
                val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")), cmd.hasOption("v"))
                val authOk = a.authenticate(passportPSApiService)
                if (authOk) {
                    println("Passport login test ok.")
                    passportPSApiService.logout()
                }
            }         
            
            // The login happens only after the file checks below pass, so a bad path never opens
            // an API session.
            if (cmd.hasOption("ic")) {
                val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")))
                
                var cfile = requireCliParamString("cfile", "Filename of certificate to import")
                
                var cFile = File(cfile)
                // A relative name is resolved against the PPT_OLDPWD environment variable, or "."
                // when that is unset. For example, cfile "acme.pem" with PPT_OLDPWD "/work"
                // becomes "/work/acme.pem".
                if (!cFile.isAbsolute && !cfile.startsWith("/")) {
                    val path = System.getenv("PPT_OLDPWD") ?: "."
                    cFile = File(path.plus("/").plus(cfile))
                }
                
                // All three checks must hold: the path exists, it is a regular file and it is
                // readable. Otherwise the resolved path is printed and the method returns.
                if (cFile.exists() && cFile.isFile && cFile.canRead()) {
                    val authOk = a.authenticate(passportPSApiService)
                    if (authOk) {
                        try {
                            // The -ename and -cname values are required here. Arguments are
                            // evaluated in order, so a missing -ename is reported only after a
                            // successful login. The fixed second and third arguments are passed as
                            // shown; -a supplies the last one.
                            passportPSApiService.importCertificateIntoEntity(requireCliParamString("ename", "Name of passport entity"), 
                                    "changeit", true, requireCliParamString("cname", "Name of passport certificate"), cFile, cmd.hasOption("a"))
                        } catch (e: XPPException) {
                            println("Error: ".plus(e.message))
                        }
                        passportPSApiService.logout()
                    }
                } else {
                    println("Invalid certificate file: ".plus(cFile))
                    return
                }                
            }    
            
            // Lists the certificates returned by listExpiredCertificates inside one API session,
            // with the same catch-then-logout pattern as the other API commands.
            if (cmd.hasOption("loc")) {
                val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")))
                val authOk = a.authenticate(passportPSApiService)
                if (authOk) {
                    try {
                        println("Listing all certificates that have reached their expiry date: ")
                        val expiredCerts = passportPSApiService.listExpiredCertificates()
                        val t = TextTable()
                        t.addColumnConfiguration("notAfter", "Not after", 50)
                        t.addColumnConfiguration("name", "Name", 50)
                        t.addColumnConfiguration("entityName", "Entity", 50)
                        t.setTableData(expiredCerts)
                        t.printTable(System.out)
                    } catch (e: XPPException) {
                        println("Error: ".plus(e.message))
                    }
                    passportPSApiService.logout()
                }
            }
            
            // Two phases in one session: performCleanupAnalysis first returns obsolete
            // certificates, obsolete entities and entities with public keys only. Nothing is
            // deleted until the operator confirms.
            if (cmd.hasOption("cpp")) {
                val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")))
                val authOk = a.authenticate(passportPSApiService)
                if (authOk) {
                    try {
                        println("Performing cleanup analysis: ")
                        // Everything below works on this single snapshot. Anything changed on the
                        // server between analysis and confirmation is not seen.
                        val cleanupAnalysisResult = passportPSApiService.performCleanupAnalysis()
                        
                        val certificateTable = TextTable()
                        certificateTable.addColumnConfiguration("notAfter", "Not after", 50)
                        certificateTable.addColumnConfiguration("name", "Name", 50)
                        certificateTable.addColumnConfiguration("entityName", "Entity", 50)
                        certificateTable.setTableData(cleanupAnalysisResult.obsoleteCertificates)
                        
                        // Built once for the obsolete entities, then reused further down for the
                        // public-key-only list by swapping its data. Its order of printing
                        // therefore matters.
                        val entityTable = TextTable()
                        entityTable.addColumnConfiguration("name", "Name", 50)
                        entityTable.setTableData(cleanupAnalysisResult.obsoleteEntities)
                        
                        if (!cleanupAnalysisResult.obsoleteCertificates.isEmpty()) {
                            println("Certificates to be deleted:")                            
                            certificateTable.printTable(System.out)
                        }
                        
                        if (!cleanupAnalysisResult.obsoleteEntities.isEmpty()) {
                            println("Entities to be deleted:")                                                        
                            entityTable.printTable(System.out)
                        }
                        
                        // Public-key-only entities are only reported. They are not in the delete
                        // lists, so they neither cause nor receive deletion.
                        if (!cleanupAnalysisResult.entitiesWithPublicKeysOnly.isEmpty()) {
                            println("Entities with public keys only, not deleting:")
                            entityTable.setTableData(cleanupAnalysisResult.entitiesWithPublicKeysOnly)
                            entityTable.printTable(System.out)
                        }
                        
                        // The prompt appears only when at least one certificate or entity is
                        // marked obsolete. Public-key-only entries alone lead to "Nothing to do".
                        if (cleanupAnalysisResult.obsoleteCertificates.isEmpty() && cleanupAnalysisResult.obsoleteEntities.isEmpty()) {
                            println("Nothing to do")
                        } else {
                            println("*** Delete procedure is implemented and will be executed upon confirmation ***")
                            print("Are you sure you want to do this? Type YES to execute the delete: ")
                            // The answer must be exactly "YES", case-sensitive and without spaces.
                            // "yes", an empty line or end of input (readLine returns null) all
                            // cancel.
                            val confirmation = readLine()
                            if (confirmation == "YES") {
                                // Certificates are deleted first, then entities with cascade
                                // false. Each entity is removed after its listed obsolete
                                // certificates are gone, and no other content is removed with it.
                                // An XPPException stops the loop at that item; earlier deletions
                                // remain.
                                cleanupAnalysisResult.obsoleteCertificates.forEach { certificate ->
                                    passportPSApiService.deleteCertificate(certificate.name, certificate.entityName)
                                }
                                
                                cleanupAnalysisResult.obsoleteEntities.forEach { entity ->
                                    passportPSApiService.deleteEntity(entity.name, false)
                                }
                                
                            } else {                                
                                println("Maybe another day then")
                            }
                        }
                        
                    } catch (e: XPPException) {
                        println("Error: ".plus(e.message))
                    }
                    passportPSApiService.logout()
                }
                
            }             
            
            // Deletes one named entity. The -casc flag selects cascade, and without it false is
            // passed.
            if (cmd.hasOption("rme")) {
                val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")))
                val authOk = a.authenticate(passportPSApiService)
                if (authOk) {
                    try {
                        passportPSApiService.deleteEntity(requireCliParamString("rme", "Name of entity"), cmd.hasOption("casc"))
                    } catch (e: XPPException) {
                        println("Error: ".plus(e.message))
                    }
                    passportPSApiService.logout()
                }
            }            
            
            // Builds a window from now to now plus N days. For example, "-lex 14" sets the upper
            // bound to the same time of day 14 days ahead. A negative N puts the end before the
            // start.
            if (cmd.hasOption("lex")) {
                
                val days = requireCliParamInt("lex", "Days until expiry")                
                val cal = Calendar.getInstance()
                // Calendar.add handles month and year rollover, so 30 days from late December
                // lands correctly in the next year.
                cal.add(Calendar.DAY_OF_YEAR, days)
                val d = cal.time                
                
                println("Searching for active certificates expiring between now and ".plus(d))
                
                val date = Date()
                // The start is taken after the end was computed, a few milliseconds later than the
                // Calendar's base time. The query itself decides which certificates count as
                // active.
                val certificates = passportPSService.listActiveCertificatesExpiringBetween(date, d)
                
                if (certificates.isEmpty()) {
                    println("Nothing found")
                } else {
                    certificates.forEach { c ->
                        c.writeTextTable(System.out)
                    }
                }
                return
            }
            
            if (cmd.hasOption("dc")) { // List all certificates for name
                
                // The name goes straight to searchCertificateByName, so a % pattern can return
                // several certificates, each printed in its own table.
                val certName = requireCliParamString("dc", "Name of certificate")
                val certificates = passportPSService.searchCertificateByName(certName)
                
                if (certificates.isEmpty()) {
                    println("Nothing found")
                } else {
                    certificates.forEach { c ->
                        c.writeTextTable(System.out)
                    }
                }
                return
            }
            
            // Writes one file per matching certificate into PPT_OLDPWD, or "./" when unset. The
            // file name is the certificate name, so a pattern can produce several files, and an
            // existing file with the same name is replaced.
            if (cmd.hasOption("ec")) {
                
                val certName = requireCliParamString("ec", "Name of certificate")
                val certificates = passportPSService.searchCertificateByName(certName)
                
                if (certificates.isEmpty()) {
                    println("Nothing found")
                } else {
                    certificates.forEach { c ->
                        
                        var path = System.getenv("PPT_OLDPWD") ?: "./"
                        
                        // With -b64 the DER bytes are wrapped as PEM text with ".pem"; otherwise
                        // the raw DER bytes go to ".cer".
                        if (cmd.hasOption("b64")) {                            
                            val target = File(path, c.name + ".pem")
                            println("Saving: " + c.name + " in PEM format: " + target.path)
                            
                            val pw = PrintWriter(target)
                            pw.println("-----BEGIN CERTIFICATE-----")
                            // The regex adds a newline after every 50 Base64 characters. For
                            // example, a 1000-byte certificate encodes to 1336 characters, giving
                            // 26 lines of 50 and a last line of 36.
                            pw.println(DatatypeConverter.printBase64Binary(c.xc?.encoded).replace("(.{50})".toRegex(), "$1\n"))
                            pw.println("-----END CERTIFICATE-----")
                            pw.close()
                            
                        } else {
                            val target = File(path, c.name + ".cer")
                            println("Saving: " + c.name + " in DER format: " + target.path)
                            
                            // The raw encoded bytes of the certificate are written unchanged, and
                            // the stream is flushed and closed before the next certificate.
                            val fos = FileOutputStream(target)
                            fos.write(c.xc?.encoded)
                            fos.flush()
                            fos.close()
                        }
                    }
                }
                return
            }
            
            if (cmd.hasOption("de")) { // List all certificates of entity
                
                val entityName = requireCliParamString("de", "Name of entity")
                
                // Unlike -dd, -dc and -lc, this command reads through the API, so it needs a login
                // and uses getEntity instead of a database query.
                val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")))
                val authOk = a.authenticate(passportPSApiService)
                if (authOk) {
                    try {
                        // A null result means no such entity and prints "Not found". printAsTable
                        // receives the -a flag so it can limit output to active certificates.
                        val entity = passportPSApiService.getEntity(entityName)
                        if (entity != null) {
                            entity.printAsTable(activeOnly)
                        } else {
                            println("Not found: " + entityName)
                        }
                    } catch (e: XPPException) {
                        println("Error: ".plus(e.message))
                    }
                    passportPSApiService.logout()
                }                
                return
            }
            
            // Runs two independent searches on the configuration database with the same value:
            // routing codes whose target equals it, and detections containing it as a key. Each
            // gets its own table or "Nothing found".
            if (cmd.hasOption("sud")) {
                
                val deaName = requireCliParamString("sud", "Name of DEA")
                println("Searching for routing codes:")
                // The method name states a match on the target value; examples pass patterns such
                // as "XYZ.AS2.PROD%".
                val routingcodes = configurationService.searchRoutingcodesByTargetValue(deaName)      
                if (routingcodes.isEmpty()) {
                    println("Nothing found")
                } else {
                    val t = TextTable()
                
                    t.addColumnConfiguration("name", "Name", 50)
                    t.addColumnConfiguration("protocol", "Protocol", 50)
                    t.addColumnConfiguration("instance", "Instance", 50, 2)
                    t.addColumnConfiguration("exitpoint", "Exitpoint", 50, 2)
                    t.addColumnConfiguration("created", "Created", 50)
                    t.addColumnConfiguration("createdBy", "Created by", 50)
                    t.addColumnConfiguration("lastUpdate", "Last update", 50)
                    t.addColumnConfiguration("lastUpdatedBy", "Last updated by", 50)                   
                    
                    t.setTableData(routingcodes)                    
                    t.printTable(System.out)
                }
                
                println("Searching for detections:")
                // The detection table uses the same audit columns as the routing codes, plus
                // "xlevel" instead of protocol, instance and exit point.
                val detections = configurationService.searchDetectionsContainingKey(deaName)
                if (detections.isEmpty()) {
                    println("Nothing found")
                } else {
                    val t = TextTable()
                
                    t.addColumnConfiguration("name", "Name", 50)
                    t.addColumnConfiguration("xlevel", "Level", 50)
                    t.addColumnConfiguration("created", "Created", 50)
                    t.addColumnConfiguration("createdBy", "Created by", 50)
                    t.addColumnConfiguration("lastUpdate", "Last update", 50)
                    t.addColumnConfiguration("lastUpdatedBy", "Last updated by", 50)                   
                    
                    t.setTableData(detections)                    
                    t.printTable(System.out)
                }
                
                return
            }
            
            if (cmd.hasOption("lc")) { // List all certificates from entire database
                
                // Prints one name per line with no header, so the output can be piped straight
                // into other tools.
                val certificateNames = passportPSService.getAllCertificateNames()
                certificateNames.forEach { name ->
                    println(name)
                }
                return
            }    
            
            // Decodes a fixed Base64 string and prints the resulting bytes as text in the platform
            // default charset, then returns.
            if (cmd.hasOption("lnx")) {
                println(String(Base64.getDecoder().decode("CiAgICAgICAgYFwuICAgICAgLC8nCiAgICAgICAgIHxcXF9fX18vL3wKICAgICAgICAgKS9fIGAnIF9cKAogICAgICAgICwnLy1gX18nLVxgXAogICAgICAgIC8uIChfPjxfKSAsXAogICAgICAgIGAgKS9gLS0nXChgJwogICAgICAgICAgYCAgICAgICcKICAgICAgICA=")))
                return                
            }            
            
            if (cmd.hasOption("lpid")) { // List partner ids
                val protocol = cmd.getOptionValue("p", "%")
                // Protocol defaults to "%" as for -sc, so omitting -p lists partner IDs of all
                // protocols.
                val partnerIds = passportPMService.listPartnerIdsByProtocol(protocol)
                partnerIds.forEach { name ->
                    println(name)
                }
                return
            }           
            
            if (cmd.hasOption("lcd")) { // List all certificates from entire database in table format
                // With -a only available certificates are loaded. The option description marks
                // this query as expensive for the database.
                val certificates = passportPSService.getAllCertificates(activeOnly)
                val t = TextTable()
                
                t.addColumnConfiguration("name", "Name", 50)
                t.addColumnConfiguration("state", "State", 50)
                t.addColumnConfiguration("entityName", "Entity", 50)
                t.addColumnConfiguration("validFrom", "Valid from", 50)
                t.addColumnConfiguration("validUntil", "Valid until", 50)
                t.addColumnConfiguration("length", "Length", 50)
                t.addColumnConfiguration("sigAlg", "Signature alg.", 50)
                t.addColumnConfiguration("serial", "Serial", 50)
                t.addColumnConfiguration("fingerprintMD5", "Fingerprint MD5", 50)
                t.addColumnConfiguration("fingerprintSHA1", "Fingerprint SHA1", 50)
                t.addColumnConfiguration("subject", "Subject DN", 150)
                t.addColumnConfiguration("issuer", "Issuer DN", 100)
                
                t.setTableData(certificates)                    
                t.printTable(System.out)
                return
            }              
            
            // Builds the criteria from -c pairs plus three shortcuts: -p as PROTO, -i as PARTNERID
            // and -d as DESC. A shortcut overwrites a -c pair with the same key.
            if (cmd.hasOption("sd")) {
                
                // Returns the pairs collected by the two-argument -c option as Properties, for
                // example "netaddress" mapped to "%edi-gw.partner.example%".
                val op = cmd.getOptionProperties("c")
                
                val protocol = cmd.getOptionValue("p")
                if (protocol != null) {
                    op.put("PROTO", protocol)
                }
                
                val ident = cmd.getOptionValue("i")
                if (ident != null) {
                    op.put("PARTNERID", ident)
                }
                
                val desc = cmd.getOptionValue("d")
                if (desc != null) {
                    op.put("DESC", desc)
                }                
                
                // Refuses to search when neither -c nor a shortcut supplied anything, instead of
                // querying with no filter.
                if (op.isEmpty()) {
                    println("No criteria specified. Use parameter -c")
                    return
                }
                
                // Copies the Properties into a HashMap<String, String> for searchDeaByAttributes.
                // stringPropertyNames covers only String keys and values, which is all that -c and
                // the put calls add.
                val criteria = HashMap<String, String>()
                for (key in op.stringPropertyNames()) {
                    criteria.put(key, op.getProperty(key))
                }
                
                // No return follows this branch. Because of the exclusive option group, the later
                // -ac and -exp checks cannot also be true.
                val deas = passportPMService.searchDeaByAttributes(criteria)
                if (deas.isEmpty()) {
                    println("Nothing found")
                } else {
                    deas.forEach { dea ->        
                        dea.writeTextTable(System.out)        
                    }
                }
            }
                    
            // Reports how reachable partners are: it finds DEAs as -sd does, collects their
            // partner IDs, counts direct and provider contacts per ID, then prints every contact
            // involved and a semicolon-separated e-mail list.
            if (cmd.hasOption("ac")) { // Analyse contacts for the given selection
                val ignoreEmailList = mutableSetOf<String>()
                
                val op = cmd.getOptionProperties("c")
                
                // Unlike -sd, -p and -i default to "%" and are added only when they differ from
                // it. Passing "-p %" explicitly therefore adds no criterion.
                val protocol = cmd.getOptionValue("p", "%")
                if (protocol != "%") {
                    op.put("PROTO", protocol)
                }
                
                val ident = cmd.getOptionValue("i", "%")
                if (ident != "%") {
                    op.put("PARTNERID", ident)
                }
                
                val desc = cmd.getOptionValue("d")
                if (desc != null) {
                    op.put("DESC", desc)
                }
                
                val ignoreFileName = cmd.getOptionValue("icf")
                // The ignore file is optional. When given, it must exist, and each line is trimmed
                // into a set of e-mail addresses left out of the final e-mail list; the contact
                // table is not filtered by it.
                if (ignoreFileName != null && ignoreFileName != "") {
                    val ignoreFile = File(ignoreFileName)
                    if (!ignoreFile.exists()) {
                        System.err.println("Specified contact ignore file not existing: " + ignoreFileName)
                        return
                    }
                    ignoreFile.readLines().forEach { line ->
                        ignoreEmailList.add(line.replace('\n', ' ').trim())
                    }
                }
                
                // The ignore file is read before this check, so a missing ignore file is reported
                // even when no criteria were given.
                if (op.isEmpty()) {
                    System.err.println("No criteria specified. Use parameter -c")
                    return
                }
                
                val criteria = HashMap<String, String>()
                for (key in op.stringPropertyNames()) {
                    criteria.put(key, op.getProperty(key))
                }
                
                val deas = passportPMService.searchDeaByAttributes(criteria)
                if (deas.isEmpty()) {
                    println("Nothing found")
                } else {                 
                    // A HashSet, so a contact found both directly and through a provider is listed
                    // once, as far as Contact's equals and hashCode treat them as equal.
                    val involvedContacts = HashSet<Contact>()
                    
                    println(deas.size.toString() + " DEAs found. Analyzing...")
                    val partnerIdentifiers = HashSet<String>()
                    // Partner IDs go into a set, so several DEAs sharing one ID lead to one
                    // contact analysis. DEAs without a PartnerId attribute are skipped.
                    for (dea in deas) {
                        if (dea.attributes.containsKey("PartnerId")) {
                            val partnerId = dea.attributes["PartnerId"]
                            if (partnerId != null) {
                                partnerIdentifiers.add(partnerId)
                            }
                        }
                    }
                    
                    println(partnerIdentifiers.size.toString() + " Partner IDs found.")
                    
                    for (partnerId in partnerIdentifiers) {
                        // Right-aligns the ID in a 30-character field so the counts printed after
                        // it line up in columns.
                        System.out.printf(" %30s : ", partnerId)    
                        // The ID is wrapped in % on both sides, so identifiers that merely contain
                        // it also match. For example, "123456789TEST" searches "%123456789TEST%".
                        val contacts = contactsService.searchContacts("%Technical Contact%", "%" + partnerId + "%", "%", "%")
                        // addAll on the returned collection works only because searchContacts
                        // returns a mutable collection. The direct count printed next includes
                        // both contact functions.
                        contacts.addAll(contactsService.searchContacts("%To inform%", "%" + partnerId + "%", "%", "%"))
                        involvedContacts.addAll(contacts)
                        System.out.printf("%2d direct contacts. ", contacts.size)
                        
                        val companyIds = mutableSetOf<String>()
                        for (c in contacts) {
                            val companyId = c.companyId
                            if (companyId != null) {
                                companyIds.add(companyId)
                            }                            
                        }                        
                        // Company IDs come from the direct contacts plus a separate lookup by
                        // identifier, so a partner with no direct contact can still reach provider
                        // contacts.
                        companyIds.addAll(contactsService.searchCompanyIdsOfIdentifier("%", partnerId))
                        
                        val providerIds = mutableSetOf<String>()
                        // Each company can name several providers, and the set merges providers
                        // shared between companies.
                        for (companyId in companyIds) {
                            providerIds.addAll(contactsService.searchProviderIdsOfCompany(companyId))
                        }
                        
                        val providerContacts = mutableListOf<Contact>()
                        for (providerId in providerIds) {
                            providerContacts.addAll(contactsService.searchContactsByCompanyId(providerId, "%Technical Contact%"))
                            providerContacts.addAll(contactsService.searchContactsByCompanyId(providerId, "%To inform%"))
                        }
                        
                        involvedContacts.addAll(providerContacts)
                        System.out.printf("%2d provider contacts. ", providerContacts.size)   
                        // Flags a partner ID that has neither a direct nor a provider contact, the
                        // case the report is meant to expose.
                        if (contacts.isEmpty() && providerContacts.isEmpty()) {
                            print(" <- !!!!!!!!!!!!!!!!!")
                        }
                        println()
                    }
                    
                    println()
                    println("Involved technical contacts:")
                    
                    val t = TextTable()                    
                    t.addColumnConfiguration("protocol", "Protocol", 50)
                    t.addColumnConfiguration("identifier", "Identifier", 50)
                    t.addColumnConfiguration("function", "Function", 50)
                    t.addColumnConfiguration("companyName", "Company Name", 50)
                    t.addColumnConfiguration("email", "E-Mail", 70)
                    t.setTableData(involvedContacts.toList())                    
                    t.printTable(System.out)
                    
                    println("\nE-Mail list:")
                    for (c in involvedContacts) {                        
                        // The comparison uses the trimmed address, matching the trimming applied
                        // to lines from the ignore file.
                        if (!ignoreEmailList.contains(c.email?.trim())) {
                            print(c.email + ";")
                        }
                    }
                    println()
                }                
            }
            
            // Writes every DEA returned for an empty criteria map as one CSV row to stdout. It
            // then logs in and exports the certificates of every entity those DEAs reference as
            // files.
            if (cmd.hasOption("exp")) { // Export full passport configuration into CSV
                
                val criteria = HashMap<String, String>()
                
                // The map is passed empty on purpose here, in contrast to -sd, which refuses to
                // search without criteria.
                val deas = passportPMService.searchDeaByAttributes(criteria)
                
                val referencedEntities = mutableSetOf<String>()
                
                // Excel CSV with ';' as delimiter and trimmed values. commons-csv writes the
                // header record when the printer is created, so the header appears even when no
                // DEA is found. The column order must match the printRecord arguments below.
                val csvPrinter = CSVPrinter(OutputStreamWriter(System.out), CSVFormat.EXCEL.withDelimiter(';').withTrim().withHeader(
                "DEA Name", 
                "ProtocolType",
                "Organization", 
                "State", 
                "PartnerId", 
                "NetAddress",
                "SSLMode",
                "SSLTLS",
                "HomeDir",
                "SignatureRequired",
                "SignatureAlgorithm",
                "EncryptionRequired",
                "DataEncryptionAlgorithm",
                "KeyEncryptionAlgorithm",
                "CompressionRequired",
                "CompressionAlgorithm",
                "ReceiptOption",
                "SynchronizedAck",
                "ReceiptURL",
                "CertificateType",
                "CertificateId",
                "SignCertificateType",
                "SignCertificateId",
                "CiphCertificateType",
                "CiphCertificateId",
                "LoginUserID",
                "LoginPassword",
                "Description"
                        ))
                        
                
                
                // "Nothing found" goes to the same stdout as the CSV header, so the output is then
                // a header followed by that line.
                if (deas.isEmpty()) {
                    println("Nothing found")
                } else {
                    deas.forEach { dea -> 
                        referencedEntities.add(dea.attributes["CertificateId"] ?: "")
                        referencedEntities.add(dea.attributes["SignCertificateId"] ?: "")
                        referencedEntities.add(dea.attributes["CiphCertificateId"] ?: "")
                        
                        // Columns come from a fixed list of attribute keys. A key missing on a DEA
                        // yields null, which CSVPrinter writes as an empty field.
                        csvPrinter.printRecord(
                            dea.name, 
                            dea.protocolType,
                            dea.organization,
                            dea.state,
                            dea.attributes["PartnerId"], 
                            dea.attributes["NetAddress"],
                            dea.attributes["SSLMode"],
                            dea.attributes["SSLTLS"],                
                            dea.attributes["HomeDir"],
                            dea.attributes["SignatureRequired"],
                            dea.attributes["SignatureAlgorithm"],
                            dea.attributes["EncryptionRequired"],
                            dea.attributes["DataEncryptionAlgorithm"],
                            dea.attributes["KeyEncryptionAlgorithm"],
                            dea.attributes["CompressionRequired"],
                            dea.attributes["CompressionAlgorithm"],
                            dea.attributes["ReceiptOption"],
                            dea.attributes["SynchronizedAck"],
                            dea.attributes["ReceiptURL"],
                            dea.attributes["CertificateType"],
                            dea.attributes["CertificateId"],
                            dea.attributes["SignCertificateType"],
                            dea.attributes["SignCertificateId"],
                            dea.attributes["CiphCertificateType"],
                            dea.attributes["CiphCertificateId"],
                            dea.attributes["LoginUserID"],
                            dea.attributes["LoginPassword"],
                            dea.description
                        )
                        // Flushing after each row pushes it through the OutputStreamWriter to
                        // stdout at once instead of only when the buffer fills.
                        csvPrinter.flush()
                    }
                    
                    // The login comes after all rows are written, so CSV output is complete even
                    // when authentication fails.
                    val a = Authenticator("Passport", true, credentialStoreKey, File(config?.getProperty("ppt.credential.store", "~/.ppt_cred")))
                    val authOk = a.authenticate(passportPSApiService)
                    if (authOk) {
                        // Progress and file names go to stderr, so stdout carries only the CSV
                        // rows.
                        val path = System.getenv("PPT_OLDPWD") ?: "./"
                        System.err.println("Exporting certificates...")
                        for (e in referencedEntities) {

                            try {
                                val entity = passportPSApiService.getEntity(e)
                                if (entity != null) {
                                    // Keeps only XPPCertificate entries of the entity; other kinds
                                    // of entries are skipped.
                                    val certificates = entity.certificates.filter { it is XPPCertificate }.map { it as XPPCertificate }
                                    
                                    certificates.forEach { c ->
                                    
                                        if (c.state == 1) {
                                            // Only certificates with state 1 are written. Each
                                            // file is named "entity#certificate.cer" and holds PEM
                                            // text.
                                            System.err.println(entity.name + "#" + c.name + ".cer")
                                        
                                            val pw = PrintWriter(File(path, entity.name + "#" + c.name + ".cer"))
                                            pw.println("-----BEGIN CERTIFICATE-----")
                                            // Same 50-character line wrapping as the -b64 export.
                                            // The bytes come straight from the XPPCertificate,
                                            // with no null-safe call as in -ec.
                                            pw.println(DatatypeConverter.printBase64Binary(c.encoded).replace("(.{50})".toRegex(), "$1\n"))
                                            pw.println("-----END CERTIFICATE-----")
                                            pw.close() 
                                        }
                                    }
                                } else {
                                    System.err.println("Not found: " + e)
                                }
                            } catch (e: XPPException) {
                                // An XPPException for one entity is reported and the loop moves on
                                // to the next entity, so one failing lookup does not stop the
                                // export.
                                System.err.println("Error: ".plus(e.message))
                            }
                        }
                        
                        passportPSApiService.logout()                        
                    }      
                                        
                }
                return
            } 
            
        } catch (ex : Exception) {
            // Last-resort handler for every command: it prints the message to stderr and then the
            // stack trace. Nothing is rethrown.
            System.err.println("Error: ".plus(ex.message))
            ex.printStackTrace()
        }
        
    }
    
    /**
     * Configures, but does not open, an Oracle DataSource from "<prefix>.jdbc.url", ".username"
     * and ".password". Connections are made later by the services that use it, so wrong
     * credentials show up only at the first query.
     */
    private fun createDataSource(prefix: String) : DataSource {
        val dataSource = OracleDataSource()
        // The !! throws NullPointerException when readConfiguration has not run. A missing
        // property is passed on as null.
        dataSource.setURL(this.config!!.getProperty(prefix + ".jdbc.url"))
        dataSource.setUser(this.config!!.getProperty(prefix + ".jdbc.username"))
        dataSource.setPassword(this.config!!.getProperty(prefix + ".jdbc.password"))
        return dataSource
    }
    
    fun shutdown() {
        
    }
    
}
