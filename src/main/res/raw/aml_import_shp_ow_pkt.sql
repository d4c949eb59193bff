-- Import of ow_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS ow_pkt_t;
CREATE VIRTUAL TABLE ow_pkt_t USING VirtualShape('${path}/ow_pkt', 'CP1250', 2180);
INSERT INTO ow_pkt (Geometry) SELECT CastToPoint(Geometry) FROM ow_pkt_t;
DROP TABLE ow_pkt_t;
