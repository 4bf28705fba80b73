/*
 * Checks the two menu items that end the MIDlet, Purchase Game and Exit Game, and that both save
 * the statistics first. A static listener gathers every message the emulator reports, so a test
 * can look for the notice of the URL that the MIDlet hands to the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class PurchaseTest
{
  /** What the emulator reports, among it the URLs that the MIDlet asks the phone to open. */
  private static final Vector messages = new Vector();

  /**
   * Registered once per class load, so messages pile up across tests until one empties them.
   */
  static
  {
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable throwable)
      {
        messages.addElement(text);
      }
    });
  }

  private static final String REQUEST =
      "MIDlet requests that the device handle the following URL: http://localhost";

  /** The cash that a new canvas of the MIDlet loads from the statistics. */
  private static int savedCash(BlackJack midlet) throws Exception
  {
    // Constructing a canvas loads the saved statistics, and its timer is cancelled so that it
    // never ticks during the test.
    BlackjackCanvas canvas = new BlackjackCanvas(midlet);
    canvas.cancelTimer();
    return Emulator.number(canvas, "cash");
  }

  @Test
  public void goSavesTheStatisticsRequestsTheServerAndEnds() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    BlackjackCanvas canvas = Emulator.menu(midlet);
    Emulator.set(canvas, "cash", 1234);
    // FIRE on item 1, Purchase Game.
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(canvas.buyPending);
    Emulator.shown(midlet, "InstructionsForm");
    Emulator.command(midlet, "GO");
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    assertEquals(1234, savedCash(midlet));
    // The request can be reported after the MIDlet has ended, so it is polled for up to 40 × 50 ms
    // = 2 seconds.
    for (int i = 0; i < 40 && !messages.contains(REQUEST); i++)
      Thread.sleep(50);
    assertTrue(messages.contains(REQUEST));
  }

  @Test
  public void exitOnTheInstructionsEndsWithoutAPurchase() throws Exception
  {
    // Emptied first, so that a request left by an earlier test cannot count here.
    messages.removeAllElements();
    BlackJack midlet = Emulator.start(null);
    BlackjackCanvas canvas = Emulator.menu(midlet);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.shown(midlet, "InstructionsForm");
    Emulator.command(midlet, "EXIT");
    assertFalse(canvas.buyPending);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    // Gives a late request time to appear before its absence is checked.
    Thread.sleep(300);
    assertFalse(messages.contains(REQUEST));
  }

  @Test
  public void exitGameSavesTheStatisticsAndEnds() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    BlackjackCanvas canvas = Emulator.menu(midlet);
    Emulator.set(canvas, "cash", 1234);
    // Five DOWN presses move from item 1 to item 6, Exit Game.
    for (int i = 0; i < 5; i++)
      Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    assertEquals(1234, savedCash(midlet));
  }
}
