-- Meta database of the map definitions. The build makes the asset meta_db.sqlite from this file
-- with sqlite3 and sets version_number to android:versionCode of the manifest.
BEGIN;
CREATE TABLE version (version_number INTEGER NOT NULL);
INSERT INTO version VALUES (1);
CREATE TABLE map (map_id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT, attribution TEXT);
CREATE TABLE mapserver (mapserver_id INTEGER NOT NULL, mapserver_type_cd TEXT NOT NULL, url TEXT, description TEXT,
	crs TEXT NOT NULL, map_id INTEGER NOT NULL, PRIMARY KEY (mapserver_id, map_id));
CREATE TABLE mapgroup (mapgroup_id INTEGER NOT NULL, name TEXT, parent_id INTEGER, map_id INTEGER NOT NULL,
	mapserver_id INTEGER NOT NULL, PRIMARY KEY (mapgroup_id, map_id));
CREATE TABLE maplayer (maplayer_id INTEGER NOT NULL, maplayer_type_cd TEXT NOT NULL, name TEXT NOT NULL,
	description TEXT, style TEXT, visible TEXT, scale INTEGER, mapgroup_id INTEGER NOT NULL,
	mapserver_id INTEGER NOT NULL, map_id INTEGER NOT NULL, PRIMARY KEY (maplayer_id, map_id));
CREATE TABLE layer (layer_name TEXT PRIMARY KEY, layer_type TEXT, description TEXT, crs TEXT);
CREATE TABLE attribute (layer_name TEXT NOT NULL, attr_name TEXT NOT NULL, description TEXT, attr_type TEXT NOT NULL,
	nillable TEXT, visible TEXT, attr_nr INTEGER, PRIMARY KEY (layer_name, attr_name));
CREATE TABLE attribute_dict_entry (layer_name TEXT NOT NULL, attr_name TEXT NOT NULL, entry_name TEXT NOT NULL);
CREATE TABLE resource (resource_name TEXT PRIMARY KEY, format TEXT, resource_data BLOB);
CREATE TABLE style (style_name TEXT PRIMARY KEY, style_text TEXT NOT NULL);


