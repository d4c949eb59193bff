-- Import of oprz_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS oprz_pkt_t;
CREATE VIRTUAL TABLE oprz_pkt_t USING VirtualShape('${path}/oprz_pkt', 'CP1250', 2180);
INSERT INTO oprz_pkt (Geometry) SELECT CastToPoint(Geometry) FROM oprz_pkt_t;
DROP TABLE oprz_pkt_t;
