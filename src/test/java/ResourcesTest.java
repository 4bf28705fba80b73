/*
 * Loads every image the canvas uses and requires each to be wider than one pixel, because a
 * missing image comes back as a blank 1x1 one. It then requires a new MidiPlayer to have found its
 * music stream.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest
{
  @Test
  public void everyImageTheCanvasLoadsAndTheMusicAreFound() throws Exception
  {
    BlackjackCanvas canvas = new BlackjackCanvas(Emulator.start(null));
    canvas.cancelTimer();
    String[] names = {"box", "border", "backdrop", "casinobg", "mforma", "title", "cardstrip",
        "cardnum", "cardback", "flip", "num_strip", "chipstrip", "chip_selector", "buttons_select",
        "buttons_unselect", "buttons_grey", "money_bars", "insurance", "playagain", "close"};
    // A missing image falls back to a blank 1x1 one.
    for (int i = 0; i < names.length; i++)
      assertTrue(names[i], canvas.loadImage(names[i]).getWidth() > 1);
    assertNotNull(new MidiPlayer().midiStream);
  }
}
