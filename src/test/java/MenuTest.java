/*
 * Drives the main menu, the in-game options and the rules, scores and deck screens by key presses,
 * then checks what is drawn and the fields behind it. The cursor of a canvas from Emulator.menu
 * starts on item 1, so each item is reached by counting DOWN presses from there. The statistics
 * test saves with run and reads the values back through a second canvas, which works because
 * Emulator.start gives the emulator an in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuTest
{
  /**
   * Raw key codes go straight to keyPressed and are not turned into game actions through
   * getKeyCode.
   */
  private static final int LEFT_SOFT_KEY = -6;

  private static final int RIGHT_SOFT_KEY = -7;

  @Test
  public void rightSoftKeyOpensTheOptionsOverTheTableOnly() throws Exception
  {
    BlackjackCanvas canvas = RoundTest.deal(Emulator.start(null), 10, 6, 10, 5);
    // Options open over the table only while the dealt hand waits for the player, state 60.
    assertEquals(60, Emulator.number(canvas, "state"));
    canvas.keyPressed(RIGHT_SOFT_KEY);
    assertTrue(Emulator.text(canvas).startsWith("Options\n1. Rules\n"));
    canvas.keyPressed(Canvas.KEY_NUM1);
    assertTrue(Emulator.text(canvas).startsWith("Rules\n"));
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).startsWith("Options\n"));
    canvas.keyPressed(Canvas.KEY_NUM2);
    // Option 2 returns to the main menu, where the same soft key leaves the options closed.
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n1. Purchase Game\n"));
    canvas.keyPressed(RIGHT_SOFT_KEY);
    assertFalse((Boolean) Emulator.get(canvas, "showingOptions"));
  }

  @Test
  public void cursorMovesWithinTheMenuAndTheLeftSoftKeySelectsAsFireDoes() throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(Emulator.start(null));
    Emulator.key(canvas, Canvas.UP);
    // UP on item 1 does not wrap, and seven DOWN presses stop on the last item, 6.
    assertEquals(1, Emulator.number(canvas, "cursor"));
    for (int i = 0; i < 7; i++)
      Emulator.key(canvas, Canvas.DOWN);
    assertEquals(6, Emulator.number(canvas, "cursor"));
    Emulator.key(canvas, Canvas.UP);
    Emulator.key(canvas, Canvas.UP);
    // Two UPs from 6 leave the cursor on 4, Scores, which the left soft key opens.
    canvas.keyPressed(LEFT_SOFT_KEY);
    assertTrue(Emulator.text(canvas).startsWith("Scores\n"));
  }

  @Test
  public void rulesAreWrappedScrollWithinTheirBoundsAndCloseToTheMenu() throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(Emulator.start(null));
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    String rules = (String) Emulator.get(canvas, "RULES");
    short[] lines = (short[]) Emulator.get(canvas, "lineOffsets");
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Each line runs from its offset to one character short of the next, which drops the
    // separator, and must fit in 172 - 18 = 154 pixels of the small system font.
    for (int i = 0; i < lines.length - 1; i++)
      assertTrue(font.stringWidth(rules.substring(lines[i], lines[i + 1] - 1)) <= 172 - 18);
    Emulator.key(canvas, Canvas.UP);
    assertEquals(1, Emulator.number(canvas, "menuFirst"));
    // One DOWN per line is enough to reach the bottom, where the first shown line stops at the
    // line count minus the visible rows.
    for (int i = 0; i < lines.length; i++)
      Emulator.key(canvas, Canvas.DOWN);
    assertEquals(lines.length - Emulator.number(canvas, "menuRows"), Emulator.number(canvas, "menuFirst"));
    String lastLine = rules.substring(lines[lines.length - 2], lines[lines.length - 1] - 1);
    assertTrue(Emulator.text(canvas).endsWith(lastLine + "\n"));
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n"));
    // Closing the rules leaves the cursor on their item, 3.
    assertEquals(3, Emulator.number(canvas, "cursor"));
  }

  @Test
  public void scoresShowTheTotalsAndCloseToTheMenu() throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(Emulator.start(null));
    // A negative total is shown as a loss, so -50 reads Total lost $50 and 30 later reads Total
    // won $30.
    Emulator.set(canvas, "totalWon", -50);
    for (int i = 0; i < 3; i++)
      Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    assertEquals("Scores\nTotal cash $5000\nTotal bet $0\nTotal lost $50\nBankrupt 0\n",
        Emulator.text(canvas));
    Emulator.set(canvas, "totalWon", 30);
    assertTrue(Emulator.text(canvas).contains("\nTotal won $30\n"));
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n"));
    assertEquals(4, Emulator.number(canvas, "cursor"));
  }

  @Test
  public void numberOfDecksCyclesFromOneToEight() throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(Emulator.start(null));
    for (int i = 0; i < 4; i++)
      Emulator.key(canvas, Canvas.DOWN);
    // The count starts at 1, so seven presses reach 8 and the eighth wraps back to 1.
    for (int i = 0; i < 7; i++)
      Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).contains("\n5. Number of Decks: 8\n"));
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).contains("\n5. Number of Decks: 1\n"));
  }

  @Test
  public void statisticsSurviveANewCanvasThroughTheRecordStore() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    BlackjackCanvas canvas = Emulator.menu(midlet);
    assertEquals(5000, Emulator.number(canvas, "cash"));
    Emulator.set(canvas, "cash", 123456);
    Emulator.set(canvas, "totalBet", 70000);
    Emulator.set(canvas, "totalWon", -200);
    // These fields are shorts, so reflection must be given Short values.
    Emulator.set(canvas, "bankruptCount", (short) 3);
    Emulator.set(canvas, "deckCount", (short) 4);
    // run writes the statistics to the record store, and the new canvas's constructor reads them
    // back.
    canvas.run();
    BlackjackCanvas later = new BlackjackCanvas(midlet);
    later.cancelTimer();
    String[] names = {"cash", "totalBet", "totalWon", "bankruptCount", "deckCount"};
    for (int i = 0; i < names.length; i++)
      assertEquals(names[i], Emulator.number(canvas, names[i]), Emulator.number(later, names[i]));
  }
}
