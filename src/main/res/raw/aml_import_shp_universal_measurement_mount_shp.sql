-- Mounts the shapefile of a measurement layer as the temporary table ${table}_t.
DROP TABLE IF EXISTS ${table}_t;
CREATE VIRTUAL TABLE ${table}_t USING VirtualShape('${path}/${table}', 'CP1250', 2180, 0, 'samecase');
