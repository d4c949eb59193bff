-- Import of tur_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS tur_pkt_t;
CREATE VIRTUAL TABLE tur_pkt_t USING VirtualShape('${path}/tur_pkt', 'CP1250', 2180);
INSERT INTO tur_pkt (Geometry) SELECT CastToPoint(Geometry) FROM tur_pkt_t;
DROP TABLE tur_pkt_t;
