-- Import of os_p_pkt.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS os_p_pkt_t;
CREATE VIRTUAL TABLE os_p_pkt_t USING VirtualShape('${path}/os_p_pkt', 'CP1250', 2180);
INSERT INTO os_p_pkt (Geometry) SELECT CastToPoint(Geometry) FROM os_p_pkt_t;
DROP TABLE os_p_pkt_t;
