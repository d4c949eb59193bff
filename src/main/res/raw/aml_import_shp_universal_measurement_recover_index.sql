-- End of a measurement layer import: the temporary table is dropped; the spatial index is built
-- again with the other layers' (aml_database_recover_idx).
DROP TABLE IF EXISTS ${table}_t;
