-- Import of inz_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS inz_pkt_t;
CREATE VIRTUAL TABLE inz_pkt_t USING VirtualShape('${path}/inz_pkt', 'CP1250', 2180);
INSERT INTO inz_pkt (Geometry) SELECT CastToPoint(Geometry) FROM inz_pkt_t;
DROP TABLE inz_pkt_t;
