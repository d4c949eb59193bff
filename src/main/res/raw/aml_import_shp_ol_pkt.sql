-- Import of ol_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS ol_pkt_t;
CREATE VIRTUAL TABLE ol_pkt_t USING VirtualShape('${path}/ol_pkt', 'CP1250', 2180);
INSERT INTO ol_pkt (Geometry) SELECT CastToPoint(Geometry) FROM ol_pkt_t;
DROP TABLE ol_pkt_t;
