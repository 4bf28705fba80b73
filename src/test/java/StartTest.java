/*
 * Checks how the MIDlet starts with and without a licence, how the licence and its count of plays
 * are kept in the record store, and the MIDlet's UTF-8 helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  /** The licence kept in record 1 of the licence store. */
  static String stored() throws Exception
  {
    // false opens the store without creating it, so a missing store throws instead of reading as
    // empty.
    RecordStore store = RecordStore.openRecordStore("BlackJack.license", false);
    String license = BlackJack.decodeUtf8(store.getRecord(1));
    store.closeRecordStore();
    return license;
  }

  @Test
  public void noLicenseShowsTheLicenseFormAndBuildsNoCanvas() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    Emulator.shown(midlet, "LicenseForm");
    assertNull(midlet.screen);
  }

  @Test
  public void licenseFormSurvivesAPauseAndItsExitEndsTheMidlet() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    Emulator.shown(midlet, "LicenseForm");
    // The form must still be current after the pause for EXIT to reach it.
    midlet.pauseApp();
    Emulator.command(midlet, "EXIT");
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void licenseIsStoredOnTheFirstStartAndAGameUsesOnePlay() throws Exception
  {
    BlackJack midlet = Emulator.start("xN010ab");
    assertEquals("xN010ab", stored());
    BlackjackCanvas canvas = RoundTest.betScreen(midlet);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.key(canvas, Canvas.FIRE);
    // The game just started drops the count in the stored licence from 010 to 009.
    assertEquals("xN009ab", stored());

    // A second instance started directly reads the stored licence and reports 9 plays left.
    BlackJack later = new BlackJack();
    later.startApp();
    later.screen.cancelTimer();
    assertEquals(9, later.getPlayCount());
  }

  @Test
  public void utf8RoundTripsOneTwoAndThreeByteCharacters()
  {
    String text = "a\u00e9\u20ac";
    byte[] bytes = BlackJack.encodeUtf8(text);
    // é encodes as C3 A9 and € as E2 82 AC.
    assertArrayEquals(new byte[] {'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC},
        bytes);
    assertEquals(text, BlackJack.decodeUtf8(bytes));
  }
}
