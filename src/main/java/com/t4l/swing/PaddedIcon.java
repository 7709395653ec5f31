package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
* <p>Puts an icon inside of a padded rectangle.  Padding is achieved by putting
* the original icon inside another (larger) frame.</p>
*/
public class PaddedIcon implements Icon
{
	Icon orig;
	Insets insets;

	public PaddedIcon(BufferedImage origImage, Rectangle bigRect)
	{
		this(new ImageIcon(origImage), bigRect);
	}

	/** Adds the given icon to the center of the specified rectangle.
	 *  Throws an IllegalArgumentException if the icon is larger than bigRect.
	 */
	public PaddedIcon(Icon icon, Rectangle bigRect)
	{
		if(icon.getIconHeight() <= bigRect.height && icon.getIconWidth() <= bigRect.width)
		{
			//okay!
		}
		else
		{
			throw new IllegalArgumentException("the icon ("+icon.getIconWidth()+"x"+icon.getIconHeight()+") must be smaller than the rectangle ("+bigRect+")");
		}
		orig = icon;
		// Any odd leftover pixel goes to the bottom or right. For example, height 10 and icon 7
		// give top 1 and bottom 2.
		int top = (bigRect.height - icon.getIconHeight())/2;
		int left = (bigRect.width - icon.getIconWidth())/2;
		int bottom = bigRect.height - icon.getIconHeight() - top;
		int right = bigRect.width - icon.getIconWidth() - left;
		insets = new Insets(top, left, bottom, right);
	}

	public PaddedIcon( Icon icon, int pad)
	{
		this(icon, new Insets(pad, pad, pad, pad));
	}

	public PaddedIcon( Icon icon, Insets insets)
	{
		// Keeps the given Insets object itself, so later changes to it alter the size and painting
		// offset.
		orig = icon;
		this.insets = insets;
	}

	public int getIconHeight()
	{
		return orig.getIconHeight()+insets.top+insets.bottom;
	}

	public int getIconWidth()
	{
		return orig.getIconWidth()+insets.left+insets.right;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Only the left and top insets move the painting. The right and bottom insets only add to
		// the reported size.
		orig.paintIcon(c, g, x+insets.left, y+insets.top);
	}
}
