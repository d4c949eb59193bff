-- Schema of the data database (SpatiaLite, SRID 2180), run once after spatialite_create().
-- The version row is inserted by the code; the go-to point tables come with aml_database_update_db_v11.
CREATE TABLE version (version_number INTEGER NOT NULL);
CREATE TABLE images (image_id INTEGER PRIMARY KEY AUTOINCREMENT, layer TEXT, geometry_guid TEXT, description TEXT,
	image BLOB, thumbnail BLOB);
CREATE TABLE mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT,
	referenced_column TEXT, selection_timestamp TEXT, description TEXT);
CREATE TABLE mlas_selection_integer_item (selection_id INTEGER NOT NULL, referenced_id INTEGER NOT NULL,
	UNIQUE (selection_id, referenced_id));

-- map layers: the shapefile layers and the measurement layers, as the meta database describes them
CREATE TABLE nadl_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('nadl_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('nadl_pol', 'Geometry');
CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, adr_les TEXT, id_adres INTEGER,
	nzw_les TEXT);
SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('les_pol', 'Geometry');
CREATE TABLE oddz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, adr_les TEXT, id_adres INTEGER);
SELECT AddGeometryColumn('oddz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('oddz_pol', 'Geometry');
CREATE TABLE wydz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, adr_les TEXT, id_adres INTEGER,
	map_tsl TEXT, map_spec TEXT);
SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry');
CREATE TABLE sied_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('sied_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('sied_pol', 'Geometry');
CREATE TABLE pnsw_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('pnsw_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('pnsw_pol', 'Geometry');
CREATE TABLE os_p_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('os_p_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('os_p_pol', 'Geometry');
CREATE TABLE zreb_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('zreb_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('zreb_pol', 'Geometry');
CREATE TABLE syt_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('syt_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('syt_pol', 'Geometry');
CREATE TABLE bud_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('bud_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('bud_pol', 'Geometry');
CREATE TABLE ciek_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('ciek_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('ciek_lin', 'Geometry');
CREATE TABLE kom_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('kom_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('kom_lin', 'Geometry');
CREATE TABLE komp_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('komp_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('komp_lin', 'Geometry');
CREATE TABLE tur_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('tur_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('tur_lin', 'Geometry');
CREATE TABLE uzbr_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('uzbr_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('uzbr_lin', 'Geometry');
CREATE TABLE gen_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('gen_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('gen_pkt', 'Geometry');
CREATE TABLE gr_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('gr_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('gr_pkt', 'Geometry');
CREATE TABLE inz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('inz_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('inz_pkt', 'Geometry');
CREATE TABLE low_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('low_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('low_pkt', 'Geometry');
CREATE TABLE od_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('od_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('od_pkt', 'Geometry');
CREATE TABLE ol_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('ol_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('ol_pkt', 'Geometry');
CREATE TABLE oprz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('oprz_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('oprz_pkt', 'Geometry');
CREATE TABLE os_p_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('os_p_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('os_p_pkt', 'Geometry');
CREATE TABLE ow_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('ow_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('ow_pkt', 'Geometry');
CREATE TABLE ppoz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('ppoz_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('ppoz_pkt', 'Geometry');
CREATE TABLE syt_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('syt_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('syt_pkt', 'Geometry');
CREATE TABLE tur_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT);
SELECT AddGeometryColumn('tur_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('tur_pkt', 'Geometry');
CREATE TABLE pomiar_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, rodzaj TEXT, opis TEXT,
	zdjecia TEXT, filmy TEXT, add_date TEXT, mod_date TEXT, user_name TEXT);
SELECT AddGeometryColumn('pomiar_pkt', 'Geometry', 2180, 'POINT', 'XY');
SELECT CreateSpatialIndex('pomiar_pkt', 'Geometry');
CREATE TABLE pomiar_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, rodzaj TEXT, opis TEXT,
	zdjecia TEXT, filmy TEXT, add_date TEXT, mod_date TEXT, user_name TEXT);
SELECT AddGeometryColumn('pomiar_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('pomiar_lin', 'Geometry');
CREATE TABLE pomiar_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, rodzaj TEXT, opis TEXT,
	zdjecia TEXT, filmy TEXT, add_date TEXT, mod_date TEXT, user_name TEXT);
SELECT AddGeometryColumn('pomiar_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('pomiar_pol', 'Geometry');
-- a measurement's guid identifies one object (rows of an import get theirs once they are in)
CREATE UNIQUE INDEX pomiar_pkt_guid ON pomiar_pkt (guid) WHERE guid <> '';
CREATE UNIQUE INDEX pomiar_lin_guid ON pomiar_lin (guid) WHERE guid <> '';
CREATE UNIQUE INDEX pomiar_pol_guid ON pomiar_pol (guid) WHERE guid <> '';

-- SILP tables, with the columns the forest-info models and the address search read
CREATE TABLE a_cost_entry (booking_dat TEXT, cost_amount REAL, plan_pos INTEGER, activity_cd TEXT,
	qty_1 REAL, unit_cd TEXT, arodes_int_num INTEGER);
CREATE TABLE ac_dost (lok INTEGER PRIMARY KEY NOT NULL, dost_1 TEXT, dost_2 TEXT, dost_3 TEXT, dost_4 TEXT,
	dost_5 TEXT, dost_6 TEXT, dost_7 TEXT, dost_8 TEXT, dost_9 TEXT, dost_10 TEXT, dost_11 TEXT, dost_12 TEXT);
CREATE TABLE ac_lok (lok INTEGER PRIMARY KEY NOT NULL, obreb INTEGER, lesn INTEGER, adres TEXT,
	gr_czynn TEXT, rok INTEGER, typ_szac TEXT, wsk_kpl TEXT, liczenie TEXT, PLAN TEXT, ciety TEXT,
	ciec_zak TEXT, int_lock TEXT, object_ref INTEGER, order_key TEXT);
CREATE TABLE ac_masy2 (lok INTEGER PRIMARY KEY NOT NULL, gat_kod TEXT NOT NULL, kier_rozch INTEGER,
	kl_dlug TEXT NOT NULL, kl_grub TEXT NOT NULL, masa REAL, sortyment TEXT NOT NULL);
CREATE TABLE ac_masy_prj (lok INTEGER PRIMARY KEY NOT NULL, gat_kod TEXT NOT NULL, kl_dlug TEXT NOT NULL,
	kl_grub TEXT NOT NULL, masa_obl REAL, masa_prop REAL, sortyment TEXT NOT NULL);
CREATE TABLE ac_opispow (lok INTEGER PRIMARY KEY NOT NULL, stok TEXT, ter_podm TEXT, ter_jar TEXT,
	ter_fal TEXT, ochrona TEXT, pow_man INTEGER, dat_wprow TEXT, dat_kor TEXT, kod_uz TEXT, uwaga TEXT,
	grub_igl REAL, grub_lis REAL, drob_igl REAL, drob_lis REAL, pow_zred INTEGER, negatyw TEXT, wartosc REAL,
	m1wm INTEGER, pow_prob INTEGER, pow_odn INTEGER, wsp_trud REAL, wsp_trud_st REAL, nr_rapt INTEGER,
	odl_zr_w INTEGER, odl_zr_s INTEGER, pr_zr_w INTEGER, pr_zr_s INTEGER, odl_pod_w INTEGER, odl_pod_s INTEGER,
	pr_pod_w INTEGER, pr_pod_s INTEGER, st_zryw INTEGER, czpozyskdrewna TEXT, st_trud_poz INTEGER,
	zr_konna INTEGER, zr_rol INTEGER, zr_spec INTEGER, zanied TEXT, p_pod_30 TEXT, pr_pod INTEGER,
	wys_pod INTEGER, nab_s3 TEXT, nab_s4 TEXT, nab_m TEXT, st_pil TEXT);
CREATE TABLE ac_swsp (gat_int_num INTEGER PRIMARY KEY NOT NULL, lok INTEGER NOT NULL, gat_kod TEXT NOT NULL,
	wd INTEGER, s2 INTEGER, s2a_kr INTEGER, s2b_kr INTEGER, s2b INTEGER, s3a INTEGER, s4 INTEGER, m INTEGER,
	sp INTEGER, sw REAL, warstwa TEXT, przel_z_pow TEXT);
CREATE TABLE ac_udz_prj (lok INTEGER PRIMARY KEY, gat_kod INTEGER, gat_kod_o INTEGER, gat_kod_p INTEGER,
	s2a_kr_obl INTEGER, s2b_kr_obl INTEGER, s2a_kr_prj INTEGER, s2b_kr_prj INTEGER);
CREATE TABLE c_ord_head (int_num INTEGER PRIMARY KEY NOT NULL, ord_nr INTEGER, ord_dat TEXT,
	ord_kind_fl TEXT, ord_state_fl TEXT, direction_cd INTEGER);
CREATE TABLE c_ord_pos (ord_nr INTEGER, int_num INTEGER NOT NULL, ord_pos_nr INTEGER, con_pos_nr INTEGER,
	stock_nr TEXT, sub_stock_nr TEXT, order_qty REAL, cs_plan_year INTEGER, plan_pos INTEGER);
CREATE TABLE c_quitt_head (int_num INTEGER PRIMARY KEY NOT NULL, quitt_nr TEXT, quitt_dat TEXT,
	quitt_kind_fl TEXT, quitt_state_fl TEXT, plan_pos INTEGER NOT NULL, new_arodes_int_num INTEGER NOT NULL,
	new_forest_rang_cd TEXT, direction_cd INTEGER, cs_plan_year INTEGER);
CREATE TABLE c_quitt_pos (int_num INTEGER NOT NULL, quitt_nr INTEGER, con_pos_nr INTEGER, stock_nr TEXT,
	sub_stock_nr TEXT, quitt_qty REAL);
CREATE TABLE c_wood_head (int_num INTEGER PRIMARY KEY, stock_nr TEXT, wood_stock_fl TEXT,
	wod_category_fl TEXT, release_fl TEXT, orig_document_nr TEXT, orig_document_dat TEXT, direction_cd INTEGER,
	supplier_addr_nr INTEGER, cs_plan_year INTEGER, plan_pos INTEGER NOT NULL, serial_in_plan_pos INTEGER,
	diff_cd TEXT, exp_factor_perc REAL, accept_dat TEXT, accept_addr_nr INTEGER, wood_dat TEXT,
	arodes_int_num INTEGER);
CREATE TABLE c_wood_pos (stock_nr TEXT, sub_stock_nr TEXT, art_nr TEXT, species_cd TEXT, tree_length REAL,
	dm INTEGER, begin_qty REAL, stock_qty REAL, damage_nr INTEGER, stat_method_fl TEXT, work_kind_fl TEXT,
	addr_nr INTEGER, wood_pay_nr INTEGER, l_stock_take_dat TEXT, stock_take_nr TEXT, forest_fl TEXT, wr_fl TEXT,
	infra_fl TEXT, release_fl TEXT, assort_cd TEXT, unit_conv_factor REAL, quitt_dat TEXT);
CREATE TABLE f_arod_category (arodes_int_num INTEGER NOT NULL, prot_category_cd TEXT, prot_rank_order INTEGER);
CREATE TABLE f_arod_cue (arodes_int_num INTEGER NOT NULL, site_nr INTEGER, measure_cd TEXT, urgency TEXT,
	cutting_nr INTEGER, cutting_area REAL, large_timber_perc INTEGER, cue_rank_order INTEGER);
CREATE TABLE f_arod_goal (arodes_int_num INTEGER NOT NULL, goal_type_fl TEXT, species_cd TEXT,
	goal_species_perc INTEGER, goal_rank_order INTEGER);
CREATE TABLE f_arod_land_use (arodes_int_num INTEGER, parcel_int_num INTEGER, shape_nr INTEGER,
	arod_land_use_area REAL);
CREATE TABLE f_arod_phenomena (arodes_int_num INTEGER NOT NULL, phenomena_cd TEXT, location_cd TEXT,
	species_cd TEXT, plant_cd TEXT, phen_num INTEGER, phen_area REAL, nature_mon_fl TEXT, phen_rank_order INTEGER);
CREATE TABLE f_arod_spec_area (arodes_int_num INTEGER NOT NULL, special_area_cd TEXT, location_cd TEXT,
	special_area REAL, special_area_year INTEGER, special_area_num INTEGER, arod_sparea_order INTEGER);
CREATE TABLE f_arod_stand_pec (arodes_int_num INTEGER NOT NULL, forest_pec_cd TEXT, pec_rank_order INTEGER);
CREATE TABLE f_arod_storey (arodes_int_num INTEGER, tree_stock_cd TEXT, location_cd TEXT, storey_cd TEXT,
	mixture_cd TEXT, density_cd TEXT, standdensity_index REAL, silv_quality_cd INTEGER, storey_rank_order INTEGER);
CREATE TABLE f_arodes (arodes_int_num INTEGER PRIMARY KEY NOT NULL, order_key TEXT, adress_forest TEXT,
	feature_id INTEGER, filter_fl TEXT, arodes_typ_cd TEXT);
CREATE TABLE f_forest_range (arodes_int_num INTEGER PRIMARY KEY NOT NULL, forest_range_cd TEXT,
	forest_range_name TEXT, f_range_adress TEXT);
CREATE TABLE f_inout (prot_int_num INTEGER PRIMARY KEY AUTOINCREMENT, prot_upd_num INTEGER,
	change_cd TEXT NOT NULL, prot_desc TEXT NOT NULL, prot_addr INTEGER NOT NULL, prot_name_1 TEXT,
	prot_name_2 TEXT, prot_date TEXT NOT NULL, check_addr INTEGER NOT NULL, check_name_1 TEXT,
	check_name_2 TEXT, check_date TEXT NOT NULL, ref_cd TEXT NOT NULL, ref_date TEXT NOT NULL);
CREATE TABLE f_lmp_loc_object (arodes_int_num INTEGER PRIMARY KEY NOT NULL, nr_rlmp_lp TEXT NOT NULL);
CREATE TABLE f_lmp_object (nr_rlmp_lp TEXT, species_cd TEXT, typ_lmp TEXT, nr_ibl INTEGER, nr_bnl TEXT,
	rok_skresl INTEGER, kod_nadl TEXT, nazwa_nadl TEXT, opis1 TEXT, opis2 TEXT);
CREATE TABLE f_object_measures (plan_pos INTEGER NOT NULL, plan_obj_num INTEGER, plan_year INTEGER,
	plan_type_cd TEXT, measure_cd TEXT, urgency_cd TEXT, area_ref_fl TEXT, object_type_fl TEXT,
	object_ref INTEGER, measure_done_fl TEXT, actual_done_fl TEXT, actual_qty_fl TEXT);
CREATE TABLE f_parcel (parcel_int_num INTEGER, parcel_nr TEXT, county_cd TEXT, district_cd TEXT,
	municipality_cd TEXT, community_cd TEXT, parcel_area REAL, land_register_nr TEXT, dist_court_reg_nr TEXT,
	parcel_add_info TEXT);
CREATE TABLE f_parcel_land_use (parcel_int_num INTEGER, shape_nr INTEGER, area_use_cd TEXT,
	soil_quality_cd TEXT, land_use_area REAL);
CREATE TABLE f_plan_activity (int_num INTEGER, plan_pos INTEGER, activity_cd TEXT, work_amnt REAL,
	unit_price REAL, unit_cd TEXT, act_amnt REAL, diff_cd TEXT, cost_amnt REAL, exp_factor_perc REAL,
	relevant_act_fl TEXT, work_kind_fl TEXT, tag_act_fl TEXT);
CREATE TABLE f_plan_goal (plan_pos INTEGER, mat_qty REAL, actual_qty_fl TEXT, tag_act_fl TEXT,
	unit_price REAL, detail_info TEXT, cost_amnt REAL, unit_cd TEXT, cs_plan_grp_cd TEXT, int_num INTEGER);
CREATE TABLE f_plan_info (subsys_int_num INTEGER, plan_pos INTEGER, info_type_cd TEXT, info TEXT, unit_cd TEXT);
CREATE TABLE f_plan_inspection (prot_int_num INTEGER NOT NULL, plan_pos INTEGER NOT NULL,
	insp_date TEXT NOT NULL, insp_desc TEXT);
CREATE TABLE f_plan_material (plan_pos INTEGER, mat_kind_fl TEXT, mat_amnt REAL, actual_qty_fl TEXT,
	tag_act_fl TEXT, unit_price REAL, cost_amnt REAL, unit_cd TEXT, cs_plan_grp_cd TEXT, int_num INTEGER);
CREATE TABLE f_set (set_int_num INTEGER NOT NULL, set_type_fl TEXT, adress_forest TEXT, set_name TEXT,
	set_type_desc TEXT);
CREATE TABLE f_species_sparea (arodes_int_num INTEGER NOT NULL, arod_sparea_order INTEGER, species_cd TEXT,
	sp_age INTEGER, sp_rank_order INTEGER);
CREATE TABLE f_storey_species (arodes_int_num INTEGER NOT NULL, storey_cd TEXT, species_cd TEXT,
	part_cd TEXT, species_age INTEGER, bhd INTEGER, height REAL, site_class_cd TEXT, techn_quality_cd TEXT,
	volume REAL, species_rank_order INTEGER);
CREATE TABLE f_subarea (arodes_int_num INTEGER PRIMARY KEY NOT NULL, soil_kind_cd TEXT, soil_subtype_cd TEXT,
	veg_cover_cd TEXT, rotation_age INTEGER, exposure_cd TEXT, slope_cd TEXT, silviculture_cd TEXT,
	degradation_cd TEXT, moisture_cd TEXT, area_type_cd TEXT, site_type_cd TEXT, sub_area REAL,
	stand_struct_cd TEXT);
CREATE TABLE fc_object_measures (int_num INTEGER NOT NULL, plan_pos INTEGER PRIMARY KEY,
	plan_obj_num INTEGER, prev_plan_pos INTEGER, plan_year INTEGER, plan_type_cd TEXT, measure_cd TEXT,
	urgency_cd TEXT, c_logging_fl TEXT, c_skidding_fl TEXT, c_take_fl TEXT, object_type_fl TEXT,
	object_ref INTEGER, area_ref_fl TEXT, ref_cd TEXT, check_ref TEXT, check_dat TEXT, ins_dat TEXT,
	upd_dat TEXT, measure_done_fl TEXT, actual_done_fl TEXT, actual_qty_fl TEXT, int_lock TEXT,
	object_text TEXT, work_plan TEXT DEFAULT 'T', source_doc_type TEXT, source_doc_no INTEGER,
	pos_block TEXT DEFAULT 'N', val_block TEXT DEFAULT 'N');
CREATE TABLE fc_plan_activity (int_num INTEGER PRIMARY KEY NOT NULL, plan_pos INTEGER, activity_cd TEXT,
	work_amnt REAL, unit_price REAL, unit_cd TEXT, act_amnt REAL, ins_dat TEXT, upd_dat TEXT, ref_cd TEXT,
	diff_cd TEXT, exp_factor_perc REAL, relevant_act_fl TEXT, work_kind_fl TEXT, tag_act_fl TEXT, int_lock TEXT,
	cost_amnt REAL);
CREATE TABLE fc_plan_goal (int_num INTEGER, cs_plan_grp_cd TEXT, plan_pos INTEGER, unit_cd TEXT,
	mat_qty REAL, actual_qty_fl TEXT, ins_dat TEXT, upd_dat TEXT, ref_cd TEXT, tag_act_fl TEXT, unit_price REAL,
	detail_info TEXT, int_lock TEXT, cost_amnt REAL);
CREATE TABLE fc_plan_info (int_num INTEGER PRIMARY KEY NOT NULL, plan_pos INTEGER, info_type_cd TEXT,
	info TEXT, subsys_int_num INTEGER, auto_norm TEXT, int_lock TEXT, tag_act_fl TEXT DEFAULT 'R');
CREATE TABLE fc_plan_material (int_num INTEGER, plan_pos INTEGER, cs_plan_grp_cd TEXT, unit_cd TEXT,
	mat_amnt REAL, actual_qty_fl TEXT, unit_price REAL, ins_dat TEXT, upd_dat TEXT, ref_cd TEXT,
	mat_kind_fl TEXT, tag_act_fl TEXT, int_lock TEXT, cost_amnt REAL);
CREATE TABLE mli_measures (mli_measures_id INTEGER NOT NULL, arodes_int_num INTEGER NOT NULL,
	plan_year INTEGER, measure_cd TEXT, area REAL, area_odn REAL);
CREATE TABLE mli_measures_goal (mli_measures_id INTEGER NOT NULL, arodes_int_num INTEGER NOT NULL,
	species_cd TEXT NOT NULL, quant REAL, unit_cd TEXT);
CREATE TABLE rn_zest_odb (nr_zst INTEGER, forest_range_cd INTEGER, lczy_addr_nr INTEGER, nr_zlc INTEGER,
	nazwa_1 TEXT, nazwa_2 TEXT, wydruk INTEGER, ins_dat TEXT, upd_dat TEXT, ref_cd TEXT, exp_fl TEXT);
CREATE TABLE rn_zest_poz_odb (nr_zst INTEGER, plan_pos INTEGER, activity_cd TEXT, ilosc_place REAL,
	ilosc_plan REAL, place_unit_cd TEXT, plan_unit_cd TEXT, st_trudnosci INTEGER, uwaga TEXT,
	exp_factor_perc REAL);
CREATE TABLE rn_zlc_odb (nr_zlc INTEGER, forest_range_cd INTEGER, lczy_addr_nr INTEGER, nazwa_1 TEXT,
	nazwa_2 TEXT, wydruk INTEGER, ins_dat TEXT, upd_dat TEXT, ref_cd TEXT, exp_fl TEXT);
CREATE TABLE rn_zlc_poz_odb (nr_zlc INTEGER, arodes_int_num INTEGER, forest_range_cd INTEGER,
	plan_pos INTEGER, measure_cd TEXT, activity_cd TEXT, unit_cd TEXT, uwaga TEXT, ilosc REAL);
