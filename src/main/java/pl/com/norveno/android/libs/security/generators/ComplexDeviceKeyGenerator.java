/*
 * Builds one device key by concatenating byte keys from an ordered list of sub-generators. Each
 * sub-generator is registered through addGenerator and flagged as mandatory or optional.
 * generateDeviceKey calls them in registration order. A mandatory one that gives null or empty
 * bytes makes the whole result null, and optional ones that fail are skipped.
 */
package pl.com.norveno.android.libs.security.generators;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implementacja generatora umożliwiająca kumulację kluczy z wielu innych generatorów.
 * 
 */
public class ComplexDeviceKeyGenerator implements DeviceKeyGenerator {

	public static class Generator {
		public final DeviceKeyGenerator generator;
		public final boolean isMandatory;
		
		private Generator(DeviceKeyGenerator generator, boolean isMandatory) {
			this.generator = generator;
			this.isMandatory = isMandatory;
		}
	}
	
	private static final int INITIAL_BUFFER_SIZE = 1024;
	
	private final ArrayList<Generator> subGenerators = new ArrayList<Generator>();
	
	public Generator addGenerator(DeviceKeyGenerator generator, boolean isMandatory) {
		if(generator == null) {
			throw new IllegalArgumentException("Sub generator cannot be a null reference.");
		}
		
		// Only the exact class is rejected, so a subclass passes this check.
		if(generator.getClass() == ComplexDeviceKeyGenerator.class) {
			throw new IllegalArgumentException("Complex key generator cannot be added as sub generator.");
		}
		
		Generator subGen = new Generator(generator, isMandatory);
		subGenerators.add(subGen);
		return subGen;
	}
	
	public void clear() {
		subGenerators.clear();
	}
	
	public Generator getGenerator(int index) {
		return subGenerators.get(index);
	}
	
	public int size() {
		return subGenerators.size();
	}

	@Override
	public byte[] generateDeviceKey(Context context) {
		
		byte[] result = null;
		ByteArrayBuffer buffer = new ByteArrayBuffer(INITIAL_BUFFER_SIZE);
		
		// Example: A gives [1,2], optional B gives null and C gives [3], which results in [1,2,3].
		// If B were mandatory, the result would be null.
		for(Generator subGen : subGenerators) {
			byte[] key = subGen.generator.generateDeviceKey(context);
			if(key == null || key.length <= 0) {
				if(subGen.isMandatory) {
					return null;
				}
				continue;
			}
			
			buffer.append(key, 0, key.length);
		}
		
		// With no registered generators, or only empty optional ones, the result is null rather
		// than an empty array.
		if(buffer.length() != 0) {
			result = buffer.toByteArray();
		}
		
		return result;
	}

}
