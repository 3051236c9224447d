/*
 * Loads PNG images from /res/ by name and cuts a sheet into equal tiles, drawing the sheet shifted
 * onto each new tile image.
 */
package ValviFen;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader
{
	static Graphics g;
	public static Image loadImage( String name )
	{
		Image image = null;
		try
		{
			image = Image.createImage("/res/" + name +".png");
		} 
		catch (IOException e)
		{
			System.out.println("create image error!" + name);
			e.printStackTrace();
		}
		// Null if the resource could not be read.
		return image;
	}
	
	// Splits the named image into tiles of tileWidth x tileHeight, row by row.
	public static Image[] loadImages(String name, int tileWidth, int tileHeight) 
	{	
		Image sheet = loadImage(name);
		int width = sheet.getWidth();
		int height = sheet.getHeight();
		// A 64x32 sheet with 16x16 tiles gives 8 slots.
		Image imgArray[] = new Image[width * height/tileWidth/tileHeight];		
		for(int h = 0; h < height; h += tileHeight) 
		{
			for (int w = 0; w < width; w += tileWidth) 
			{
				// Row-major index: with width 64 and 16x16 tiles, h=16 and w=32 give 4+2=6.
				imgArray[h * width/tileWidth/tileHeight + w / tileWidth ] = DirectUtils.createImage(tileWidth,tileHeight,0);				
				g=imgArray[h * width/tileWidth/tileHeight + w / tileWidth ].getGraphics();
				g.drawImage(sheet, -w, -h, Graphics.TOP|Graphics.LEFT);
			}
		}
		g = null;
		System.gc();
		return imgArray;
	}
}
