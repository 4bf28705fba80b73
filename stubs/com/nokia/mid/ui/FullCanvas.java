// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain full-screen
// Canvas so that the game runs in MicroEmulator. Not the phone's own class.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
