/*
 * Application entry point: on each start it shows the clock canvas full screen, creating it only
 * once, and making it current leads the platform to call showNotify, which starts its drawing
 * thread.
 */
package mypkg;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class NightWatchMan extends MIDlet implements CommandListener
{
    public void startApp()
    {
        // The same canvas is kept across pause and resume.
        if (canvas == null)
        {
            canvas = new ClockCanvas();
        }

        canvas.setFullScreenMode(true);
        switchDisplayable(null, canvas);
    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void commandAction(Command c, Displayable s)
    {
    }

    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    public void switchDisplayable(Alert alert, Displayable nextDisplayable)
    {
        Display display = getDisplay();
        // With an alert, the display shows it first and then moves on to nextDisplayable.
        if (alert == null)
        {
            display.setCurrent(nextDisplayable);
        }
        else
        {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    private ClockCanvas canvas;
}
