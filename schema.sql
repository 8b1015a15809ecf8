-- Tables that the user-service libraries read and write, under the idmda schema (and the
-- portal's user_ table). The schema idmda itself is created before this script runs.
CREATE TABLE idmda.COMPANY_MDMACC_SOLDTO (
    mdm_acc_number VARCHAR2(40),
    company_sold_to VARCHAR2(40)
);

CREATE TABLE idmda.company_detail (
    company_da_id VARCHAR2(40),
    company_mdm_id VARCHAR2(40),
    company_mdm_domestic_ult_no VARCHAR2(40),
    company_mdm_domestic_ult_name VARCHAR2(200),
    company_mdm_global_ult_no VARCHAR2(40),
    company_mdm_global_ult_name VARCHAR2(200),
    company_legal_name VARCHAR2(200),
    company_street VARCHAR2(200),
    company_city VARCHAR2(200),
    company_country VARCHAR2(40),
    company_primary_telephone VARCHAR2(40),
    company_currency VARCHAR2(10),
    company_role VARCHAR2(40),
    company_type VARCHAR2(40),
    company_status VARCHAR2(1)
);

CREATE TABLE idmda.CONFIG_USER_PREFENECES_DETAILS (
    PREF_NAME VARCHAR2(100),
    DESTINATION VARCHAR2(40),
    NAME VARCHAR2(100),
    SHARED_KEY VARCHAR2(100)
);

CREATE TABLE idmda.STORE_USER_PREFERENCES (
    USERNUMBER VARCHAR2(40),
    NAME VARCHAR2(100),
    VALUE VARCHAR2(4000)
);

CREATE TABLE idmda.AUDIT_USER_SERVICE (
    EMAIL VARCHAR2(200),
    PREFRENCE VARCHAR2(100),
    ACTION VARCHAR2(40),
    ACTIONDATE VARCHAR2(40),
    APP_SHARED_KEY VARCHAR2(100)
);

CREATE TABLE user_ (
    userid VARCHAR2(40),
    emailaddress VARCHAR2(200)
);
