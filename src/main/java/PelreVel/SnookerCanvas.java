/*
 * Abstract full-screen MIDP canvas base that turns key presses into a bitmask of held directions
 * and buttons, and provides font setup and small text-drawing helpers. keyPressed sets bits and
 * keyReleased clears them. keyState, keyCount, inputActive and lastKey are static, so every
 * instance shares them and each constructor call resets them. Painting and the thread body are
 * empty here, and startThread runs this object's run on a new thread.
 */
package PelreVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SnookerCanvas extends Canvas implements Runnable {
    
    public Thread thread;
    public int lastDelay;
    /**
     * Digit, star and pound codes in keypad order; key handling looks keys up by position, so
     * index 4 is KEY_NUM5 and index 9 is KEY_STAR.
     */
    public int[] keyCodes  = { KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND };
    public String[] keyLabels;
    
    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 0x10 for KEY_NUM5 or code -5, 0x20 star, 0x40 zero,
     * 0x80 pound, 256 for code -6 and 512 for code -7.
     */
    public static int keyState    = 0;
    /**
     * Presses and repeats counted since keyState last fell to 0.
     */
    public static int keyCount    = 0;
    public static int inputActive = 0;
    public static int lastKey     = 0;
    public int pendingState       = 0;
    
    public Font largeFont;
    public int largeFontHeight;
    public Font mediumFont;
    public int mediumFontHeight;
    public Font smallFont;
    public int smallFontHeight;
    
    private Font savedFont;
    public int canvasWidth;
    public int screenMode;
    
    public SnookerCanvas() {
        thread = null;
        keyState = 0;
        keyCount = 0;
        inputActive = 0;
        lastKey = 0;
        pendingState = 0;
        this.screenMode = 0;
        setFullScreenMode(true);
    }
    
    public void run() {
    }
    
    public void paint(Graphics graphics) {
    }
    
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Only drops the reference; the running thread is not interrupted here.
     */
    public final void stopThread() {
        thread = null;
    }
    
    public final void showNotify() {
    }
    
    public void hideNotify() {
    }
    
    public final int screenHeight() {
        return getHeight();
    }
    
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        if(lastKey != -6 && lastKey != -7) {
        	getGameAction(keyCode);
        }
        
        // Pressing a direction clears the opposite one first, so up and down, or left and right,
        // are never both set. The corner digits set two diagonal bits and clear their two
        // opposites. Codes -6 and -7 replace the whole mask.
        if(lastKey == keyCodes[4] || lastKey == -5) {
        	keyState |= 0x10;
        } else if(lastKey == keyCodes[9]) {
        	keyState |= 0x20;
        } else if(lastKey == keyCodes[10]) {
        	keyState |= 0x40;
        } else if(lastKey == keyCodes[11]) {
        	keyState |= 0x80;
        } else if(lastKey == keyCodes[1] || lastKey == -1) {
            keyState &= 0xfffd;
            keyState |= 1; //up
        } else if(lastKey == keyCodes[7] || lastKey == -2) {
            keyState &= 0xfffe;
            keyState |= 2; //down
        } else if(lastKey == keyCodes[3] || lastKey == -3) {
            keyState &= 0xfff7;
            keyState |= 4; //left
        } else if(lastKey == keyCodes[5] || lastKey == -4) {
            keyState &= 0xfffb;
            keyState |= 8; //right
        } else if(lastKey == keyCodes[0]) {
            keyState &= 0xfff5;
            keyState |= 5; //left+up
        } else if(lastKey == keyCodes[2]) {
            keyState &= 0xfff9;
            keyState |= 9; //up+right
        } else if(lastKey == keyCodes[6]) {
            keyState &= 0xfff6;
            keyState |= 6; //left+down
        } else if(lastKey == keyCodes[8]) {
            keyState &= 0xfffa;
            keyState |= 0xa; //right+down
        } else if(lastKey == -6) {
        	keyState = 256;
        } else if(lastKey == -7) {
        	keyState = 512;
        }
        keyCount++;
        if(keyCount > 0x7fffffff) {
            keyCount = 0x7fffffff;
        }
        inputActive = 1;
    }
    
    public final void keyRepeated(int keyCode) {
        keyCount++;
        if(keyCount > 0x7fffffff) {
            keyCount = 0x7fffffff;
        }
    }

    /**
     * Clears exactly the bits the matching press set; once no bits remain, keyCount and
     * inputActive go back to 0.
     */
    public final void keyReleased(int keyCode) {
        lastKey = keyCode;
    	
        if(lastKey == keyCodes[4] || lastKey == -5) {
        	keyState &= 0xffef;
        } else if(lastKey == keyCodes[9]) {
        	keyState &= 0xffdf;
        } else if(lastKey == keyCodes[10]) {
        	keyState &= 0xffbf;
        } else if(lastKey == keyCodes[11]) {
        	keyState &= 0xff7f;
        } else if(lastKey == keyCodes[1] || lastKey == -1) {
            keyState &= 0xfffe;
        } else if(lastKey == keyCodes[7] || lastKey == -2) {
            keyState &= 0xfffd;
        } else if(lastKey == keyCodes[3] || lastKey == -3) {
            keyState &= 0xfffb;
        } else if(lastKey == keyCodes[5] || lastKey == -4) {
            keyState &= 0xfff7;
        } else if(lastKey == keyCodes[0]) {
            keyState &= 0xfffa;
        } else if(lastKey == keyCodes[2]) {
            keyState &= 0xfff6;
        } else if(lastKey == keyCodes[6]) {
            keyState &= 0xfff9;
        } else if(lastKey == keyCodes[8]) {
            keyState &= 0xfff5;
        } else if(lastKey == -6) {
        	keyState &= 0xfeff;
        } else if(lastKey == -7) {
        	keyState &= 0xfdff;
        }
        
        lastKey = 0;
        if(keyState == 0) {
        	keyCount = 0;
            inputActive = 0;
        }
    }
    public final void setScreenMode(int newMode) {
        screenMode = newMode;
        // Face 64, style 0 and sizes 16, 0 and 8 are MIDP's proportional face, plain style and
        // large, medium and small sizes; screenMode does not change them.
        largeFont = Font.getFont(64, 0, 16);
        largeFontHeight = largeFont.getHeight();
        mediumFont = Font.getFont(64, 0, 0);
        mediumFontHeight = mediumFont.getHeight();
        smallFont = Font.getFont(64, 0, 8);
        smallFontHeight = smallFont.getHeight();
    }

    public final void drawCenteredString(Graphics graphics, String text, int y, int color) {
        Font font = graphics.getFont();
        graphics.setColor(color);
        // Centres across canvasWidth using the width in the Graphics' current font; MIDP treats
        // anchor 0 as top-left.
        graphics.drawString(text, (canvasWidth - font.stringWidth(text)) / 2, y, 0);
    }

    public static void drawString(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * A black copy one pixel left and one pixel down is drawn first so the coloured text lands on
     * top.
     */
    public static void drawShadowString(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }
    
    public final void setSmallFont(Graphics graphics) {
        graphics.setFont(smallFont);
    }

    /**
     * Must precede restoreFont, which sets whatever font was last saved.
     */
    public final void saveFont(Graphics graphics) {
        savedFont = graphics.getFont();
    }

    public final void restoreFont(Graphics graphics) {
        graphics.setFont(savedFont);
    }
}
