-- Import of gen_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS gen_pkt_t;
CREATE VIRTUAL TABLE gen_pkt_t USING VirtualShape('${path}/gen_pkt', 'CP1250', 2180);
INSERT INTO gen_pkt (Geometry) SELECT CastToPoint(Geometry) FROM gen_pkt_t;
DROP TABLE gen_pkt_t;
