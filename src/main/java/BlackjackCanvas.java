/*
 * Runs a single-player blackjack game on a MIDP full-screen canvas, with one state machine in the
 * state field shared by drawing, input and timed steps. keyPressed changes state on player input.
 * onTick advances animations and automatic steps, and re-arms itself through scheduleTick when
 * another step follows. paint draws whatever the current state and the rules, options and bankrupt
 * overlay flags call for. Cards come from a shuffled multi-deck array read through deckIndex,
 * while cash, bet and the scores are shared by all three paths. Cash and lifetime totals persist
 * in a record store through loadStats and saveStats, and three inner forms handle the trial and
 * purchase screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class BlackjackCanvas
  extends FullCanvas
  implements CommandListener, Runnable
{
  private int screenWidth; // frequently called method getWidth() was moved to a faster field

  /**
   * May be replaced by the constructor for one screen size, so layout code uses this field rather
   * than getHeight.
   */
  private int screenHeight; // frequently called method getHeight() was moved to a faster field

  private int lineHeight; // small font line height

  private int titleLineHeight; // title font line height

  private Font smallFont; // small plain font

  private Font titleFont; // large bold title font

  /**
   * Owning midlet, used to exit and as the owner passed to Display.getDisplay when forms replace
   * this canvas.
   */
  private BlackJack gameMidlet;

  /**
   * Only one tick is ever pending: scheduleTick cancels this timer and task before creating new
   * ones.
   */
  private Timer timer = null;

  private RefreshTask refreshTask = null;

  /**
   * Top edge of the dealer's card row; static, and reset by each constructor to 5 on screens under
   * 120 pixels tall or 35 otherwise.
   */
  private static int dealerCardY = 35;

  /**
   * Top edge of the player's card row, set alongside dealerCardY and kept 41 pixels below it.
   */
  private static int playerCardY = 76;

  // the following are the preloaded images
  private Image backdropImage;

  private Image borderImage;

  private Image cardBackImage;

  private Image cardStripImage;

  private Image chipSelectorImage;

  private Image cardNumImage;

  private Image chipStripImage;

  private Image flipImage;

  private Image moneyBarsImage;

  private Image tableImage;

  private Image numStripImage;

  private Image playAgainImage;

  private Image buttonGreyImage;

  private Image buttonSelectImage;

  private Image buttonUnselectImage;

  private Image closeImage;

  private Image casinoImage;

  private Image titleImage;

  private Image logoImage;

  private Image insuranceImage;

  /**
   * The bordered table image is 4 pixels smaller than the screen in each direction, so this
   * 2-pixel offset centres it.
   */
  private int tableX;

  private int tableY;

  private Image scrollUpImage;

  private Image scrollUpDisabledImage;

  private Image scrollDownImage;

  private Image scrollDownDisabledImage;

  /**
   * 1-based index of the menu item or rules line shown in the top visible row; drawing subtracts 1
   * to index menuItems or lineOffsets.
   */
  private short menuFirst;

  /**
   * Rows visible at once, set by setMenu to what fits in the table and never more than menuCount.
   */
  private short menuRows;

  /**
   * Y offset of the first menu row inside the table image.
   */
  private short menuTopY;

  /**
   * Number of menu items, or of wrapped rules lines while the rules are shown.
   */
  private short menuCount;

  /**
   * Selection whose meaning depends on the screen: 1-based menu item on menus (0 for none), chips
   * 0-4 then Deal 5 and Clear 6 on the bet screen, Hit 0, Stand 1, Double 2, Split 3 during play,
   * and Yes 0 or No 1 on the insurance and play-again prompts.
   */
  private short cursor = 1;

  private String[] menuItems;

  /**
   * Player's money: the stake leaves it when a round starts, and stake plus winnings come back at
   * settlement.
   */
  private int cash = 5000;

  /**
   * Stake for the hand being played; doubling and switching between split hands change it, and the
   * play-again handler halves it back after a double.
   */
  private int bet = 0;

  /**
   * Best total of the current hand, with one ace counted as 11 while playerSoft is true.
   */
  private int playerScore = 0;

  /**
   * Total drawn on screen; it is only updated from playerScore once the animation of a newly dealt
   * card has finished.
   */
  private int playerScoreShown = 0;

  private boolean playerSoft = false;

  /**
   * Total of the dealer cards already face up, recomputed by paint during the reveal and reused by
   * the payout screen.
   */
  private int dealerShownScore = 0;

  private boolean dealerSoft = false;

  /**
   * Dealer's full total including the hole card, final once playDealer has drawn his hand.
   */
  private int dealerScore = 0;

  /**
   * Lifetime sum of stakes, saved with cash.
   */
  private int totalBet = 0;

  /**
   * Lifetime winnings, saved with cash; the score screen shows a negative value as a loss.
   */
  private int totalWon = 0;

  /**
   * Number of 5000 loans given when cash ran out.
   */
  private short bankruptCount = 0;

  private Vector dealerCards = null;

  private Vector playerCards = null;

  /**
   * The other hand after a split, or null when the round has not been split; swapHands exchanges
   * it with playerCards.
   */
  private Vector splitCards = null;

  /**
   * True while the hand in splitCards still has to be played or settled; swapHands clears it and
   * playDealer sets it again before the dealer draws.
   */
  private boolean split = false;

  /**
   * Whether the current hand's stake was doubled; splitDoubled holds the same flag for the hand in
   * splitCards.
   */
  private boolean doubled = false;

  private boolean splitDoubled = false;

  /**
   * Overlay flag: while set, paint shows the loan notice and keys only dismiss it.
   */
  private boolean bankrupt = false;

  /**
   * Options overlay flag; paint and keyPressed test it before state, so the game underneath is
   * kept and returned to when it closes.
   */
  private boolean showingOptions = false;

  /**
   * Rules overlay flag, tested before showingOptions so rules opened from the options stay on top
   * of them.
   */
  private boolean showingRules = false;

  /**
   * Set when an insurance bet has won, which makes the hand settle as a push and show an insurance
   * message.
   */
  private boolean insurance = false;

  /**
   * Screen and game phase: 0 or 5 main menu, 20 scores, 35 betting, 40 deal animation, 50
   * insurance offer, 60 player's turn, 70 dealer reveal, 80 chip payout animation, 90 pause
   * between split hands, 99 trial offer, 100 and 110 splash screens, 140 play-again prompt.
   */
  private short state;

  private Random random = new Random();

  private boolean dealEnabled = true;

  /**
   * Animation counter with a per-state meaning: it counts up in the deal, reveal and payout
   * states, and down while a hit card is dealt in state 60.
   */
  private int animStep = 0;

  /**
   * Result from computePayout: positive winnings, 0 for a push or an insurance payout, -1 for a
   * loss; only the sign of a loss matters because the stake was already taken.
   */
  private int payout = 0;

  /**
   * Decks in the shoe, 1 to 8, saved in the stats record.
   */
  private short deckCount = 1;

  /**
   * Card codes 0-51, one entry per card of every deck, in shuffled order.
   */
  private short[] deck;

  /**
   * Next card to deal; shuffleDeck resets it to 0, which the play-again screen uses to announce a
   * fresh shuffle.
   */
  private int deckIndex;

  private boolean settled = false;

  private MidiPlayer musicPlayer = null;

  /**
   * While true, onTick keeps rescheduling itself every 100 ms without advancing anything.
   */
  public boolean paused = false;

  /**
   * Frames a dealt card spends sliding in before it flips; 3 on the smallest screen.
   */
  private int fanSize = 7;

  /**
   * Length of the four-card deal animation: five phases of fanSize steps each, 35 ticks by
   * default.
   */
  private int animLength = fanSize * 5;

  /**
   * Value of each chip for bet-screen cursor positions 0 to 4, in the same left-to-right order as
   * the chip strip image.
   */
  private static final short[] chipValues =
  {
    5, 10, 25, 50, 100
  };

  // rules text, paragraphs separated by '~'
  private static final String RULES =
      "Bet that you will get closer to 21 points than the dealer, without exceeding 21 and going bust. You choose a bet between $5 and $250. You and the dealer will then each be dealt two cards. One of the dealer's cards remains hidden. You can draw more cards, double your bet, or stick with the cards you have. A Jack, Queen, or King counts as 10, and an Ace can count as either 11 or 1.~"
      + "Once your hand is finished, the dealer will complete his. He must keep drawing cards until he reaches 17 or more. If the dealer busts then you win, provided that you haven't busted yet. If you both have the same score the game is a draw, known as a 'Push', and your stake is returned.~"
      + "A Blackjack - a score of 21 on your initial two cards - beats three or more cards with a total of 21.~"
      + "Blackjack pays 3 to 2.~"
      + "Any other winning hand pays 1 to 1.~"
      + "Options:~"
      + "Hit - draw a card. You can draw as many as you like until your score reaches 21.~"
      + "Stand - stick with the cards you have.~"
      + "Double Down - Your bet is doubled and the dealer deals you one card. You cannot draw any more cards. You can only do this after the initial deal, or after you have split a pair.~"
      + "Split - If you are dealt two cards of the same denomination, you may split them into two hands and play each separately. An additional bet equal to the original stake is placed on the second hand. The first hand is played out before the second is started. When a pair of Aces is split, only one new card will be dealt per hand. If this card has a value of 10, the hand will count as a 21 but not as a Blackjack - so a dealer's Blackjack will beat it.~"
      + "Insurance - If the dealer shows an Ace, you have the option of making an 'Insurance Bet'. This bet is half your original bet. If you take insurance, the dealer will check his cards immediately. If the dealer's hidden card has a value of 10, you win the insurance bet at odds of 2-1. You lose your original bet, but this has been covered by the payout on the insurance bet, so you break even! The hand ends immediately. If the dealer's down card has a value of less than 10 then you lose the insurance bet, but continue normally with the hand.~"
      + "The '# Decks' option located in the main menu refers to the number of decks in play. You can play with up to 8 decks. To increase the number of decks, hit the option once.~"
      + "For support, contact help@support.example and mention Blackjack V2.0.7 Demo - Nokia 3220";

  /**
   * Start offset in RULES of each wrapped line, plus a final entry one past the end; 1-based line
   * k is the text from entry k-1 up to one character before entry k.
   */
  private short[] lineOffsets;

  int tick = 0;

  int freePlays = 0; // how many trial plays left

  boolean buyPending = false; // whether the user is at the purchase product page

  /**
   * Same midlet as gameMidlet, used here to consume trial plays.
   */
  BlackJack midletController;

  /**
   * True until the first key press on the bet screen, which consumes one trial play.
   */
  boolean needsStart = true;

  /**
   * Soft-key commands created only for the 120x99 screen; commandAction turns them into key codes
   * 21 and 22.
   */
  private Command leftCommand;

  private Command rightCommand;

  BlackjackCanvas(BlackJack gameMidlet)
  {
    // Both dimensions are read once; the layout below and paint use these fields.
    this.screenHeight = getHeight();
    this.screenWidth = getWidth();

    if (screenWidth == 128)
    {
      // A 128-wide screen reporting a height of 131 is laid out as 146 tall.
      if (screenHeight == 131)
        screenHeight = 146;
    }
    else if (screenWidth == 120 && screenHeight == 99)
    {
      // small screen: shorter deal animation and soft key commands
      fanSize = 3;
      // animLength was initialised from the default fanSize, so it has to be recomputed here: 3 *
      // 5 = 15.
      animLength = fanSize * 5;
      // The labels are empty; these commands only exist to receive the soft keys, which
      // commandAction forwards.
      leftCommand = new Command("", Command.EXIT, 1);
      rightCommand = new Command("", Command.SCREEN, 1);
      setCommandListener(this);
      addCommand(leftCommand);
      addCommand(rightCommand);
    }

    // Short screens move both card rows up 30 pixels because drawStatusBar draws no top bar on
    // them.
    if (screenHeight < 120)
    {
      dealerCardY = 5;
      playerCardY = 46;
    }
    else
    {
      dealerCardY = 35;
      playerCardY = 76;
    }
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // One pixel of leading is added between text lines.
    lineHeight = smallFont.getHeight() + 1;
    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    titleLineHeight = titleFont.getHeight() + 1;

    this.gameMidlet = gameMidlet;

    // load preliminary images

    borderImage = loadImage("border");
    // The box image is drawn four times, each copy clipped to one quadrant and anchored at that
    // quadrant's outer corner, so its corners frame a table of any screen size; each quadrant is
    // only covered if the box is at least half the table's width and height.
    Image boxImage = loadImage("box");
    int tableWidth = screenWidth - 4;
    int tableHeight = screenHeight - 4;
    tableImage = Image.createImage(tableWidth, tableHeight);
    Graphics tableSubImageGraphics = tableImage.getGraphics();
    tableSubImageGraphics.setClip(0, 0, tableWidth / 2, tableHeight / 2);
    tableSubImageGraphics.drawImage(boxImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    tableSubImageGraphics.setClip(0, tableHeight / 2, tableWidth / 2, tableHeight / 2);
    tableSubImageGraphics.drawImage(boxImage, 0, tableHeight, Graphics.LEFT | Graphics.BOTTOM);
    tableSubImageGraphics.setClip(tableWidth / 2, 0, tableWidth / 2, tableHeight / 2);
    tableSubImageGraphics.drawImage(boxImage, tableWidth, 0, Graphics.RIGHT | Graphics.TOP);
    tableSubImageGraphics.setClip(tableWidth / 2, tableHeight / 2, tableWidth / 2, tableHeight / 2);
    tableSubImageGraphics.drawImage(boxImage, tableWidth, tableHeight, Graphics.RIGHT | Graphics.BOTTOM);
    tableX = 2;
    tableY = 2;

    // Images for the menus, bet and payout screens load now; table, card and button images wait
    // for loadImages, which runs when the splash screens end.
    casinoImage = loadImage("casinobg");
    logoImage = loadImage("mforma");
    chipSelectorImage = loadImage("chip_selector");
    chipStripImage = loadImage("chipstrip");
    flipImage = loadImage("flip");
    insuranceImage = loadImage("insurance");
    playAgainImage = loadImage("playagain");
    moneyBarsImage = loadImage("money_bars");
    numStripImage = loadImage("num_strip");
    closeImage = loadImage("close");

    // Restores saved cash, totals and deck count before any screen is drawn.
    loadStats();

    // create scroll bar images
    scrollUpImage = Image.createImage(7, 4);
    // Row i gets a white span of width 2i+1 centred on column 3, forming an upward triangle in the
    // 7x4 image.
    Graphics scrollUpImageGraphics = scrollUpImage.getGraphics();
    scrollUpImageGraphics.setColor(0x000000);
    scrollUpImageGraphics.fillRect(0, 0, 7, 4);
    scrollUpImageGraphics.setColor(0xFFFFFF);
    for (int i = 0; i < 4; i++)
      scrollUpImageGraphics.drawLine(3 - i, i, 3 + i, i);

    // Mirror of the up arrow: row i runs from column i to 6-i, so the triangle narrows downward.
    scrollDownImage = Image.createImage(7, 4);
    Graphics scrollDownImageGraphics = scrollDownImage.getGraphics();
    scrollDownImageGraphics.setColor(0x000000);
    scrollDownImageGraphics.fillRect(0, 0, 7, 4);
    scrollDownImageGraphics.setColor(0xFFFFFF);
    for (int i = 0; i < 4; i++)
      scrollDownImageGraphics.drawLine(i, i, 6 - i, i);

    // Disabled arrows copy the enabled ones and draw black diagonal lines across them to hatch
    // them out.
    scrollUpDisabledImage = Image.createImage(7, 4);
    Graphics subImageGraphics = scrollUpDisabledImage.getGraphics();
    subImageGraphics.drawImage(scrollUpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    subImageGraphics.setColor(0x000000);
    for (int i = 0; i < 3; i++)
      subImageGraphics.drawLine(1 + i * 2, 3, 4 + i, i);

    scrollDownDisabledImage = Image.createImage(7, 4);
    subImageGraphics = scrollDownDisabledImage.getGraphics();
    subImageGraphics.drawImage(scrollDownImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    subImageGraphics.setColor(0x000000);
    for (int i = 0; i < 3; i++)
      subImageGraphics.drawLine(1 + i * 2, 0, 4 + i, 3 - i);

    // Line breaks depend on the table width, so wrapping has to follow the tableImage creation
    // above.
    wrapText();

    midletController = gameMidlet;

    // Unlicensed copies get no free plays and start at the main menu, whose paint then shows the
    // trial-expired form.
    if (gameMidlet.isLicensed())
      freePlays = gameMidlet.getPlayCount();
    else
      freePlays = 0;

    if (freePlays <= 0)
      state = 0; // main menu
    else
      state = 99; // display the free play availability

    repaint();
    // Arms the first tick; after this, each tick is re-armed from onTick or keyPressed.
    scheduleTick(2000); // this starts the game

  }

  /**
   * Starts the background music and arms the first tick; TrialForm calls this on the fresh canvas
   * it builds for the splash screen.
   */
  public void start()
  {
    musicPlayer = new MidiPlayer();
    musicPlayer.start();
    repaint();
    scheduleTick(2000); // this starts the game
  }

  /**
   * Reads record 1 of the "bj" store: three 4-byte numbers (cash, totalBet, totalWon), a 2-byte
   * bankruptCount and, in records longer than 15 bytes, deckCount at byte 15. Each byte is one
   * base-128 digit, most significant first, so cash 5000 is stored as 0, 0, 39, 8 because 39 * 128
   * + 8 = 5000.
   */
  private void loadStats()
  {
    try
    {
      RecordStore statsRS = RecordStore.openRecordStore("bj", false);
      byte[] buf = statsRS.getRecord(1);
      statsRS.closeRecordStore();

      cash = buf[0] * 128 * 128 * 128;
      cash += buf[1] * 128 * 128;
      cash += buf[2] * 128;
      cash += buf[3];
      totalBet = buf[4] * 128 * 128 * 128;
      totalBet += buf[5] * 128 * 128;
      totalBet += buf[6] * 128;
      totalBet += buf[7];
      totalWon = buf[8] * 128 * 128 * 128;
      totalWon += buf[9] * 128 * 128;
      totalWon += buf[10] * 128;
      totalWon += buf[11];
      bankruptCount = (short)(buf[12] * 128);
      bankruptCount += buf[13];
      // Shorter records carry no deck count, so deckCount keeps its current value.
      if (buf.length > 15)
        deckCount = buf[15];

    }
    catch (RecordStoreNotFoundException ex)
    {
      // On a first run there is no store, and saving the default figures creates it.
      saveStats();
    }
    catch (Exception e)
    {
      // Any other read failure falls back to a new player's figures; deckCount is left as it was.
      cash = 5000;
      totalBet = 0;
      totalWon = 0;
      bankruptCount = 0;
    }
  }

  /**
   * Writes the layout loadStats reads into a 17-byte record, adding record 1 to an empty store and
   * overwriting it afterwards. Java's / and % truncate toward zero, so every digit of a negative
   * value keeps its sign: -300 becomes 0, 0, -2, -44 and reads back as -2 * 128 - 44 = -300. Only
   * magnitudes below 128^4 = 268435456 survive the round trip. Every failure is ignored.
   */
  void saveStats()
  {

    try
    {
      byte[] rec = new byte[17];
      rec[0] = (byte)((cash / (128 * 128 * 128)) % 128);
      rec[1] = (byte)((cash / (128 * 128)) % 128);
      rec[2] = (byte)((cash / 128) % 128);
      rec[3] = (byte)(cash % 128);

      rec[4] = (byte)((totalBet / (128 * 128 * 128)) % 128);
      rec[5] = (byte)((totalBet / (128 * 128)) % 128);
      rec[6] = (byte)((totalBet / 128) % 128);
      rec[7] = (byte)(totalBet % 128);

      rec[8] = (byte)((totalWon / (128 * 128 * 128)) % 128);
      rec[9] = (byte)((totalWon / (128 * 128)) % 128);
      rec[10] = (byte)((totalWon / 128) % 128);
      rec[11] = (byte)(totalWon % 128);

      rec[12] = (byte)((bankruptCount / 128) % 128);
      rec[13] = (byte)(bankruptCount % 128);

      // Byte 14 is written as 0, and byte 16 is left at 0.
      rec[14] = 0;

      rec[15] = (byte)deckCount;

      RecordStore statsRS = RecordStore.openRecordStore("bj", true);
      // A record added to an empty store gets ID 1, which is the ID loadStats and the setRecord
      // call below expect.
      if (statsRS.getNumRecords() == 0)
        statsRS.addRecord(rec, 0, rec.length);
      else
        statsRS.setRecord(1, rec, 0, rec.length);

      statsRS.closeRecordStore();

    }
    catch (Exception e)
    {
    }
  }

  /**
   * Fills the shoe with deckCount copies of codes 0-51 and shuffles it with a Fisher-Yates pass
   * from the last slot down, each slot swapping with a random slot at or below it. It leaves
   * deckIndex at 0.
   */
  private void shuffleDeck()
  {

    deck = null;

    deck = new short[deckCount * 52];
    int t = 0, i, x;
    deckIndex = 0;
    for (x = 0; x < deckCount; x++)
    {
      for (i = 0; i < 52; i++)
      {
        deck[deckIndex++] = (short) i;
      }
    }

    for (x = deckCount * 52 - 1; x >= 0; x--)
    {
      // t falls in 0..x, so the last pass, with x = 0, always leaves the slot in place.
      t = Math.abs(random.nextInt()) % (x + 1);
      if (t != x)
      {
        int y = deck[x];
        deck[x] = deck[t];
        deck[t] = (short) y;
      }
    }

    deckIndex = 0;
  }

  /**
   * Takes the stake, clears both hands and every split, double and insurance flag, then deals two
   * cards to the dealer and two to the player from the shoe. It needs a shuffled deck, and sets
   * state 40 with animStep 0 so onTick plays the deal animation.
   */
  private void startRound()
  {
    cash -= bet;
    totalBet += bet;
    playerScore = 0;
    dealerScore = 0;
    playerSoft = false;
    dealerSoft = false;
    splitCards = null;
    split = false;
    doubled = false;
    splitDoubled = false;
    insurance = false;

    state = 40;
    animStep = 0;
    dealerCards = new Vector();
    Card card = new Card(deck[deckIndex++]);
    dealerScore += card.getValue();
    // The dealer's first card is alone, so an ace here always counts as 11.
    if (card.getValue() == 1)
    {
      dealerSoft = true;
      dealerScore += 10;
    }
    dealerCards.addElement(card);
    card = new Card(deck[deckIndex++]);
    dealerScore += card.getValue();
    // A second ace only counts as 11 if the total stays at 21 or under, so two aces make a soft
    // 12.
    if (card.getValue() == 1 && dealerScore < 12)
    {
      dealerSoft = true;
      dealerScore += 10;
    }
    dealerCards.addElement(card);

    playerCards = new Vector();
    dealPlayerCard();
    dealPlayerCard();

  }

  /**
   * Draws the next card into playerCards and updates playerScore and playerSoft. An ace counts as
   * 11 only when the total before it was 10 or less, and a soft total pushed over 21 drops that 11
   * back to 1. For example 6 plus an ace gives a soft 17, and a following 9 gives 26, which
   * becomes a hard 16.
   */
  private void dealPlayerCard()
  {
    Card card = new Card(deck[deckIndex++]);
    playerScore += card.getValue();
    if (card.getValue() == 1 && playerScore < 12)
    {
      playerSoft = true;
      playerScore += 10;
    }
    playerCards.addElement(card);
    while (playerScore > 21 && playerSoft)
    {
      playerSoft = false;
      playerScore -= 10;
    }
  }

  /**
   * Ends the current hand. If the hand in splitCards has not been played yet, it swaps to that
   * hand and stays in state 60 with Hit selected. Otherwise, after a split, it swaps back to the
   * first hand and sets split so onTick settles the second hand later, then draws the dealer's
   * cards and sets state 70 for the reveal. animStep starts at half the deal length, 17 by
   * default, so the reveal begins with one dealer card shown and fan step 7.
   */
  private void playDealer()
  {
    if (split)
    {
      swapHands();
      cursor = 0;
    }
    else
    {
      if (splitCards != null)
      {
        swapHands();
        split = true;
      }
      // Only the total is tested, so the dealer stands on any 17, soft or hard.
      while (dealerScore < 17)
      {
        Card card = new Card(deck[deckIndex++]);
        dealerScore += card.getValue();
        if (card.getValue() == 1 && dealerScore < 12)
        {
          dealerSoft = true;
          dealerScore += 10;
        }
        dealerCards.addElement(card);
        // At most one ace is ever counted as 11, so a single reduction brings a soft total back
        // under 22.
        if (dealerScore > 21 && dealerSoft)
        {
          dealerSoft = false;
          dealerScore -= 10;
        }
      }

      state = 70;
    }
    animStep = animLength / 2;

  }

  /**
   * Exchanges playerCards with splitCards and swaps the doubled flags, keeping bet equal to the
   * current hand's stake: leaving a doubled hand of 200 for an undoubled one halves it to 100, and
   * the reverse doubles it. A hand holding only its split card is scored from that card and given
   * one new card through dealPlayerCard. A full hand is rescored with one ace counted as 11 when
   * that keeps it at 21 or under. It also clears split.
   */
  private void swapHands()
  {

    Vector temp = splitCards;
    splitCards = playerCards;
    playerCards = temp;
    split = false;
    if (doubled && !splitDoubled)
      bet = bet >> 1;
    else if (!doubled && splitDoubled)
      bet = bet + bet;
    boolean tempDoubled = doubled;
    doubled = splitDoubled;
    splitDoubled = tempDoubled;

    if (playerCards.size() == 1)
    {
      playerScore = ((Card) playerCards.firstElement()).getValue();
      playerSoft = false;
      if (playerScore == 1)
      {
        playerSoft = true;
        playerScore += 10;
      }
      // The one-card total is shown first; the new card's value appears once its deal animation
      // finishes in state 60.
      playerScoreShown = playerScore;
      dealPlayerCard();
    }
    else
    {
      playerScore = 0;
      playerSoft = false;
      int value = 0;
      for (int i = playerCards.size() - 1; i >= 0; i--)
      {
        value = ((Card) playerCards.elementAt(i)).getValue();
        playerScore += value;
        if (value == 1)
        {
          playerSoft = true;
        }
      }
      if (playerSoft && playerScore < 12)
        playerScore += 10;
      playerScoreShown = playerScore;
    }
  }

  /**
   * Loads the table, card and button images; called when the splash screens end, after the splash
   * images are released.
   */
  public void loadImages()
  {

    backdropImage = loadImage("backdrop");
    buttonSelectImage = loadImage("buttons_select");
    buttonUnselectImage = loadImage("buttons_unselect");
    buttonGreyImage = loadImage("buttons_grey");
    cardBackImage = loadImage("cardback");
    cardStripImage = loadImage("cardstrip");
    cardNumImage = loadImage("cardnum");

  }

  /**
   * Loads /name.png from the application resources; if that fails it returns a blank 1x1 mutable
   * image, so drawing calls still get an image.
   */
  public Image loadImage(String filename)
  {
    Image image = null;
    try
    {
      image = Image.createImage("/" + filename + ".png");
    }
    catch (IOException e)
    {
      image = Image.createImage(1, 1);
    }
    return image;
  }

  /**
   * Replaces any pending tick with one RefreshTask for this canvas, fired speed milliseconds from
   * now. A new Timer is needed each time because a cancelled Timer cannot schedule again.
   */
  public void scheduleTick(int speed)
  {
    cancelTimer();
    timer = new Timer();
    refreshTask = new RefreshTask(this);
    timer.schedule(refreshTask, speed);
  }

  /**
   * Stops the pending task and its timer thread; nothing happens unless both the timer and the
   * task are set.
   */
  public void cancelTimer()
  {

    if (timer != null)
    {
      if (refreshTask != null)
      {
        refreshTask.cancel();
        timer.cancel();
        timer = null;
        refreshTask = null;
        System.gc();
      }
    }
  }

  /**
   * Draws a face-up 25x35 card from two sprite sheets. The card face comes from cardStripImage,
   * which has one 35-pixel row per suit, so suit 2 is shifted up 70 pixels. A 10x6 rank label from
   * cardNumImage, with a column per rank - 1 and a row per colour, is stamped 3 pixels in from the
   * corner. Each clip exposes one frame and replaces the caller's clip.
   */
  private void drawCard(Graphics g,
      Card card,
      int x,
      int y)
  {
    g.setClip(x, y, 25, 35);
    g.drawImage(cardStripImage,
        x,
        y - 35 * card.getSuit(),
        Graphics.LEFT | Graphics.TOP);
    g.setClip(x + 3, y + 3, 10, 6);
    g.drawImage(cardNumImage,
        x + 3 - 10 * (card.getRank() - 1),
        y + 3 - 6 * card.getColor(),
        Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws one frame of a card being dealt to (x, y). While step is below fanSize, a card back
   * moves along a line from the right edge at height animLength toward the target. From fanSize
   * on, frame step - fanSize of the 25-pixel-wide flip strip is shown at the target. With fanSize
   * 7, screenWidth 128 and x 10, xOffset is 118 / 7 = 16, so step 0 draws at x 128 and step 6 at
   * 32.
   */
  private void drawFannedCard(Graphics g,
      int step,
      int x,
      int y)
  {
    if (step < fanSize)
    {
      int xOffset = (screenWidth - x) / fanSize;
      int drawX = screenWidth - step * xOffset;
      int yOffset = (y - animLength) / fanSize;
      int drawY = animLength + step * yOffset;
      g.setClip(drawX, drawY, 25, 35);
      g.drawImage(cardBackImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      g.setClip(x, y, 25, 35);
      g.drawImage(flipImage,
          x - (step - fanSize) * 25,
          y,
          Graphics.LEFT | Graphics.TOP);

    }
  }

  /**
   * Draws number with the 7x11 glyphs of numStripImage, where frame 0 is the dollar sign and frame
   * d + 1 is digit d. Digits go right to left from the last position, so the text starts at x:
   * $250 has $ at x, 2 at x + 7, 5 at x + 14 and 0 at x + 21. Zero draws a single 0 glyph.
   */
  private void drawNumber(Graphics g,
      int number,
      boolean dollarSign,
      int x,
      int y)
  {
    String numText = "" + number;
    int numDigits = numText.length() - 1;
    if (dollarSign)
      numDigits++;
    x += numDigits * 7;
    int digit;
    if (number > 0)
    {
      digit = 0;
      while (number > 0)
      {
        digit = (number % 10) + 1;
        g.setClip(x, y, 7, 11);
        g.drawImage(numStripImage, x - digit * 7, y, Graphics.LEFT | Graphics.TOP);
        x -= 7;
        number /= 10;
      }
    }
    else
    {
      g.setClip(x, y, 7, 11);
      g.drawImage(numStripImage, x - 7, y, Graphics.LEFT | Graphics.TOP);
      x -= 7;
    }
    if (dollarSign)
    {
      g.setClip(x, y, 7, 11);
      g.drawImage(numStripImage, x, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Stacks chips for chipAmount upward from 20 pixels above y, largest first, each 3 pixels above
   * the last; the chip strip has 20-pixel frames for 5, 10, 25, 50 and 100 from left to right. For
   * example 135 gives a 100 at y - 18, a 25 at y - 23 and a 10 at y - 26. A remainder under 5 is
   * not drawn, and the clip shows only the 60 pixels above y.
   */
  private void drawChips(Graphics g,
      int chipAmount,
      int x,
      int y)
  {
    g.setClip(x, y - 60, 20, 60);
    int currY = y - 20;
    while (chipAmount >= 100)
    {
      g.drawImage(chipStripImage, x - 80, currY + 2, Graphics.LEFT | Graphics.TOP);
      chipAmount -= 100;
      currY -= 3;
    }
    while (chipAmount >= 50)
    {
      g.drawImage(chipStripImage, x - 60, currY, Graphics.LEFT | Graphics.TOP);
      chipAmount -= 50;
      currY -= 3;
    }
    while (chipAmount >= 25)
    {
      g.drawImage(chipStripImage, x - 40, currY, Graphics.LEFT | Graphics.TOP);
      chipAmount -= 25;
      currY -= 3;
    }
    while (chipAmount >= 10)
    {
      g.drawImage(chipStripImage, x - 20, currY, Graphics.LEFT | Graphics.TOP);
      chipAmount -= 10;
      currY -= 3;
    }
    while (chipAmount >= 5)
    {
      g.drawImage(chipStripImage, x, currY, Graphics.LEFT | Graphics.TOP);
      chipAmount -= 5;
      currY -= 3;
    }
  }

  /**
   * Draws the rules, options or bankrupt overlay if one is up, otherwise the screen for state.
   * State 5 switches itself to 0 here. States 0 and 99 can hand the display to a trial form, so
   * painting one of them can replace this canvas.
   */
  public void paint(Graphics g)
  {

    // Undoes any translation so coordinates start at the screen's top-left corner; several screens
    // below shift the drawing 4 pixels right.
    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());

    g.setColor(0xFF, 0xFF, 0xFF);
    g.fillRect(0, 0, 4, screenHeight);
    g.fillRect(getWidth() - 4, 0, 4, screenHeight);
    // The clip reaches 14 pixels below screenHeight, matching the background fills that cover
    // screenHeight + 14.
    g.setClip(0, 0, screenWidth, screenHeight + 14);

    g.setColor(0xFF, 0xFF, 0xFF);
    g.setFont(smallFont);
    if (showingRules)
    {

      g.drawImage(tableImage, tableX, tableY, Graphics.LEFT | Graphics.TOP);
      g.setFont(titleFont);
      g.drawString("Rules",
          screenWidth / 2,
          tableY + 4,
          Graphics.HCENTER | Graphics.TOP);

      g.setFont(smallFont);

      // Each visible rules line ends one character before the next line's offset, which drops the
      // separating space or '~'.
      for (int i = 0; i < menuRows; i++)
      {
        g.drawString(RULES.substring(lineOffsets[menuFirst + i - 1],
            lineOffsets[menuFirst + i] - 1),
            tableX + 4,
            tableY + menuTopY + lineHeight * i,
            Graphics.LEFT | Graphics.TOP);
      }

      drawScrollBar(g);

      g.drawImage(closeImage,
          screenWidth >> 1,
          screenHeight - 15 - tableY,
          Graphics.HCENTER | Graphics.TOP);
    }
    else if (showingOptions)
    {

      g.setFont(titleFont);
      g.drawString("Options",
          screenWidth / 2,
          4,
          Graphics.HCENTER | Graphics.TOP);
      g.setFont(smallFont);

      drawMenu(g);
      drawScrollBar(g);

      g.drawImage(closeImage,
          screenWidth >> 1,
          screenHeight - 15 - tableY,
          Graphics.HCENTER | Graphics.TOP);

    }
    else if (bankrupt)
    {

      g.drawImage(tableImage, tableX, tableY, Graphics.LEFT | Graphics.TOP);
      g.setFont(smallFont);

      g.drawString("You are bankrupt",
          screenWidth / 2,
          15,
          Graphics.HCENTER | Graphics.TOP);
      g.drawString("The casino will",
          screenWidth / 2,
          15 + lineHeight,
          Graphics.HCENTER | Graphics.TOP);
      g.drawString("loan you $5000.",
          screenWidth / 2,
          15 + 2 * lineHeight,
          Graphics.HCENTER | Graphics.TOP);

      g.drawImage(closeImage,
          screenWidth >> 1,
          screenHeight - 15 - tableY,
          Graphics.HCENTER | Graphics.TOP);

    }
    else
    {
      // The x that the scores, chips and second player card are placed from. baseX - 20 is 22, so
      // the second player card overlaps the first by 12 px like later cards.
      int baseX = 42;
      int indent;

      switch (state)
      {
        // State 5 is the main menu entered from other screens: it paints the casino background,
        // switches to state 0 and, with no break, continues into the state 0 drawing.
        case 5:
          // casino background, then the main menu
          g.setColor(0x5A, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.drawImage(casinoImage,
              screenWidth / 2,
              screenHeight / 2,
              Graphics.HCENTER | Graphics.VCENTER);
          state = 0;

        // While no trial plays remain, each main-menu paint also replaces the canvas with the
        // trial-expired form.
        case 0:

          // show main menu

          if (freePlays  <= 0)
            Display.getDisplay(gameMidlet)
                .setCurrent(new TrialExpiredForm(gameMidlet,
                    "Thank you for playing the free trial of 'Riverboat BlackJack II'! Now you can purchase the full version by clicking BUY below."));

          g.setColor(0, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.drawImage(tableImage, tableX, tableY, Graphics.LEFT | Graphics.TOP);
          g.setFont(titleFont);
          g.drawString("BlackJack",
              screenWidth / 2,
              tableY + 4,
              Graphics.HCENTER | Graphics.TOP);
          g.setFont(smallFont);
          drawMenu(g);

          drawScrollBar(g);

          break;

        case 20:
          // show scores

          g.setColor(0, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.drawImage(tableImage, tableX, tableY, Graphics.LEFT | Graphics.TOP);

          g.setFont(titleFont);
          g.drawString("Scores",
              screenWidth / 2,
              tableY + 4,
              Graphics.HCENTER | Graphics.TOP);
          g.setFont(smallFont);

          // Score rows start below the title, at the same offset setMenu uses for menuTopY.
          int top = 4 + titleLineHeight + 3;

          g.drawString("Total cash $" + cash,
              tableX + 4,
              tableY + top,
              Graphics.LEFT | Graphics.TOP);
          g.drawString("Total bet $" + totalBet,
              tableX + 4,
              tableY + top + lineHeight,
              Graphics.LEFT | Graphics.TOP);
          // A negative totalWon is shown as a positive amount lost.
          if (totalWon < 0)
            g.drawString("Total lost $" + (0 - totalWon),
                tableX + 4,
                tableY + top + 2 * lineHeight,
                Graphics.LEFT | Graphics.TOP);
          else
            g.drawString("Total won $" + totalWon,
                tableX + 4,
                tableY + top + 2 * lineHeight,
                Graphics.LEFT | Graphics.TOP);
          g.drawString("Bankrupt " + bankruptCount,
              tableX + 4,
              tableY + top + lineHeight * 3,
              Graphics.LEFT | Graphics.TOP);

          g.drawImage(closeImage,
              screenWidth >> 1,
              screenHeight - 15 - tableY,
              Graphics.HCENTER | Graphics.TOP);

          break;

        // The bet screen shows the chip row with a selector over the chosen chip, the Deal and
        // Clear buttons (greyed while the bet is zero), the bet and cash figures, and the stacked
        // bet.
        case 35:
          // place bet screen

          g.setColor(0, 106, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          
          g.setColor(0xFF, 0xFF, 0xFF);
          g.translate(4, 0);
          g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          
          g.drawImage(borderImage,
              0,
              0,
              Graphics.LEFT | Graphics.TOP);
          g.drawImage(moneyBarsImage, 3, 5, Graphics.LEFT | Graphics.TOP);
          
          g.drawImage(borderImage,
              0,
              screenHeight - 41,
              Graphics.LEFT | Graphics.TOP);
          
          g.drawImage(chipStripImage,
              10,
              screenHeight - 37,
              Graphics.LEFT | Graphics.TOP);
          
          // The selector only marks chips 0-4; at cursor 5 or 6 a button is highlighted instead.
          if (cursor < 5)
            g.drawImage(chipSelectorImage,
                10 + 20 * cursor,
                screenHeight - 37,
                Graphics.LEFT | Graphics.TOP);
          g.setClip(0, screenHeight - 16, screenWidth, 16);
          g.drawImage(borderImage,
              0,
              screenHeight - 34,
              Graphics.LEFT | Graphics.TOP);

          // Each clip exposes one 41x12 button, and the image offset picks which part of the
          // shared button sheet shows through it.
          g.setClip(13, screenHeight - 16, 41, 12);
          if (bet != 0)
          {
            if (cursor == 5)
              g.drawImage(buttonSelectImage,
                  12,
                  screenHeight - 28,
                  Graphics.LEFT | Graphics.TOP);
            else
              g.drawImage(buttonUnselectImage,
                  12,
                  screenHeight - 28,
                  Graphics.LEFT | Graphics.TOP);
          }
          else
            g.drawImage(buttonGreyImage,
                12,
                screenHeight - 28,
                Graphics.LEFT | Graphics.TOP);
          g.setClip(67, screenHeight - 16, 41, 12);
          if (bet != 0)
          {
            if (cursor == 6)
              g.drawImage(buttonSelectImage,
                  67,
                  screenHeight - 16,
                  Graphics.LEFT | Graphics.TOP);
            else
              g.drawImage(buttonUnselectImage,
                  67,
                  screenHeight - 16,
                  Graphics.LEFT | Graphics.TOP);
          }
          else
            g.drawImage(buttonGreyImage,
                67,
                screenHeight - 16,
                Graphics.LEFT | Graphics.TOP);

          drawNumber(g, bet, true, 75, 5);
          // Shows cash as it will be once the deal takes the bet.
          drawNumber(g, cash - bet, true, 75, 17);
          // The bet chips sit near mid-screen but no lower than the top of the bottom border.
          drawChips(g,
              bet,
              (screenWidth >> 1) - 10,
              Math.min(screenHeight - 41, (screenHeight >> 1) + 20));

          break;

        // Deal animation: as onTick raises animStep from 0 to animLength, cards fan in one after
        // another, and each card already dealt stays drawn face up.
        case 40:

          g.setColor(0, 106, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          
          g.setColor(0xFF, 0xFF, 0xFF);
          g.translate(4, 0);
          g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          g.drawImage(borderImage,
              0,
              screenHeight,
              Graphics.LEFT | Graphics.BOTTOM);

          // draw bet or else the player's cards
          drawChips(g,
              bet,
              95,
              Math.min(screenHeight - 41, 90));

          // The deal animation is split into fifths of animLength, each fanSize steps long: player
          // card, dealer up card, player card, dealer hole card, then all four resting. With
          // fanSize 7 that is steps 0-6, 7-13, 14-20, 21-27 and 28-34.
          if (animStep < animLength / 5)
            // draw fanned card indicating dealing
            drawFannedCard(g, animStep, 10, playerCardY);
          else
          {
            // draw first player card
            drawCard(g,
                (Card) playerCards.firstElement(),
                10,
                playerCardY);
            if (animStep < animLength * 2 / 5)
              // draw fanned card indicating dealing
              drawFannedCard(g,
                  animStep - animLength / 5,
                  20,
                  dealerCardY);
            else
            {
              // draw first dealer card
              drawCard(g,
                  (Card) dealerCards.firstElement(),
                  20,
                  dealerCardY);
              if (animStep < animLength * 3 / 5)
                // draw fanned card indicating dealing
                drawFannedCard(g,
                    animStep - animLength * 2 / 5,
                    baseX - 20,
                    playerCardY);
              else
              {
                // draw second player card
                drawCard(g,
                    (Card) playerCards.lastElement(),
                    baseX - 20,
                    playerCardY);
                if (animStep < animLength * 4 / 5)
                  // draw fanned card indicating dealing
                  drawFannedCard(g,
                      animStep - animLength * 3 / 5,
                      60,
                      dealerCardY);
                else
                {
                  // draw second dealer card - face down
                  g.setClip(60, dealerCardY, 25, 35);
                  g.drawImage(cardBackImage,
                      60,
                      dealerCardY,
                      Graphics.LEFT | Graphics.TOP);
                }
              }
            }
          }

          drawStatusBar(g);

          break;

        // Yes (cursor 0) is the left button and No the right; the selected one uses the
        // highlighted sprite.
        case 50:
          // insurance offer

          g.setColor(0, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.drawImage(tableImage, tableX, tableY, Graphics.LEFT | Graphics.TOP);
          g.drawImage(insuranceImage,
              screenWidth >> 1,
              tableY + 5,
              Graphics.HCENTER | Graphics.TOP);
          g.drawString("Do you place an",
              screenWidth >> 1,
              screenHeight / 2 - 19,
              Graphics.HCENTER | Graphics.TOP);
          g.drawString("insurance bet?",
              screenWidth >> 1,
              screenHeight / 2 - 19 + lineHeight,
              Graphics.HCENTER | Graphics.TOP);
          g.setClip(tableX + 5, screenHeight - tableY - 20, 41, 12);
          if (cursor == 0)
          {
            g.drawImage(buttonSelectImage,
                tableX + 5,
                screenHeight - tableY - 44,
                Graphics.LEFT | Graphics.TOP);
            g.setClip(screenWidth - tableX - 46,
                screenHeight - tableY - 20,
                41,
                12);
            g.drawImage(buttonUnselectImage,
                screenWidth - tableX - 87,
                screenHeight - tableY - 44,
                Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            g.drawImage(buttonUnselectImage,
                tableX + 5,
                screenHeight - tableY - 44,
                Graphics.LEFT | Graphics.TOP);
            g.setClip(screenWidth - tableX - 46,
                screenHeight - tableY - 20,
                41,
                12);
            g.drawImage(buttonSelectImage,
                screenWidth - tableX - 87,
                screenHeight - tableY - 44,
                Graphics.LEFT | Graphics.TOP);
          }
          break;

        // Player's turn: the dealer's up card and hole card, the player's cards, and a 2x2 button
        // grid with Hit and Stand on top and Double and Split below; the buttons are hidden while
        // a dealt card is still animating.
        case 60:
          
          // play out the hand

          g.setColor(0, 106, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.translate(4, 0);
          g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          g.drawImage(borderImage,
              0,
              screenHeight,
              Graphics.LEFT | Graphics.BOTTOM);
          drawCard(g,
              (Card) dealerCards.firstElement(),
              20,
              dealerCardY);
          g.setClip(60, dealerCardY, 25, 35);
          g.drawImage(cardBackImage, 60, dealerCardY, Graphics.LEFT | Graphics.TOP);
          drawCard(g,
              (Card) playerCards.firstElement(),
              10,
              playerCardY);
          drawChips(g,
              bet,
              95,
              Math.min(screenHeight - 41, 90));

          indent = 22;

          boolean canDoubleOrSplit = false;
          int cardCount = playerCards.size();

          // While animStep counts down, the newest card is left out of the row and drawn fanning
          // in after it instead.
          if (animStep > 0)
            cardCount--;
          else
            // disable all player buttons while dealing
            if (cardCount == 2)
              canDoubleOrSplit = true;

          for (int i = 1; i < cardCount; i++)
          {
            drawCard(g,
                (Card) playerCards.elementAt(i),
                indent,
                playerCardY);
            indent += 12;
          }
          if (animStep > 0)
          {
            // A hit starts animStep at fanSize + 3, so this step runs from 0 up to fanSize + 2:
            // fanSize sliding frames, then three flip frames.
            drawFannedCard(g,
                fanSize + 3 - animStep,
                indent,
                playerCardY);
          }
          else
          {
            g.setClip(0, screenHeight - 34, screenWidth, 34);
            g.drawImage(borderImage,
                0,
                screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);
            g.setClip(6, screenHeight - 29, 41, 12);
            if (cursor == 0)
              g.drawImage(buttonSelectImage,
                  -76,
                  screenHeight - 29,
                  Graphics.LEFT | Graphics.TOP);
            else
              g.drawImage(buttonUnselectImage,
                  -76,
                  screenHeight - 29,
                  Graphics.LEFT | Graphics.TOP);
            g.setClip(50, screenHeight - 29, 41, 12);
            if (cursor == 1)
              g.drawImage(buttonSelectImage,
                  -32,
                  screenHeight - 41,
                  Graphics.LEFT | Graphics.TOP);
            else
              g.drawImage(buttonUnselectImage,
                  -32,
                  screenHeight - 41,
                  Graphics.LEFT | Graphics.TOP);
            // Double and Split are offered only on a two-card hand; Split also needs two cards of
            // equal value and no earlier split, otherwise it is greyed.
            if (canDoubleOrSplit)
            {
              g.setClip(6, screenHeight - 17, 41, 12);
              if (cursor == 2)
                g.drawImage(buttonSelectImage,
                    -35,
                    screenHeight - 29,
                    Graphics.LEFT | Graphics.TOP);
              else
                g.drawImage(buttonUnselectImage,
                    -35,
                    screenHeight - 29,
                    Graphics.LEFT | Graphics.TOP);
              g.setClip(50, screenHeight - 17, 41, 12);
              if (((Card) playerCards.firstElement()).getValue() == ((Card) playerCards.lastElement()).getValue()
                  && splitCards == null)
              {
                if (cursor == 3)
                  g.drawImage(buttonSelectImage,
                      9,
                      screenHeight - 17,
                      Graphics.LEFT | Graphics.TOP);
                else
                  g.drawImage(buttonUnselectImage,
                      9,
                      screenHeight - 17,
                      Graphics.LEFT | Graphics.TOP);
              }
              else
                g.drawImage(buttonGreyImage,
                    9,
                    screenHeight - 17,
                    Graphics.LEFT | Graphics.TOP);
            }
            else
            {
              g.setClip(6, screenHeight - 17, 41, 12);
              g.drawImage(buttonGreyImage,
                  -35,
                  screenHeight - 29,
                  Graphics.LEFT | Graphics.TOP);
              g.setClip(50, screenHeight - 17, 41, 12);
              g.drawImage(buttonGreyImage,
                  9,
                  screenHeight - 17,
                  Graphics.LEFT | Graphics.TOP);
            }
          }

          // playerScoreShown lags behind a newly dealt card until its animation ends.
          drawNumber(g,
              playerScoreShown,
              false,
              baseX + 56,
              screenHeight - 23);
          
          drawStatusBar(g);
          
          break;

        // Dealer reveal: animStep / 10 dealer cards are face up and animStep % 10 animates the
        // next one, so animStep 23 shows two cards and fan step 3. State 90 and a busted player
        // keep only the up card showing, with the hole card face down.
        case 70:
          // reveal dealer cards until done
        case 90:
          // user presses stick to reveal dealer cards a card at a time

          // draw play table
          g.setColor(0, 106, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);

          g.setColor(0xFF, 0xFF, 0xFF);
          g.translate(4, 0);
          g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);

          // draw player cards

          drawChips(g,
              bet,
              95,
              Math.min(screenHeight - 41, 90));

          indent = 10;
          cardCount = playerCards.size();
          for (int i = 0; i < cardCount; i++)
          {
            drawCard(g,
                (Card) playerCards.elementAt(i),
                indent,
                playerCardY);
            indent += 12;
          }

          // draw dealer cards

          dealerShownScore = 0;
          if (state == 90 || playerScore > 21)
          {
            drawCard(g,
                (Card) dealerCards.firstElement(),
                20,
                dealerCardY);
            g.setClip(60, dealerCardY, 25, 35);
            g.drawImage(cardBackImage,
                60,
                dealerCardY,
                Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            indent = 20;
            int tempSteps = animStep / 10;
            boolean hasAce = false;
            Card card = null;
            for (int i = 0; i < tempSteps; i++)
            {
              card = (Card) dealerCards.elementAt(i);
              dealerShownScore += card.getValue();
              if (card.getValue() == 1)
              {
                hasAce = true;
              }
              drawCard(g, card, indent, dealerCardY);
              indent += 12;
            }
            // Only one ace can count as 11, so a single adjustment is enough.
            if (hasAce && dealerShownScore < 12)
              dealerShownScore += 10;
            tempSteps = animStep % 10;
            if (tempSteps > 0)
              drawFannedCard(g, tempSteps, indent, dealerCardY);
          }

          g.setClip(0, screenHeight - 34, screenWidth, 34);
          g.drawImage(borderImage,
              0,
              screenHeight,
              Graphics.LEFT | Graphics.BOTTOM);
          // The result text appears once every dealer card is fully shown, on the same tick that
          // onTick computes the payout.
          if (animStep == 10 * dealerCards.size())
          {
            drawResult(g);
          }

          drawStatusBar(g);

          drawNumber(g,
              playerScore,
              false,
              baseX + 56,
              screenHeight - 23);
          if (dealerShownScore > 0)
          {
            drawNumber(g,
                dealerShownScore,
                false,
                baseX - 34,
                screenHeight - 23);

          }

          break;

        // Payout animation over 20 ticks. For a win animStep starts at 0 and the winnings drop in
        // from the top for 10 ticks. From 10 to 19 the winnings and bet slide off the bottom, or,
        // on a loss, the bet rises off the top. With screenHeight 146 the step is (146 - 90) / 10
        // = 5, so the chips sit at 96 at animStep 10 and at 141 at 19.
        case 80:
          // show payout prior to clear table
          // always show both dealer and player scores
          drawTable(g);

          if (animStep < 10 && payout > 0)
          { // show player's chips being won
            drawChips(g,
                payout,
                baseX + 23,
                9 * animStep);
            drawChips(g,
                bet,
                baseX + 53,
                90);
          }
          else if (animStep < 20)
          {

            int stepHeight = screenHeight - 90;
            stepHeight = stepHeight / 10;
            int chipsY = 0;
            if (payout < 0)
            { // show player's bet being lost
              drawChips(g,
                  bet,
                  baseX + 53,
                  9 * (20 - animStep));
            }
            else
            { // all a win, but bet still displayed until cleared
              chipsY = screenHeight - (20 - animStep) * stepHeight;
              if (payout > 0)
                drawChips(g,
                    payout,
                    baseX + 23,
                    chipsY);
              drawChips(g,
                  bet,
                  baseX + 53,
                  chipsY);
            }
          }

          drawStatusBar(g);

          g.setClip(0, 0, screenWidth, screenHeight);
          g.drawImage(borderImage,
              0,
              screenHeight,
              Graphics.LEFT | Graphics.BOTTOM);
          // Draws the result text; the dealer total below is drawn only if the player did not
          // bust, since the hole card stays hidden then.
          drawResult(g);

          // draw players final score
          if (playerScore < 22)
            drawNumber(g,
                dealerShownScore,
                false,
                baseX - 34,
                screenHeight - 23);

          drawNumber(g,
              playerScore,
              false,
              baseX + 56,
              screenHeight - 23);

          break;

        // Trial offer: paint hands the display to a TrialForm naming the plays left, with its own
        // wording when exactly 10 remain.
        case 99:
          // grant a certain number of free plays
          Display.getDisplay(gameMidlet)
              .setCurrent(new TrialForm(gameMidlet,
                  freePlays == 10 ? "Welcome to Riverboat Blackjack II.  Continue your trial with 10 free games, or purchase the unlimited version for $4.99"
                      : ("Welcome to Riverboat Blackjack II.  Continue your trial with "
                          + freePlays
                          + " "
                          + " more free games, or purchase the unlimited version for $4.99")));
          break;

        // Logo splash; the next tick in onTick moves on to the title splash.
        case 100:
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.drawImage(logoImage,
              screenWidth / 2,
              screenHeight / 2,
              Graphics.HCENTER | Graphics.VCENTER);
          break;

        // Title splash with the trial status; a key press or the next tick leaves it for the main
        // menu.
        case 110:
          g.setColor(0x5A, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 14);
          g.drawImage(casinoImage,
              screenWidth / 2,
              screenHeight / 2,
              Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(titleImage,
              screenWidth / 2,
              0,
              Graphics.HCENTER | Graphics.TOP);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
          g.drawString("Trial Version",
              tableX + 4 + 35,
              tableY + menuTopY + 1 + lineHeight * 2,
              Graphics.LEFT | Graphics.TOP);
          {
            String playsText = "Free plays: " + freePlays;
            if (freePlays == 0)
              playsText = "Has expired";
            g.setColor(0xFF, 0xFF, 0xFF);
            g.drawString(playsText,
                tableX + 4 + 35,
                tableY + menuTopY + 1 + lineHeight * 3,
                Graphics.LEFT | Graphics.TOP);
          }
          break;

        // Play-again prompt over the finished table, with Yes at cursor 0 and No at cursor 1.
        case 140:
          drawTable(g);

          // deckIndex is 0 only just after the reshuffle onTick does before entering this state,
          // so the banner shows for that round only.
          if (deckIndex == 0)
          {
            int bannerY = (screenHeight >> 1) - 17;
            g.setClip(0, bannerY, screenWidth, 34);
            g.drawImage(borderImage, 0, bannerY, Graphics.LEFT | Graphics.TOP);
            g.drawString("Decks shuffled",
                screenWidth >> 1,
                screenHeight - lineHeight >> 1,
                Graphics.HCENTER | Graphics.TOP);
          }

          g.setClip(0, screenHeight - 34, screenWidth, 34);
          g.drawImage(borderImage,
              0,
              screenHeight,
              Graphics.LEFT | Graphics.BOTTOM);

          g.drawImage(playAgainImage,
              60,
              screenHeight - 31,
              Graphics.HCENTER | Graphics.TOP);
          g.setClip(5, screenHeight - 17, 41, 12);
          if (cursor == 0)
          {
            g.drawImage(buttonSelectImage,
                5,
                screenHeight - 41,
                Graphics.LEFT | Graphics.TOP);
            g.setClip(74, screenHeight - 17, 41, 12);
            g.drawImage(buttonUnselectImage,
                33,
                screenHeight - 41,
                Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            g.drawImage(buttonUnselectImage,
                5,
                screenHeight - 41,
                Graphics.LEFT | Graphics.TOP);
            g.setClip(74, screenHeight - 17, 41, 12);
            g.drawImage(buttonSelectImage,
                33,
                screenHeight - 41,
                Graphics.LEFT | Graphics.TOP);
          }
          drawStatusBar(g);
          break;

      } // end switch

    }
  }

  /**
   * Draws the finished table: the player's cards in a row 12 pixels apart, and every dealer card
   * face up unless the player busted, in which case the hole card stays hidden. It leaves the
   * graphics shifted 4 pixels right, like the other table screens.
   */
  private void drawTable(Graphics g)
  {
    g.setColor(0, 106, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFF, 0xFF, 0xFF);
    g.translate(4, 0);
    g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);

    // draw player cards
    int indent = 10;
    int size = playerCards.size();
    for (int i = 0; i < size; i++)
    {
      drawCard(g,
          (Card) playerCards.elementAt(i),
          indent,
          playerCardY);
      indent += 12;
    }

    // draw dealer cards
    if (playerScore < 22)
    {
      indent = 20;
      size = dealerCards.size();
      for (int i = 0; i < size; i++)
      {
        drawCard(g,
            (Card) dealerCards.elementAt(i),
            indent,
            dealerCardY);
        indent += 12;
      }

    }
    else
    {
      drawCard(g,
          (Card) dealerCards.firstElement(),
          20,
          dealerCardY);
      g.setClip(60, dealerCardY, 25, 35);
      g.drawImage(cardBackImage,
          60,
          dealerCardY,
          Graphics.LEFT | Graphics.TOP);
    }

  }

  /**
   * Top bar with bet and cash, drawn only on screens taller than 120 pixels; on shorter screens
   * the dealer's cards use that space.
   */
  private void drawStatusBar(Graphics g)
  {
    if (screenHeight > 120)
    {
      g.setClip(0, 0, screenWidth, 34);
      g.drawImage(borderImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.drawImage(moneyBarsImage, 3, 5, Graphics.LEFT | Graphics.TOP);
      drawNumber(g, bet, true, 75, 5);
      drawNumber(g, cash, true, 75, 17);
    }
  }

  /**
   * Result label at the bottom: an insurance payout takes precedence, then a bust, and otherwise
   * the sign of payout picks win, push or loss.
   */
  private void drawResult(Graphics g)
  {
    {
      int x = screenWidth >> 1;
      if (insurance)
      {
        g.drawString("Insurance",
            x,
            screenHeight - 30,
            Graphics.HCENTER | Graphics.TOP);
        g.drawString("payout",
            x,
            screenHeight - 30 + lineHeight,
            Graphics.HCENTER | Graphics.TOP);
      }
      else
        g.drawString(playerScore > 21 ? "Busted!"
              : payout > 0 ? "You win! "
                  : payout == 0 ? "Pushed!" : "You lose!",
            x,
            screenHeight - 27,
            Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Draws the visible rows from menuFirst; items are numbered from 1, so item menuFirst + i is
   * menuItems[menuFirst + i - 1]. The row matching cursor gets an orange outline, which is 10
   * pixels narrower when a scroll bar is shown; cursor 0 highlights nothing.
   */
  private void drawMenu(Graphics g)
  {
    for (int i = 0; i < menuRows; i++)
    {
      if (cursor != 0 && menuFirst + i == cursor)
      {
        g.setColor(0xFF, 0xC8, 0);
        boolean fullWidth = menuFirst <= 1 && menuFirst + menuRows > menuCount;
        g.drawRoundRect(tableX + 4 - 1,
            tableY + menuTopY + lineHeight * i,
            tableImage.getWidth() - 8 - (fullWidth ? 0 : 10),
            lineHeight - 1,
            4,
            4);
        g.setColor(0xFF, 0xFF, 0xFF);
      }
      g.drawString(menuItems[menuFirst + i - 1],
          tableX + 4,
          tableY + menuTopY + 1 + lineHeight * i,
          Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Drawn only when some rows are out of view. The thumb's offset and length are the shown share
   * of a track barHeight - 14 tall: with 40 rules lines, 10 rows and lineHeight 13 the track is
   * 116, so at menuFirst 11 the thumb starts (11 - 1) * 116 / 40 = 29 pixels down and is 29 long.
   * Each arrow is greyed at its end of the list.
   */
  private void drawScrollBar(Graphics g)
  {
    // draw menu scroll bar

    if (menuFirst > 1 || menuFirst + menuRows <= menuCount)
    {
      int barHeight = menuRows * lineHeight;
      g.drawRect(screenWidth - tableX - 4 - 7,
          tableY + menuTopY + 4 + 5,
          6,
          barHeight - 11);
      if (menuRows >= menuCount)
        g.fillRect(screenWidth - tableX - 4 - 5,
            tableY + menuTopY + 4 + 7,
            3,
            barHeight - 14);
      else
      {
        g.fillRect(screenWidth - tableX - 4 - 5,
            tableY + menuTopY + 4 + (menuFirst - 1) * (barHeight - 14) / menuCount + 7,
            3,
            menuRows * (barHeight - 14) / menuCount);
      }
      if (menuFirst == 1)
        g.drawImage(scrollUpDisabledImage,
            screenWidth - tableX - 4,
            tableY + menuTopY + 4,
            Graphics.TOP | Graphics.RIGHT);
      else
        g.drawImage(scrollUpImage,
            screenWidth - tableX - 4,
            tableY + menuTopY + 4,
            Graphics.TOP | Graphics.RIGHT);
      if (menuFirst + menuRows > menuCount)
        g.drawImage(scrollDownDisabledImage,
            screenWidth - tableX - 4,
            tableY + menuTopY + 4 + barHeight,
            Graphics.RIGHT | Graphics.BOTTOM);
      else
        g.drawImage(scrollDownImage,
            screenWidth - tableX - 4,
            tableY + menuTopY + 4 + barHeight,
            Graphics.RIGHT | Graphics.BOTTOM);
    }

  }

  /**
   * Keeps the 1-based cursor within 1..menuCount and scrolls by one row whenever the cursor leaves
   * the visible window.
   */
  private void moveSelection(int keyCode)
  {
    if (keyCode == Canvas.UP && cursor > 1)
    {
      cursor--;
      if (cursor < menuFirst)
      {
        menuFirst--;
      }
      repaint();
    }
    else if (keyCode == Canvas.DOWN && cursor < menuCount)
    {
      cursor++;
      if (cursor >= menuFirst + menuRows)
      {
        menuFirst++;
      }

      repaint();
    }
  }

  /**
   * Forwards the small-screen soft commands as key codes 21 and 22, which keyPressed treats as the
   * left and right soft keys.
   */
  public void commandAction(Command c, Displayable d)
  {
    if (c == leftCommand)
      keyPressed(21);
    else if (c == rightCommand)
      keyPressed(22);
  }

  /**
   * Handles input in priority order: rules overlay, options overlay, bankrupt notice, the right
   * soft key during play, and then the current state. Left soft keys (-5, -6 and 21) act as FIRE;
   * right soft keys (-7, -8 and 22) open the options during states 35 to 90 and 140. onTick also
   * calls this with 21 to move on after the dealer reveal.
   */
  protected void keyPressed(int keyCode)
  {
    int gameAction;
    boolean left = (keyCode == -5 || keyCode == -6 || keyCode == 21);
    boolean right = (keyCode == -7 || keyCode == -8 || keyCode == 22);
    try

    {
      // getGameAction throws IllegalArgumentException for key codes it does not accept, and those
      // codes map to no action.
      gameAction = getGameAction(keyCode);
    }
    catch (IllegalArgumentException ex)
    {
      gameAction = 0;
    }
    if (left)
      gameAction = Canvas.FIRE;

    // Rules view: UP and DOWN scroll one line within bounds, and FIRE closes it back to the
    // options or the main menu.
    if (showingRules)
    {
      if (gameAction == Canvas.UP)
      {
        if (menuFirst > 1)
          menuFirst--;
      }
      else if (gameAction == Canvas.DOWN)
      {
        if (menuFirst + menuRows <= menuCount)
          menuFirst++;
      }
      else if (gameAction == Canvas.FIRE)
      {
        showingRules = false;
        if (showingOptions)
        {
          // showingOptions is still set when the rules were opened from the options overlay, so
          // closing them returns there.
          setMenu((short) 120);
          cursor = 3;
        }
        else
        {
          setMenu((short) 0);
          cursor = 3;
        }
      }
      repaint();

    }
    else if (showingOptions)
    {
      // FIRE closes the options and returns to the screen underneath; number keys 1, 2 and 3 open
      // the rules, go to the main menu or exit.
      if (gameAction == Canvas.FIRE)
      {
        showingOptions = false;
        cursor = 0;
        repaint();
      }
      else
        switch (keyCode)
        {
          case Canvas.KEY_NUM1:
            // Opens the rules on top; showingOptions stays set, so closing the rules comes back
            // here.
            setMenu((short) 10);
            repaint();
            break;
          case Canvas.KEY_NUM2:
            showingOptions = false;
            // Leaves the game underneath: state becomes 5, so the next paint draws the main menu.
            setMenu((short) 5);
            repaint();
            break;
          case Canvas.KEY_NUM3:
            gameMidlet.exitApp();
            break;
        }
    }
    else if (bankrupt)
    {
      if (gameAction == Canvas.FIRE)
      {
        bankrupt = false;
        repaint();
      }
    }
    else if (right && (state >= 35 && state <= 90 || state == 140))
    {
      // the right soft key opens the options screen over the table
      setMenu((short) 120);
      repaint();
    }
    else
    {
      // do the in-game state specific actions
      switch (state)
      {
        case 0:
          // main menu
          moveSelection(gameAction);

          if (gameAction == Canvas.FIRE)
          {
            switch (cursor)
            {
              case 1:
                // purchase
                buyPending = true;
                Display.getDisplay(gameMidlet)
                    .setCurrent(new InstructionsForm(gameMidlet,
                        "To purchase the unlimited play version, please select GO below.  A web page will appear in your browser, and you will then need to click on All.  Please select 'Classics and Casino' and then 'Riverboat Blackjack II'.  Thank you."));
                repaint();
                break;
              case 2:
                // A new game starts from a freshly shuffled shoe; the last bet is offered again,
                // cut down to the cash available, with Deal preselected when it is not zero.
                shuffleDeck();
                state = 35;
                if (bet > cash)
                  bet = cash;
                if (bet == 0)
                  cursor = 0;
                else
                  cursor = 5;
                repaint();
                break;
              case 3:
                setMenu((short) 10);
                repaint();
                break;
              case 4:
                state = 20; // show scores
                repaint();
                break;
              case 5:
                // Cycles through 1 to 8 decks, and rebuilding the menu updates its label; the new
                // count takes effect at the next shuffle.
                deckCount++;
                if (deckCount > 8)
                  deckCount = 1;
                setMenu((short) 0);
                repaint();
                break;
              case 6:
                gameMidlet.exitApp();
                break;
            }
          }
          break;

        case 20:
          // view scores
          if (gameAction == Canvas.FIRE)
          {
            // Returns to the main menu with View Score highlighted.
            state = 0;
            cursor = 4;
            setMenu((short) 0);
            repaint();
          }
          break;

        // needsStart makes the first key press on this canvas's bet screen consume one trial play;
        // if the midlet throws, the app exits.
        case 35:
          // place bet screen
          if (needsStart)
          {
            // the first time through, consume the play
            try
            {
              midletController.consumePlay();
            }
            catch (MIDletStateChangeException ex)
            {
              midletController.exitApp();
            }
            needsStart = false;
          }
          if (gameAction == Canvas.FIRE)
          {
            if (cursor == 5)
            {
              // Deals only for a bet of 1 to 250; onTick then runs the deal animation in 100 ms
              // steps, and on tall screens the top status bar is left out of the repaint.
              if (bet > 0 && bet < 251)
              {
                startRound();
                cursor = 0;
                if (screenHeight > 120)
                  repaint(0, 35, screenWidth, screenHeight - 35);
                else
                  repaint();
                scheduleTick(100);
              }
            }
            else if (cursor == 6)
            {
              bet = 0;
              cursor = 4;
              repaint();
            }
            else
            {
              // Adds the selected chip unless the total would pass 250, so 240 + 25 = 265 is
              // refused. A bet above cash triggers the 5000 loan at once.
              int newBet = bet + chipValues[cursor];
              if (newBet <= 250)
              {
                bet = newBet;
                if (bet > cash)
                {
                  bankrupt = true;
                  bankruptCount++;
                  cash += 5000;
                }
                repaint();
              }
            }
          }
          else if (gameAction == Canvas.RIGHT)
          {
            // RIGHT walks through chips 0-4, then Deal and Clear, and wraps to chip 0; with no bet
            // the buttons are skipped.
            cursor++;
            if (cursor > 4 && bet == 0)
              cursor = 0;

            if (cursor > 6)
              cursor = 0;

            repaint();
          }
          else if (gameAction == Canvas.LEFT)
          {
            // LEFT wraps from chip 0 to the last reachable position: chip 4 with no bet, Clear
            // otherwise.
            cursor--;
            if (cursor < 0)
              cursor = (short)(bet == 0 ? 4 : 6);
            repaint();
          }
          else if (gameAction == Canvas.UP)
          {
            // UP moves from Clear to chip 4 and from Deal to chip 0.
            if (cursor == 6)
              cursor = 4;
            else if (cursor == 5)
              cursor = 0;
            repaint();
          }
          else if (gameAction == Canvas.DOWN)
          {
            // DOWN moves from chips 0-2 to Deal and from chips 3-4 to Clear, only when there is a
            // bet to deal.
            if (cursor < 5 && bet > 0)
            {
              if (cursor < 3)
                cursor = 5;
              else
                cursor = 6;
              repaint();
            }
          }

          break;

        // Insurance costs half the bet and is added to totalBet. If the hole card has a value of
        // 10, the hand ends as an insurance payout with payout 0, so settlement returns the stake
        // and cash ends the round where it began. Otherwise the half bet is taken from cash and
        // play goes on. Choosing No goes straight to the player's turn.
        case 50:
          // insurance offered
          if (gameAction == Canvas.FIRE)
          {
            animStep = 0;
            if (cursor == 0)
            {
              totalBet += bet / 2;
              if (((Card) dealerCards.elementAt(0)).getValue() == 1)
              {
                if (((Card) dealerCards.elementAt(1)).getValue() == 10)
                {
                  insurance = true;
                  totalWon += bet;
                  state = 70; // only dealer cards animate
                  // Starts the reveal with the up card already shown: 35 * 2 / 5 = 14 gives one
                  // card and fan step 4.
                  animStep = animLength * 2 / 5;
                  scheduleTick(100);
                }
                else
                {
                  cash -= bet / 2;
                  cursor = 0;
                  state = 60;
                }
              }
              else
              {
                setMenu((short) 5);
                dealerCards = null;
                playerCards = null;
              }

            }
            else
            {
              cursor = 0;
              state = 60;
            }
            repaint();
          }
          else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
          {
            if (cursor == 0)
              cursor = 1;
            else
              cursor = 0;
            repaint();
          }
          break;

        // Keys are ignored while a dealt card is still animating.
        case 60:
          // play user hand

          if (animStep > 0)
          {
            return;
          }

          if (gameAction == Canvas.FIRE)
          {
            if (cursor == 0)
            {
              // Hit scores the card at once; animStep = fanSize + 3 lets onTick count the
              // animation down before checking whether the hand is over.
              dealPlayerCard();
              animStep = 3 + fanSize;
              scheduleTick(100);
              repaint();
            }
            else if (cursor == 1)
            {
              // Stand ends this hand; playDealer moves on to the split hand or to the dealer.
              playDealer();
              scheduleTick(100);
              repaint();
            }
            else if (cursor == 2)
            {
              // Double takes the stake again, doubles bet and deals one card; onTick then ends the
              // hand because doubled is set.
              if (playerCards.size() == 2)
              {
                doubled = true;
                cash -= bet;
                totalBet += bet;
                bet += bet;
                dealPlayerCard();
                animStep = 3 + fanSize;
                scheduleTick(100);
                repaint();
                cursor = 0;
              }
            }
            else if (cursor == 3)
            {
              // Split moves the second card into splitCards as a new hand with its own stake equal
              // to bet, removes its raw value from playerScore and deals the first hand a new
              // card. Two 8s go from 16 to 8, then 8 plus the new card; with two aces the soft 12
              // drops to 11 and the first ace keeps its 11.
              if (playerCards.size() == 2 && splitCards == null
                  && ((Card) playerCards.firstElement()).getValue() == ((Card) playerCards.lastElement()).getValue())
              {
                cursor = 0;
                totalBet += bet;
                cash -= bet;
                split = true;
                splitCards = new Vector();
                Card card = (Card) playerCards.elementAt(1);
                splitCards.addElement(card);
                playerCards.removeElementAt(1);
                playerScore -= card.getValue();
                playerScoreShown = playerScore;
                dealPlayerCard();
                animStep = animLength / 2;
                scheduleTick(100);
                repaint();
              }
            }
          }
          else if (gameAction == Canvas.LEFT)
          {
            // LEFT wraps to the last enabled button: Stand once Double and Split are no longer
            // offered, Split if the pair can be split, otherwise Double.
            cursor--;
            if (cursor < 0)
            {
              if (playerCards.size() > 2)
                cursor = 1;
              else if (splitCards == null
                  && ((Card) playerCards.firstElement()).getValue() == ((Card) playerCards.lastElement()).getValue())
                cursor = 3;
              else
                cursor = 2;
            }
            repaint(0, screenHeight - 40, screenWidth, 40);
          }
          else if (gameAction == Canvas.RIGHT)
          {
            // RIGHT wraps to Hit after the last enabled button.
            cursor++;
            if (playerCards.size() > 2)
            {
              if (cursor > 1)
                cursor = 0;
            }
            else if (cursor > 2)
            {
              if (splitCards == null
                  && ((Card) playerCards.firstElement()).getValue() == ((Card) playerCards.lastElement()).getValue())
              {
                if (cursor > 3)
                  cursor = 0;
              }
              else
                cursor = 0;
            }
            repaint(0, screenHeight - 40, screenWidth, 40);
          }
          else if (gameAction == Canvas.UP)
          {
            // UP and DOWN move between the rows of the 2x2 grid; DOWN only works on a two-card
            // hand, going from Stand to Split when splitting is allowed and to Double otherwise.
            if (cursor > 1)
            {
              cursor -= 2;
              repaint(0, screenHeight - 40, screenWidth, 40);
            }
          }
          else if (gameAction == Canvas.DOWN)
          {
            if (cursor < 2)
            {
              if (cursor == 0 && playerCards.size() == 2)
                cursor = 2;
              else if (cursor == 1 && playerCards.size() == 2)
              {
                if (splitCards == null
                    && ((Card) playerCards.firstElement()).getValue() == ((Card) playerCards.lastElement()).getValue())
                  cursor = 3;
                else
                  cursor = 2;
              }
              repaint(0, screenHeight - 40, screenWidth, 40);
            }
          }

          break;

        // Any key once the reveal has finished starts the payout animation: a win starts at step 0
        // so the winnings can drop in, and any other result skips to step 10. onTick also gets
        // here through keyPressed(21).
        case 70:
          // wait for dealer card to show

          if (animStep >= 10 * dealerCards.size())
          {
            if (payout > 0)
              animStep = 0;
            else
              animStep = 10;
            state = 80;
            cursor = 0;
            repaint();
            scheduleTick(100);
          }
          break;

        // FIRE cuts the pause between split hands short and does what onTick does when the pause
        // ends.
        case 90:
          // persistent view of other user hand while dealing opponent
          if (gameAction == Canvas.FIRE)
          {
            cancelTimer();
            state = 60;
            cursor = 0;
            playDealer();
            scheduleTick(100);
            repaint();
          }
          break;

        // A key during either splash skips straight to the main menu, releasing the splash images
        // first.
        case 100:
          // entering splash screen
        case 110:
          // exiting splash screen
          cancelTimer();
          titleImage = null;
          logoImage = null;
          System.gc();
          loadImages();
          setMenu((short) 5);
          repaint();
          break;

        // A doubled stake is halved back to the base bet first, so the next round offers the
        // original amount. Yes returns to betting with Deal preselected and the bet cut to the
        // cash available; No goes to the main menu.
        case 140:
          // end of round sequence
          if (gameAction == Canvas.FIRE)
          {
            if (doubled)
              bet = bet / 2;

            checkBankrupt();

            if (cursor == 0)
            {
              state = 35;
              if (bet > cash)
                bet = cash;
              cursor = 5;
            }
            else
            {
              System.gc();
              setMenu((short) 5);
            }
            repaint();
          }
          else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
          {
            if (cursor == 0)
              cursor = 1;
            else
              cursor = 0;
            repaint();
          }
          break;
      }
    }
  }

  /**
   * Grants the 5000 loan and raises the bankrupt notice when cash is zero or below.
   */
  private void checkBankrupt()
  {
    if (cash <= 0)
    {
      bankrupt = true;
      bankruptCount++;
      cash += 5000;
    }
  }

  /**
   * Advances the states that change over time, re-arming the timer where another step follows.
   * Most branches end in a full repaint; the deal and hit animations return early after repainting
   * only part of the screen.
   */
  public void onTick()
  {
    // Paused ticks keep polling every 100 ms and change nothing.
    if (paused)
    {
      scheduleTick(100);
      return;
    }

    // The logo lasts one tick; it is released before the title image loads, and the title then
    // shows for 4 seconds.
    if (state == 100)
    {
      logoImage = null;
      System.gc();
      titleImage = loadImage("title");
      state = 110;
      scheduleTick(4000);
    }
    else if (state == 110)
    {
      loadImages();
      setMenu((short) 5);
    }
    else if (bankrupt)
    {
      // A bankrupt notice also clears on the next tick if no key has dismissed it first.
      bankrupt = false;
    }
    else if (state == 90)
    {
      // stick while playing opponent
      cancelTimer();
      // Ends the pause after a split hand: back in state 60, playDealer either starts the second
      // hand or, after the second, plays the dealer's hand.
      state = 60;
      cursor = 0;
      playDealer();
      scheduleTick(100);
    }
    else if (state == 70)
    {
      // The reveal shows one dealer card per 10 ticks. When the last card is shown, the payout is
      // computed and held for 2 seconds, and the tick after that moves on to the payout animation.
      animStep++;

      if (animStep < 10 * dealerCards.size())
        scheduleTick(100);
      else if (animStep == 10 * dealerCards.size())
      {
        computePayout();
        scheduleTick(2000);
      }
      else
        keyPressed(21); // advance to the payout display
    }
    else if (state == 80)
    {
      // After 20 ticks the money is settled: a win or push returns stake plus payout, while a loss
      // returns nothing because the stake was taken at the deal.
      animStep++;
      if (animStep < 20)
        scheduleTick(100);
      else
      {
        if (payout >= 0)
        {
          cash += bet + payout;
          totalWon += payout;
        }

        // If a second split hand is still unsettled, swap to it and show its result at once by
        // jumping to the end of the reveal.
        if (splitCards != null && split)
        {
          swapHands();
          computePayout();
          state = 70;
          animStep = 10 * dealerCards.size();
          scheduleTick(1500);
        }
        else
        {
          // Reshuffles once more than 80% of the shoe is used: 208 / 5 is 41.6 cards per deck, so
          // one deck reshuffles after 42 cards and two decks after 84.
          if (deckIndex > deckCount * 208 / 5)
          {
            shuffleDeck();
          }
          state = 140;
        }
      }
    }
    else if (state == 40)
    {
      // timer increases to show dealing
      animStep++;
      if (animStep < animLength)
      {
        scheduleTick(100);
        if (screenHeight > 120)
          repaint(0, animLength, screenWidth, screenHeight - animLength);
        else
          repaint();
        return;
      }

      // After the deal, a player total of 21 goes straight to the dealer, a dealer ace showing
      // brings the insurance offer, and otherwise the player's turn starts with Hit selected.
      animStep = 0;
      cursor = 0;

      playerScoreShown = playerScore;
      if (playerScore == 21)
      {
        playDealer();
        scheduleTick(1500);
      }
      else if (((Card) dealerCards.firstElement()).getValue() == 1)
      {
        state = 50; // determine if player takes insurance
      }
      else
        state = 60;
    }
    else if (state == 60)
    {
      // wait for player to play out moves
      animStep--;
      // Counts down the dealt-card animation; when it reaches 0 the new total is shown and the
      // hand is checked.
      if (animStep > 0)
      {
        scheduleTick(100);
        if (screenHeight > 120)
          repaint(0, animLength, screenWidth, screenHeight - animLength);
        else
          repaint();
        return;
      }
      playerScoreShown = playerScore;

      // A doubled hand is over: without a split the dealer plays now, and with a split there is a
      // 1.5 second pause in state 90 first.
      if (doubled)
      {
        if (splitCards == null)
        {
          playDealer();
          scheduleTick(100);
        }
        else
        {
          state = 90;
          scheduleTick(1500);
        }
      }
      else if (splitCards == null)

      {
        // An unsplit hand stops at 21 or more. Three or more cards totalling 21 still need the
        // dealer's hand; any other total, such as a bust, skips his drawing and jumps to three
        // ticks before the end of the reveal.
        if (playerScore >= 21)
        {
          if (playerScore == 21 && playerCards.size() > 2)
          {
            playDealer();
          }
          else
          {
            state = 70;
            animStep = 10 * dealerCards.size() - 3;
          }
          scheduleTick(100);
        }
      }
      else if (playerScore >= 21
          || playerCards.size() == 2 && ((Card) playerCards.firstElement()).getValue() == 1)
      {

        // A split hand ends at 21 or more, or straight away for a split ace with its one card;
        // state 90 holds it on screen for 1.5 seconds.
        state = 90; // one time to show user what happened
        scheduleTick(1500);
      }

    }
    repaint();
  }

  /**
   * Sets payout for the current hand: 0 for an insurance payout, -1 for a bust, and 3/2 of bet for
   * a two-card 21 on an unsplit hand unless the dealer also has a two-card 21, which gives 0.
   * Beating the dealer or his bust pays bet; a lower total or a dealer two-card 21 gives -1;
   * anything else is a push. Blackjack uses integer division, so a 25 bet wins 37, and a split
   * hand's 21 is never paid as blackjack.
   */
  private void computePayout()
  {

    if (insurance)
      payout = 0;
    else if (playerScore > 21)
      payout = -1;
    else if (playerScore == 21 && playerCards.size() == 2 && splitCards == null)
    {
      if (dealerScore == 21 && dealerCards.size() == 2)
        payout = 0;
      else
        payout = 3 * bet / 2;
    }
    else if (dealerScore > 21 || playerScore > dealerScore)
      payout = bet;
    else if (playerScore < dealerScore || dealerScore == 21 && dealerCards.size() == 2)
      payout = -1;
    else
      payout = 0;
  }

  /**
   * Sets up the list that drawMenu or the rules view shows: 10 opens the rules over the current
   * screen, 0 and 5 build the main menu and set state, and 120 opens the options overlay. Each
   * call scrolls to the top and fits menuRows to the table height, for example (142 - 24 - 4) / 13
   * = 8 rows, capped at the item count. The rules keep the menuTopY set by the last menu built.
   */
  private void setMenu(short menuId)
  {
    int bottomMargin = 15;
    if (menuId == 10)
    {
      showingRules = true;
      menuCount = (short) (lineOffsets.length - 1);
    }
    else
    {
      if (menuId == 5 || menuId == 0)
      {
        state = menuId;
        menuItems = new String[]
        {
          "1. Purchase Game", "2. Play Game", "3. Show Rules", "4. View Score",
          "5. Number of Decks: " + deckCount, "6. Exit Game"
        };
        bottomMargin = 4;
        menuTopY = (short)(4 + titleLineHeight + 3);
      }
      else if (menuId == 120)
      {
        showingOptions = true;
        menuItems = new String[]
        {
          "1. Rules", "3. Main Menu", "4. Exit game"
        };
        menuTopY = (short)(4 + titleLineHeight + 3);
      }

      menuCount = (short)menuItems.length;
    }
    menuFirst = 1; // reset the scroll position
    menuRows = (short) Math.min((tableImage.getHeight() - menuTopY - bottomMargin)
        / lineHeight,
        menuCount);
  }

  /**
   * Splits RULES into lines no wider than the table minus 18 pixels, leaving room for the scroll
   * bar. A line runs until it is full, reaches a '~' paragraph mark or hits the end; a full line
   * is cut after its last space, or at the overflowing character when it has none. After a '~' or
   * the end the offset skips one character, so the final offset is one past the text and the drawn
   * substring still reaches the last character.
   */
  private void wrapText()
  {
    Vector offsets = new Vector();
    int pos = 0;
    String msg = RULES;
    int len = msg.length();
    int wrapWidth = tableImage.getWidth() - 10 - 8;
    while (pos < len)
    {
      offsets.addElement(new Integer(pos));
      int startPos = pos;
      int width = 0;
      while (width < wrapWidth && pos < len && msg.charAt(pos) != '~')
      {
        width += smallFont.charWidth(msg.charAt(pos));
        pos++;
      }
      if (width >= wrapWidth)
      {
        // line full: break after the last space, if any
        pos--;
        int oldPos = pos;
        while (pos > startPos && msg.charAt(pos) != ' ')
          pos--;
        if (pos > startPos)
          pos++;
        else
          pos = oldPos;
      }
      else
        pos++;
    }
    offsets.addElement(new Integer(pos));

    lineOffsets = new short[offsets.size()];
    for (int i = offsets.size() - 1; i >= 0; i--)
      lineOffsets[i] = (short) ((Integer) offsets.elementAt(i)).intValue();
  }

  /**
   * Purchase instructions form: GO destroys the midlet and exits with buyPending set, and EXIT
   * leaves through exitSilently with buyPending cleared.
   */
  private class InstructionsForm
    extends javax.microedition.lcdui.Form
    implements CommandListener
  {

    private BlackJack midlet;

    public final Command exitCommand;

    public final Command goCommand;

    InstructionsForm(BlackJack midlet,
        String text)
    {
      super("Instructions");
      exitCommand = new Command("EXIT", Command.OK, 1);
      goCommand = new Command("GO", Command.BACK, 1);
      this.midlet = midlet;
      append(new StringItem("", text));
      addCommand(exitCommand);
      addCommand(goCommand);
      setCommandListener(this);
    }

    public void commandAction(Command command,
        Displayable screen)
    {
      if (command == goCommand)
      {
        buyPending = true;
        try
        {
          midlet.destroyApp(true);
          midlet.notifyDestroyed();

        }
        catch (MIDletStateChangeException ex)
        {
          ex.printStackTrace();
        }

      }
      else
      {
        buyPending = false;
        midlet.exitSilently();
      }
    }
  }

  /**
   * Trial offer form: BUY shows the purchase instructions, and TRIAL stops the current canvas's
   * music and replaces midlet.screen with a new canvas that starts at the logo splash.
   */
  private class TrialForm
    extends javax.microedition.lcdui.Form
    implements CommandListener
  {

    private BlackJack midlet;

    public final Command trialCommand;

    public final Command buyCommand;

    TrialForm(BlackJack midlet,
        String text)
    {
      super("Trial Version");
      trialCommand = new Command("TRIAL", Command.OK, 1);
      buyCommand = new Command("BUY", Command.BACK, 1);
      this.midlet = midlet;
      append(new StringItem("", text));
      addCommand(trialCommand);
      addCommand(buyCommand);

      setCommandListener(this);
    }

    public void commandAction(Command command,
        Displayable screen)
    {
      if (command == buyCommand)
      {
        buyPending = true;
        Display.getDisplay(gameMidlet)
            .setCurrent(new InstructionsForm(gameMidlet,
                "To purchase the unlimited play version, please select GO below.  A web page will appear in your browser, and you will then need to click on All.  Please select 'Classics and Casino' and then 'Riverboat Blackjack II'.  Thank you."));
        repaint();
      }
      else
      {
        // Stop the music of the current canvas
        MidiPlayer oldMusicPlayer = midlet.screen.musicPlayer;
        if (oldMusicPlayer != null)
        {
          oldMusicPlayer.stopPlayback();
          oldMusicPlayer = null;
          System.gc();
        }
        // Commence a new session at the splash screen
        midlet.screen = new BlackjackCanvas(midlet);
        // Setting state 100 after construction overrides the 0 or 99 the constructor chose, so the
        // new canvas opens on the splash screens.
        midlet.screen.state = 100;
        Display.getDisplay(midlet)
            .setCurrent(midlet.screen);
        state = 100;
        midlet.screen.start();
      }
    }
  }

  /**
   * Form shown when no trial plays remain: BUY leads to the purchase instructions, and EXIT quits
   * through exitSilently.
   */
  private class TrialExpiredForm
    extends javax.microedition.lcdui.Form
    implements CommandListener
  {
    private BlackJack midlet;

    public final Command exitCommand;

    public final Command buyCommand;

    TrialExpiredForm(BlackJack midlet,
        String text)
    {
      super("Trial expired");
      exitCommand = new Command("EXIT", Command.OK, 1);
      buyCommand = new Command("BUY", Command.BACK, 1);
      this.midlet = midlet;
      append(new StringItem("", text));
      addCommand(exitCommand);
      addCommand(buyCommand);
      setCommandListener(this);
    }

    public void commandAction(Command command,
        Displayable screen)
    {
      if (command == buyCommand)
      {
        buyPending = true;
        Display.getDisplay(gameMidlet)
            .setCurrent(new InstructionsForm(gameMidlet,
                "To purchase the unlimited play version, please select GO below.  A web page will appear in your browser, and you will then need to click on All.  Please select 'Classics and Casino' and then 'Riverboat Blackjack II'.  Thank you."));
        repaint();
      }
      else
      {
        midlet.exitSilently();
      }
    }
  }

  /**
   * Saves the statistics in the background and repaints.
   */
  public void run()
  {
    saveStats();
    repaint();
  }
}
