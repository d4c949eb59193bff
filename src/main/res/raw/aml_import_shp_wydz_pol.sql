-- Import of wydz_pol.shp, first step: the shapefile is mounted as wydz_pol_t and left in place;
-- aml_import_shp_wydz_pol_insert_full or _insert_simple inserts its rows and drops it.
DROP TABLE IF EXISTS wydz_pol_t;
CREATE VIRTUAL TABLE wydz_pol_t USING VirtualShape('${path}/wydz_pol', 'CP1250', 2180);