-- map 1
INSERT INTO map VALUES (1, 'Mapa leśna na tle OpenStreetMap', 'Warstwy leśne i pomiary na podkładzie OpenStreetMap (EPSG:3857)', 'Podkład: © autorzy OpenStreetMap, licencja ODbL (https://www.openstreetmap.org/copyright)');
INSERT INTO mapserver VALUES (1, 'OSM', 'http://127.0.0.1:8090/osm/${z}/${x}/${y}.png', 'OpenStreetMap', 'EPSG:3857', 1);
INSERT INTO mapserver VALUES (2, 'RWS', NULL, 'Warstwy leśne', 'EPSG:3857', 1);
INSERT INTO mapserver VALUES (3, 'RWS_MEASURE', NULL, 'Pomiary', 'EPSG:3857', 1);
INSERT INTO mapgroup VALUES (1, 'Podkład', 0, 1, 1);
INSERT INTO mapgroup VALUES (2, 'Warstwy leśne', 0, 1, 2);
INSERT INTO mapgroup VALUES (3, 'Pomiary', 0, 1, 3);
INSERT INTO maplayer VALUES (1, 'osm_layer', 'osm', 'OpenStreetMap', NULL, 'true', 0, 1, 1, 1);
INSERT INTO maplayer VALUES (127, 'poly_layer', 'nadl_pol', 'Nadleśnictwo', 'nadl_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (126, 'poly_layer', 'les_pol', 'Leśnictwa', 'les_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (125, 'poly_layer', 'oddz_pol', 'Oddziały', 'oddz_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (124, 'poly_layer', 'wydz_pol', 'Wydzielenia', 'wydz_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (123, 'poly_layer', 'sied_pol', 'Siedliska', 'sied_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (122, 'poly_layer', 'pnsw_pol', 'Powierzchnie szczególne', 'pnsw_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (121, 'poly_layer', 'os_p_pol', 'Ochrona przyrody (powierzchnie)', 'os_p_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (120, 'poly_layer', 'zreb_pol', 'Zręby', 'zreb_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (119, 'poly_layer', 'syt_pol', 'Sytuacja (powierzchnie)', 'syt_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (118, 'poly_layer', 'bud_pol', 'Budynki', 'bud_pol', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (117, 'line_layer', 'ciek_lin', 'Cieki', 'ciek_lin', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (116, 'line_layer', 'kom_lin', 'Komunikacja', 'kom_lin', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (115, 'line_layer', 'komp_lin', 'Obiekty liniowe (komp_lin)', 'komp_lin', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (114, 'line_layer', 'tur_lin', 'Szlaki turystyczne', 'tur_lin', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (113, 'line_layer', 'uzbr_lin', 'Uzbrojenie terenu', 'uzbr_lin', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (112, 'point_layer', 'gen_pkt', 'Obiekty punktowe (gen_pkt)', 'gen_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (111, 'point_layer', 'gr_pkt', 'Obiekty punktowe (gr_pkt)', 'gr_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (110, 'point_layer', 'inz_pkt', 'Obiekty inżynierskie', 'inz_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (109, 'point_layer', 'low_pkt', 'Obiekty łowieckie', 'low_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (108, 'point_layer', 'od_pkt', 'Obiekty punktowe (od_pkt)', 'od_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (107, 'point_layer', 'ol_pkt', 'Obiekty punktowe (ol_pkt)', 'ol_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (106, 'point_layer', 'oprz_pkt', 'Obiekty punktowe (oprz_pkt)', 'oprz_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (105, 'point_layer', 'os_p_pkt', 'Ochrona przyrody (punkty)', 'os_p_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (104, 'point_layer', 'ow_pkt', 'Obiekty punktowe (ow_pkt)', 'ow_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (103, 'point_layer', 'ppoz_pkt', 'Ochrona przeciwpożarowa', 'ppoz_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (102, 'point_layer', 'syt_pkt', 'Sytuacja (punkty)', 'syt_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (101, 'point_layer', 'tur_pkt', 'Obiekty turystyczne', 'tur_pkt', 'true', 0, 2, 2, 1);
INSERT INTO maplayer VALUES (201, 'point_measure', 'pomiar_pkt', 'Pomiary punktowe', 'pomiar_pkt', 'true', 0, 3, 3, 1);
INSERT INTO maplayer VALUES (202, 'line_measure', 'pomiar_lin', 'Pomiary liniowe', 'pomiar_lin', 'true', 0, 3, 3, 1);
INSERT INTO maplayer VALUES (203, 'poly_measure', 'pomiar_pol', 'Pomiary powierzchniowe', 'pomiar_pol', 'true', 0, 3, 3, 1);

-- map 2
INSERT INTO map VALUES (2, 'Mapa leśna na tle WMS', 'Warstwy leśne i pomiary na podkładzie z serwera WMS (EPSG:2180)', 'Podkład: serwer WMS (127.0.0.1)');
INSERT INTO mapserver VALUES (1, 'WMS', 'http://127.0.0.1:8090/wms', 'Serwer WMS', 'EPSG:2180', 2);
INSERT INTO mapserver VALUES (2, 'RWS', NULL, 'Warstwy leśne', 'EPSG:2180', 2);
INSERT INTO mapserver VALUES (3, 'RWS_MEASURE', NULL, 'Pomiary', 'EPSG:2180', 2);
INSERT INTO mapgroup VALUES (1, 'Podkład', 0, 2, 1);
INSERT INTO mapgroup VALUES (2, 'Warstwy leśne', 0, 2, 2);
INSERT INTO mapgroup VALUES (3, 'Pomiary', 0, 2, 3);
INSERT INTO maplayer VALUES (1, 'gugik_layer', 'orto', 'Ortofotomapa WMS', NULL, 'true', 0, 1, 1, 2);
INSERT INTO maplayer VALUES (127, 'poly_layer', 'nadl_pol', 'Nadleśnictwo', 'nadl_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (126, 'poly_layer', 'les_pol', 'Leśnictwa', 'les_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (125, 'poly_layer', 'oddz_pol', 'Oddziały', 'oddz_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (124, 'poly_layer', 'wydz_pol', 'Wydzielenia', 'wydz_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (123, 'poly_layer', 'sied_pol', 'Siedliska', 'sied_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (122, 'poly_layer', 'pnsw_pol', 'Powierzchnie szczególne', 'pnsw_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (121, 'poly_layer', 'os_p_pol', 'Ochrona przyrody (powierzchnie)', 'os_p_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (120, 'poly_layer', 'zreb_pol', 'Zręby', 'zreb_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (119, 'poly_layer', 'syt_pol', 'Sytuacja (powierzchnie)', 'syt_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (118, 'poly_layer', 'bud_pol', 'Budynki', 'bud_pol', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (117, 'line_layer', 'ciek_lin', 'Cieki', 'ciek_lin', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (116, 'line_layer', 'kom_lin', 'Komunikacja', 'kom_lin', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (115, 'line_layer', 'komp_lin', 'Obiekty liniowe (komp_lin)', 'komp_lin', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (114, 'line_layer', 'tur_lin', 'Szlaki turystyczne', 'tur_lin', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (113, 'line_layer', 'uzbr_lin', 'Uzbrojenie terenu', 'uzbr_lin', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (112, 'point_layer', 'gen_pkt', 'Obiekty punktowe (gen_pkt)', 'gen_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (111, 'point_layer', 'gr_pkt', 'Obiekty punktowe (gr_pkt)', 'gr_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (110, 'point_layer', 'inz_pkt', 'Obiekty inżynierskie', 'inz_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (109, 'point_layer', 'low_pkt', 'Obiekty łowieckie', 'low_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (108, 'point_layer', 'od_pkt', 'Obiekty punktowe (od_pkt)', 'od_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (107, 'point_layer', 'ol_pkt', 'Obiekty punktowe (ol_pkt)', 'ol_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (106, 'point_layer', 'oprz_pkt', 'Obiekty punktowe (oprz_pkt)', 'oprz_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (105, 'point_layer', 'os_p_pkt', 'Ochrona przyrody (punkty)', 'os_p_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (104, 'point_layer', 'ow_pkt', 'Obiekty punktowe (ow_pkt)', 'ow_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (103, 'point_layer', 'ppoz_pkt', 'Ochrona przeciwpożarowa', 'ppoz_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (102, 'point_layer', 'syt_pkt', 'Sytuacja (punkty)', 'syt_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (101, 'point_layer', 'tur_pkt', 'Obiekty turystyczne', 'tur_pkt', 'true', 0, 2, 2, 2);
INSERT INTO maplayer VALUES (201, 'point_measure', 'pomiar_pkt', 'Pomiary punktowe', 'pomiar_pkt', 'true', 0, 3, 3, 2);
INSERT INTO maplayer VALUES (202, 'line_measure', 'pomiar_lin', 'Pomiary liniowe', 'pomiar_lin', 'true', 0, 3, 3, 2);
INSERT INTO maplayer VALUES (203, 'poly_measure', 'pomiar_pol', 'Pomiary powierzchniowe', 'pomiar_pol', 'true', 0, 3, 3, 2);

-- map 3
INSERT INTO map VALUES (3, 'Mapa leśna na tle ortofotomapy', 'Warstwy leśne i pomiary na ortofotomapie z serwera ARS (EPSG:2180)', 'Podkład: serwer ARS (127.0.0.1)');
INSERT INTO mapserver VALUES (1, 'ARS_ORTO', 'http://127.0.0.1:8090/ars', 'Serwer ARS', 'EPSG:2180', 3);
INSERT INTO mapserver VALUES (2, 'RWS', NULL, 'Warstwy leśne', 'EPSG:2180', 3);
INSERT INTO mapserver VALUES (3, 'RWS_MEASURE', NULL, 'Pomiary', 'EPSG:2180', 3);
INSERT INTO mapgroup VALUES (1, 'Podkład', 0, 3, 1);
INSERT INTO mapgroup VALUES (2, 'Warstwy leśne', 0, 3, 2);
INSERT INTO mapgroup VALUES (3, 'Pomiary', 0, 3, 3);
INSERT INTO maplayer VALUES (1, 'gugik_layer', 'orto', 'Ortofotomapa ARS', NULL, 'true', 0, 1, 1, 3);
INSERT INTO maplayer VALUES (127, 'poly_layer', 'nadl_pol', 'Nadleśnictwo', 'nadl_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (126, 'poly_layer', 'les_pol', 'Leśnictwa', 'les_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (125, 'poly_layer', 'oddz_pol', 'Oddziały', 'oddz_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (124, 'poly_layer', 'wydz_pol', 'Wydzielenia', 'wydz_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (123, 'poly_layer', 'sied_pol', 'Siedliska', 'sied_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (122, 'poly_layer', 'pnsw_pol', 'Powierzchnie szczególne', 'pnsw_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (121, 'poly_layer', 'os_p_pol', 'Ochrona przyrody (powierzchnie)', 'os_p_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (120, 'poly_layer', 'zreb_pol', 'Zręby', 'zreb_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (119, 'poly_layer', 'syt_pol', 'Sytuacja (powierzchnie)', 'syt_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (118, 'poly_layer', 'bud_pol', 'Budynki', 'bud_pol', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (117, 'line_layer', 'ciek_lin', 'Cieki', 'ciek_lin', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (116, 'line_layer', 'kom_lin', 'Komunikacja', 'kom_lin', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (115, 'line_layer', 'komp_lin', 'Obiekty liniowe (komp_lin)', 'komp_lin', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (114, 'line_layer', 'tur_lin', 'Szlaki turystyczne', 'tur_lin', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (113, 'line_layer', 'uzbr_lin', 'Uzbrojenie terenu', 'uzbr_lin', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (112, 'point_layer', 'gen_pkt', 'Obiekty punktowe (gen_pkt)', 'gen_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (111, 'point_layer', 'gr_pkt', 'Obiekty punktowe (gr_pkt)', 'gr_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (110, 'point_layer', 'inz_pkt', 'Obiekty inżynierskie', 'inz_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (109, 'point_layer', 'low_pkt', 'Obiekty łowieckie', 'low_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (108, 'point_layer', 'od_pkt', 'Obiekty punktowe (od_pkt)', 'od_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (107, 'point_layer', 'ol_pkt', 'Obiekty punktowe (ol_pkt)', 'ol_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (106, 'point_layer', 'oprz_pkt', 'Obiekty punktowe (oprz_pkt)', 'oprz_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (105, 'point_layer', 'os_p_pkt', 'Ochrona przyrody (punkty)', 'os_p_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (104, 'point_layer', 'ow_pkt', 'Obiekty punktowe (ow_pkt)', 'ow_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (103, 'point_layer', 'ppoz_pkt', 'Ochrona przeciwpożarowa', 'ppoz_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (102, 'point_layer', 'syt_pkt', 'Sytuacja (punkty)', 'syt_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (101, 'point_layer', 'tur_pkt', 'Obiekty turystyczne', 'tur_pkt', 'true', 0, 2, 2, 3);
INSERT INTO maplayer VALUES (201, 'point_measure', 'pomiar_pkt', 'Pomiary punktowe', 'pomiar_pkt', 'true', 0, 3, 3, 3);
INSERT INTO maplayer VALUES (202, 'line_measure', 'pomiar_lin', 'Pomiary liniowe', 'pomiar_lin', 'true', 0, 3, 3, 3);
INSERT INTO maplayer VALUES (203, 'poly_measure', 'pomiar_pol', 'Pomiary powierzchniowe', 'pomiar_pol', 'true', 0, 3, 3, 3);

-- layers of the data database and their attributes
INSERT INTO layer VALUES ('nadl_pol', 'vector', 'Nadleśnictwo', 'EPSG:2180');
INSERT INTO attribute VALUES ('nadl_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('nadl_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('les_pol', 'vector', 'Leśnictwa', 'EPSG:2180');
INSERT INTO attribute VALUES ('les_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('les_pol', 'adr_les', 'Adres leśny', 'STRING', 'true', 'true', 2);
INSERT INTO attribute VALUES ('les_pol', 'id_adres', 'Identyfikator adresu', 'INTEGER', 'true', 'true', 3);
INSERT INTO attribute VALUES ('les_pol', 'nzw_les', 'Nazwa leśnictwa', 'STRING', 'true', 'true', 4);
INSERT INTO attribute VALUES ('les_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 5);
INSERT INTO layer VALUES ('oddz_pol', 'vector', 'Oddziały', 'EPSG:2180');
INSERT INTO attribute VALUES ('oddz_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('oddz_pol', 'adr_les', 'Adres leśny', 'STRING', 'true', 'true', 2);
INSERT INTO attribute VALUES ('oddz_pol', 'id_adres', 'Identyfikator adresu', 'INTEGER', 'true', 'true', 3);
INSERT INTO attribute VALUES ('oddz_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 4);
INSERT INTO layer VALUES ('wydz_pol', 'vector', 'Wydzielenia', 'EPSG:2180');
INSERT INTO attribute VALUES ('wydz_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('wydz_pol', 'adr_les', 'Adres leśny', 'STRING', 'true', 'true', 2);
INSERT INTO attribute VALUES ('wydz_pol', 'id_adres', 'Identyfikator adresu', 'INTEGER', 'true', 'true', 3);
INSERT INTO attribute VALUES ('wydz_pol', 'map_tsl', 'Typ siedliskowy lasu', 'STRING', 'true', 'true', 4);
INSERT INTO attribute VALUES ('wydz_pol', 'map_spec', 'Gatunek panujący', 'STRING', 'true', 'true', 5);
INSERT INTO attribute VALUES ('wydz_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 6);
INSERT INTO layer VALUES ('sied_pol', 'vector', 'Siedliska', 'EPSG:2180');
INSERT INTO attribute VALUES ('sied_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('sied_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('pnsw_pol', 'vector', 'Powierzchnie szczególne', 'EPSG:2180');
INSERT INTO attribute VALUES ('pnsw_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('pnsw_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('os_p_pol', 'vector', 'Ochrona przyrody (powierzchnie)', 'EPSG:2180');
INSERT INTO attribute VALUES ('os_p_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('os_p_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('zreb_pol', 'vector', 'Zręby', 'EPSG:2180');
INSERT INTO attribute VALUES ('zreb_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('zreb_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('syt_pol', 'vector', 'Sytuacja (powierzchnie)', 'EPSG:2180');
INSERT INTO attribute VALUES ('syt_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('syt_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('bud_pol', 'vector', 'Budynki', 'EPSG:2180');
INSERT INTO attribute VALUES ('bud_pol', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('bud_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 2);
INSERT INTO layer VALUES ('ciek_lin', 'vector', 'Cieki', 'EPSG:2180');
INSERT INTO attribute VALUES ('ciek_lin', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('ciek_lin', 'Geometry', 'Geometria', 'MULTILINESTRING', 'false', 'false', 2);
INSERT INTO layer VALUES ('kom_lin', 'vector', 'Komunikacja', 'EPSG:2180');
INSERT INTO attribute VALUES ('kom_lin', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('kom_lin', 'Geometry', 'Geometria', 'MULTILINESTRING', 'false', 'false', 2);
INSERT INTO layer VALUES ('komp_lin', 'vector', 'Obiekty liniowe (komp_lin)', 'EPSG:2180');
INSERT INTO attribute VALUES ('komp_lin', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('komp_lin', 'Geometry', 'Geometria', 'MULTILINESTRING', 'false', 'false', 2);
INSERT INTO layer VALUES ('tur_lin', 'vector', 'Szlaki turystyczne', 'EPSG:2180');
INSERT INTO attribute VALUES ('tur_lin', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('tur_lin', 'Geometry', 'Geometria', 'MULTILINESTRING', 'false', 'false', 2);
INSERT INTO layer VALUES ('uzbr_lin', 'vector', 'Uzbrojenie terenu', 'EPSG:2180');
INSERT INTO attribute VALUES ('uzbr_lin', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('uzbr_lin', 'Geometry', 'Geometria', 'MULTILINESTRING', 'false', 'false', 2);
INSERT INTO layer VALUES ('gen_pkt', 'vector', 'Obiekty punktowe (gen_pkt)', 'EPSG:2180');
INSERT INTO attribute VALUES ('gen_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('gen_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('gr_pkt', 'vector', 'Obiekty punktowe (gr_pkt)', 'EPSG:2180');
INSERT INTO attribute VALUES ('gr_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('gr_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('inz_pkt', 'vector', 'Obiekty inżynierskie', 'EPSG:2180');
INSERT INTO attribute VALUES ('inz_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('inz_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('low_pkt', 'vector', 'Obiekty łowieckie', 'EPSG:2180');
INSERT INTO attribute VALUES ('low_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('low_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('od_pkt', 'vector', 'Obiekty punktowe (od_pkt)', 'EPSG:2180');
INSERT INTO attribute VALUES ('od_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('od_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('ol_pkt', 'vector', 'Obiekty punktowe (ol_pkt)', 'EPSG:2180');
INSERT INTO attribute VALUES ('ol_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('ol_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('oprz_pkt', 'vector', 'Obiekty punktowe (oprz_pkt)', 'EPSG:2180');
INSERT INTO attribute VALUES ('oprz_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('oprz_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('os_p_pkt', 'vector', 'Ochrona przyrody (punkty)', 'EPSG:2180');
INSERT INTO attribute VALUES ('os_p_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('os_p_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('ow_pkt', 'vector', 'Obiekty punktowe (ow_pkt)', 'EPSG:2180');
INSERT INTO attribute VALUES ('ow_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('ow_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('ppoz_pkt', 'vector', 'Ochrona przeciwpożarowa', 'EPSG:2180');
INSERT INTO attribute VALUES ('ppoz_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('ppoz_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('syt_pkt', 'vector', 'Sytuacja (punkty)', 'EPSG:2180');
INSERT INTO attribute VALUES ('syt_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('syt_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('tur_pkt', 'vector', 'Obiekty turystyczne', 'EPSG:2180');
INSERT INTO attribute VALUES ('tur_pkt', 'guid', 'Identyfikator', 'UUID', 'true', 'false', 1);
INSERT INTO attribute VALUES ('tur_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 2);
INSERT INTO layer VALUES ('pomiar_pkt', 'measure', 'Pomiary punktowe', 'EPSG:2180');
INSERT INTO attribute VALUES ('pomiar_pkt', 'guid', 'Identyfikator', 'UUID', 'false', 'false', 1);
INSERT INTO attribute VALUES ('pomiar_pkt', 'rodzaj', 'Rodzaj', 'STRING', 'true', 'true', 2);
INSERT INTO attribute VALUES ('pomiar_pkt', 'opis', 'Opis', 'STRING', 'true', 'true', 3);
INSERT INTO attribute VALUES ('pomiar_pkt', 'zdjecia', 'Zdjęcia', 'PHOTO', 'true', 'true', 4);
INSERT INTO attribute VALUES ('pomiar_pkt', 'filmy', 'Filmy', 'MOVIE', 'true', 'true', 5);
INSERT INTO attribute VALUES ('pomiar_pkt', 'add_date', 'Data dodania', 'CREATE_DATE', 'false', 'false', 6);
INSERT INTO attribute VALUES ('pomiar_pkt', 'mod_date', 'Data modyfikacji', 'MOD_DATE', 'true', 'false', 7);
INSERT INTO attribute VALUES ('pomiar_pkt', 'user_name', 'Użytkownik', 'USER', 'false', 'false', 8);
INSERT INTO attribute VALUES ('pomiar_pkt', 'Geometry', 'Geometria', 'POINT', 'false', 'false', 9);
INSERT INTO attribute_dict_entry VALUES ('pomiar_pkt', 'rodzaj', 'szkoda');
INSERT INTO attribute_dict_entry VALUES ('pomiar_pkt', 'rodzaj', 'obiekt');
INSERT INTO attribute_dict_entry VALUES ('pomiar_pkt', 'rodzaj', 'inne');
INSERT INTO layer VALUES ('pomiar_lin', 'measure', 'Pomiary liniowe', 'EPSG:2180');
INSERT INTO attribute VALUES ('pomiar_lin', 'guid', 'Identyfikator', 'UUID', 'false', 'false', 1);
INSERT INTO attribute VALUES ('pomiar_lin', 'rodzaj', 'Rodzaj', 'STRING', 'true', 'true', 2);
INSERT INTO attribute VALUES ('pomiar_lin', 'opis', 'Opis', 'STRING', 'true', 'true', 3);
INSERT INTO attribute VALUES ('pomiar_lin', 'zdjecia', 'Zdjęcia', 'PHOTO', 'true', 'true', 4);
INSERT INTO attribute VALUES ('pomiar_lin', 'filmy', 'Filmy', 'MOVIE', 'true', 'true', 5);
INSERT INTO attribute VALUES ('pomiar_lin', 'add_date', 'Data dodania', 'CREATE_DATE', 'false', 'false', 6);
INSERT INTO attribute VALUES ('pomiar_lin', 'mod_date', 'Data modyfikacji', 'MOD_DATE', 'true', 'false', 7);
INSERT INTO attribute VALUES ('pomiar_lin', 'user_name', 'Użytkownik', 'USER', 'false', 'false', 8);
INSERT INTO attribute VALUES ('pomiar_lin', 'Geometry', 'Geometria', 'MULTILINESTRING', 'false', 'false', 9);
INSERT INTO attribute_dict_entry VALUES ('pomiar_lin', 'rodzaj', 'szkoda');
INSERT INTO attribute_dict_entry VALUES ('pomiar_lin', 'rodzaj', 'obiekt');
INSERT INTO attribute_dict_entry VALUES ('pomiar_lin', 'rodzaj', 'inne');
INSERT INTO layer VALUES ('pomiar_pol', 'measure', 'Pomiary powierzchniowe', 'EPSG:2180');
INSERT INTO attribute VALUES ('pomiar_pol', 'guid', 'Identyfikator', 'UUID', 'false', 'false', 1);
INSERT INTO attribute VALUES ('pomiar_pol', 'rodzaj', 'Rodzaj', 'STRING', 'true', 'true', 2);
INSERT INTO attribute VALUES ('pomiar_pol', 'opis', 'Opis', 'STRING', 'true', 'true', 3);
INSERT INTO attribute VALUES ('pomiar_pol', 'zdjecia', 'Zdjęcia', 'PHOTO', 'true', 'true', 4);
INSERT INTO attribute VALUES ('pomiar_pol', 'filmy', 'Filmy', 'MOVIE', 'true', 'true', 5);
INSERT INTO attribute VALUES ('pomiar_pol', 'add_date', 'Data dodania', 'CREATE_DATE', 'false', 'false', 6);
INSERT INTO attribute VALUES ('pomiar_pol', 'mod_date', 'Data modyfikacji', 'MOD_DATE', 'true', 'false', 7);
INSERT INTO attribute VALUES ('pomiar_pol', 'user_name', 'Użytkownik', 'USER', 'false', 'false', 8);
INSERT INTO attribute VALUES ('pomiar_pol', 'Geometry', 'Geometria', 'MULTIPOLYGON', 'false', 'false', 9);
INSERT INTO attribute_dict_entry VALUES ('pomiar_pol', 'rodzaj', 'szkoda');
INSERT INTO attribute_dict_entry VALUES ('pomiar_pol', 'rodzaj', 'obiekt');
INSERT INTO attribute_dict_entry VALUES ('pomiar_pol', 'rodzaj', 'inne');

-- one SLD style a layer, named as the layer
INSERT INTO style VALUES ('nadl_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>nadl_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Nadleśnictwo</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#ffffff</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#000000</CssParameter><CssParameter name="stroke-width">3</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('les_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>les_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Leśnictwa</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#ffffff</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#1b5e20</CssParameter><CssParameter name="stroke-width">2</CssParameter></Stroke></PolygonSymbolizer><TextSymbolizer><Label><ogc:PropertyName>nzw_les</ogc:PropertyName></Label><Font><CssParameter name="font-size">12</CssParameter><CssParameter name="font-weight">bold</CssParameter></Font><Halo><Radius><ogc:Literal>1</ogc:Literal></Radius><Fill><CssParameter name="fill">#ffffff</CssParameter></Fill></Halo><Fill><CssParameter name="fill">#1b5e20</CssParameter></Fill></TextSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('oddz_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>oddz_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Oddziały</Title><MaxScaleDenominator>100000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#ffffff</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#2e7d32</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('wydz_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>wydz_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Sosna</Title><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>map_spec</ogc:PropertyName><ogc:Literal>SO</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter><MaxScaleDenominator>50000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#f7e98e</CssParameter><CssParameter name="fill-opacity">0.6</CssParameter></Fill><Stroke><CssParameter name="stroke">#558b2f</CssParameter><CssParameter name="stroke-width">0.5</CssParameter></Stroke></PolygonSymbolizer></Rule>
<Rule><Title>Dąb</Title><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>map_spec</ogc:PropertyName><ogc:Literal>DB</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter><MaxScaleDenominator>50000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#c9a66b</CssParameter><CssParameter name="fill-opacity">0.6</CssParameter></Fill><Stroke><CssParameter name="stroke">#558b2f</CssParameter><CssParameter name="stroke-width">0.5</CssParameter></Stroke></PolygonSymbolizer></Rule>
<Rule><Title>Brzoza</Title><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>map_spec</ogc:PropertyName><ogc:Literal>BRZ</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter><MaxScaleDenominator>50000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#c5e1a5</CssParameter><CssParameter name="fill-opacity">0.6</CssParameter></Fill><Stroke><CssParameter name="stroke">#558b2f</CssParameter><CssParameter name="stroke-width">0.5</CssParameter></Stroke></PolygonSymbolizer></Rule>
<Rule><Title>Wydzielenia</Title><MaxScaleDenominator>50000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#ffffff</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#558b2f</CssParameter><CssParameter name="stroke-width">0.5</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('sied_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>sied_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Siedliska</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#d7ccc8</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#8d6e63</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('pnsw_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>pnsw_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Powierzchnie szczególne</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#fff59d</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#f9a825</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('os_p_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>os_p_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Ochrona przyrody (powierzchnie)</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#c5e1a5</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#33691e</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('zreb_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>zreb_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Zręby</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#ffcc80</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#e65100</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('syt_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>syt_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Sytuacja (powierzchnie)</Title><MaxScaleDenominator>50000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#e0e0e0</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#616161</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('bud_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>bud_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Budynki</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PolygonSymbolizer><Fill><CssParameter name="fill">#bdbdbd</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#212121</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('ciek_lin', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>ciek_lin</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Cieki</Title><MaxScaleDenominator>100000</MaxScaleDenominator><LineSymbolizer><Stroke><CssParameter name="stroke">#1e88e5</CssParameter><CssParameter name="stroke-width">1.5</CssParameter></Stroke></LineSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('kom_lin', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>kom_lin</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Komunikacja</Title><MaxScaleDenominator>100000</MaxScaleDenominator><LineSymbolizer><Stroke><CssParameter name="stroke">#6d4c41</CssParameter><CssParameter name="stroke-width">1.5</CssParameter></Stroke></LineSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('komp_lin', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>komp_lin</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty liniowe (komp_lin)</Title><MaxScaleDenominator>100000</MaxScaleDenominator><LineSymbolizer><Stroke><CssParameter name="stroke">#424242</CssParameter><CssParameter name="stroke-width">1.5</CssParameter><CssParameter name="stroke-dasharray">2 2</CssParameter></Stroke></LineSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('tur_lin', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>tur_lin</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Szlaki turystyczne</Title><MaxScaleDenominator>100000</MaxScaleDenominator><LineSymbolizer><Stroke><CssParameter name="stroke">#c62828</CssParameter><CssParameter name="stroke-width">1.5</CssParameter><CssParameter name="stroke-dasharray">6 3</CssParameter></Stroke></LineSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('uzbr_lin', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>uzbr_lin</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Uzbrojenie terenu</Title><MaxScaleDenominator>100000</MaxScaleDenominator><LineSymbolizer><Stroke><CssParameter name="stroke">#757575</CssParameter><CssParameter name="stroke-width">1.5</CssParameter><CssParameter name="stroke-dasharray">4 4</CssParameter></Stroke></LineSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('gen_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>gen_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty punktowe (gen_pkt)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#00897b</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('gr_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>gr_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty punktowe (gr_pkt)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#000000</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('inz_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>inz_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty inżynierskie</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#5e35b1</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('low_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>low_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty łowieckie</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#8d6e63</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('od_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>od_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty punktowe (od_pkt)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#43a047</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('ol_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>ol_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty punktowe (ol_pkt)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#7cb342</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('oprz_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>oprz_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty punktowe (oprz_pkt)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#3949ab</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('os_p_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>os_p_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Ochrona przyrody (punkty)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#2e7d32</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('ow_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>ow_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty punktowe (ow_pkt)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#039be5</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('ppoz_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>ppoz_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Ochrona przeciwpożarowa</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#e53935</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('syt_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>syt_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Sytuacja (punkty)</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#616161</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('tur_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>tur_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Obiekty turystyczne</Title><MaxScaleDenominator>25000</MaxScaleDenominator><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#d81b60</CssParameter></Fill></Mark><Size>6</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('pomiar_pkt', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>pomiar_pkt</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Pomiary punktowe</Title><PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill><CssParameter name="fill">#d50000</CssParameter></Fill></Mark><Size>8</Size></Graphic></PointSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('pomiar_lin', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>pomiar_lin</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Pomiary liniowe</Title><LineSymbolizer><Stroke><CssParameter name="stroke">#d50000</CssParameter><CssParameter name="stroke-width">2</CssParameter></Stroke></LineSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
INSERT INTO style VALUES ('pomiar_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc"><NamedLayer><Name>pomiar_pol</Name><UserStyle><FeatureTypeStyle>
<Rule><Title>Pomiary powierzchniowe</Title><PolygonSymbolizer><Fill><CssParameter name="fill">#ff5252</CssParameter><CssParameter name="fill-opacity">0.5</CssParameter></Fill><Stroke><CssParameter name="stroke">#d50000</CssParameter><CssParameter name="stroke-width">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>');
COMMIT;
