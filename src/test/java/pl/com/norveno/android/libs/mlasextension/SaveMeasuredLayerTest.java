package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AMLDatabaseSchemaComponentFactory;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.MetaLayer;
import pl.com.norveno.android.libs.mlas.commons.AppPreferences;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.activities.SaveMeasuredLayer;

@RunWith(RobolectricTestRunner.class)
public class SaveMeasuredLayerTest {

	/**
	 * The layer measurement tool hands a measured point with its attributes to the save screen;
	 * Save writes the point and the attributes into the measurement layer's table.
	 */
	@Test
	public void savesMeasuredPointWithAttributes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.getSharedPreferences(app).edit().putInt("gpsSource", 0).commit();
		// this test's own singletons; those of other tests are put back at the end
		Object properties = swap(AppProperties.class, "instance", null);
		Object meta = swap(MetaDatabase.class, "instance", null);
		Object aml = swap(AMLDatabase.class, "mInstance", null);
		try {
			AppProperties.initInstance(app);
			if (AMLDatabaseSchemaComponentFactory.getInstance() == null) {
				AMLDatabaseSchemaComponentFactory.registerInstance(AMLDatabaseSchemaComponentFactory.DEFAULT_INSTANCE);
			}
			AppProperties.getInstance().initProperties(app);
			MetaDatabase.initInstance(app);
			AMLDatabase.initInstance(app);
			AMLDatabase.getInstance().createDbIfNotExist(1);
			AMLDatabase.getInstance().openDb(AMLDatabase.OPEN_MODE_READONLY);

			// as LayerMeasurementTool.loadAttributes and saveMeasuredLayer
			MetaLayer layer = MetaDatabase.getInstance().getMetaLayer("pomiar_pkt");
			List<String> columns = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			List<AttributeTypes> types = new ArrayList<AttributeTypes>();
			for (MetaAttribute attribute : layer.getAttributes()) {
				if (attribute.visible) {
					columns.add(attribute.attrName);
					values.add(attribute.attrName.equals("rodzaj") ? "szkoda" : attribute.attrName.equals("opis") ? "złom" : "");
					types.add(attribute.attrType);
				}
			}
			Intent intent = new Intent(app, SaveMeasuredLayer.class);
			intent.putExtra("EditMode", false);
			intent.putExtra("extraAttributes", new AttributeTableItem("pomiar_pkt", 0L, columns, values, types));
			intent.putExtra("extraLayerName", layer);
			intent.putExtra("extraUuid", "3f2a9c1e-0000-4000-8000-000000000001");
			intent.putExtra("extraWkt", "POINT (500100 400200)");
			Activity activity = Robolectric.buildActivity(SaveMeasuredLayer.class, intent).setup().get();
			activity.findViewById(R.id.save_measured_layer_save).performClick();

			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("extraSaveResult", -1));
			Stmt stmt = AMLDatabase.getInstance().prepare(
					"SELECT rodzaj, opis, AsText(Geometry), ST_SRID(Geometry) FROM pomiar_pkt WHERE guid = ?");
			stmt.bind(1, "3f2a9c1e-0000-4000-8000-000000000001");
			assertEquals(true, stmt.step());
			assertEquals("szkoda", stmt.column_string(0));
			assertEquals("złom", stmt.column_string(1));
			assertEquals("POINT(500100 400200)", stmt.column_string(2));
			assertEquals(2180, stmt.column_int(3));
			stmt.close();
			AMLDatabase.getInstance().closeDb();
		} finally {
			swap(AppProperties.class, "instance", properties);
			swap(MetaDatabase.class, "instance", meta);
			swap(AMLDatabase.class, "mInstance", aml);
		}
	}

	private static Object swap(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}
}
