-- Rows of the shapefile whose guid is already in the layer overwrite those rows.
INSERT OR REPLACE INTO ${table} (PK_UID, ${attributes})
	SELECT ${table}.PK_UID, ${new_attributes} FROM ${table}_t JOIN ${table} ON ${table}.guid = ${table}_t.guid;
