/*
 * Fills a caller's ColorMatrix in place with one of three colour filters: a contrast and lightness
 * adjustment, or one of two grayscale conversions. Each method overwrites the whole matrix through
 * set, so earlier contents are discarded. Only the contrast method checks its arguments.
 */
package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.ColorMatrix;

public final class ColorMatrixHelper {

//------------------------------------------------------------------------------------------------/
// PUBLIC METHODS     
//------------------------------------------------------------------------------------------------/

	public static void setContrastFilter(ColorMatrix colorMatrix, float contrast, float lightness) {
		
		if (colorMatrix == null)
			throw new IllegalArgumentException("Color matrix cannot be a null value.");
		if (contrast < 0)
			throw new IllegalArgumentException(String.format(
					"Contrast value cannot be less than zero (%f).",contrast));
		if (lightness < -1 || lightness > 1)
			throw new IllegalArgumentException(String.format(
					"Lightness (%f) out of range [-1, 1].",lightness));

		// contrast not less than 0
		// 0   - fully fade color
		// 1.0 - standard color ratio
		float lightOffset = (1f - contrast) * (128f - 128f*lightness);
		
		// The offset pulls each channel toward a grey point. With contrast 0.5 and lightness 0,
		// lightOffset is 0.5*128 = 64, so a channel value of 200 becomes 0.5*200+64 = 164.
		// Contrast 1 gives an offset of 0 and leaves colours unchanged.
		colorMatrix.set(new float[] {
				contrast,        0,        0,     0, lightOffset,
				       0, contrast,        0,     0, lightOffset,
				       0,        0, contrast,     0, lightOffset,
				       0,        0,        0,     1,           0
        });
	}
	
	public static void setGrayscaleSimpleFilter(ColorMatrix colorMatrix) {
		// grayscale below |> 1/3*(R+G+B) = R * 0.333 + G * 0.333 + B * 0.333        
		//
		//     R       G     B   A   offset
		colorMatrix.set(new float[] {
				0.333f, 0.333f, 0.333f, 0.0f, 0.0f,
				0.333f, 0.333f, 0.333f, 0.0f, 0.0f,
				0.333f, 0.333f, 0.333f, 0.0f, 0.0f,
				0.0f,   0.0f,   0.0f,   1.0f, 0.0f
		});
	}
	
	/**
	 * The weights sum to 1, so white stays white, and green counts most.
	 */
	public static void setGrayscaleCCIR601Filter(ColorMatrix colorMatrix) {
		// grayscale below |> Y = R * 0.299 + G * 0.587 + B * 0.114
		//     R       G       B     A   offset
		colorMatrix.set(new float[] {
				0.299f, 0.587f, 0.114f, 0.0f, 0.0f,
				0.299f, 0.587f, 0.114f, 0.0f, 0.0f,
				0.299f, 0.587f, 0.114f, 0.0f, 0.0f,
				0.0f,   0.0f,   0.0f,   1.0f, 0.0f
		});
	}	
}
