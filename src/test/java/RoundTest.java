/*
 * Plays rounds on a stacked deck and checks the money, cards and state each step leaves. betScreen
 * reaches the bet screen, deal stacks the deck and stakes $10, and play finishes the hand, with
 * the test ticking the canvas itself instead of its timer. Each deal builds a new canvas, so every
 * round starts again from $5000 cash and zero totals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RoundTest
{
  /** A new canvas at the bet screen, through "2. Play Game" on the main menu. */
  static BlackjackCanvas betScreen(BlackJack midlet) throws Exception
  {
    BlackjackCanvas canvas = Emulator.menu(midlet);
    // Item 2 on the menu, Play Game.
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    return canvas;
  }

  /**
   * A new canvas with a round dealt for a $10 stake. The ranks (1 an ace, 11 to 13 the faces)
   * are dealt in order: dealer, dealer, player, player, then the draws.
   */
  static BlackjackCanvas deal(BlackJack midlet, int... ranks) throws Exception
  {
    BlackjackCanvas canvas = betScreen(midlet);
    short[] deck = new short[52];
    for (int i = 0; i < ranks.length; i++)
      deck[i] = (short) (ranks[i] - 1);
    Emulator.set(canvas, "deck", deck);
    // From the first chip, RIGHT and FIRE add the $10 chip, and from there DOWN reaches Deal.
    Emulator.key(canvas, Canvas.RIGHT);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    for (int i = 0; i < 35; i++) // the deal animation
      Emulator.tick(canvas);
    return canvas;
  }

  /** Hits the given number of times, stands unless the hand is over, and plays to the end. */
  private static BlackjackCanvas play(BlackjackCanvas canvas, int hits) throws Exception
  {
    for (int i = 0; i < hits; i++)
    {
      Emulator.key(canvas, Canvas.FIRE);
      for (int tick = 0; tick < 10; tick++) // the card flies in and turns
        Emulator.tick(canvas);
    }
    // State 60 means the hand still waits for a move, so RIGHT then FIRE stands; a bust or a
    // Blackjack has already left it.
    if (Emulator.number(canvas, "state") == 60)
    {
      Emulator.key(canvas, Canvas.RIGHT);
      Emulator.key(canvas, Canvas.FIRE);
    }
    Emulator.tickUntil(canvas, "state", 140);
    return canvas;
  }

  private static void assertMoney(BlackjackCanvas canvas, int cash, int totalBet, int totalWon)
      throws Exception
  {
    assertEquals(cash, Emulator.number(canvas, "cash"));
    assertEquals(totalBet, Emulator.number(canvas, "totalBet"));
    assertEquals(totalWon, Emulator.number(canvas, "totalWon"));
  }

  @Test
  public void chipsAddUpToTwoHundredFiftyClearEmptiesAndDealStarts() throws Exception
  {
    BlackjackCanvas canvas = betScreen(Emulator.start(null));
    Emulator.key(canvas, Canvas.FIRE);
    // The first chip is already in, and four more bring the five chips to $190.
    for (int chip = 1; chip < 5; chip++)
    {
      Emulator.key(canvas, Canvas.RIGHT);
      Emulator.key(canvas, Canvas.FIRE);
    }
    assertEquals(190, Emulator.number(canvas, "bet"));
    Emulator.key(canvas, Canvas.FIRE); // a second $100 chip would pass 250
    assertEquals(190, Emulator.number(canvas, "bet"));
    Emulator.key(canvas, Canvas.DOWN); // Clear
    Emulator.key(canvas, Canvas.FIRE);
    assertEquals(0, Emulator.number(canvas, "bet"));
    Emulator.key(canvas, Canvas.FIRE); // $100
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.LEFT); // Deal
    Emulator.key(canvas, Canvas.FIRE);
    // The $100 leaves cash at once, giving $4900 and totalBet 100.
    assertEquals(40, Emulator.number(canvas, "state"));
    assertMoney(canvas, 4900, 100, 0);
  }

  /**
   * In the first case the player's 10 and 5 draw a 4 to 19 and the dealer's 10 and 6 draw a 2 to
   * 18, which wins $10; the Blackjack pays $15 on $10.
   */
  @Test
  public void settlementPaysWinsAndBlackjacksReturnsPushesAndKeepsLosses() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    // hit to 19 against a dealer who draws from 16 to 18
    assertMoney(play(deal(midlet, 10, 6, 10, 5, 4, 2), 1), 5010, 10, 10);
    // a Blackjack pays 3:2
    assertMoney(play(deal(midlet, 9, 7, 1, 13, 2), 0), 5015, 10, 15);
    // Blackjack against Blackjack pushes
    assertMoney(play(deal(midlet, 1, 13, 1, 12), 0), 5000, 10, 0);
    // 18 against 18 pushes, so cash stays $5000 and totalWon stays 0.
    assertMoney(play(deal(midlet, 10, 8, 10, 8), 0), 5000, 10, 0);
    // 17 against 19 loses the $10, and totalWon stays 0 rather than going negative.
    assertMoney(play(deal(midlet, 10, 9, 10, 7), 0), 4990, 10, 0);
    // bust
    assertMoney(play(deal(midlet, 10, 6, 10, 6, 10), 1), 4990, 10, 0);
  }

  @Test
  public void playAgainKeepsTheStakeNoGoesToTheMenuAndTheShoeIsReshuffled() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    // Dealer 18 against 19 draws nothing, so four cards have been used.
    BlackjackCanvas canvas = play(deal(midlet, 10, 8, 10, 9), 0);
    assertEquals(4, Emulator.number(canvas, "deckIndex"));
    Emulator.key(canvas, Canvas.FIRE);
    // Playing again waits in state 35 with the last $10 stake kept.
    assertEquals(35, Emulator.number(canvas, "state"));
    assertEquals(10, Emulator.number(canvas, "bet"));

    canvas = deal(midlet, 10, 8, 10, 9);
    // Moved near the end of the 52 cards, the shoe is reshuffled when the round ends and starts
    // again at 0.
    Emulator.set(canvas, "deckIndex", 42);
    play(canvas, 0);
    assertEquals(0, Emulator.number(canvas, "deckIndex"));
    assertTrue(Emulator.text(canvas).contains("Decks shuffled"));
    // RIGHT then FIRE picks No.
    Emulator.key(canvas, Canvas.RIGHT);
    Emulator.key(canvas, Canvas.FIRE);
    assertTrue(Emulator.text(canvas).startsWith("BlackJack\n"));
  }

  @Test
  public void doubleDownDoublesTheStakeForOneCard() throws Exception
  {
    BlackjackCanvas canvas = deal(Emulator.start(null), 10, 7, 5, 6, 10, 10);
    // Player 5 and 6 make 11; doubling draws a single 10 to 21 against the dealer's 17, so $20 is
    // bet and won.
    Emulator.key(canvas, Canvas.DOWN);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.tickUntil(canvas, "state", 140);
    assertEquals(3, ((java.util.Vector) Emulator.get(canvas, "playerCards")).size());
    assertMoney(canvas, 5020, 20, 20);
    Emulator.key(canvas, Canvas.FIRE);
    // Playing again returns to the $10 stake, not the doubled one.
    assertEquals(10, Emulator.number(canvas, "bet"));
  }

  @Test
  public void splitHandsAreScoredAndSettledEachOnItsOwn() throws Exception
  {
    // 8,8 split: the first hand draws an ace (soft 19), the second a 2 (10); the dealer has 18
    BlackjackCanvas canvas = deal(Emulator.start(null), 10, 8, 8, 8, 1, 2);
    Emulator.key(canvas, Canvas.LEFT);
    Emulator.key(canvas, Canvas.FIRE);
    // The split cards must finish moving before the next key is taken.
    Emulator.tickUntil(canvas, "animStep", 0);
    Emulator.key(canvas, Canvas.RIGHT); // stand on the first hand
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.tickUntil(canvas, "animStep", 0);
    // The second hand stands on 10 and loses to 18, while the first hand's 19 wins, giving one $10
    // win and one loss.
    play(canvas, 0);
    assertMoney(canvas, 5000, 20, 10);
  }

  @Test
  public void splitAcesGetOneCardEach() throws Exception
  {
    BlackjackCanvas canvas = deal(Emulator.start(null), 10, 8, 1, 1, 13, 5, 10);
    Emulator.key(canvas, Canvas.LEFT);
    Emulator.key(canvas, Canvas.FIRE);
    // The aces draw the king for 21 and the 5 for 16, and the round ends with no move; 21 pays
    // $10, not 3:2.
    Emulator.tickUntil(canvas, "state", 140);
    assertEquals(2, ((java.util.Vector) Emulator.get(canvas, "playerCards")).size());
    assertEquals(2, ((java.util.Vector) Emulator.get(canvas, "splitCards")).size());
    assertMoney(canvas, 5000, 20, 10);
  }

  @Test
  public void splitButtonIsEnabledForTwoCardsOfEqualValue() throws Exception
  {
    BlackjackCanvas canvas = deal(Emulator.start(null), 10, 8, 13, 12);
    Image screen = Image.createImage(176, 220);
    canvas.paint(screen.getGraphics());
    int[] drawn = new int[1];
    int[] enabled = new int[1];
    // The pixel at (64, 208) must match the first pixel of the unselected button art, which the
    // Split button uses when enabled.
    screen.getRGB(drawn, 0, 1, 64, 208, 1, 1);
    canvas.loadImage("buttons_unselect").getRGB(enabled, 0, 1, 0, 0, 1, 1);
    assertEquals(enabled[0], drawn[0]);
  }

  @Test
  public void insuranceTakenWithATenInTheHoleBreaksEvenTakenWithoutCostsTheSideBet()
      throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    // Dealer ace over a king stops the deal in state 50 for the insurance offer, and FIRE takes
    // it.
    BlackjackCanvas canvas = deal(midlet, 1, 13, 10, 7);
    assertEquals(50, Emulator.number(canvas, "state"));
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.tickUntil(canvas, "state", 140);
    // The $5 side bet pays 2:1 while the $10 stake loses to the dealer's Blackjack, so cash is
    // back to $5000 out of $15 bet.
    assertMoney(canvas, 5000, 15, 10);

    canvas = deal(midlet, 1, 7, 10, 7);
    Emulator.key(canvas, Canvas.FIRE);
    assertEquals(60, Emulator.number(canvas, "state"));
    // With no ten in the hole the $5 is lost at once and play goes on.
    assertMoney(canvas, 4985, 15, 0);

    canvas = deal(midlet, 1, 7, 10, 7);
    Emulator.key(canvas, Canvas.RIGHT); // declined
    Emulator.key(canvas, Canvas.FIRE);
    assertEquals(60, Emulator.number(canvas, "state"));
    assertMoney(canvas, 4990, 10, 0);
  }

  @Test
  public void bankruptcyLendsFiveThousandOnceEachTime() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    BlackjackCanvas canvas = betScreen(midlet);
    Emulator.set(canvas, "cash", 20);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.key(canvas, Canvas.RIGHT);
    Emulator.key(canvas, Canvas.FIRE);
    Emulator.key(canvas, Canvas.RIGHT);
    Emulator.key(canvas, Canvas.FIRE); // $40 against $20 cash
    assertTrue(Emulator.text(canvas).startsWith("You are bankrupt\n"));
    // Going bankrupt adds $5000 to the $20 left and counts one bankruptcy.
    assertEquals(5020, Emulator.number(canvas, "cash"));
    assertEquals(1, Emulator.number(canvas, "bankruptCount"));
    Emulator.key(canvas, Canvas.FIRE);
    assertFalse((Boolean) Emulator.get(canvas, "bankrupt"));

    canvas = deal(midlet, 10, 9, 10, 7);
    Emulator.set(canvas, "cash", 0);
    // Cash set to 0 after the stake is taken, the loss to 19 leaves nothing, and FIRE on the
    // result lends $5000 once.
    play(canvas, 0);
    Emulator.key(canvas, Canvas.FIRE);
    assertEquals(5000, Emulator.number(canvas, "cash"));
    assertEquals(1, Emulator.number(canvas, "bankruptCount"));
  }
}
