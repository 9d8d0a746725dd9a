-- Stand-in schema of a stream's Oracle database (partner addresses and the certificate store's
-- tables): only the tables and columns the queries name.
CREATE TABLE IF NOT EXISTS tpm_organization (oid VARCHAR(64) PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS tpm_protocol_type (oid VARCHAR(64) PRIMARY KEY, id VARCHAR(255));
CREATE TABLE IF NOT EXISTS tpm_document_exchange_address (oid VARCHAR(64) PRIMARY KEY, name VARCHAR(255),
  state INT, description VARCHAR(4000), protocoltype VARCHAR(64), owner VARCHAR(64));
CREATE TABLE IF NOT EXISTS tpm_protocol_attribute (documentexchangeaddress VARCHAR(64), name VARCHAR(255),
  value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS xpp_entitystate (entitystateid INT PRIMARY KEY, entitystate VARCHAR(64));
CREATE TABLE IF NOT EXISTS xpp_certstate (certstateid INT PRIMARY KEY, certstate VARCHAR(64));
CREATE TABLE IF NOT EXISTS xpp_entity (entityid BIGINT PRIMARY KEY, alias VARCHAR(255), istrusted INT,
  entitystateid INT);
CREATE TABLE IF NOT EXISTS xpp_certificate (certificateid BIGINT PRIMARY KEY, alias VARCHAR(255),
  notbefore TIMESTAMP, notafter TIMESTAMP, entityid BIGINT, der BLOB, certstateid INT);
