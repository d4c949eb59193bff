-- Second step of the wydz_pol import, for a shapefile with the map_tsl and map_spec columns.
INSERT INTO wydz_pol (Geometry, adr_les, id_adres, map_tsl, map_spec)
	SELECT CastToMultiPolygon(Geometry), adr_les, id_adres, map_tsl, map_spec FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
