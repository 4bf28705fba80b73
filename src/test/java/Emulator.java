import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts BlackJack in MicroEmulator without a window (as ../shared/NOTES.md describes) and drives
 * its screens the way the phone does.
 */
class Emulator
{
  /** Starts the MIDlet with the project's JAD, plus a licence when one is given. */
  static BlackJack start(String license) throws Exception
  {
    File jad = File.createTempFile("BlackJack", ".jad");
    jad.deleteOnExit();
    String text = new String(Files.readAllBytes(Paths.get("BlackJack.jad")), "UTF-8");
    if (license != null)
      text += "Mserver-DRM-License: " + license + "\n";
    Files.write(jad.toPath(), text.getBytes("UTF-8"));
    // The new emulator destroys the MIDlet that the last test left running, which would save its
    // statistics into the new record stores: its canvas is dropped first.
    if (MIDletBridge.getCurrentMIDlet() instanceof BlackJack)
      ((BlackJack) MIDletBridge.getCurrentMIDlet()).screen = null;
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BlackJack",
        "--propertiesjad", jad.getPath()});
    return (BlackJack) MIDletBridge.getCurrentMIDlet();
  }

  /** Waits until the MIDlet shows a screen of the named class, and returns it. */
  static Displayable shown(BlackJack midlet, String className) throws InterruptedException
  {
    Displayable current = null;
    for (int i = 0; i < 100; i++)
    {
      current = Display.getDisplay(midlet).getCurrent();
      if (current != null && current.getClass().getSimpleName().equals(className))
        break;
      Thread.sleep(50);
    }
    assertEquals(className, current == null ? null : current.getClass().getSimpleName());
    return current;
  }

  /** Picks the command with this label on the MIDlet's current screen, as its soft key does. */
  static void command(BlackJack midlet, String label)
  {
    DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    Vector commands = access.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++)
    {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label))
        access.commandAction(c, access.getCurrent());
    }
  }

  /** A new canvas for the running MIDlet, joined to it, at the main menu: a key skips the splash. */
  static BlackjackCanvas menu(BlackJack midlet) throws Exception
  {
    BlackjackCanvas canvas = new BlackjackCanvas(midlet);
    canvas.cancelTimer();
    midlet.screen = canvas;
    set(canvas, "state", (short) 100);
    canvas.keyPressed(Canvas.KEY_NUM5);
    text(canvas);
    return canvas;
  }

  static void key(BlackjackCanvas canvas, int gameAction)
  {
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  /** One timer tick; the test is the timer, so the tick it schedules is cancelled. */
  static void tick(BlackjackCanvas canvas)
  {
    canvas.onTick();
    canvas.cancelTimer();
  }

  static void tickUntil(BlackjackCanvas canvas, String name, int value) throws Exception
  {
    for (int i = 0; i < 500 && number(canvas, name) != value; i++)
      tick(canvas);
    assertEquals(name, value, number(canvas, name));
  }

  /** Paints the canvas and returns the text it draws, a line each string. */
  static String text(BlackjackCanvas canvas)
  {
    final StringBuffer text = new StringBuffer();
    canvas.paint(new Graphics()
    {
      public void drawString(String s, int x, int y, int anchor) { text.append(s).append('\n'); }
      public void drawImage(Image image, int x, int y, int anchor) {}
      public void drawRect(int x, int y, int width, int height) {}
      public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {}
      public void fillRect(int x, int y, int width, int height) {}
      public void setClip(int x, int y, int width, int height) {}
      public void setColor(int rgb) {}
      public void setFont(Font font) {}
    });
    return text.toString();
  }

  /** A field of the object, or a static one of the class. */
  static Object get(Object owner, String name) throws Exception
  {
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static int number(Object owner, String name) throws Exception
  {
    return ((Number) get(owner, name)).intValue();
  }

  static void set(Object owner, String name, Object value) throws Exception
  {
    Field field = BlackjackCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }
}
