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
			// Callers pass a bare name; the "/res/" folder and ".png" extension are added here.
			image = Image.createImage("/res/" + name +".png");
		} 
		catch (IOException e)
		{
			System.out.println("create image error!" + name);
			e.printStackTrace();
		}
		return image;
	}
	
	// Splits the named image into tiles of scrWidth x scrHeight, row by row.
	public static Image[] loadImages(String name, int scrWidth, int scrHeight) 
	{	
		Image ready = loadImage(name);
		int width = ready.getWidth();
		int height = ready.getHeight();
		// Both image dimensions should be multiples of the tile size. For example, a 64x32 image
		// cut into 16x16 tiles gives 8 tiles.
		Image imgArray[] = new Image[width * height/scrWidth/scrHeight];		
		for(int h = 0; h < height; h += scrHeight) 
		{
			for (int w = 0; w < width; w += scrWidth) 
			{
				// Tiles are indexed row-major. In that example, h=16 and w=32 give 16*64/16/16 +
				// 32/16 = 6.
				imgArray[h * width/scrWidth/scrHeight + w / scrWidth ] = DirectUtils.createImage(scrWidth,scrHeight,0);				
				g=imgArray[h * width/scrWidth/scrHeight + w / scrWidth ].getGraphics();
				g.drawImage(ready, -w, -h, Graphics.TOP|Graphics.LEFT);
			}
		}
		g = null;
		System.gc();
		return imgArray;
	}
}
