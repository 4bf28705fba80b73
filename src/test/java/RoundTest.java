import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest
{
  /**
   * A new canvas with a round dealt for a $10 stake. The ranks (1 an ace, 11 to 13 the faces)
   * are dealt in order: dealer, dealer, player, player, then the draws.
   */
  static BlackjackCanvas deal(BlackJack midlet, int... ranks) throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(midlet);
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    short[] deck = new short[52];
    for (int i = 0; i < ranks.length; i++)
      deck[i] = (short) (ranks[i] - 1);
    Emulator.set(canvas, "deck", deck);
    Emulator.key(canvas, Canvas.RIGHT);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.tick(canvas);
    Emulator.tickUntil(canvas, "animStep", 0);
    return canvas;
  }
}
