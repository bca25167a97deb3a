/*
 * Draws text from bitmap glyphs one character at a time, shaded with a top-to-bottom color
 * gradient. drawString finds the start point from the alignment flags and stringWidth. For each
 * character it fetches the 1-bit glyph from FrameLoader.getFrame, expands it into pixelBuffer as
 * ARGB pixels colored row by row through blendColor, and blits it with drawRGB. The gradient
 * colors and the '$' toggle flag are static, so setColors and any '$' affect later calls as well.
 */
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
    // Text alignment flags
    private static final int ALIGN_HCENTER = 0x01;
    private static final int ALIGN_VCENTER = 0x02;
    private static final int ALIGN_RIGHT   = 0x08;
    private static final int ALIGN_BOTTOM  = 0x20;
    
    // Rendering state
    private static int foreColor = 0xFF000000; // Opaque alpha
    private static int scale = 1;
    private static int[] pixelBuffer;
    private static int currentColor = 14085119; // 0xD6EBFF
    private static int targetColor = 4491468;   // 0x4488CC
    private static int spare = 0;
    private static int savedColor;
    private static int savedTargetColor;
    /**
     * Persists between calls, so a string with an odd number of '$' leaves the red colors active
     * for the next drawString.
     */
    private static boolean colorSwapped = false;

    /**
     * Draws a string with alignment support; '$' toggles the highlight colors
     */
    public static void drawString(Graphics g, int unused, String text, int x, int y, int align) {
        if (text == null || text.equals("")) {
            return;
        }
        int startY = 0;
        int startX = 0;
        
        // Handle vertical alignment
        if ((align & ALIGN_VCENTER) == ALIGN_VCENTER) {
            // The offsets 8 and 16 are fixed half and full heights, applied whatever
            // FrameLoader.glyphSize is.
            startY = y - 8;
        } else if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
            startY = y - 16;
        } else {
            startY = y;
        }
        
        // The width counts ASCII as 6, other characters as 12 and '$' as 0. "Ab$" plus one CJK
        // character gives 24, so centring at x=100 starts at 88.
        int textWidth = stringWidth(text, 12);
        
        // Handle horizontal alignment
        if ((align & ALIGN_HCENTER) == ALIGN_HCENTER) {
            startX = x - textWidth / 2;
        } else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
            startX = x - textWidth;
        } else {
            startX = x;
        }
        
        char[] chars = text.toCharArray();
        
        // Main rendering loop
        for (int j = 0; j < chars.length; j++) {
            char ch = chars[j];
            
            switch (ch) {
                case '$':
                    if (colorSwapped) {
                        // Restore previous color
                        currentColor = savedColor;
                        targetColor = savedTargetColor;
                    } else {
                        // Set to red
                        setColors(0xFF0000, 16711680);
                    }
                    colorSwapped = !colorSwapped;
                    break;
                default:
                    // MicroEmulator's drawRGB throws outside the screen: a glyph not wholly on it is skipped
                    boolean onScreen = startX >= 0 && startY >= 0 && startX + FrameLoader.glyphSize <= GameCanvas.screenWidth && startY + FrameLoader.glyphSize <= GameCanvas.screenHeight;
                    
                    // Characters whose code is 1 modulo 1000000 are drawn mirrored
                    if ((0 + chars[j]) % 1000000 != 1) {
                        int charSize = FrameLoader.glyphSize;
                        byte[] charData = FrameLoader.getFrame(chars[j]);
                        
                        // Normal rendering
                        if (charData != null) {
                            int bytesPerRow = charSize / 8;
                            // The buffer is reallocated only when the glyph size changes. A
                            // 16-pixel glyph needs 2 bytes per row and 256 ints.
                            if (pixelBuffer == null || pixelBuffer.length != (bytesPerRow << 3) * charSize) {
                                pixelBuffer = new int[(bytesPerRow << 3) * charSize];
                            }
                            
                            int bufferIndex = 0;
                            for (int rows = 0; rows < charSize; rows++) {
                                // rows is always below charSize, so the modulo leaves it unchanged
                                // and the color depends only on the row.
                                int rowColor = blendColor(charSize, rows % charSize);
                                
                                // Draw normally: bytes and bits from left to right
                                for (int k = 0; k < bytesPerRow; k++) {
                                    for (int m = 0; m < 8; m++) {
                                        // Bits are read most significant first, so bit 7 of the
                                        // first byte is the leftmost pixel.
                                        if ((charData[rows * bytesPerRow + k] & (128 >> m)) != 0) {
                                            pixelBuffer[bufferIndex] = foreColor | rowColor;
                                        } else {
                                            pixelBuffer[bufferIndex] = 0;
                                        }
                                        bufferIndex++;
                                    }
                                }
                            }
                            
                            // Draw the normal character
                            if (onScreen)
                            g.drawRGB(pixelBuffer, 0, bytesPerRow << 3, 
                                     startX, startY, 
                                     charSize, charSize, true);
                        }
                    } else {
                        int charSize = FrameLoader.glyphSize;
                        byte[] charData = FrameLoader.getFrame(chars[j]);
                        
                        // Mirrored rendering
                        if (charData != null) {
                            int bytesPerRow = charSize / 8;
                            if (pixelBuffer == null || pixelBuffer.length != (bytesPerRow << 3) * charSize) {
                                pixelBuffer = new int[(bytesPerRow << 3) * charSize];
                            }
                            
                            int bufferIndex = 0;
                            for (int rows = 0; rows < charSize; rows++) {
                                int rowColor = blendColor(charSize, rows % charSize);
                                
                                // Draw mirrored: bytes and bits from right to left
                                for (int k = bytesPerRow - 1; k >= 0; k--) {
                                    for (int m = 7; m >= 0; m--) {
                                        if ((charData[rows * bytesPerRow + k] & (128 >> m)) != 0) {
                                            pixelBuffer[bufferIndex] = foreColor | rowColor;
                                        } else {
                                            pixelBuffer[bufferIndex] = 0;
                                        }
                                        bufferIndex++;
                                    }
                                }
                            }
                            
                            // Draw the mirrored character
                            if (onScreen)
                            g.drawRGB(pixelBuffer, 0, bytesPerRow << 3, 
                                     startX, startY, 
                                     charSize, charSize, true);
                        }
                    }
                    
                    // Move to next character position
                    startX += charWidth(chars[j], 12);
                    break;
            }
        }
    }
    
    /**
     * Calculates the width of a single character
     */
    private static int charWidth(char ch, int size) {
        if (ch == '$') {
            return 0;
        } else if (ch < 128) {
            return size / 2;
        } else {
            return size;
        }
    }
    
    /**
     * Blends between two colors based on row
     */
    private static int blendColor(int size, int row) {
        int currentR = (currentColor >> 16) & 0xFF;
        int targetR = (targetColor >> 16) & 0xFF;
        int currentG = (currentColor >> 8) & 0xFF;
        int targetG = (targetColor >> 8) & 0xFF;
        int currentB = currentColor & 0xFF;
        int targetB = targetColor & 0xFF;
        
        int red = interpolateColor(size, currentR, targetR, row);
        int green = interpolateColor(size, currentG, targetG, row);
        int blue = interpolateColor(size, currentB, targetB, row);
        
        return (red << 16) | (green << 8) | blue;
    }
    
    /**
     * Interpolates a single color channel
     */
    private static int interpolateColor(int size, int from, int to, int row) {
        if (from == to) {
            return from;
        }
        
        int diff;
        if (from > to) {
            diff = from - to;
        } else {
            diff = to - from;
        }
        
        // Integer division truncates the step. From 0xD6 to 0x44 over 16 rows, diff is 146 and
        // step is 9, so row 15 gives 214-135=79, and the last row falls short of the target.
        int step = diff / size;
        if (from > to) {
            return from - (step * row);
        } else {
            return from + (step * row);
        }
    }
    
    /**
     * Gets the pixel width of a string
     */
    private static int stringWidth(String text, int size) {
        // A failure partway through returns the width summed so far.
        int width = 0;
        try {
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                width += charWidth(chars[i], size);
            }
        } catch (Exception e) {
            // Swallow exception
        }
        return width;
    }
    
    /**
     * Sets the color interpolation range
     */
    public static void setColors(int from, int to) {
        // Only one earlier pair is kept, so a second call overwrites what the first saved.
        savedColor = currentColor;
        savedTargetColor = targetColor;
        currentColor = from;
        targetColor = to;
    }
}
