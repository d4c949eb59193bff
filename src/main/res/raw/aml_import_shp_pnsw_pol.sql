-- Import of pnsw_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS pnsw_pol_t;
CREATE VIRTUAL TABLE pnsw_pol_t USING VirtualShape('${path}/pnsw_pol', 'CP1250', 2180);
INSERT INTO pnsw_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM pnsw_pol_t;
DROP TABLE pnsw_pol_t;
