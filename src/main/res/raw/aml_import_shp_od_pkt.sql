-- Import of od_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS od_pkt_t;
CREATE VIRTUAL TABLE od_pkt_t USING VirtualShape('${path}/od_pkt', 'CP1250', 2180);
INSERT INTO od_pkt (Geometry) SELECT CastToPoint(Geometry) FROM od_pkt_t;
DROP TABLE od_pkt_t;
