/*
 * Draws the current time as HH:MM from digit, colon and blank GIF images on a MIDP game canvas.
 * Each time the canvas is shown, a new thread clears the screen, picks an image set from the mode
 * table that fits the screen's sides, loads and lays out the images, then loops every 200 ms. Each
 * pass reads the time from Date.toString(), alternates the colon slot between colon and blank, and
 * redraws on every fifth pass. A width change repeats the selection and layout, and key or pointer
 * input resets a countdown that the loop decrements.
 */
package mypkg;

import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

final class ClockCanvas extends GameCanvas implements Runnable
{
    ClockCanvas()
    {
        // Passing true suppresses key events for game keys, so the run loop also polls
        // getKeyStates.
        super(true);
        
        numImage = new Image[imageNames.length];
        // Five offsets along the reading axis, in the order digit, digit, colon, digit, digit.
        numPosition = new int[5];
        
        scale = 3;
        // Counted in loop passes, so 10 passes at a 200 ms sleep is about two seconds.
        timeout = 10;
    }
    
    private void loadImages(String resolution, boolean rotated)
    {   
        // Cleared first so that an image that fails to load leaves null rather than the previous
        // set's image.
        for (int i = 0; i < imageNames.length; i++)
            numImage[i] = null;

        for (int i = 0; i < imageNames.length; i++)
        {
            String path = "/num/" + resolution + "/" + imageNames[i] + ".gif";
            try
            {
                numImage[i] = Image.createImage(path);
                // Turned a quarter turn so the clock reads along the long side of a portrait
                // screen.
                if (rotated)
                    numImage[i] = Image.createImage(numImage[i], 0, 0, numImage[i].getWidth(), numImage[i].getHeight(), Sprite.TRANS_ROT90);
            }
            catch (Exception e)
            {
            }
        }

        if (!rotated)
        {
            // Every digit is laid out with the zero image's width, and the colon slot uses the
            // last image's width.
            digitWidth = numImage[0].getWidth();
            colonWidth = numImage[imageNames.length - 1].getWidth();

            marginY = (getHeight() - numImage[0].getHeight()) / 2;

            // Centres the row, e.g. width 320, digit 60 and colon 20 give a 260-pixel row, so the
            // positions are 30, 90, 150, 170 and 230.
            numPosition[0] = (getWidth() - (4 * digitWidth + colonWidth)) / 2;
            numPosition[1] = numPosition[0] + digitWidth;
            numPosition[2] = numPosition[1] + digitWidth;
            numPosition[3] = numPosition[2] + colonWidth;
            numPosition[4] = numPosition[3] + digitWidth;
        }
        else
        {
            // Turned images have their heights along the long side, so heights act as widths, the
            // positions become y offsets and marginY becomes the x offset.
            digitWidth = numImage[0].getHeight();
            colonWidth = numImage[imageNames.length - 1].getHeight();

            marginY = (getWidth() - numImage[0].getWidth()) / 2;

            numPosition[0] = (getHeight() - (4 * digitWidth + colonWidth)) / 2;
            numPosition[1] = numPosition[0] + digitWidth;
            numPosition[2] = numPosition[1] + digitWidth;
            numPosition[3] = numPosition[2] + colonWidth;
            numPosition[4] = numPosition[3] + digitWidth;
        }
    }

