-- Import of low_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS low_pkt_t;
CREATE VIRTUAL TABLE low_pkt_t USING VirtualShape('${path}/low_pkt', 'CP1250', 2180);
INSERT INTO low_pkt (Geometry) SELECT CastToPoint(Geometry) FROM low_pkt_t;
DROP TABLE low_pkt_t;
