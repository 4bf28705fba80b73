import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void noLicenseShowsTheLicenseFormAndBuildsNoCanvas() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    Emulator.shown(midlet, "LicenseForm");
    assertNull(midlet.screen);
  }

  @Test
  public void licenseFormExitEndsTheMidlet() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    Emulator.shown(midlet, "LicenseForm");
    Emulator.command(midlet, "EXIT");
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
