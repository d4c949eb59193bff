-- Rows of the shapefile whose guid is not yet in the layer are added.
INSERT INTO ${table} (${attributes}) SELECT ${new_attributes} FROM ${table}_t
	WHERE ifnull(trim(${table}_t.guid), '') <> '' AND ${table}_t.guid NOT IN (SELECT guid FROM ${table} WHERE guid IS NOT NULL);
