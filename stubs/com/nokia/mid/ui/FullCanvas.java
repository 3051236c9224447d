/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. Only what the game calls:
 * an abstract Canvas that takes the whole screen, with no soft-key labels drawn over it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
