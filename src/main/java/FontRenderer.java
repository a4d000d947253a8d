/*
 * Draws text from a bitmap font sheet. Each text line is an array of glyph indices, loaded once
 * from a data resource, and each glyph is cut from the sheet by its cell position and width and
 * drawn 17 pixels tall. drawLine draws a line with no gaps. drawWrapped adds a one-pixel gap and
 * breaks after a space when the next word would not fit. drawPaged does the same for only the
 * first visibleCount glyphs and grows that count by one per call. Callers read the static cursorY
 * for the height of the drawn text and reset both statics before starting a new paged text.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
    private Image fontImage = null;
    /**
     * Left edge of each glyph cell, indexed by glyph index: twelve columns 11 pixels apart,
     * repeated for every row of the sheet.
     */
    private byte[] glyphX =
    {
        0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33,
        44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55,
        66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77,
        88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99,
        110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
        0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33,
        44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55,
        66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77,
        88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99,
        110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121
    };
    /**
     * Top edge of each glyph cell: rows 17 pixels apart with twelve glyphs per row, matching the
     * 17-pixel height passed to drawRegion.
     */
    private short[] glyphY = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 17, 17,
        17, 17, 17, 17, 17, 17, 17, 17, 17, 34, 34, 34, 34, 34,
        34, 34, 34, 34, 34, 34, 34, 51, 51, 51, 51, 51, 51, 51,
        51, 51, 51, 51, 51, 68, 68, 68, 68, 68, 68, 68, 68,
        68, 68, 68, 68, 85, 85, 85, 85, 85, 85, 85, 85, 85,
        85, 85, 85, 102, 102, 102, 102, 102, 102, 102, 102,
        102, 102, 102, 102, 119, 119, 119, 119, 119, 119, 119,
        119, 119, 119, 119, 119, 136, 136, 136, 136, 136, 136,
        136, 136, 136, 136, 136, 136, 153, 153, 153, 153, 153,
        153, 153, 153, 153, 153, 153, 153, 170, 170, 170, 170,
        170, 170, 170, 170, 170, 170, 170, 170, 187, 187,
        187, 187, 187, 187, 187, 187, 187, 187, 187, 187
    };
    /**
     * Drawn width of each glyph. It is the whole x advance in drawLine and measureWidth, and the
     * advance minus one in drawWrapped and drawPaged. All three tables hold 144 entries, so a
     * drawn glyph index must be below 144.
     */
    private byte[] glyphWidths = {
        3, 3, 5, 8, 7, 9, 10, 3, 5, 5, 6,
        7, 4, 6, 3, 7, 7, 6, 7, 7, 7, 7, 7, 8, 7, 7,
        3, 4, 7, 8, 7, 5, 9, 9, 8, 9, 10, 8, 8, 10, 11, 5, 5,
        9, 8, 11, 11, 9, 8, 9, 9, 7, 9, 10, 10, 12, 9, 9, 8,
        4, 7, 4, 8, 5, 7, 8, 6, 8, 6, 5, 7, 8, 5, 4, 8, 5, 11,
        8, 7, 8, 8, 6, 6, 5, 8, 9, 10, 7, 8, 7, 5, 3, 5, 10,
        10, 6, 9, 9, 9, 9, 9, 8, 8, 8, 8, 5, 5, 5, 6, 11, 9, 9,
        9, 9, 10, 10, 10, 10, 9, 8, 7, 7, 7, 7, 7, 6, 6, 6, 6,
        5, 5, 5, 6, 8, 7, 7, 7, 7, 8, 8, 8, 8, 8, 5
    };
    /**
     * One glyph-index array per text line, 71 slots, filled by loadText.
     */
    private short[][] lines = null;
    private Graphics graphics = null;
    /**
     * Number of leading glyphs drawPaged shows. It is static, so one paged text runs at a time,
     * and callers set it to 0 to restart the reveal.
     */
    public static int visibleCount = 0;
    /**
     * Row y reached by the last drawWrapped or drawPaged call, so after drawing it is the top of
     * the last text row.
     */
    public static int cursorY = 0;

    /**
     * Image errors are only printed, so loadText still runs; if the font image fails, fontImage
     * stays null and each drawRegion call throws inside its own try.
     */
    public FontRenderer(Graphics g) {
        lines = new short[71][];
        try {
            fontImage = Image.createImage("/7s_Font.png");
            Image.createImage("/7s_Storystrip.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadText();
        graphics = g;
    }

    // Each line in the data file is a run of glyph indices terminated by -1.
    private void loadText() {
        DataInputStream dataInputStream = null;
        try {
            InputStream inputStream = getClass().getResourceAsStream("/7s_En.dat");
            dataInputStream = new DataInputStream(inputStream);
            short word;
            // Scratch buffer reused for every line. A line longer than 500 glyphs throws, the
            // catch below ends loading, and the remaining slots stay null.
            short[] glyphs = new short[500];
            for (int i = 0; i < 71; i++) {
                int index = 0;
                // readShort reads two bytes big-endian. Reaching the end of the stream before 71
                // lines throws EOFException, which is handled the same way.
                while ((word = dataInputStream.readShort()) != -1) {
                    glyphs[index] = word;
                    index++;
                }
                // Copying exactly index entries makes each array's length its glyph count, which
                // every draw loop uses as its bound.
                lines[i] = new short[index];
                System.arraycopy(glyphs, 0, lines[i], 0, index);
            }
            dataInputStream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dataInputStream.close();
            } catch (Exception closing) {
            }
        }
    }
public final void drawLine(int index, int x, int y)
    {
        for (int i = 0; i < lines[index].length; i++) 
        {
            short c = lines[index][i];
            try 
            {
                // Cuts the glyph cell with no transform and draws it with its top-left at (x, y);
                // a failure is printed and the loop goes on.
                graphics.drawRegion(fontImage,
                    glyphX[c], glyphY[c],
                    glyphWidths[c], 17, 0, x, y, 0);
            } 
            catch (Exception e)
            {
                System.out.println(e);
            }
            // Advance by the glyph width with no gap, the same sum measureWidth returns.
            x += glyphWidths[c];
        }
    }
	
	
public final void drawWrapped(int line, int startX, int y)
    {
        // Glyph 300 forces a line break; glyph 0 is a space where the line may wrap.
        int curX = startX;
        // cursorY carries the current row, so callers can read the final height after the call.
        cursorY = y;
        for (int i = 0; i < lines[line].length; i++)
        {
            short c = lines[line][i];

            if (c == 300) 
            {
                curX = startX;
                // A forced break moves down 17 pixels and returns to startX.
                cursorY += 17;
            }
            
            else 
            {
                try
                {
                    graphics.drawRegion(fontImage, glyphX[c], glyphY[c], glyphWidths[c], 17, 0, curX, cursorY, 0);
                }
                
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
                // One-pixel gap between glyphs.
                curX += glyphWidths[c] + 1;

                // After a space, look ahead at the next word. On a 176-pixel screen the limit is
                // 155: with curX at 140, a next word of widths 7 and 8 sums to 155, which is not
                // below the limit, so the line wraps.
                if ((c == 0) && (!fitsWidth(line, i + 1, curX))) 
                {
                    // Wrapped rows restart at x 5 and 16 pixels down. startX is changed too, so
                    // later forced breaks also return to 5 rather than the caller's x.
                    startX = 5;
                    curX = 5;
                    cursorY += 16;
                }
            }
        }
    }
public final boolean drawPaged(int line, int startX, int y)
    {
        int curX = startX;
        cursorY = y;
        
        // Only the first visibleCount glyphs are drawn, so the text appears one glyph per call;
        // visibleCount must not exceed this line's length.
        for (int i = 0; i < visibleCount; i++)
        {
            short c = lines[line][i];
            if (c == 300) 
            {
                curX = startX;
                cursorY += 17;
                // Each forced break also adds 17 to PlayScene.frameCount.
                PlayScene.frameCount += 17;
            } 
            else 
            {
                try
                {
                    graphics.drawRegion(fontImage, glyphX[c], glyphY[c], glyphWidths[c], 17, 0, curX, cursorY, 0);
                } 
                catch (Exception e) 
                {
                    System.out.println(e.getMessage());
                }
                curX += glyphWidths[c] + 1;

                if ((c == 0) && (!fitsWidth(line, i + 1, curX))) 
                {
                    startX = 5;
                    curX = 5;
                    cursorY += 16;
                }
            }
        }

        // True comes back only from the call that drew the whole line; until then the count grows
        // by one glyph.
        if (visibleCount < lines[line].length) 
        {
            visibleCount += 1;
            return false;
        }
        return true;
    }
/**
 * Adds to wid the widths of glyphs from startIndex up to the next space or forced break, without
 * gaps, and reports whether the sum stays below the screen width minus 21.
 */
private boolean fitsWidth(int index, int startIndex, int wid) 
{
    for (int i = startIndex; i < lines[index].length; i++) 
    {
        if ((lines[index][i] != 0) && (lines[index][i] != 300)) 
        {
            wid += glyphWidths[lines[index][i]];
        } 
        else 
        {
            break;
        }
    } 
if (wid < ModelCache.screenWidth - 21) {
        return true;
    }
    
    return false;
}

/**
 * Sums every glyph width with no gaps, matching drawLine's advance; callers halve the result to
 * centre a line.
 */
public final int measureWidth(int line) 
    {
        int wid = 0;
        for (int i = lines[line].length - 1; i >= 0; i--) 
        {
            wid += glyphWidths[lines[line][i]];
        }
        return wid;
    }
}
