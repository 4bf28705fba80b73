import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest
{
  @Test
  public void noLicenseShowsTheLicenseFormAndBuildsNoCanvas() throws Exception
  {
    BlackJack midlet = Emulator.start(null);
    Emulator.shown(midlet, "LicenseForm");
    assertNull(midlet.screen);
  }
}
