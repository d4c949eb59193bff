-- Import of tur_lin.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS tur_lin_t;
CREATE VIRTUAL TABLE tur_lin_t USING VirtualShape('${path}/tur_lin', 'CP1250', 2180);
INSERT INTO tur_lin (Geometry) SELECT CastToMultiLinestring(Geometry) FROM tur_lin_t;
DROP TABLE tur_lin_t;
