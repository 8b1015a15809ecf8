-- Sample rows for the examples and tests; schema.sql has built the tables.
INSERT INTO idmda.COMPANY_MDMACC_SOLDTO (mdm_acc_number, company_sold_to) VALUES ('A1', 'S-1001');
INSERT INTO idmda.COMPANY_MDMACC_SOLDTO (mdm_acc_number, company_sold_to) VALUES ('A1', 'S-1002');
INSERT INTO idmda.COMPANY_MDMACC_SOLDTO (mdm_acc_number, company_sold_to) VALUES ('G1', 'S-3001');

INSERT INTO idmda.company_detail (company_da_id, company_mdm_id, company_mdm_domestic_ult_no,
    company_mdm_domestic_ult_name, company_mdm_global_ult_no, company_mdm_global_ult_name,
    company_legal_name, company_street, company_city, company_country, company_primary_telephone,
    company_currency, company_role, company_type, company_status)
VALUES ('A1', 'M2', 'D2', 'Smith Domestic', 'W2', 'Smith Worldwide', 'Smith Trading LLC',
    '5 Harbor Road', 'Portland', 'US', '+1 555 0100', 'USD', 'Reseller', 'Partner', 'A'),
       ('G1', 'L1', 'D1', 'Doe Deutschland', 'M1', 'Doe Global Holdings', 'Doe GmbH',
    '1 Main Street', 'Berlin', 'DE', '+49 30 1000', 'EUR', 'Owner', 'Customer', 'A'),
       ('G2', 'L2', 'D1', 'Doe Deutschland', 'M1', 'Doe Global Holdings', 'Doe Old GmbH',
    '2 Side Street', 'Berlin', 'DE', '+49 30 2000', 'EUR', 'Owner', 'Customer', 'I');

INSERT INTO user_ (userid, emailaddress) VALUES ('10101', 'jane.doe@example.com');
INSERT INTO user_ (userid, emailaddress) VALUES ('10102', 'bob.smith@example.com');

INSERT INTO idmda.CONFIG_USER_PREFENECES_DETAILS (PREF_NAME, DESTINATION, NAME, SHARED_KEY)
VALUES ('scanColor', 'DB', 'SCAN_COLOR', 'SCANAPP'),
       ('scanLanguage', 'LDAP', 'scanlanguage', 'SCANAPP'),
       ('GLOBALTheme', 'DB', 'GLOBAL_THEME', 'SCANAPP');

INSERT INTO idmda.STORE_USER_PREFERENCES (USERNUMBER, NAME, VALUE) VALUES ('E100', 'SCAN_COLOR', 'grey');
INSERT INTO idmda.STORE_USER_PREFERENCES (USERNUMBER, NAME, VALUE) VALUES ('E100', 'GLOBAL_THEME', 'dark');
