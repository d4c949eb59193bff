-- A shapefile without guid, mod_date or add_date: every row is added as a new object.
INSERT INTO ${table} (${attributes}) SELECT ${new_attributes} FROM ${table}_t;
