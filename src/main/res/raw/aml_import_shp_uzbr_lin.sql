-- Import of uzbr_lin.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS uzbr_lin_t;
CREATE VIRTUAL TABLE uzbr_lin_t USING VirtualShape('${path}/uzbr_lin', 'CP1250', 2180);
INSERT INTO uzbr_lin (Geometry) SELECT CastToMultiLinestring(Geometry) FROM uzbr_lin_t;
DROP TABLE uzbr_lin_t;
