-- Import of bud_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS bud_pol_t;
CREATE VIRTUAL TABLE bud_pol_t USING VirtualShape('${path}/bud_pol', 'CP1250', 2180);
INSERT INTO bud_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM bud_pol_t;
DROP TABLE bud_pol_t;
