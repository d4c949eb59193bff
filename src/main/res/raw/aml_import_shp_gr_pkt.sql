-- Import of gr_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS gr_pkt_t;
CREATE VIRTUAL TABLE gr_pkt_t USING VirtualShape('${path}/gr_pkt', 'CP1250', 2180);
INSERT INTO gr_pkt (Geometry) SELECT CastToPoint(Geometry) FROM gr_pkt_t;
DROP TABLE gr_pkt_t;
