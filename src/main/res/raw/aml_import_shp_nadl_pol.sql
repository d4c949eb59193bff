-- Import of nadl_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS nadl_pol_t;
CREATE VIRTUAL TABLE nadl_pol_t USING VirtualShape('${path}/nadl_pol', 'CP1250', 2180);
INSERT INTO nadl_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM nadl_pol_t;
DROP TABLE nadl_pol_t;
