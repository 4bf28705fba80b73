import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
  private static final int LEFT_SOFT_KEY = -6;

  private static final int RIGHT_SOFT_KEY = -7;

  @Test
  public void rightSoftKeyOpensTheOptionsOverTheTableOnly() throws Exception
  {
    BlackjackCanvas canvas = RoundTest.deal(Emulator.start(null), 10, 6, 10, 5);
    assertEquals(60, Emulator.number(canvas, "state"));
    canvas.keyPressed(RIGHT_SOFT_KEY);
    assertTrue(Emulator.text(canvas).startsWith("Options\n1. Rules\n"));
    canvas.keyPressed(Canvas.KEY_NUM1);
    assertTrue(Emulator.text(canvas).startsWith("Rules\n"));
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).startsWith("Options\n"));
    canvas.keyPressed(Canvas.KEY_NUM2);
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n1. Purchase Game\n"));
    canvas.keyPressed(RIGHT_SOFT_KEY);
    assertFalse((Boolean) Emulator.get(canvas, "showingOptions"));
  }

  @Test
  public void leftSoftKeySelectsAMenuEntryAsFireDoes() throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(Emulator.start(null));
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.DOWN);
    canvas.keyPressed(LEFT_SOFT_KEY);
    assertTrue(Emulator.text(canvas).startsWith("Scores\n"));
  }
}
