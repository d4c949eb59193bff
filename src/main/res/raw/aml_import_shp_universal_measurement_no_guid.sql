-- Rows of the shapefile without a guid are added; their guids are filled in afterwards.
INSERT INTO ${table} (${attributes}) SELECT ${new_attributes} FROM ${table}_t WHERE ifnull(trim(${table}_t.guid), '') = '';
