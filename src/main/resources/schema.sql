-- Schema of the embedded HSQLDB database. Runs at every start (spring.sql.init.mode=always), so every
-- statement is idempotent and keeps existing data. Names as the JPA mappings give them (HSQLDB folds them to
-- upper case); join tables follow the JPA implicit naming (owner table + '_' + target table), as the native SQL reads them.
-- Foreign keys are left out.

-- Sequences: Hibernate takes ids pooled (allocation 50). The user/role/right sequences start at 1001,
-- so the ids Hibernate hands out (951 up) never meet the fixed ids of the rows in data.sql.
create sequence if not exists mpp_sequence start with 1 increment by 100;
create sequence if not exists SEQ_AI_MODEL_SOURCE start with 1 increment by 50;
create sequence if not exists SEQ_CONFIG_PARAMS start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_ELEMENT start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_ELEMENT_ATTRIBUTE start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_ELEMENT_EA start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_REFERENCE start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_TYPE start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_TYPE_ATTRIBUTE start with 1 increment by 50;
create sequence if not exists SEQ_DOMAIN_TYPE_COLLECTION start with 1 increment by 50;
create sequence if not exists SEQ_EXTERNAL_STORAGE start with 1 increment by 50;
create sequence if not exists SEQ_FUNCTIONIMPL start with 1 increment by 50;
create sequence if not exists SEQ_FUNCTION_FORMAL_ARGUMENT start with 1 increment by 50;
create sequence if not exists SEQ_HYP_FUNCTION start with 1 increment by 50;
create sequence if not exists SEQ_IMPORT_HISTORY start with 1 increment by 50;
create sequence if not exists SEQ_IMPORT_HISTORY_ELEMENT start with 1 increment by 50;
create sequence if not exists SEQ_LICENSE start with 1 increment by 50;
create sequence if not exists SEQ_LIFE_SIMULATION_PARAMETERS start with 1 increment by 50;
create sequence if not exists SEQ_LOGIN_EVENT start with 1 increment by 50;
create sequence if not exists SEQ_OBLEVIK_LOCK start with 1 increment by 50;
create sequence if not exists SEQ_PARAMETER start with 1 increment by 50;
create sequence if not exists SEQ_PARAMETER_ENTRY start with 1 increment by 50;
create sequence if not exists SEQ_PARAMETER_FILTER start with 1 increment by 50;
create sequence if not exists SEQ_PARAMETER_LEVEL start with 1 increment by 50;
create sequence if not exists SEQ_PERSISTENT_ACTION start with 1 increment by 50;
create sequence if not exists SEQ_REGION start with 1 increment by 50;
create sequence if not exists SEQ_REGION_VERSION start with 1 increment by 50;
create sequence if not exists SEQ_REGION_VERSION_SCHEDULE start with 1 increment by 50;
create sequence if not exists SEQ_RESET_PASSWORD_TOKEN start with 1 increment by 50;
create sequence if not exists SEQ_SANDBOX_ATTRIBUTE start with 1 increment by 50;
create sequence if not exists SEQ_SANDBOX_TYPE start with 1 increment by 50;
create sequence if not exists SEQ_SANDBOX_TYPES_DEFINITION start with 1 increment by 50;
create sequence if not exists SEQ_SIMULATION_PARAMETERS start with 1 increment by 50;
create sequence if not exists SEQ_SYSTEM_RIGHT start with 1001 increment by 50;
create sequence if not exists SEQ_SYSTEM_ROLE start with 1001 increment by 50;
create sequence if not exists SEQ_SYSTEM_USER start with 1001 increment by 50;
create sequence if not exists SEQ_SYSTEM_USER_PREFERENCE start with 1001 increment by 50;
create sequence if not exists SEQ_TEST_CASE_BUNDLE start with 1 increment by 50;
create sequence if not exists SEQ_USER_REGION_VERSION start with 1 increment by 50;
create sequence if not exists SEQ_WORK_SESSION start with 1 increment by 50;
create sequence if not exists SEQ_WORK_SESSION_ACTION start with 1 increment by 50;
create sequence if not exists SEQ_WORK_SESSION_DATA start with 1 increment by 50;
create sequence if not exists SEQ_WORK_SESSION_ELEMENT start with 1 increment by 50;
create sequence if not exists SEQ_WORK_SESSION_ELEMENT_GROUP start with 1 increment by 50;
create sequence if not exists SEQ_WORK_SESSION_LOCK start with 1 increment by 50;