    private void showUnsupported()
    {
        int lineHeight = g.getFont().getHeight() + 3;

        g.setColor(0xFFFFFF);
        g.drawString("Display ", 10, getHeight() / 2 - 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(getWidth()) + "x" + Integer.toString(getHeight()), 10, getHeight() / 2 - lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString("Not", 10, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Supported", 10, getHeight() / 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
        this.flushGraphics();
    }
    
    private boolean selectResolution()
    {   
        int i, w, h, temp;
        boolean found = false;
        
        w = getWidth();
        h = getHeight();
        rotated = false;
        
        // w always ends up as the longer side and h as the shorter. A screen taller than wide sets
        // rotated and gets turned images.
        if (w < h)
        {
            rotated = true;
            temp = w;
            w = h;
            h = temp;
        }
        
        // Each mode row is {short side, long side}, ascending by short side. A 640x360 screen
        // matches row 2 exactly and gives 360x640. A short side of 350 falls between rows 1 and 2
        // and takes row 1. A short side below 240 or above 480 matches nothing.
        for (i = 0; i < mode.length; i++)
        {
            // exact match
            if (h == mode[i][0])
            {
                found = true;
                // Steps down to smaller modes while the screen's long side is shorter than the
                // mode's, stopping at row 0.
                while (i > 0 && w < mode[i][1])
                    i--;
                break;
            }
            // between
            else if (i + 1 < mode.length && mode[i][0] < h && h < mode[i + 1][0])
            {
                found = true;
                while (i > 0 && w < mode[i][1])
                    i--;
                break;
            }
        }
        // not supported
        if (!found)
            return false;
        
        resolution = Integer.toString(mode[i][0]) + "x" + Integer.toString(mode[i][1]);
        loadImages(resolution, rotated);
        
        return true;
    }
    
    // Canvas API override
    protected final void showNotify()
    {
        // The run loop continues only while t refers to its own thread, so replacing t ends the
        // earlier thread on its next pass.
        t = new Thread(this);
        t.start();
    }
    
    // Canvas API override
    protected final void hideNotify()
    {
    }
    
    // Canvas API override
    public final void pointerPressed(int x, int y)
    {
        // Any touch restarts the countdown.
        backlightTimeout = timeout;
    }

	// Canvas API override
	public final void keyPressed(int keyCode)
	{
		backlightTimeout = timeout;
	}

    private void clearScreen()
    {
        // Taken here, as full-screen mode and a size change replace the off-screen buffer.
        g = getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
    }
    
    // Runnable API override
    public final void run()
    {
        String dateTime;
        int newTime;
        String time;
        int count, number;
        int index;
        boolean colon;
        
        // Starts at zero so the first pass draws.
        newTime = 0;
        colon = true;
        
        clearScreen();
        
        if (!selectResolution())
        {
            showUnsupported();
            return;
        }
               
        while(t == Thread.currentThread())
        {
            
            // get the time
            dateTime = new Date().toString();
            index = dateTime.indexOf(":");
            // Date.toString puts the time as HH:mm:ss after the first colon, so "09:27:15" yields
            // "09:27:". Indexes 0, 1, 3 and 4 are the digits.
            time = dateTime.substring(index - 2, index + 4);
            
            // count down the idle timeout
            if (backlightTimeout != 0)
                backlightTimeout--;
            if (getKeyStates() != 0)
                backlightTimeout = timeout;

            // A width change, such as a rotation or a switch to full screen, redoes the clearing,
            // selection and layout.
            if (lastWidth != getWidth())
            {
                clearScreen();
                if (!selectResolution())
                {
                    showUnsupported();
                    return;
                }
                else
                    lastWidth = getWidth();
            }

            // scan each position of time
            for (count = 0; count < numPosition.length; count++)
            {
                if (count == 2)
                {
                    if (colon)
                    {
                        colon = false;
                        // The colon image and the blank image alternate each pass. Because drawing
                        // happens every fifth pass, the drawn slot switches between them about
                        // once a second.
                        number = numImage.length - 1;
                    }
                    else
                    {
                        colon = true;
                        number = numImage.length - 2;
                    }
                }
                else
                {
                    number = Integer.parseInt(time.substring(count, count + 1));
                }
                
                // refresh images every fifth frame
                if (newTime % 5 == 0)
                {
                    // In rotated mode the x and y coordinates swap.
                    g.drawImage(numImage[number], !rotated? numPosition[count]: marginY, !rotated? marginY: numPosition[count], Graphics.TOP | Graphics.LEFT);
                    // Reset inside the loop so the remaining positions also draw on this pass. The
                    // increment below then makes the next draw five passes later.
                    newTime = 0;
                }
            }
            
            this.flushGraphics();
            newTime++;
            
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    private Graphics g;

    private Thread t;
    
    private Image[] numImage;

    /**
     * Decremented once per pass down to zero.
     */
    private int backlightTimeout = 0;
    
    private int digitWidth;
    private int colonWidth;
    
    private String[] imageNames =
    {
        "zero",
        "one",
        "two",
        "three",
        "four",
        "five",
        "six",
        "seven",
        "eight",
        "nine",
        "colon",
        "blank",
    };
    
    private int[] numPosition;
    
    /**
     * Offset across the short axis that centres the images.
     */
    private int marginY;
    
    private String resolution;
    
    private boolean rotated = false;
    
    private int[][] mode = 
    {
        {240, 320},
        {320, 480},
        {360, 640},        
        {400, 800},        
        {480, 640},
    };
    
    private int scale = 1;
    
    private int timeout = 10;
    
    /**
     * Evaluated at construction, so the first pass compares against the width at that time.
     */
    private int lastWidth = getWidth();
}
