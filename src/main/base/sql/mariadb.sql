-- The tables of the database policies' statements, for MariaDB (database type MySQL, MariaDB driver):
-- mariadb -h HOST -u USER -p DATABASE < mariadb.sql

-- configuration backup (GdmDatabaseAdapter)
CREATE TABLE configuration (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255), version varchar(16), type varchar(80),
  domain varchar(80), machine varchar(80), model varchar(80), publisher varchar(80),
  created datetime DEFAULT CURRENT_TIMESTAMP, data longblob);
CREATE TABLE configuration_policy (id int, name varchar(80), type varchar(80));
CREATE TABLE configuration_agent (id int, name varchar(80));
CREATE TABLE configuration_agent_group (id int, name varchar(80));

-- monitoring (MonitoringManager, TransactionInsert, SnapshotInsertQuery, LogRecordInsert)
CREATE TABLE Gateways (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE SrcIPs (id int AUTO_INCREMENT PRIMARY KEY, IP varchar(64));
CREATE TABLE DstIPs (id int AUTO_INCREMENT PRIMARY KEY, IP varchar(64));
CREATE TABLE VirtualDirs (id int AUTO_INCREMENT PRIMARY KEY, URI varchar(255));
CREATE TABLE VirtualHosts (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE Policies (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE Operations (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE Protocols (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE Methods (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE Users (id int AUTO_INCREMENT PRIMARY KEY, name varchar(255));
CREATE TABLE Transactions (time datetime, latency_total bigint, latency_client_req bigint, latency_client_res bigint,
  latency_sentry_req bigint, latency_sentry_res bigint, latency_server_req bigint, latency_server_res bigint,
  latency_identity bigint, latency_db bigint, req_size bigint, res_size bigint, res_code int, res_code_sentry int,
  session varchar(255), identity_success boolean, id_srcip int, id_dstip int, id_virtualdir int, id_virtualhost int,
  id_gateway int, id_policy int, id_operation int, id_protocol int, id_method int, id_user int);
CREATE TABLE General (id int AUTO_INCREMENT PRIMARY KEY, time datetime, id_gateway int, cpu double precision, mem double precision,
  active_threads int, total_threads int, conn_est int, conn_close_w int, conn_time_w int);
CREATE TABLE SystemLogs (logid bigint, time datetime, session varchar(255), code varchar(255), level int, fips boolean,
  id_gateway int, id_policy int, msg text);
CREATE TABLE AccessLogs (logid bigint, time datetime, session varchar(255), code varchar(255), level int, fips boolean,
  id_gateway int, id_policy int, msg text);
CREATE TABLE AuditLogs (logid bigint, time datetime, session varchar(255), code varchar(255), level int, fips boolean,
  id_gateway int, id_policy int, msg text);

-- reports (ReportingDao)
CREATE TABLE REPORTMETA (ID int AUTO_INCREMENT PRIMARY KEY, SYSTEMNAME varchar(80), SERVERPOLICY varchar(80), WSDLPROJECT varchar(80),
  WSDLSERVICE varchar(80), WSDLPORT varchar(80), WSDLOPERATION varchar(80), REQUESTTAGNAME varchar(80),
  RESPONSETAGNAME varchar(80));
CREATE TABLE REPORTSTATS (AUTOID int AUTO_INCREMENT PRIMARY KEY, ID bigint, REQUESTTIME bigint, SOURCEIP varchar(16), SOURCEPORT int,
  SOURCEUSER varchar(80), REQUESTLENGTH bigint, RESPONSESTATUS int, RESPONSELENGTH bigint, RESPONSEPROCTIME bigint);
CREATE TABLE REPORTDOC (AUTOID bigint, REQUEST longblob, RESPONSE longblob);

-- archive (ArchiveDatabaseWriter) and quarantine (GeneratedKeyInserter)
CREATE TABLE ArchivedDocument (ArchivedDocumentId int AUTO_INCREMENT PRIMARY KEY, Name varchar(255),
  Created datetime DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE ArchivedDocumentMetaData (ArchivedDocumentId bigint, Name varchar(255), Value varchar(255),
  DataType varchar(255), Description varchar(255));
CREATE TABLE ArchivedDocumentXml (ArchivedDocumentId bigint, Xml longblob);
CREATE TABLE Quarantine (id int AUTO_INCREMENT PRIMARY KEY, created datetime, node varchar(255), username varchar(255),
  clientHost varchar(64), statusCode int, identityProviders varchar(1024), secondaryProviders varchar(1024),
  request longblob, response longblob);

-- intrusion detection audit (AuditInfo)
CREATE TABLE idp_audit (created datetime, server_address varchar(255), message varchar(2048), criterion_value varchar(64),
  period varchar(64), description varchar(1024), request_id varchar(64), client_ip varchar(64), request_detail varchar(1024),
  user_name varchar(255), policy_name varchar(255), node_name varchar(255), parent_node_name varchar(255),
  bound_node_name varchar(255), current_node_name varchar(255), target_node_name varchar(255));

-- portal API applications (ApplicationTask)
CREATE TABLE clients (appId int AUTO_INCREMENT PRIMARY KEY, orgId varchar(255), name varchar(255), description varchar(1024), enabled int,
  imageUrl varchar(1024), oauthRedirectUri varchar(1024), clientId varchar(255), clientSecret varchar(255),
  promoteTo varchar(64), isPublic int, state varchar(64), appType varchar(64), createdAt varchar(64), updatedAt varchar(64),
  certificate text);
CREATE TABLE subscriptions (id int AUTO_INCREMENT PRIMARY KEY, appId int, productId varchar(255), plan varchar(255), approved int,
  createdAt varchar(64), updatedAt varchar(64));
