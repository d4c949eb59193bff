-- Import of sied_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS sied_pol_t;
CREATE VIRTUAL TABLE sied_pol_t USING VirtualShape('${path}/sied_pol', 'CP1250', 2180);
INSERT INTO sied_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM sied_pol_t;
DROP TABLE sied_pol_t;
