import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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

  static void paint(BlackjackCanvas canvas)
  {
    canvas.paint(Image.createImage(176, 220).getGraphics());
  }

  static Object get(Object owner, String name) throws Exception
  {
    Field field = BlackjackCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static int number(Object owner, String name) throws Exception
  {
    Object value = get(owner, name);
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
  }

  static void set(Object owner, String name, Object value) throws Exception
  {
    Field field = BlackjackCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }
}
