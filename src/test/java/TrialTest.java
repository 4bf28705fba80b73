import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class TrialTest
{
  @Test
  public void startPlaysTheMusicAndTrialStopsIt() throws Exception
  {
    BlackJack midlet = Emulator.start("xN010");
    ((Thread) Emulator.get(midlet.screen, "session")).join(5000);
    Player player = (Player) Emulator.get(MidiPlayer.class, "player");
    assertEquals(Player.STARTED, player.getState());
    Emulator.shown(midlet, "TrialForm");
    Emulator.command(midlet, "TRIAL");
    assertNotEquals(Player.STARTED, player.getState());
  }
}
