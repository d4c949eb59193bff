-- Import of syt_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS syt_pol_t;
CREATE VIRTUAL TABLE syt_pol_t USING VirtualShape('${path}/syt_pol', 'CP1250', 2180);
INSERT INTO syt_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM syt_pol_t;
DROP TABLE syt_pol_t;
