-- Import of os_p_pol.shp: the shapefile is mounted as a virtual table, its rows go into the layer.
DROP TABLE IF EXISTS os_p_pol_t;
CREATE VIRTUAL TABLE os_p_pol_t USING VirtualShape('${path}/os_p_pol', 'CP1250', 2180);
INSERT INTO os_p_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM os_p_pol_t;
DROP TABLE os_p_pol_t;
