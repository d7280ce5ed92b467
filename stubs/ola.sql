-- Stand-in for OLA's database (loaded by ola-db.sh): only the tables and columns that SimOLA's
-- queries read or write, and a small sample: an individual event (1, IndSingleDay) and a relay
-- event (2, RelaySingleDay), with persons, clubs and SI cards for EntryGenerator.

CREATE TABLE events (eventId INT PRIMARY KEY, name VARCHAR(64), startDate DATETIME, eventForm VARCHAR(32));
CREATE TABLE eventRaces (eventRaceId INT PRIMARY KEY, eventId INT, name VARCHAR(64), raceDate DATETIME);
CREATE TABLE eventClasses (eventClassId INT PRIMARY KEY, eventId INT, name VARCHAR(32), sex CHAR(1),
	lowAge INT, highAge INT, sequence INT, numberOfLegs INT);
CREATE TABLE raceClasses (raceClassId INT PRIMARY KEY, eventRaceId INT, eventClassId INT,
	startMethod VARCHAR(32), allocationMethod VARCHAR(32), firstStartTime DATETIME, estimatedBestTime INT,
	relayLeg INT, restartTime DATETIME, restartStopTime DATETIME, minRunners INT, maxAfterForChaseStart INT);
CREATE TABLE controls (controlId INT PRIMARY KEY, eventRaceId INT, Id INT, typeCode VARCHAR(8));
CREATE TABLE punchingUnits (punchingUnitId INT PRIMARY KEY, punchingCode INT);
CREATE TABLE controlsPunchingUnits (control INT, punchingUnit INT);
CREATE TABLE courses (courseId INT PRIMARY KEY, courseLength INT);
CREATE TABLE coursesWayPointControls (courseId INT, controlId INT, ordered INT);
CREATE TABLE organisations (organisationId INT PRIMARY KEY, shortName VARCHAR(64));
CREATE TABLE persons (personId INT PRIMARY KEY, familyName VARCHAR(64), firstName VARCHAR(64), sex CHAR(1),
	dateOfBirth DATE, competitor TINYINT, defaultOrganisationId INT);
CREATE TABLE personIds (personId INT, externalId INT);
CREATE TABLE electronicPunchingCards (cardId INT PRIMARY KEY, cardNumber INT, competitorId INT,
	electronicPunchingCardType VARCHAR(8));
CREATE TABLE results (resultId INT PRIMARY KEY, raceClassId INT, entryId INT, bibNumber INT, relayPersonOrder INT,
	allocatedStartTime DATETIME, startTime DATETIME, finishTime DATETIME, electronicPunchingCardId INT,
	individualCourseId INT, rawDataFromElectronicPunchingCardsId INT);
-- Card times are seconds in 12-hour format; 61166 (0xEEEE) is a missing punch
CREATE TABLE rawDataFromElectronicPunchingCards (ID INT PRIMARY KEY, cardNumber INT, readInTime DATETIME,
	checkTime INT, startTime INT, finishTime INT);
CREATE TABLE rawPunches (rawCardId INT, controlNumber INT, punchingCode INT, punchingTime INT);
CREATE TABLE punchingEntries (result INT, ordered INT, punchingCode INT, punchingTime DATETIME);

INSERT INTO events VALUES
	(1, 'Sample Individual', '2026-06-13 00:00:00', 'IndSingleDay'),
	(2, 'Sample Relay', '2026-06-14 00:00:00', 'RelaySingleDay');
INSERT INTO eventRaces VALUES
	(1, 1, 'Race1', '2026-06-13 10:00:00'),
	(2, 2, 'Relay', '2026-06-14 11:00:00');
INSERT INTO eventClasses VALUES
	(1, 1, 'H21', 'M', 0, 0, 1, 1),
	(2, 1, 'D21', 'F', 0, 0, 2, 1),
	(3, 2, 'H21 Relay', 'M', 0, 0, 1, 3);
INSERT INTO raceClasses VALUES
	(1, 1, 1, 'allocatedStart', NULL, '2026-06-13 10:30:00', 180000, 0, '2026-06-13 12:00:00', '2026-06-13 11:30:00', 0, 0),
	(2, 1, 2, 'limitedPunchingStart', NULL, '2026-06-13 10:30:00', 150000, 0, NULL, NULL, 0, 0),
	(3, 2, 3, 'allocatedStart', 'sNormalDraw', '2026-06-14 11:00:00', 90000, 1, NULL, NULL, 1, -1),
	(4, 2, 3, 'allocatedStart', 'relayFirstRunner', '2026-06-14 11:00:00', 90000, 2, NULL, NULL, 1, -1),
	(5, 2, 3, 'allocatedStart', 'relayFirstRunner', '2026-06-14 11:00:00', 90000, 3, NULL, NULL, 1, -1);

INSERT INTO controls VALUES
	(1, 1, 31, 'WC'), (2, 1, 32, 'WC'), (3, 1, 33, 'WC'), (4, 1, 34, 'WTC'), (5, 1, 35, 'WC'),
	(6, 2, 41, 'WC'), (7, 2, 42, 'WC'), (8, 2, 43, 'WC');
