/*
 * Holds shared string constants: bundle keys prefixed "key" and fragment or tab tags prefixed
 * "tab", grouped by section, plus one numeric threshold. Each group pairs a section key with a
 * top-level forest-info tag and the tags of that section's sub-tabs. ForestInfoActivity uses the
 * top-level tags to identify its drawer entries, and it reads keyForestInfoFragment from its
 * launch extras to pick the first section shown. All values are compile-time constants, so
 * changing a string also changes any stored or passed value that must match it.
 */
package pl.com.norveno.android.libs.forestinfo;

/**
 * This class store constants for forest info visual components and forest
 * bundles keys and ids.
 */
public class Constants {

	/**
	 * keyForestInfoFragment names the intent extra whose value must equal one of the
	 * tabForestInfo...Tag strings for ForestInfoActivity to open that section directly.
	 */
	public static final String keySearchTab = "key_search";
	public static final String keyForestInfoFragment = "key_forest_info";

	public static final String tabSearchSiteTag = "tab_search_site";
	public static final String tabSearchStoreysTag = "tab_search_storeys";
	public static final String tabSearchSubareaTag = "tab_search_subarea";
	public static final String tabSearchCueTag = "tab_search_cue";
	public static final String tabSearchSpeciesTag = "tab_search_species";

	/**
	 * The literal is larger than the int maximum of 2147483647, so the field must stay long and
	 * the L suffix is required.
	 */
	public static final long intNumBaseThreshold = 10000000000L;

	/**
	 * Inventory section: a key, a top-level tag and the sub-tab tags; the sections below follow
	 * the same pattern.
	 */
	public static final String keyInventoryTab = "key_inventory";

	/**
	 * Top-level tags like this one are the tags of ForestInfoActivity's drawer entries. They must
	 * stay distinct, because findFragmentByTag returns the first entry whose tag equals the
	 * requested string.
	 */
	public static final String tabForestInfoInventoryTag = "tab_forest_info_inventory";
	public static final String tabInventorySetTag = "tab_inventory_set";
	public static final String tabInventoryParcelTag = "tab_inventory_parcel";
	public static final String tabInventorySubareaTag = "tab_inventory_subarea";
	public static final String tabInventoryLmpTag = "tab_inventory_lmp";
	public static final String tabInventoryHistTag = "tab_inventory_hist";
	public static final String tabInventoryCuesTag = "tab_inventory_cues";
	public static final String tabInventoryPnswTag = "tab_inventory_pnsw";
	public static final String tabInventoryPhenomenaTag = "tab_inventory_phenomena";
	public static final String tabInventoryArodStoreyTag = "tab_inventory_arod_storey";
	public static final String tabInventoryHabitatTag = "tab_inventory_habitat";

	public static final String keyWoodStockTab = "key_wood_stock";

	public static final String tabForestInfoWoodStockTag = "tab_forest_info_wood_stock";
	public static final String tabWoodStockSpeciesTag = "tab_wood_stock_species";
	public static final String tabWoodStockPosTag = "tab_wood_stock_pos";
	public static final String tabWoodStockArticleTag = "tab_wood_stock_article";
	public static final String tabWoodStockExpendTag = "tab_wood_stock_expend";
	public static final String tabWoodStockAssortTag = "tab_wood_stock_assort";

	public static final String keyNoteTab = "key_note";

	public static final String tabForestInfoNotesTag = "tab_forest_info_notes";
	public static final String tabNoteInventoryTag = "tab_note_inventory";
	public static final String tabNoteWorkTag = "tab_note_work";
	public static final String tabNoteWoodStockTag = "tab_note_wood_stock";
	public static final String tabNotePlanSystemTag = "tab_note_plan_system";
	public static final String tabNotePlanProjectTag = "tab_note_plan_project";

	public static final String keyPlanSystemTab = "key_plan_system";

	public static final String tabForestInfoPlanSystemTag = "tab_forest_info_plan_system";
	public static final String tabPlanSystemInfoTag = "tab_plan_system_info";
	public static final String tabPlanSystemActivityTag = "tab_plan_system_activity";
	public static final String tabPlanSystemProductsTag = "tab_plan_system_products";
	public static final String tabPlanSystemInspectionTag = "tab_plan_system_inspection";
	public static final String tabPlanSystemMaterialTag = "tab_plan_system_material";

	public static final String keyPlanProjectTab = "key_plan_project";

	public static final String tabForestInfoPlanProjectTag = "tab_forest_info_plan_project";
	public static final String tabPlanProjectActivityTag = "tab_plan_project_activity";
	public static final String tabPlanProjectProductsTag = "tab_plan_project_products";
	public static final String tabPlanProjectMaterialTag = "tab_plan_project_material";

	public static final String keyOrdTab = "key_ord";

	public static final String tabForestInfoOrdTag = "tab_forest_info_ord";
	public static final String tabOrdZestTag = "tab_ord_zest";
	public static final String tabOrdZlecTag = "tab_ord_zlec";

	public static final String keySzacTab = "key_szac";

	public static final String tabForestInfoSzacTag = "tab_forest_info_szac";
	public static final String tabSzacUsesTag = "tab_szac_uses";
	public static final String tabSzacMassTag = "tab_szac_mass";
	public static final String tabSzacDescTag = "tab_szac_desc";
	public static final String tabSzacParcelTag = "tab_szac_parcel";
	public static final String tabSzacInfoTag = "tab_szac_info";
	
	/**
	 * The work section has only a top-level tag, with no section key or sub-tab tags.
	 */
	public static final String tabForestInfoWorkTag = "tab_forest_info_work";
	
	/**
	 * A standalone bundle key that belongs to no section group.
	 */
	public static final String keyAddressForest = "key_address_forest";
}
