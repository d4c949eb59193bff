-- Import of kom_lin.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS kom_lin_t;
CREATE VIRTUAL TABLE kom_lin_t USING VirtualShape('${path}/kom_lin', 'CP1250', 2180);
INSERT INTO kom_lin (Geometry) SELECT CastToMultiLinestring(Geometry) FROM kom_lin_t;
DROP TABLE kom_lin_t;
