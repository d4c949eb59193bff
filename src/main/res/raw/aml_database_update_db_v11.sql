-- Version 11: the go-to points. Runs right after the create script and on the upgrade of an older
-- database, so each statement leaves what already exists as it is.
CREATE TABLE IF NOT EXISTS mlas_goto_point (goto_point_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,
	create_timestamp TEXT, visible INTEGER NOT NULL DEFAULT 1, point_number INTEGER);
SELECT AddGeometryColumn('mlas_goto_point', 'Geometry', 2180, 'POINT', 'XY')
	WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'mlas_goto_point');
CREATE TABLE IF NOT EXISTS mlas_goto_config (selected_goto_point_id INTEGER);
INSERT INTO mlas_goto_config (selected_goto_point_id)
	SELECT NULL WHERE NOT EXISTS (SELECT 1 FROM mlas_goto_config);
