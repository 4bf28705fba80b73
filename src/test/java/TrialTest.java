/*
 * Covers the trial offer that a licence with free plays brings: its TRIAL and BUY commands, the
 * splash that follows, the music, pausing, and a licence with no plays left. trial picks TRIAL and
 * returns the canvas it shows, with its timer stopped so that the test drives every tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class TrialTest
{
  /** Picks TRIAL on the trial offer and returns the new canvas it shows. */
  private static BlackjackCanvas trial(BlackJack midlet) throws Exception
  {
    Emulator.shown(midlet, "TrialForm");
    Emulator.command(midlet, "TRIAL");
    midlet.screen.cancelTimer();
    return midlet.screen;
  }

  @Test
  public void trialShowsANewCanvasWhoseSplashTicksLeadToTheMenu() throws Exception
  {
    BlackJack midlet = Emulator.start("xN010");
    // The canvas built at start sits behind the offer, and TRIAL replaces it with a new one.
    BlackjackCanvas offer = midlet.screen;
    BlackjackCanvas canvas = trial(midlet);
    assertNotSame(offer, canvas);
    assertSame(canvas, Emulator.shown(midlet, "BlackjackCanvas"));
    // In splash state 100 the first tick draws the trial text and the second the menu.
    assertEquals(100, Emulator.number(canvas, "state"));
    Emulator.tick(canvas);
    assertTrue(Emulator.text(canvas).endsWith("Trial Version\nFree plays: 10\n"));
    Emulator.tick(canvas);
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n1. Purchase Game\n"));
  }

  @Test
  public void aKeySkipsTheSplash() throws Exception
  {
    BlackjackCanvas canvas = trial(Emulator.start("xN010"));
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n"));
  }

  @Test
  public void buyShowsThePurchaseInstructions() throws Exception
  {
    BlackJack midlet = Emulator.start("xN010");
    Emulator.shown(midlet, "TrialForm");
    Emulator.command(midlet, "BUY");
    Emulator.shown(midlet, "InstructionsForm");
    assertTrue(midlet.screen.buyPending);
  }

  @Test
  public void withNoPlaysLeftTheMenuShowsTheExpiredTrialAndNoPlayIsTaken() throws Exception
  {
    BlackJack midlet = Emulator.start("xN000");
    Emulator.shown(midlet, "TrialExpiredForm");
    midlet.consumePlay();
    // With no plays left, consumePlay leaves the stored licence as it was.
    assertEquals("xN000", StartTest.stored());
  }

  @Test
  public void startPlaysTheMusicAndTrialStopsIt() throws Exception
  {
    BlackJack midlet = Emulator.start("xN010");
    ((Thread) Emulator.get(midlet.screen, "musicPlayer")).join(5000);
    Player player = (Player) Emulator.get(MidiPlayer.class, "player");
    assertEquals(Player.STARTED, player.getState());
    assertEquals(1, Emulator.number(player, "iLoopCount")); // the music is not set to loop
    trial(midlet);
    assertNotEquals(Player.STARTED, player.getState());
  }

  @Test
  public void pauseHoldsTheStateOnTicksAndStartAppResumes() throws Exception
  {
    BlackJack midlet = Emulator.start("xN010");
    BlackjackCanvas canvas = trial(midlet);
    midlet.pauseApp();
    // While paused a tick leaves state 100, and after startApp the next tick moves it on to 110.
    Emulator.tick(canvas);
    assertEquals(100, Emulator.number(canvas, "state"));
    midlet.startApp();
    assertFalse(canvas.paused);
    Emulator.tick(canvas);
    assertEquals(110, Emulator.number(canvas, "state"));
  }
}
