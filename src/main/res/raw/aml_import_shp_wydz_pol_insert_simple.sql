-- Second step of the wydz_pol import, for a shapefile without the map_tsl and map_spec columns.
INSERT INTO wydz_pol (Geometry, adr_les, id_adres) SELECT CastToMultiPolygon(Geometry), adr_les, id_adres FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
