-- Import of oddz_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS oddz_pol_t;
CREATE VIRTUAL TABLE oddz_pol_t USING VirtualShape('${path}/oddz_pol', 'CP1250', 2180);
INSERT INTO oddz_pol (Geometry, adr_les, id_adres) SELECT CastToMultiPolygon(Geometry), adr_les, id_adres FROM oddz_pol_t;
DROP TABLE oddz_pol_t;
