-- Stand-in for the statistics database that the devices report into: traffic by device, port and hive.
CREATE TABLE IF NOT EXISTS traffic AS SELECT * FROM (VALUES
	('0019770001', 1, 1, 1, 3, 1200),
	('0019770001', 1, 1, 2, 1, 300),
	('0019770002', 1, 1, 1, 5, 2500),
	('0019770003', 2, 1, 1, 2, 800),
	('0019770003', 2, 1, 2, 4, 900)
) AS t(producerId, hiveId, vhmId, port, clients, bytes);
-- the monitors' views: "device" is earned by producerId, "hive" by hiveId
CREATE VIEW IF NOT EXISTS device AS SELECT * FROM traffic;
CREATE VIEW IF NOT EXISTS hive AS SELECT * FROM traffic;
