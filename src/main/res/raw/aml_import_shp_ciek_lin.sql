-- Import of ciek_lin.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS ciek_lin_t;
CREATE VIRTUAL TABLE ciek_lin_t USING VirtualShape('${path}/ciek_lin', 'CP1250', 2180);
INSERT INTO ciek_lin (Geometry) SELECT CastToMultiLinestring(Geometry) FROM ciek_lin_t;
DROP TABLE ciek_lin_t;
