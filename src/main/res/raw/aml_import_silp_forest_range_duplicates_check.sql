-- Update mode: a row here means a forest range of the attached SILP database is already in the data.
SELECT 1 FROM main.f_forest_range d JOIN ${dbAlias}.f_forest_range src ON d.f_range_adress = src.f_range_adress LIMIT 1;
