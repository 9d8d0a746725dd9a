-- Stand-in schema of the contacts Oracle database: only the tables and columns the queries name.
CREATE TABLE IF NOT EXISTS xib_company (id VARCHAR(64) PRIMARY KEY, company_name VARCHAR(255));
CREATE TABLE IF NOT EXISTS xib_company_links (id_company VARCHAR(64), use VARCHAR(64),
  linked_object_1 VARCHAR(255), linked_object_2 VARCHAR(255));
CREATE TABLE IF NOT EXISTS xib_contact_person (id VARCHAR(64) PRIMARY KEY, id_company VARCHAR(64),
  email VARCHAR(255), function VARCHAR(255));
