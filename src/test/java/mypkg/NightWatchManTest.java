/*
 * Runs the NightWatchMan MIDlet in a headless MicroEmulator and checks its ClockCanvas by painting
 * it into an off-screen image and reading pixels. Each test calls start first, because shot, at
 * and current all go through the MIDlet that start leaves current. Digit images are recognised by
 * their placeholder grey, which digit turns back into a number. Helpers poll in 100 ms steps,
 * since the canvas changes on the emulator's threads rather than the test thread.
 */
package mypkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

// Starts NightWatchMan in the emulator, headless, and reads what its canvas shows.
public class NightWatchManTest
{
    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;

    // Starts the MIDlet on a w x h screen.
    private static MIDlet start(int w, int h) throws InterruptedException
    {
        // Launches a resizable w x h device running the MIDlet, then polls up to about three
        // seconds for the canvas to become current; if it never does, the later cast in shot
        // fails.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + w, "" + h, "mypkg.NightWatchMan"});
        // startApp runs on the emulator's own thread.
        for (int i = 0; i < 30 && !(current() instanceof ClockCanvas); i++)
            Thread.sleep(100);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static Displayable current()
    {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // What the canvas shows, as w x h RGB values.
    private static int[] shot()
    {
        ClockCanvas c = (ClockCanvas) current();
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        // Painting into an image rather than reading the real screen means no display window is
        // needed.
        c.paint(img.getGraphics());
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        // Masking off the alpha byte lets pixels be compared directly with BLACK and WHITE.
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    private static int at(int[] rgb, int x, int y)
    {
        // Row-major index using the current width, so rgb must come from a shot taken at the same
        // screen size.
        return rgb[y * current().getWidth() + x];
    }

    // The digit whose placeholder has this grey, or -1.
    private static int digit(int colour)
    {
        int v = colour & 0xFF;
        // For example 0x707070 gives v 0x70, which passes every check, so the digit is (0x70 -
        // 0x40) / 0x10 = 3; 0x707071 or 0xE0E0E0 gives -1.
        boolean grey = colour == v * 0x010101 && v >= 0x40 && v <= 0xD0 && v % 0x10 == 0;
        return grey ? (v - 0x40) / 0x10 : -1;
    }

    private static String now()
    {
        Calendar c = Calendar.getInstance();
        // Gives hour and minute as four digits, such as "0905", which matches the four shown
        // digits joined together.
        return String.format("%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    // Waits up to three seconds until the pixel at x, y is the digit image of some digit.
    private static int[] waitForDigitAt(int x, int y) throws InterruptedException
    {
        for (int i = 0; i < 30; i++)
        {
            int[] rgb = shot();
            if (digit(at(rgb, x, y)) >= 0)
                return rgb;
            Thread.sleep(100);
        }
        throw new AssertionError("no digit drawn at " + x + "," + y);
    }

    // Within about two seconds the box at x, y shows both the colon (white) and the blank (black).
    private static void assertColonBlinks(int x, int y) throws InterruptedException
    {
        // Records one letter per sample, with "?" for any other colour, so a failure message shows
        // the whole sequence.
        String seen = "";
        for (int i = 0; i < 20; i++)
        {
            int colour = at(shot(), x, y);
            seen += colour == WHITE ? "W" : colour == BLACK ? "B" : "?";
            Thread.sleep(100);
        }
        assertTrue(seen, seen.contains("W") && seen.contains("B"));
    }

    @Test
    public void startsTheClockCanvasFullScreen() throws InterruptedException
    {
        start(176, 220);
        assertTrue(current() instanceof ClockCanvas);
        assertEquals(220, current().getHeight());
    }

    @Test
    public void unsupportedScreenSaysSoOnBlack() throws InterruptedException
    {
        start(176, 220);
        assertUnsupported();
    }

    private static void assertUnsupported() throws InterruptedException
    {
        // Gives the MIDlet a second to draw before a single shot is judged.
        Thread.sleep(1000);
        int[] rgb = shot();
        int w = current().getWidth();
        int lit = 0, black = 0, grey = 0;
        for (int i = 0; i < rgb.length; i++)
        {
            // The text's smoothed edges have a few greys too; the smallest digit image has 3200.
            if (digit(rgb[i]) >= 0)
                grey++;
            // Only non-black pixels in the left half count as lit.
            if (rgb[i] == BLACK)
                black++;
            else if (i % w < w / 2)
                lit++;
        }
        assertTrue("digit greys " + grey, grey < 500);
        assertTrue("lit " + lit, lit > 50);
        // More than three quarters of the screen must be black.
        assertTrue("black " + black, black > rgb.length * 3 / 4);
    }

    @Test
    public void showsTheTimeWithABlinkingColon() throws InterruptedException
    {
        start(320, 240);
        String before = now();
        int[] rgb = waitForDigitAt(70, 80);
        String shown = "";
        // Left edges of the four digits; each is sampled 20 pixels in, on row 120.
        int[] xs = {70, 110, 170, 210};
        for (int i = 0; i < 4; i++)
            shown += digit(at(rgb, xs[i] + 20, 120));
        // Accepting the time read either before or after the shot covers a minute change during
        // the wait.
        assertTrue(shown, shown.equals(before) || shown.equals(now()));
        assertColonBlinks(160, 120);
    }

    @Test
    public void turnsTheImagesWhenTheScreenTurnsToPortrait() throws InterruptedException
    {
        MIDlet midlet = start(320, 240);
        waitForDigitAt(70, 80);
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
        int[] rgb = waitForDigitAt(80, 70);
        // Each digit is 80 wide and 40 tall, stacked down from y 70 at x 80.
        assertTrue(digit(at(rgb, 159, 109)) >= 0);
        // These pixels lie just left of, right of and above the digit stack, so they must stay
        // black.
        assertEquals(BLACK, at(rgb, 79, 90));
        assertEquals(BLACK, at(rgb, 160, 90));
        assertEquals(BLACK, at(rgb, 120, 69));
        assertTrue(digit(at(rgb, 120, 230)) >= 0);
    }

    @Test
    public void keepsRunningAfterPauseAndResume() throws Exception
    {
        MIDlet midlet = start(320, 240);
        waitForDigitAt(70, 80);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        waitForDigitAt(70, 80);
        assertColonBlinks(160, 120);
    }

    // Digit width and height of the set picked for a w x h screen: the clock spans 4.5 digits.
    private static int[] digitSize(int w, int h) throws InterruptedException
    {
        start(w, h);
        // Waits for a digit 40 pixels left of the centre before measuring.
        int[] rgb = waitForDigitAt(w / 2 - 40, h / 2);
        int left = 0, right = w - 1, top = h / 2;
        // Scans the middle row inward from both sides to the first non-black pixel, then scans up
        // and down from the leftmost lit pixel.
        while (at(rgb, left, h / 2) == BLACK)
            left++;
        while (at(rgb, right, h / 2) == BLACK)
            right--;
        while (top > 0 && at(rgb, left, top - 1) != BLACK)
            top--;
        int bottom = h / 2;
        while (bottom < h - 1 && at(rgb, left, bottom + 1) != BLACK)
            bottom++;
        // Four and a half digits span the clock, so a 180-pixel span gives 180 * 2 / 9 = 40.
        return new int[] {(right - left + 1) * 2 / 9, bottom - top + 1};
    }

    @Test
    public void picksTheSetFromTheModeTable() throws InterruptedException
    {
        assertEquals(40, digitSize(400, 300)[0]);
        assertEquals(60, digitSize(640, 320)[0]);
        int[] last = digitSize(640, 480);
        assertEquals(80, last[0]);
        assertEquals(160, last[1]);
        // An 800 x 600 screen has no matching set, so it must show the unsupported message.
        start(800, 600);
        assertUnsupported();
    }
}
