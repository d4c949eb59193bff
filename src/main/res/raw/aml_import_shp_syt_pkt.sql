-- Import of syt_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS syt_pkt_t;
CREATE VIRTUAL TABLE syt_pkt_t USING VirtualShape('${path}/syt_pkt', 'CP1250', 2180);
INSERT INTO syt_pkt (Geometry) SELECT CastToPoint(Geometry) FROM syt_pkt_t;
DROP TABLE syt_pkt_t;
