-- Import of les_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS les_pol_t;
CREATE VIRTUAL TABLE les_pol_t USING VirtualShape('${path}/les_pol', 'CP1250', 2180);
INSERT INTO les_pol (Geometry, adr_les, id_adres, nzw_les) SELECT CastToMultiPolygon(Geometry), adr_les, id_adres, nzw_les FROM les_pol_t;
DROP TABLE les_pol_t;
