/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Only what the game calls.
 * MIDP gives a mutable image no alpha channel, so createImage drops the alpha byte of argb: the new
 * image is opaque, filled with the colour's red, green and blue.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
  public static Image createImage(int width, int height, int argb)
  {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(argb & 0xFFFFFF);
    g.fillRect(0, 0, width, height);
    return image;
  }
}
