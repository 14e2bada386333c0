import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text as bytes, one character each, with the device's small font.
 */
public final class FontRenderer {

	// The font's own colour, drawn when the caller passes -1
	private static final int COLOR = 0xF3FE00;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Keeps only the low byte of each char, so characters above 255 lose their high bits.
	 */
	public static final byte[] toBytes(String text) {
		byte[] data = new byte[text.length()];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)text.charAt(i);
		return data;
	}

	private static final char[] toChars(byte[] data) {
		char[] chars = new char[data.length];
		for(int i = 0; i < chars.length; i++)
			chars[i] = (char)(data[i] & 0xFF);
		return chars;
	}

	public static final int measureAll(byte[] data) {
		return font.charsWidth(toChars(data), 0, data.length);
	}

	public static final void draw(Graphics g, byte[] data, int x, int y, int color) {
		g.setFont(font);
		g.setColor(color == -1 ? COLOR : color);
		g.drawChars(toChars(data), 0, data.length, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
