/*
 * Shared constants that the game classes get by implementing this interface: a small system font
 * and its metrics, colour tables, and fixed screen positions for heroes, foes and markers.
 */
import javax.microedition.lcdui.Font;

interface UiConstants {
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int fontHeight = font.getHeight();
	static final int wideCharWidth = font.stringWidth("\u5bbd");

	static final int[] cellValues = {7, 0, 0, 5, 4, 3, 2, 5, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 6, 7, 7, 0, 1, 3, 3, 3, 3, 2, 1, 1, 2, 4, 7, 5, 2};
	/**
	 * Three-entry colour tables of packed 0xRRGGBB ints, parallel with fillColors and lightColors.
	 */
	static final int[] baseColors = {5773338, 1590616, 1595467};

	static final int[] fillColors = {10683920, 424355, 435070};
	static final int[] lightColors = {13595513, 7583439, 7589818};
	/**
	 * The shift binds after the addition, so this is (53 + fontHeight) / 2: a fontHeight of 13
	 * gives 33.
	 */
	static final int offsetY = 53 + fontHeight >> 1;
	static final short[] heroXs = {210, 190, 210};
	static final short[] heroYs = {135, 165, 195};
	static final short[] foeXs = {30, 50, 30};
	static final short[] foeYs = {135, 165, 195};
	static final int[] markerXs = {141, 160, 145, 77, 104};
	static final int[] markerYs = {160, 130, 102, 155, 175};
	static final int spacing = fontHeight * 3;
	static final int rowHeight = spacing + 10;
	static final int rightEdge = 320 - fontHeight;
}
