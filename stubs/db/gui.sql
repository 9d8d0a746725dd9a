-- Stand-in schema of the configuration Oracle database (routing codes and detections): only the
-- tables and columns the queries name.
CREATE SCHEMA IF NOT EXISTS cfg;
CREATE TABLE IF NOT EXISTS cfg.xib_routingcode (routingcode VARCHAR(255), instanceflag VARCHAR(64),
  exitpoint VARCHAR(255), communicationprotocol VARCHAR(255), activeflag CHAR(1), created TIMESTAMP,
  created_by VARCHAR(64), last_update TIMESTAMP, last_updated_by VARCHAR(64));
CREATE TABLE IF NOT EXISTS cfg.xib_commvalue (processroutingcode VARCHAR(255), value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS cfg.xib_processidproperties (processidcode VARCHAR(255), xlevel INT,
  activeflag CHAR(1));
CREATE TABLE IF NOT EXISTS cfg.xib_detect (processidcode VARCHAR(255), xlevel INT, created TIMESTAMP,
  created_by VARCHAR(64), last_update TIMESTAMP, last_updated_by VARCHAR(64), key1 VARCHAR(255),
  key2 VARCHAR(255), key3 VARCHAR(255), key4 VARCHAR(255), key5 VARCHAR(255), key6 VARCHAR(255),
  key7 VARCHAR(255), key8 VARCHAR(255), key9 VARCHAR(255), key10 VARCHAR(255));
