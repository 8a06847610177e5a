/*
 * Lays out a text once, at construction: an icon frame, if given, reserves room on the left, the
 * text is wrapped to the rest of the width, and width and height record the space used. Each draw
 * then sets its font, draws the stored lines and, last, the icon frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a width, drawn in the caller's colour, with an optional icon frame on its left.
 * width and height are the size actually used; flag 2 centres the lines.
 */
public final class MenuItem {
    /**
     * The same font both measures in wrap and draws in draw, so the measured widths match the
     * drawn text.
     */
    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public int width;
    public int height;
    public int flags;
    public short[] icons;
    public int iconX;
    public int iconY;
    private String[] lines;
    private int textX;

    public MenuItem(String text, int width, int flags) {
        this(text, width, flags, -1);
    }

    public MenuItem(String text, int width, int flags, int icon) {
        this.flags = flags;
        int iconHeight = 0;
        if (icon >= 0) {
            icons = new short[] { (short) icon };
            // 3 px keep room for the frame that Game draws around the icon
            iconX = ResourceCache.getFrameValue(icon, 4) + 3;
            iconY = ResourceCache.getFrameValue(icon, 5) + 3;
            textX = ResourceCache.getFrameValue(icon, 2) + 8;
            iconHeight = ResourceCache.getFrameValue(icon, 3) + 6;
        }
        // Without an icon textX stays 0, so the text gets the full width.
        lines = wrap(text, width - textX);
        for (int i = 0; i < lines.length; i++) {
            this.width = Math.max(this.width, textX + font.stringWidth(lines[i]));
        }
        // Example: three lines of a 14 px font give 42, which beats an icon height of 30.
        height = Math.max(iconHeight, lines.length * font.getHeight());
    }

    private static String[] wrap(String text, int width) {
        Vector out = new Vector();
        int start = 0;
        // The <= test makes an empty text one empty line and a text that ends in a line break end
        // with an empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Break the paragraph at the last space that still fits
            int lineStart = start;
            while (font.substringWidth(text, lineStart, end - lineStart) > width) {
                int cut = lineStart;
                // Example: for "ab cd ef" where five characters fit, the scan keeps the space at
                // 5, so the line is "ab cd" and the next starts at "ef".
                for (int i = lineStart + 1; i < end && font.substringWidth(text, lineStart, i - lineStart) <= width; i++) {
                    if (text.charAt(i) == ' ') {
                        cut = i;
                    }
                }
                // If no space fits, the rest of the paragraph becomes one line wider than the
                // width.
                if (cut == lineStart) {
                    break;
                }
                out.addElement(text.substring(lineStart, cut));
                lineStart = cut + 1;
            }
            out.addElement(text.substring(lineStart, end));
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public void draw(Graphics g, int x, int y) {
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int lineX = x + textX;
            if ((flags & 2) != 0) {
                // Shifts the line by half of the space left over; with width 100, textX 0 and a 60
                // px line, the shift is 20.
                lineX += width - textX - font.stringWidth(lines[i]) >> 1;
            }
            g.drawString(lines[i], lineX, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (icons != null) {
            ResourceCache.drawFrame(x + iconX, y + iconY, icons[0], g);
        }
    }
}
