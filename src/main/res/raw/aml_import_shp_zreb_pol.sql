-- Import of zreb_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS zreb_pol_t;
CREATE VIRTUAL TABLE zreb_pol_t USING VirtualShape('${path}/zreb_pol', 'CP1250', 2180);
INSERT INTO zreb_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM zreb_pol_t;
DROP TABLE zreb_pol_t;