INSERT INTO punchingUnits VALUES (1, 31), (2, 32), (3, 33), (4, 34), (5, 5), (6, 41), (7, 42), (8, 43);
INSERT INTO controlsPunchingUnits VALUES (1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6), (7, 7), (8, 8);
INSERT INTO courses VALUES (1, 5000), (2, 4000), (3, 3000), (4, 3000), (5, 3000);
INSERT INTO coursesWayPointControls VALUES
	(1, 1, 1), (1, 2, 2), (1, 4, 3),
	(2, 3, 1), (2, 2, 2), (2, 4, 3),
	(3, 6, 1), (3, 7, 2),
	(4, 7, 1), (4, 8, 2),
	(5, 8, 1), (5, 6, 2);

INSERT INTO organisations VALUES (1, 'OK Ravinen'), (2, 'IFK Lidingo'), (3, 'Tullinge SK');
INSERT INTO persons VALUES
	(1, 'Andersson', 'Anders', 'M', '1990-05-01', 1, 1),
	(2, 'Berg', 'Bertil', 'M', '1988-03-12', 1, 2),
	(3, 'Carlsson', 'Carl', 'M', '1995-07-23', 1, 3),
	(4, 'Dahl', 'David', 'M', '1992-01-30', 1, 1),
	(5, 'Ek', 'Erik', 'M', '1985-11-02', 1, 2),
	(6, 'Fors', 'Fredrik', 'M', '1999-09-09', 1, 3),
	(7, 'Gran', 'Gustav', 'M', '1991-04-17', 1, 1),
	(8, 'Holm', 'Helena', 'F', '1993-06-06', 1, 1),
	(9, 'Isaksson', 'Ida', 'F', '1997-02-14', 1, 2),
	(10, 'Jonsson', 'Johanna', 'F', '1989-12-24', 1, 3);
INSERT INTO personIds SELECT personId, 1000 + personId FROM persons;
INSERT INTO electronicPunchingCards VALUES
	(1, 12345, 1, 'SI'), (2, 500123, 2, 'SI'), (3, 23456, 3, 'SI'), (4, 7101, 4, 'SI'), (5, 7102, 5, 'SI'),
	(6, 700103, 6, 'SI'), (7, 8101, 7, 'SI'), (8, 600001, 8, 'SI'), (9, 34567, 9, 'SI'), (10, 45678, 10, 'SI');

-- Individual event: H21 has a restart (12:00 for runners not started by 11:30)
INSERT INTO results VALUES
	(1, 1, 1, 101, 1, '2026-06-13 10:30:00', '2026-06-13 10:30:05', NULL, 1, 1, 1),
	(2, 1, 2, 102, 1, '2026-06-13 10:32:00', '2026-06-13 11:45:00', NULL, 2, 1, 2),
	(3, 1, 3, 103, 1, '2026-06-13 10:34:00', NULL, NULL, 3, 1, NULL),
	(4, 2, 4, 201, 1, '2026-06-13 10:31:00', '2026-06-13 10:31:02', NULL, 8, 2, 3),
	(5, 2, 5, 202, 1, '2026-06-13 10:33:00', NULL, NULL, 9, 2, NULL);
INSERT INTO rawDataFromElectronicPunchingCards VALUES
	(1, 12345, '2026-06-13 11:05:40', 37500, 37805, 39910),
	(2, 500123, '2026-06-13 11:10:00', 37620, 37923, 61166),
	(3, 600001, '2026-06-13 10:58:30', 37560, 37862, 39480),
	(11, 7101, '2026-06-14 11:20:30', 39300, 61166, 61166),
	(12, 7102, '2026-06-14 11:41:30', 40500, 61166, 61166),
	(13, 700103, '2026-06-14 12:04:00', 41700, 61166, 61166),
	(14, 8101, '2026-06-14 11:22:30', 39360, 61166, 61166);
INSERT INTO rawPunches VALUES
	(1, 1, 31, 38400), (1, 2, 32, 39000), (1, 3, 34, 39600),
	(2, 1, 31, 38700), (2, 2, 32, 39300), (2, 3, 34, 39900),
	(3, 1, 33, 38400), (3, 2, 32, 38730), (3, 3, 34, 39120);

-- Relay event: two teams, one runner a leg; team 10 ran all legs, team 11 the first
INSERT INTO results VALUES
	(11, 3, 10, 1, 1, '2026-06-14 11:00:00', '2026-06-14 11:00:00', '2026-06-14 11:20:00', 4, 3, 11),
	(12, 4, 10, 1, 1, NULL, '2026-06-14 11:20:00', '2026-06-14 11:41:00', 5, 4, 12),
	(13, 5, 10, 1, 1, NULL, '2026-06-14 11:41:00', '2026-06-14 12:03:30', 6, 5, 13),
	(14, 3, 11, 2, 1, '2026-06-14 11:00:00', '2026-06-14 11:00:00', '2026-06-14 11:22:00', 7, 3, 14),
	(15, 4, 11, 2, 1, NULL, NULL, NULL, 2, 5, NULL),
	(16, 5, 11, 2, 1, NULL, NULL, NULL, 3, 4, NULL);
INSERT INTO punchingEntries VALUES
	(11, 1, 41, '2026-06-14 11:08:00'), (11, 2, 42, '2026-06-14 11:15:00'),
	(12, 1, 42, '2026-06-14 11:28:00'), (12, 2, 43, '2026-06-14 11:35:00'),
	(13, 1, 43, '2026-06-14 11:50:00'), (13, 2, 41, '2026-06-14 11:57:00'),
	(14, 1, 41, '2026-06-14 11:09:00'), (14, 2, 42, '2026-06-14 11:16:00');
