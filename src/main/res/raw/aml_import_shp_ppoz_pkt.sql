-- Import of ppoz_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS ppoz_pkt_t;
CREATE VIRTUAL TABLE ppoz_pkt_t USING VirtualShape('${path}/ppoz_pkt', 'CP1250', 2180);
INSERT INTO ppoz_pkt (Geometry) SELECT CastToPoint(Geometry) FROM ppoz_pkt_t;
DROP TABLE ppoz_pkt_t;
