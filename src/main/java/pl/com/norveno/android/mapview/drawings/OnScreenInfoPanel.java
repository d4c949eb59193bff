/*
 * Draws a rounded background rectangle with one or more lines of text on a canvas at a given
 * screen point. Changing the text, the minimum width or the panel width rebuilds the rectangle,
 * sized from the wider of the two widths and the line count, and clears the last position.
 * drawOnScreen then moves the rectangle to the requested point and paints the background and the
 * text. Both paints are built on first use.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Widget showed on map. Draw text on rounded rectangle
 */
public class OnScreenInfoPanel {
	private final static float panelOvalRadiusDefault = 4;// dip
	private final static int textColorDefault = Color.BLACK;

	private final int backgroundColor;
	private final int textSizePix;

	private Paint backgroundPaint;
	private Paint textPaint;

	private RectF rectToDraw;
	/** last used coords */
	private MapPoint panelsCoord;
	private String textToDraw;
	private RectF textRect;
	private Integer textColor;

	private final float dipPanelOvalRadius;

	private Float dipMinWidth;
	/**
	 * Pixel width given by the owner. getWidth uses the larger of this and dipMinWidth.
	 */
	private float dipInfoPanelWidth = 0f;// px

	private final DisplayMetrics metrics;

	OnScreenInfoPanel(Context context) {
		metrics = context.getResources().getDisplayMetrics();
		dipPanelOvalRadius = calculateDipValue(panelOvalRadiusDefault);

		Resources resources = context.getResources();

		backgroundColor = resources.getColor(R.color.info_panels_background_color);
		textSizePix = resources.getDimensionPixelSize(R.dimen.info_panels_text_size_default);
	}

	float getBottom() {
		// Reports 0 when there is no rectangle or no text, so an empty panel takes no height.
		if (rectToDraw == null || StringUtils.isNullOrEmpty(textToDraw)) {
			return 0f;
		} else {
			return rectToDraw.bottom;
		}
	}

	public void setMinWidth(float minWidth) {
		// Converts dip to pixels; setMinWidthInPix stores the value as pixels unchanged.
		dipMinWidth = calculateDipValue(minWidth);
		recalculateRectSize();
	}

	public void setMinWidthInPix(float minWidth) {
		dipMinWidth = minWidth;
		recalculateRectSize();
	}

	public void setTextColor(Integer textColor) {
		this.textColor = textColor;
		clearTextPaint();
	}

	private void setPosition(MapPoint coord) {
		if (rectToDraw != null) {
			// panelsCoord is cleared whenever the rectangle is rebuilt at (-1,-1), so the next
			// draw always moves it, even to an unchanged location.
			if (!MapPoint.equals(coord, panelsCoord)) {
				rectToDraw.offsetTo((float)coord.x, (float)coord.y);
				panelsCoord = new MapPoint(coord);
			}
		}
	}

	public void setText(String text) {
		textToDraw = text;
		if (text != null) {
			recalculateRectSize();
			textRect = new RectF(TextOnCanvasHelper.calculateBoundsOfLabel(text, getTextPaint()));
			panelsCoord = null;
		}
	}

	void setPanelWidth(float width) {
		if (dipInfoPanelWidth != width) {
			dipInfoPanelWidth = width;
			recalculateRectSize();
		}
	}

	float getWidth() {
		if (dipMinWidth != null) {
			// Example: min width 100 px and panel width 80 px gives 100 px.
			return dipMinWidth > dipInfoPanelWidth ? dipMinWidth : dipInfoPanelWidth;
		}
		return dipInfoPanelWidth;
	}

	private void recalculateRectSize() {
		if (textToDraw != null) {
			int numOfLine = StringUtils.countOccurrences(textToDraw, "\n") + 1;

			// Height allows 1.2 times the text size per line. Example: text size 20 px and two
			// lines gives 48 px.
			rectToDraw = new RectF(-1, -1, getWidth(), textSizePix * numOfLine * 1.2f);
			panelsCoord = null;
		}
	}

	public void drawOnScreen(Canvas canvas, MapPoint location) {
		// Both fields need non-null text, which also means setText has built textRect.
		if (textToDraw != null && rectToDraw != null) {
			setPosition(location);
			canvas.drawRoundRect(rectToDraw, dipPanelOvalRadius, dipPanelOvalRadius, getBackgroundPaint());

			final String text = textToDraw;
			// Places the measured text bounds at the center of the rectangle.
			final float xPos = rectToDraw.centerX() - textRect.width() / 2f;
			final float yPos = rectToDraw.centerY() + textRect.height() / 2f;
			TextOnCanvasHelper.drawMultilineText(canvas, text, xPos, yPos, true, getTextPaint());
		}
	}

	private Paint getBackgroundPaint() {
		if (backgroundPaint == null) {
			backgroundPaint = new Paint();
			backgroundPaint.setColor(backgroundColor);
			backgroundPaint.setStyle(Style.FILL);
			backgroundPaint.setAntiAlias(true);
		}

		return backgroundPaint;
	}

	private void clearTextPaint() {
		textPaint = null;
	}

	private Paint getTextPaint() {
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setTextSize(textSizePix);
			textPaint.setStyle(Style.STROKE);
			textPaint.setAntiAlias(true);
		}

		// Colour is applied on every call, so a null textColor falls back to black.
		textPaint.setColor(textColor == null ? textColorDefault : textColor);
		return textPaint;
	}

	private float calculateDipValue(float value) {
		// Without display metrics the value is returned as given.
		return metrics != null
				? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics)
				: value;
	}

}
