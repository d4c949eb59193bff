-- Import of komp_lin.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS komp_lin_t;
CREATE VIRTUAL TABLE komp_lin_t USING VirtualShape('${path}/komp_lin', 'CP1250', 2180);
INSERT INTO komp_lin (Geometry) SELECT CastToMultiLinestring(Geometry) FROM komp_lin_t;
DROP TABLE komp_lin_t;
