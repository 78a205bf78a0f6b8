/*
 * Models one menu entry whose kind decides how its content, label and localized string ids are
 * painted and measured. paint draws the label, then the content, then the string ids at vertical
 * offset left, and finally moves the Graphics origin down past the item so consecutive items
 * stack. getHeight and getWidth measure the same parts, so callers can lay items out before
 * painting. Content may be a String, a String array or item array chosen by index, a single item,
 * an Image, or byte arrays of image geometry. All text goes through FontRenderer and
 * GameCanvas.localStrings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
{
	public final int kind;

	/**
	 * scrollStep is initialised after unit in declaration order, so it starts at -1.
	 */
	public int unit = 1;

	public int viewWidth = 0;

	public int textWidth = 0;

	/**
	 * Selects the current entry when content is an array or stringIds holds several ids.
	 */
	public int index;

	public int scrollX = 0;

	public int fontId;

	/**
	 * Vertical offset at which text and images are drawn inside the item; paint also adds it to
	 * the final translation.
	 */
	public int left = 1;

	public int actionId;

	public int scrollStep = -unit;

	public MenuScreen owner; // may be null

	public boolean enabled = true;

	public Object content;

	public String label; // may be null

	public boolean selected;

	public int[] stringIds = null;

	/**
	 * -1 means no localized label; when it is set, it takes precedence over label.
	 */
	public int labelId;

	public boolean wrap;

	/**
	 * A negative id leaves stringIds null, so the item shows only its content and label.
	 */
	public MenuItem(int kind, int id)
	{
		this.kind = kind;
		if (id >= 0)
		{
			this.stringIds = new int[1];
			this.stringIds[0] = id;
		}
		this.content = null;
		this.labelId = -1;
		initKind(kind);
	}

	public MenuItem(int kind, int id, Object text)
	{
		this.kind = kind;
		if (id >= 0)
		{
			this.stringIds = new int[1];
			this.stringIds[0] = id;
		}
		this.content = text;
		this.labelId = -1;
		initKind(kind);
	}

	/**
	 * The given array is stored by reference, so later changes to it show up in the item.
	 */
	public MenuItem(int kind, int[] ids, Object text)
	{
		this.kind = kind;
		this.stringIds = ids;
		this.content = text;
		this.labelId = -1;
		initKind(kind);
	}

	/**
	 * Every kind gets font 0.
	 */
	private void initKind(int kind)
	{
		switch (kind)
		{
			case 0: // ROW
			{
				this.fontId = 0;
				break;
			}
			default:
			{
				this.fontId = 0;
				break;
			}
		}
	}

	/**
	 * Draws the item with the given anchor style and moves the Graphics origin as it goes. bottom
	 * records how far the label has already moved the origin, so the final move brings the total
	 * to left + getHeight().
	 */
	public final void paint(Graphics graphics, int style)
	{
		int bottom = 0;

		// draw label if present
		if (this.labelId != -1)
		{
			// The label line advances by font 1's line height, while the label text is drawn with
			// font 0.
			bottom += FontRenderer.getAdvance(1);
			if ((GameCanvas.localStrings != null) && (GameCanvas.localStrings[this.labelId] != null))
			{
				FontRenderer.drawString(0, GameCanvas.localStrings[this.labelId], 0, this.left, style);
			}
			graphics.translate(0, bottom);
		}
		else
		{
			if (this.label != null)
			{
				FontRenderer.drawString(0, this.label, 0, this.left, style);
				bottom += FontRenderer.getAdvance(1);
				graphics.translate(0, bottom);
			}
		}

		// draw content
		if (this.content != null)
		{
			switch (this.kind)
			{
				case 0: // ROW
				{
					if (this.content instanceof String)
					{
						FontRenderer.drawString(fontId, (String) this.content, 0, this.left, style);
					}
					else
					{
						if (this.content instanceof String[])
						{
							FontRenderer.drawString(fontId, ((String[]) this.content)[index], 0, this.left, style);
						}
						else
						{
							if (this.content instanceof MenuItem)
							{
								((MenuItem) this.content).paint(graphics, style);
							}
							else if (this.content instanceof Image)
							{
								// Images are drawn one pixel above the text offset.
								GMIDlet.drawImage((Image) this.content, 0, this.left - 1, style);
							}
							else
							{
								((MenuItem[]) this.content)[index].paint(graphics, style);
							}
						}
					}
					break;
				}
				case 1: // STRING
				{
					FontRenderer.drawString(fontId, (String) this.content, 0, this.left, style);
					break;
				}
				case 4: // CUSTOM
				{
					if (this.content instanceof byte[])
					{
						if (((byte[]) this.content).length == 2)
						{
							GMIDlet.drawImage(((byte[]) this.content)[0], 0, this.left, ((byte[]) this.content)[1]);
						}
						else
						{
							GMIDlet.drawImageCell(((byte[]) this.content)[0], 0,
								this.left, ((byte[]) this.content)[1],
								((byte[]) this.content)[2], ((byte[]) this.content)[3],
								((byte[]) this.content)[4]);
						}
					}
					break;
				}
				case 5: // OVERLAPPED
				{
					// Sub-items are laid out left to right: each is painted, the origin moves
					// right by its width, and x is restored to originX at the end.
					int lastHeight = 0;
					MenuItem sub;
					int originX = graphics.getTranslateX();
					int originY;
					for (int k = 0, length = ((MenuItem[]) this.content).length; k < length; k++)
					{
						sub = ((MenuItem[]) this.content)[k];
						if (sub.kind == 1) // STRING
						{
							// String sub-items are drawn anchored BOTTOM | LEFT (0x24), shifted
							// down by the previous sub-item's height, and the origin's y is then
							// put back to originY.
							originY = graphics.getTranslateY();

							graphics.translate(0, lastHeight);
							sub.paint(graphics, 0x24);

							lastHeight = sub.getHeight();
							graphics.translate(sub.getWidth(), originY - graphics.getTranslateY());
						}
						else
						{
							sub.paint(graphics, style);
							lastHeight = sub.getHeight();
							// Moves back up by the sub-item's height after its own paint, which
							// may already have translated the origin down.
							graphics.translate(sub.getWidth(), -lastHeight);
						}
					}
					graphics.translate(originX - graphics.getTranslateX(), 0);
					break;
				}
				case 8: // VERTICAL_LIST
				{
					int lineY = this.left;
					int lineHeight = FontRenderer.getAdvance(this.fontId);

					for (int k = 0, length = ((String[]) this.content).length; k < length; k++)
					{
						FontRenderer.drawString(fontId, ((String[]) this.content)[k], 0, lineY, style);
						lineY += lineHeight;
					}
					break;
				}
			}

			// A nested item has already moved the origin in its own paint, so this returns before
			// the string ids and before the final translation.
			if ((this.kind == 0) && ((this.content instanceof MenuItem) || (this.content instanceof MenuItem[])))
			{
				return;
			}
		}

		// draw string ids if present
		if (this.stringIds != null)
		{
			switch (this.kind)
			{
				case 0: // ROW
				{
					// Several ids form a choice shown by index; a single id, or an index out of
					// range, shows the first id.
					if ((this.stringIds.length > 1) && (this.index < this.stringIds.length))
					{
						if (GameCanvas.localStrings != null)
						{
							FontRenderer.drawString(fontId, GameCanvas.localStrings[this.stringIds[this.index]], 0, this.left, style);
						}
					}
					else
					{
						FontRenderer.drawString(fontId, GameCanvas.localStrings[this.stringIds[0]], 0, this.left, style);
					}
					break;
				}
				case 1: // STRING
				{
					FontRenderer.drawString(fontId, GameCanvas.localStrings[this.stringIds[0]], 0, this.left, style);
					break;
				}
				case 8: // VERTICAL_LIST
				{
					int lineY = 0;
					int lineHeight = FontRenderer.getAdvance(this.fontId);

					for (int k = 0, length = this.stringIds.length; k < length; k++)
					{
						FontRenderer.drawString(fontId, GameCanvas.localStrings[this.stringIds[k]], 0, this.left + lineY, style);
						lineY += lineHeight;
					}
					break;
				}
			}
		}

		// advance if slide mode off for owner
		if ((owner == null) || (!owner.slideMode))
		{
			// For example, with left 1, height 21 and a label that already moved the origin by 8,
			// this moves it 1 + 21 - 8 = 14 more, 22 in total.
			graphics.translate(0, this.left + this.getHeight() - bottom);
		}
	}

	/**
	 * Builds "label: value" text, e.g. a label Volume with value 5 gives "Volume: 5". Image items
	 * give an empty string, and content that is neither a String nor a String array falls back to
	 * the string id at index.
	 */
	public final String getDescription()
	{
		if (this.content instanceof Image)
		{
			return "";
		}
		String prefix = null;
		String value;
		if (this.labelId != -1)
		{
			prefix = GameCanvas.localStrings[this.labelId] + ": ";
		}
		else if (this.label != null)
		{
			prefix = this.label + ": ";
		}
		if (this.content instanceof String[])
		{
			value = ((String[]) this.content)[index];
		}
		else if (this.content instanceof String)
		{
			value = (String) this.content;
		}
		else
		{
			value = GameCanvas.localStrings[this.stringIds[index]];
		}
		return (prefix == null) ? value : (prefix + value);
	}

	/**
	 * Only enabled items of kind 0, 3 or 8 can be selected.
	 */
	public final boolean isSelectable()
	{
		if (this.enabled)
		{
			if ((this.kind == 0) || (this.kind == 3) || (this.kind == 8))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one line of the item's font when there is a label, then the height of the content or
	 * string ids for the item's kind; nested items add their own getHeight, taken at the current
	 * index for arrays.
	 */
	public final int getHeight()
	{
		int origin = 0;
	
		// account for label height
		if ((this.labelId != -1) || (this.label != null))
		{
			origin += FontRenderer.getAdvance(this.fontId);
		}
	
		// if content present
		if (this.content != null)
		{
			switch (this.kind)
			{
				case 0: // ROW
				{
					if (this.content instanceof MenuItem)
					{
						return origin + ((MenuItem) this.content).getHeight();
					}
					else
					{
						if (this.content instanceof MenuItem[])
						{
							return origin + ((MenuItem[]) this.content)[index].getHeight();
						}
					}
					return origin + FontRenderer.getAdvance(this.fontId);
				}
				case 1: // STRING
				{
					if (this.content instanceof MenuItem)
					{
						return origin + ((MenuItem) this.content).getHeight();
					}
					else
					{
						if (this.content instanceof MenuItem[])
						{
							return origin + ((MenuItem[]) this.content)[index].getHeight();
						}
					}
					return origin + FontRenderer.getAdvance(this.fontId);
				}
				case 4: // CUSTOM
				{
					if (this.content instanceof byte[])
					{
						if (((byte[]) this.content).length == 2)
						{
							return origin + GMIDlet.imageHeight(((byte[]) this.content)[0]);
						}
						else
						{
							// The image height is divided by the third geometry byte; a zero there
							// throws ArithmeticException.
							return origin
										+ GMIDlet.imageHeight(((byte[]) this.content)[0])
											/ ((byte[]) this.content)[2];
						}
					}
					// other content is measured as a list of items below
				}
				case 5: // OVERLAPPED
				{
					// find the tallest item
					
					int maxHeight = 0;
					// Kind 5 content must be an item array; because the sub-items sit side by
					// side, the tallest one sets the height.
					MenuItem[] items = (MenuItem[]) this.content;
					for (int k = 0, length = items.length; k < length; k++)
					{
						int height = items[k].getHeight();
						if (height > maxHeight)
						{
							maxHeight = height;
						}
					}
					return origin + maxHeight;
				}
				case 8: // VERTICAL_LIST
				{
					// One line of the item's font per string.
					return origin + (((String[]) this.content).length * FontRenderer.getAdvance(this.fontId));
				}
			}
		}
		else
		{
			// if string content present
			if (this.stringIds != null)
			{
				switch (this.kind)
				{
					case 0: // ROW
					{
						return origin + FontRenderer.getAdvance(this.fontId);
					}
					case 1: // STRING
					{
						return origin + FontRenderer.getAdvance(this.fontId);
					}
					case 8: // VERTICAL_LIST
					{
						return origin + (this.stringIds.length * FontRenderer.getAdvance(this.fontId));
					}
				}
			}
		}
		return origin;
	}

	/**
	 * Returns the width of the widest part: text or nested width for kinds 0 and 1, the image plus
	 * optional leading text for kind 4, the sum of sub-item widths for kind 5, and the longest
	 * line for kind 8. The result is widened to the localized label when labelId is set.
	 */
	public final int getWidth()
	{
		int maxWidth = 0;
	
		switch (this.kind)
		{
			case 0: // ROW
			case 1: // STRING
			{
				// if item has content
				if (this.content != null)
				{
					if (this.content instanceof String)
					{
						maxWidth = FontRenderer.stringWidth(this.fontId, (String) this.content);
					}
					else if (this.content instanceof String[])
					{
						maxWidth = FontRenderer.stringWidth(this.fontId, ((String[]) this.content)[index]);
					}
					else if (this.content instanceof MenuItem)
					{
						maxWidth = ((MenuItem) this.content).getWidth();
					}
					else if (this.content instanceof MenuItem[])
					{
						maxWidth = ((MenuItem[]) this.content)[index].getWidth();
					}
				}
				// otherwise try using string ids
				else if (this.stringIds != null)
				{
					if ((this.stringIds.length > 1) && (this.index < this.stringIds.length))
					{
						maxWidth = FontRenderer.stringWidth(this.fontId, GameCanvas.localStrings[this.stringIds[this.index]]);
					}
					else
					{
						maxWidth = FontRenderer.stringWidth(this.fontId, GameCanvas.localStrings[this.stringIds[0]]);
					}
				}
				break;
			}
			case 4: // CUSTOM
			{
				if (this.content != null)
				{
					int currentWidth = 0;
					byte[] geom;
					if (this.content instanceof byte[])
					{
						geom = (byte[]) this.content;
					}
					else
					{
						// Content that is not a byte array is an Object array holding a String and
						// its geometry bytes; the text width is counted before the image.
						currentWidth = FontRenderer.stringWidth(this.fontId, (String) ((Object[]) this.content)[0]);
						geom = (byte[]) ((Object[]) this.content)[1];
					}
					if (geom.length == 2)
					{
						currentWidth += GMIDlet.imageWidth(geom[0]);
					}
					else
					{
						// Width uses the second geometry byte as the divisor, while getHeight uses
						// the third.
						currentWidth += GMIDlet.imageWidth(geom[0]) / geom[1];
					}
					maxWidth = currentWidth;
				}
				break;
			}
			case 5: // OVERLAPPED
			{
				// sum up widths

				for (int k = 0, length = ((MenuItem[]) this.content).length; k < length; k++)
				{
					maxWidth += ((MenuItem[]) this.content)[k].getWidth();
				}
				break;
			}
			case 8: // VERTICAL_LIST
			{
				if (this.content != null)
				{
					String[] strings = (String[]) this.content;
					for (int k = 0, length = strings.length; k < length; k++)
					{
						maxWidth = Math.max(maxWidth, FontRenderer.stringWidth(this.fontId, strings[k]));
					}
				}
				break;
			}
		}

		// account for label
		if (this.labelId != -1)
		{
			maxWidth = Math.max(maxWidth, FontRenderer.stringWidth(this.fontId, GameCanvas.localStrings[this.labelId]));
		}

		return maxWidth;
	}
}
