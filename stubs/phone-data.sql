-- The phone app's call-control state, as its content provider com.cisco.phone.provider serves it
-- (stand-in phone.PhoneProvider). Statements end with ";" at the end of a line.
-- Two registered lines; no calls yet (a dial adds a row to calls).
CREATE TABLE accts (_id INTEGER PRIMARY KEY, pjAccount INTEGER, acctUserName TEXT, acctDispName TEXT,
    acctShortName TEXT, acctDomain TEXT, register INTEGER, regCode TEXT, regFailed INTEGER, regReason TEXT,
    regExpire INTEGER, curServerAddr TEXT, curServerPort TEXT, srvPort TEXT, transport TEXT,
    acctIsLineShared TEXT, autoAnswerState TEXT);
CREATE TABLE calls (_id INTEGER PRIMARY KEY, pjAccount INTEGER, uniqueId TEXT, farDispName TEXT,
    farUserName TEXT, incoming INTEGER, inConference INTEGER, isBackgroundCall INTEGER, respCode INTEGER,
    callState TEXT, mediaState TEXT, nanoStartConnect INTEGER, msDurationConnect INTEGER);
CREATE TABLE servers (_id INTEGER PRIMARY KEY, serverSecondary INTEGER, serverLabel TEXT, serverIp TEXT,
    serverStatus TEXT, serverDetail TEXT);
CREATE TABLE telephony_features (_id INTEGER PRIMARY KEY, AcctTableIndex INTEGER, FeatureName TEXT,
    isEnabled INTEGER, phoneNumber TEXT);
CREATE TABLE conference_participants (_id INTEGER PRIMARY KEY, dialog_callId TEXT, participant TEXT);
CREATE TABLE login (_id INTEGER PRIMARY KEY, AcctTableIndex INTEGER, userId TEXT, loggedIn INTEGER);

INSERT INTO accts VALUES (0, 0, '1001', 'Line One', '1001', '192.0.2.10', 1, '200', 0, 'Registered', 3600,
    'sip:192.0.2.10', '5060', '5060', 'UDP', '0', '0');
INSERT INTO accts VALUES (1, 1, '1002', 'Line Two', '1002', '192.0.2.10', 1, '200', 0, 'Registered', 3600,
    'sip:192.0.2.10', '5060', '5060', 'UDP', '0', '1');

INSERT INTO servers VALUES (0, 0, 'Primary', '192.0.2.10', 'Active', 'UDP 5060');
INSERT INTO servers VALUES (1, 1, 'Secondary', '192.0.2.11', 'Standby', 'UDP 5060');

INSERT INTO telephony_features VALUES (1, 0, 'FwdAllCalls', 0, '');
INSERT INTO telephony_features VALUES (2, 1, 'FwdAllCalls', 0, '');
INSERT INTO telephony_features VALUES (3, 0, 'HLOG', 0, '');
INSERT INTO telephony_features VALUES (4, 0, 'Privacy', 0, '');