-- Tables
create table if not exists aimodelsource (id integer not null, fileName varchar(255), model blob, uploadDate timestamp, parameterid integer, primary key (id));
create table if not exists Category (id integer not null, accessControl integer not null, active integer not null, description varchar(255), name varchar(255), primary key (id));
create table if not exists ConfigParams (id integer not null, area varchar(255), createdDate timestamp, modifiedBy varchar(255), paramCode varchar(255), paramValue varchar(255), primary key (id));
alter table ConfigParams add column if not exists modifiedDate timestamp;
create table if not exists DOMAIN_PROFILE (code varchar(255) not null, description varchar(255), primary key (code));
create table if not exists DomainElement (id integer not null, archive integer not null, code varchar(100) not null, copyFromId integer, description varchar(255), head integer not null, lastUpdate timestamp not null, name varchar(255) not null, workSessionId integer not null, collection_id integer not null, parent_id integer, profile_code varchar(255), regionVersion_id integer, primary key (id));
create table if not exists DomainElement_Category (domainElements_id integer not null, categories_id integer not null, primary key (domainElements_id, categories_id));
create table if not exists DomainElementAttribute (id integer not null, refName varchar(4000), refType varchar(255), domainElement_id integer not null, typeAttribute_id integer not null, primary key (id));
create table if not exists DomainElementExtraAttr (id integer not null, attrType varchar(255), attrValue varchar(128), code varchar(100) not null, description varchar(255), name varchar(255), refType varchar(255), domainElement_id integer not null, primary key (id));
create table if not exists DomainReference (id integer not null, elementPath varchar(512) not null, collection_id integer not null, parent_id integer, primary key (id));
create table if not exists DomainType (id integer not null, createdBy varchar(255), createdDate timestamp, modifiedBy varchar(255), modifiedDate timestamp, archive integer not null, code varchar(100) not null, description varchar(255), name varchar(255), rootType integer not null, typeNature varchar(255), profile_code varchar(255), primary key (id));
create table if not exists DomainTypeAttribute (id integer not null, createdBy varchar(255), createdDate timestamp, modifiedBy varchar(255), modifiedDate timestamp, archive integer not null, attrOrder integer not null, attrtype varchar(255) not null, code varchar(100) not null, defaultRefName varchar(255), defaultRefType varchar(255), description varchar(255), groupName varchar(100), groupOrder integer not null, name varchar(255), type_id integer not null, primary key (id));
create table if not exists DomainTypeCollection (id integer not null, createdBy varchar(255), createdDate timestamp, modifiedBy varchar(255), modifiedDate timestamp, archive integer not null, code varchar(100) not null, collOrder integer not null, multiple integer not null, name varchar(255), visible integer not null, collectionType_id integer not null, type_id integer not null, primary key (id));
-- The entities declare the type, attribute and collection codes 200 wide, so an archived code keeps its suffix.
alter table DomainType alter column code set data type varchar(200);
alter table DomainTypeAttribute alter column code set data type varchar(200);
alter table DomainTypeCollection alter column code set data type varchar(200);
create table if not exists ExternalStorage (id integer not null, value clob, primary key (id));
create table if not exists FunctionFormalArgument (id integer not null, datatype varchar(255), name varchar(255), class varchar(255), function_id integer, orderColumn integer, primary key (id));
create table if not exists FunctionImpl (TYPE varchar(31) not null, id integer not null, body clob, args varchar(1000), primary key (id));
create table if not exists HYP_FUNCTION (id integer not null, archive integer, description varchar(255), head integer, lastUpdate timestamp not null, log_level varchar(255), name varchar(255), type varchar(30), workSessionId integer, implementation_id integer not null, regionVersion_id integer, primary key (id));
create table if not exists HYP_FUNCTION_Category (functions_id integer not null, categories_id integer not null, primary key (functions_id, categories_id));
create table if not exists import_history (id integer not null, auto_commit integer, file_name varchar(255), import_date timestamp, status varchar(255), username varchar(255), primary key (id));
create table if not exists import_history_element (id integer not null, json clob, type varchar(255), import_history_id integer not null, primary key (id));
create table if not exists LICENSE (id integer not null, licenseNumber varchar(255) not null, licensee varchar(255) not null, permittedCpuCores integer, signature varchar(255) not null, specialConditions clob, validFrom timestamp not null, validTo timestamp, primary key (id));
create table if not exists LifeSimulationParameters (id integer not null, content clob, modifiedBy varchar(255), modifiedDate timestamp, name varchar(255), primary key (id));
create table if not exists LoginEvent (id integer not null, event_date timestamp, login_result varchar(255), user_id integer, primary key (id));
create table if not exists OblevikLock (id integer not null, acquire_lock_date timestamp, description varchar(255), server_id varchar(255), type varchar(255), username varchar(255), primary key (id));
create table if not exists Parameter (id integer not null, archive integer not null, arraySeparator char(1) not null, auto_refresh integer, auto_refresh_period varchar(20), cacheable integer not null, description varchar(4000), dictionary integer not null, digest varchar(40), distinct_flag integer, external_datasource varchar(255), external_inmem_query clob, external_nonmem_query clob, external_source integer, head integer not null, label varchar(255) not null, lastUpdate timestamp not null, masterName varchar(500), name varchar(255) not null, nullable integer not null, slave integer not null, sort varchar(100), workSessionId integer not null, regionVersion_id integer, primary key (id));
create table if not exists Parameter_Category (parameters_id integer not null, categories_id integer not null, primary key (parameters_id, categories_id));
create table if not exists ParameterEntry (id integer not null, level1 varchar(500), level2 varchar(500), level3 varchar(500), level4 varchar(500), level5 varchar(2000), level6 varchar(2000), level7 varchar(2000), level8 varchar(2000), sha1Code varchar(64) not null, parameter_id integer not null, primary key (id));
create table if not exists ParameterFilter (id integer not null, description varchar(255), filter_def clob, global_flag integer, name varchar(255), owner_id integer, primary key (id));
create table if not exists ParameterLevel (levelType varchar(31) not null, id integer not null, code varchar(255) not null, foreignKey varchar(255), label varchar(255) not null, orderNo integer not null, type varchar(30) not null, levelCreator varchar(100), matcher varchar(30), property varchar(255), reverse_matcher integer, union_flag integer, ARRAY_FLAG integer, EXTERNAL_FLAG integer, parameter_id_in integer, parameter_id_out integer, primary key (id));
create table if not exists PersistentAction (id integer not null, action varchar(255), created timestamp, cron varchar(255), endOnSuccess integer not null, executionCount integer not null, fixedRate integer not null, initialDelay bigint not null, input clob, lastCompleted timestamp, lastExecuted timestamp, maxTries integer, period bigint not null, timeZoneId varchar(255), tryUntil timestamp, primary key (id));
create table if not exists profile_configuration (profile_code varchar(255) not null, add_tag_to_new_flows integer, add_tag_to_new_functions integer, add_tag_to_new_parameters integer, default_tag varchar(255), filter_flows integer, filter_functions integer, filter_parameters integer, primary key (profile_code));
create table if not exists Region (id integer not null, archive integer not null, code varchar(255), createdBy varchar(255), createdDate timestamp, description varchar(255), profile_code varchar(255), primary key (id));
create table if not exists RegionVersion (id integer not null, active integer, archive integer not null, createdBy varchar(255), createdDate timestamp not null, description varchar(512), editionDisable integer not null, lastUpdate timestamp not null, versionNumber varchar(50), region_id integer not null, primary key (id));
create table if not exists RegionVersionSchedule (id integer not null, createdDate timestamp, editableTo timestamp not null, validFrom timestamp not null, regionVersion_id integer not null, primary key (id));
create table if not exists ResetPasswordToken (id integer not null, email varchar(255), status varchar(255), token varchar(255), primary key (id));
create table if not exists SandboxAttribute (id integer not null, createdDate timestamp, description varchar(255), modifiedDate timestamp, name varchar(255), tordeTraTypeName varchar(512), typeDefinedBy varchar(255), gmoColumnName varchar(40), gmoPersistence varchar(10), multivalue integer not null, sandboxType_id integer, type_id integer, primary key (id));
create table if not exists SandboxType (id integer not null, createdDate timestamp, description varchar(255), modifiedDate timestamp, name varchar(255), contextModel integer not null, gmoTableName varchar(50), definition_id integer, primary key (id));
create table if not exists SandboxTypesDefinition (id integer not null, createdDate timestamp, description varchar(255), modifiedDate timestamp, name varchar(255), primary key (id));
create table if not exists SimulationParameters (id integer not null, content clob, modifiedBy varchar(255), modifiedDate timestamp, name varchar(255), primary key (id));
create table if not exists SuggestedValueConfiguration (id integer not null, valueProviderName varchar(512) not null, valueProviderSettings clob, primary key (id));
create table if not exists system_right (id integer not null, code varchar(255), createDate timestamp, description varchar(255), primary key (id));
create table if not exists system_role (id integer not null, code varchar(255), createDate timestamp, description varchar(255), primary key (id));
create table if not exists system_role_right (roles_id integer not null, rights_id integer not null, primary key (roles_id, rights_id));
create table if not exists system_user (id integer not null, createDate timestamp, email varchar(255), firstName varchar(255), lastName varchar(255), lastUpdate timestamp, login varchar(255), password varchar(255), status varchar(255), primary key (id));
create table if not exists system_user_preference (id integer not null, pref_key varchar(255), pref_value varchar(255), user_id integer, primary key (id));
create table if not exists system_user_role (users_id integer not null, roles_id integer not null, primary key (users_id, roles_id));
create table if not exists TestCaseBundle (id integer not null, content clob, modifiedBy varchar(255), modifiedDate timestamp, name varchar(255), packageId integer, packageIdx integer, primary key (id));
create table if not exists TestCasePackage (id integer not null, content clob, modifiedBy varchar(255), modifiedDate timestamp, name varchar(255), primary key (id));
create table if not exists UserRegionVersion (id integer not null, userName varchar(255) not null, regionVersion_id integer not null, primary key (id));
create table if not exists WorkSession (id integer not null, description varchar(512), endDate timestamp, expiryDate timestamp, lastUpdate timestamp not null, remoteSession integer not null, startDate timestamp not null, status varchar(255), userName varchar(512), primary key (id));
create table if not exists WorkSessionAction (id integer not null, object_id integer, type varchar(50) not null, worksession_id integer, primary key (id));
create table if not exists WorkSessionData (id integer not null, archive integer not null, copyFromId integer, head integer not null, workSessionId integer, regionVersion_id integer, primary key (id));
create table if not exists WorkSessionElement (id integer not null, baseElementId integer, code varchar(255), createDate timestamp not null, elementId integer, groupId integer, operation varchar(255), operationDate timestamp not null, type varchar(255), regionversionid_id integer, workSession_id integer not null, primary key (id));
create table if not exists WorkSessionLock (id integer not null, acquirelockdate timestamp, serverid varchar(255), worksessionid integer, primary key (id));

-- Indexes
create index if not exists ix_pe_pid on ParameterEntry (parameter_id);
create index if not exists ELEMENT_BY_GROUP on WorkSessionElement (groupId);
