/*
 * Loads bitmap fonts for the current language from a resource stream, then draws and measures text
 * with them on the shared Graphics target. selectLanguage picks the resource and the letter
 * ranges, loadFont reads the resource only when that choice changed, and readFontData fills
 * parallel per-font arrays indexed by font id. drawChars maps each character to a glyph slot and
 * copies that region of the font image; the slots are capitals, then small letters, then each
 * font's extra characters, with accent entries near the end of each table. The width methods
 * follow the same mapping. All state is static, so graphics must be set and a font loaded before
 * anything is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
{
	/**
	 * Number of consecutive font slots each stream entry covers, as recorded by
	 * GMIDlet.readImages; readFontData steps through fonts by these spans and copies one entry's
	 * metrics into the slots that follow.
	 */
	public static short[] imageSpans;

	/**
	 * Font images indexed by font id; selectLanguage sets the entries to null when the font
	 * resource changes.
	 */
	public static Image[] fontImages;

	public static int fontCount;

	public static Graphics graphics; // all rendering goes to this

	/**
	 * Inclusive code point ranges of the current alphabet's capital and small letters; these Latin
	 * defaults are overwritten by selectLanguage.
	 */
	public static int upperFirst = 65;

	public static int upperLast = 90;

	public static int lowerFirst = 97;

	public static int lowerLast = 122;

	/**
	 * One less than the number of capitals, e.g. 90 - 65 = 25, so small letters start at glyph
	 * upperRange + 1 = 26 and extra characters at letterRange + 2 = 52.
	 */
	private static int upperRange = upperLast - upperFirst;

	private static int lowerRange = lowerLast - lowerFirst;

	private static int letterRange = upperRange + lowerRange;

	/**
	 * fromChars, toChars and mapAccents are parallel: a character found in fromChars is drawn as
	 * the character at the same index of toChars, with the accent type from mapAccents, where 0
	 * means none.
	 */
	public static char[] fromChars;

	private static char[] toChars;

	private static byte[] mapAccents;

	/**
	 * Per font, the extra characters in glyph order after the letter blocks.
	 */
	private static char[][] glyphChars;

	private static byte[] spacingBefore;

	private static byte[] lineHeights;

	private static byte[] accentX;

	private static byte[] accentY;

	private static byte[] baseline;

	/**
	 * Per font, five bytes per glyph: source x and y in the image (read unsigned), width, height,
	 * and vertical offset from the drawing line.
	 */
	private static byte[][] glyphData;

	/**
	 * When set for a font, small letters are drawn with the capital glyphs and the table has no
	 * small-letter block, so extra characters start right after the capitals.
	 */
	private static boolean[] upperCaseOnly;

	private static boolean[] extraFlags;

	private static byte[] spaceWidths;

	/**
	 * Added after every glyph and space; the width methods subtract it once so the total has no
	 * trailing gap.
	 */
	public static byte[] letterSpacing;

	public static String resourcePath;

	/**
	 * Shared scratch buffer for drawString, grown on demand and overwritten by each call.
	 */
	private static char[] tempBuf = new char[64];

	/**
	 * Reads the font resource only when selectLanguage reports a different path. Any exception is
	 * swallowed, including the one from a null stream when the resource is missing. Because
	 * resourcePath is already updated by then, later calls with the same language do not read
	 * again.
	 */
	public static final void loadFont(Class root)
	{
		if(FontRenderer.selectLanguage())
		{
			InputStream stream = root.getResourceAsStream(FontRenderer.resourcePath);
			try
			{
				readFontData(new DataInputStream(stream));
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					// Closing runs in finally so the stream is released after success or failure;
					// an exception from close is ignored too.
					stream.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Chooses the font resource and letter ranges from the language code, treating an unset index
	 * of -1 as index 0; codes other than el and ru get the default resource and Latin ranges.
	 * Returns true only when the path differs from the previous one, and in that case the old
	 * images are set to null.
	 */
	public static final boolean selectLanguage()
	{
		byte langIndex = GameCanvas.languageIndex;
		if (langIndex == -1)
		{
			langIndex = 0;
		}

		String lang = GameCanvas.languageCodes[langIndex].toLowerCase();
		String newResourcePath;
		if (lang.equals("el"))
		{
			newResourcePath = "/font__el";
			upperFirst = 913;
			upperLast = 937;
			lowerFirst = 945;
			lowerLast = 969;
		}
		else if (lang.equals("ru"))
		{
			newResourcePath = "/font__ru";
			upperFirst = 1040;
			upperLast = 1071;
			lowerFirst = 1072;
			lowerLast = 1103;
		}
		else
		{
			newResourcePath = "/font";
			upperFirst = 65;
			upperLast = 90;
			lowerFirst = 97;
			lowerLast = 122;
		}
		// The derived sizes must be recomputed here because the static initializers only computed
		// them for the Latin defaults.
		upperRange = upperLast - upperFirst;
		lowerRange = lowerLast - lowerFirst;
		letterRange = upperRange + lowerRange;

		boolean fontChanged = !newResourcePath.equals(FontRenderer.resourcePath);
		if (fontChanged && (FontRenderer.fontImages != null) && (FontRenderer.fontImages.length > 0))
		{
			for (int k = FontRenderer.fontImages.length - 1; k > -1; k--)
			{
				FontRenderer.fontImages[k] = null;
			}
		}
		FontRenderer.resourcePath = newResourcePath;
		return fontChanged;
	}

	/**
	 * Parses the stream in this order: font count, images, the fromChars and toChars strings, the
	 * accent bytes, then for each entry its extra characters and tagged fields. Fields may come in
	 * any order, so a later tag overrides an earlier one; for example, tag 4 after tag 1 replaces
	 * the derived line height. A tag outside 0 to 8 has no case, so none of its bytes are read.
	 */
	public static final void readFontData(DataInputStream in) throws IOException
	{
		// Called again so the letter ranges match the current language even when readFontData is
		// used without loadFont.
		FontRenderer.selectLanguage();

		FontRenderer.fontCount = in.readShort();
		FontRenderer.fontImages = new Image[FontRenderer.fontCount];
		FontRenderer.imageSpans = new short[FontRenderer.fontCount];

		GMIDlet.loadingFont = true;
		// m advances by the span readImages stores at slot m, so one read covers a run of slots.
		for (int m = 0; m < FontRenderer.fontCount; m += FontRenderer.imageSpans[m])
		{
			GMIDlet.readImages(in, FontRenderer.fontImages, FontRenderer.imageSpans, m, -1, false);
		}
		GMIDlet.loadingFont = false;

		FontRenderer.fromChars = in.readUTF().toCharArray();
		FontRenderer.toChars = in.readUTF().toCharArray();

		FontRenderer.mapAccents = new byte[in.readShort()];
		if (FontRenderer.mapAccents.length > 0)
		{
			in.readFully(FontRenderer.mapAccents, 0, FontRenderer.mapAccents.length);
		}

		// This value is read only to advance the stream.
		in.readShort();

		FontRenderer.glyphChars = new char[FontRenderer.fontCount][];
		FontRenderer.lineHeights = new byte[FontRenderer.fontCount];
		FontRenderer.spacingBefore = new byte[FontRenderer.fontCount];
		FontRenderer.accentX = new byte[FontRenderer.fontCount];
		FontRenderer.accentY = new byte[FontRenderer.fontCount];
		FontRenderer.baseline = new byte[FontRenderer.fontCount];
		FontRenderer.upperCaseOnly = new boolean[FontRenderer.fontCount];
		FontRenderer.extraFlags = new boolean[FontRenderer.fontCount];
		FontRenderer.glyphData = new byte[FontRenderer.fontCount][];
		FontRenderer.letterSpacing = new byte[FontRenderer.fontCount];
		FontRenderer.spaceWidths = new byte[FontRenderer.fontCount];

		// Another value read only to keep the stream position.
		in.readShort();
		for (int m = 0; m < FontRenderer.fontCount; m++)
		{
			// Taken before the repeat loop below moves m, because the span belongs to this entry's
			// first slot.
			int repeatCount = FontRenderer.imageSpans[m];
			String glyphStr = in.readUTF();

			FontRenderer.glyphChars[m] = glyphStr.toCharArray();
			FontRenderer.upperCaseOnly[m] = false;
			FontRenderer.glyphData[m] = null;
			FontRenderer.letterSpacing[m] = 0;

			// Number of tagged fields for this entry; each field starts with a tag byte.
			int fieldCount = in.readShort();
			while (--fieldCount >= 0)
			{
				switch (in.readByte()) // field type
				{
					case 0:
					{
						FontRenderer.upperCaseOnly[m] = in.readBoolean();
						break;
					}
					case 1: // glyph metrics
					{
						int glyphLen = in.readShort();
						FontRenderer.glyphData[m] = new byte[glyphLen];
						if (glyphLen > 0)
						{
							in.readFully(FontRenderer.glyphData[m]);
						}
						// The line height defaults to the first glyph's height plus its offset
						// (bytes 3 and 4), e.g. 9 + 2 = 11.
						FontRenderer.lineHeights[m] = (byte)(FontRenderer.glyphData[m][3] + FontRenderer.glyphData[m][4]);
						break;
					}
					case 2: // byte letter spacing
					{
						FontRenderer.letterSpacing[m] = in.readByte();
						break;
					}
					case 3: // byte baseline
					{
						FontRenderer.baseline[m] = in.readByte();
						break;
					}
					case 4: // byte line height
					{
						FontRenderer.lineHeights[m] = in.readByte();
						break;
					}
					case 5: // byte accentX
					{
						FontRenderer.accentX[m] = in.readByte();
						break;
					}
					case 6: // byte accentY
					{
						FontRenderer.accentY[m] = in.readByte();
						break;
					}
					case 7: // byte read as boolean flag
					{
						FontRenderer.extraFlags[m] = (in.readByte() != 0);
						break;
					}
					case 8: // byte spaceWidth
					{
						FontRenderer.spaceWidths[m] = in.readByte();
						break;
					}
				}
			}

			// A missing or non-positive space width falls back to the width byte of glyph 0, so
			// tag 1 must have been read for this entry.
			if (FontRenderer.spaceWidths[m] <= 0)
			{
				FontRenderer.spaceWidths[m] = FontRenderer.glyphData[m][2];
			}

			// A span of 3 copies this entry into slots m+1 and m+2, leaving m on the last copy so
			// the outer increment moves past the run; array fields such as glyphData end up shared
			// by reference across the run.
			for (int repeat = repeatCount; repeat > 1; repeat--)
			{
				m++;
				FontRenderer.glyphChars[m] = FontRenderer.glyphChars[m - 1];
				FontRenderer.lineHeights[m] = FontRenderer.lineHeights[m - 1];
				FontRenderer.spacingBefore[m] = FontRenderer.spacingBefore[m - 1];
				FontRenderer.upperCaseOnly[m] = FontRenderer.upperCaseOnly[m - 1];
				FontRenderer.glyphData[m] = FontRenderer.glyphData[m - 1];
				FontRenderer.letterSpacing[m] = FontRenderer.letterSpacing[m - 1];
				FontRenderer.spaceWidths[m] = FontRenderer.spaceWidths[m - 1];
				FontRenderer.accentX[m] = FontRenderer.accentX[m - 1];
				FontRenderer.accentY[m] = FontRenderer.accentY[m - 1];
				FontRenderer.baseline[m] = FontRenderer.baseline[m - 1];
				FontRenderer.extraFlags[m] = FontRenderer.extraFlags[m - 1];
			}
		}
	}

	/**
	 * Draws strLen characters from begin with font fid at (x, y), first shifting the start point
	 * for the anchor bits in alignment, then moving x by each glyph width plus letter spacing.
	 * Nothing is drawn before font data is loaded or when fid is out of range.
	 */
	public static final void drawChars(int fid, char[] chars, int begin, int strLen, int x, int y, int alignment)
	{
		if ((FontRenderer.glyphData != null) && (fid < FontRenderer.glyphData.length))
		{
			Image image = FontRenderer.fontImages[fid];

			byte accentX0 = FontRenderer.accentX[fid];
			byte accentY0 = FontRenderer.accentY[fid];
			byte baseline0 = FontRenderer.baseline[fid];
			boolean upperCase0 = FontRenderer.upperCaseOnly[fid];

			// Accent entries are counted from glyphCount - 10, and the last entry, glyphCount - 1,
			// also supplies the vertical shift for the top and centre anchors.
			int glyphCount = FontRenderer.glyphData[fid].length / 5;
			if ((alignment & Graphics.RIGHT) != 0)
			{
				x -= FontRenderer.charsWidth(fid, chars, begin, strLen);
			}
			else if ((alignment & Graphics.HCENTER) != 0)
			{
				// Centering subtracts half the measured width, e.g. a width of 41 moves x left by
				// 20.
				x -= FontRenderer.charsWidth(fid, chars, begin, strLen) >> 1;
			}
			if ((alignment & Graphics.BOTTOM) != 0)
			{
				y -= FontRenderer.lineHeights[fid];
			}
			else if ((alignment & Graphics.VCENTER) != 0)
			{
				y = y - (FontRenderer.lineHeights[fid] >> 1);
				// After moving up half a line, this adds the last entry's height minus the font
				// baseline, the same shift the TOP case applies.
				y += (FontRenderer.glyphData[fid][(((glyphCount - 10) + 9) * 5) + 3] - baseline0);
			}
			else if ((alignment & Graphics.TOP) != 0)
			{
				y += FontRenderer.glyphData[fid][(((glyphCount - 10) + 9) * 5) + 3] - baseline0;
			}

			byte accentType = 0;
			byte spaceWidth = FontRenderer.spaceWidths[fid];

			int glyphIndex = 0;
			byte letterSpacingAdj = FontRenderer.letterSpacing[fid];
			// first glyph index of the font's extra characters
			int accentBase = (letterRange + 2);
			// With no small-letter block, extras follow the capitals directly, e.g. 25 + 1 = 26
			// for Latin.
			if (upperCase0)
			{
				accentBase = lowerRange + 1;
			}

			int end = begin + strLen;
			for (int k = begin; k < end; k++)
			{
				char ch = chars[k];

				// Capitals-only fonts fold both letter blocks to capitals. For the non-Latin
				// ranges, ASCII small letters are folded as well: 'a' becomes 97 + upperFirst -
				// lowerFirst = 65, 'A', which is then looked up among the extras.
				if (upperCase0 && (((ch >= upperFirst) && (ch <= upperLast)) || ((ch >= lowerFirst) && (ch <= lowerLast)) || ((!(lowerFirst == 97)) && ((ch >= 'a') && (ch <= 'z')))))
				{
					ch = FontRenderer.toLocalCase(ch);
				}
				else if (!(lowerFirst == 97) && ((ch >= 'a') && (ch <= 'z')))
				{
					ch = FontRenderer.toLocalCase(ch);
				}

				accentType = 0;
				glyphIndex = 0;
				boolean uppercase = (ch >= upperFirst) && (ch <= upperLast);
				boolean lowercase = false;
				if (!uppercase && !upperCase0)
				{
					lowercase = (ch >= lowerFirst) && (ch <= lowerLast);
				}

				// A character outside both blocks is first replaced through fromChars and toChars,
				// which also gives its accent type, and is then classified again.
				if (!uppercase && !lowercase)
				{
					for (int m = 0, len = FontRenderer.fromChars.length; m < len; m++)
					{
						if (FontRenderer.fromChars[m] == ch)
						{
							ch = FontRenderer.toChars[m];
							accentType = FontRenderer.mapAccents[m];
							if (upperCase0)
							{
								ch = FontRenderer.toLocalCase(ch);
							}
							break;
						}
					}

					uppercase = (ch >= upperFirst) && (ch <= upperLast);
					lowercase = false;
					if (!uppercase && !upperCase0)
					{
						lowercase = (ch >= lowerFirst) && (ch <= lowerLast);
					}
				}

				if (uppercase)
				{
					glyphIndex = ch - upperFirst;
				}
				else if (!lowercase)
				{
					// A space draws nothing and only moves x.
					if ((ch == ' ') || (ch == 160 /* non-breaking space */))
					{
						x += (spaceWidth + letterSpacingAdj);
						continue;
					}

					// comp lets a capitals-only font match a small accented character through the
					// capital stored in its extras list.
					char comp = ch;

					if (upperCase0)
					{
						if (ch == 231 /* small letter c with cedilla */)
						{
							comp = 199 /* capital letter c with cedilla */;
						}
						else if (ch == 261 /* small letter a with ogonek */)
						{
							comp = 260 /* capital letter a with ogonek */;
						}
						else if (ch == 281 /* small letter e with ogonek */)
						{
							comp = 280 /* capital letter e with ogonek */;
						}
						else if (ch == 322 /* small letter l with stroke */)
						{
							comp = 321 /* capital letter l with stroke */;
						}
					}

					// A character matched nowhere keeps glyphIndex 0 and is drawn with the first
					// glyph of the table.
					char[] glyphs = FontRenderer.glyphChars[fid];
					for (int m = 0, len = glyphs.length; m < len; m++)
					{
						if ((glyphs[m] == ch) || (upperCase0 && (glyphs[m] == comp)))
						{
							glyphIndex = m + accentBase;
							break;
						}
					}
				}
				else
				{
					glyphIndex = (ch - lowerFirst) + upperRange + 1;
					// A plain small i gets accent type 10, which draws entry glyphCount - 1 over
					// the glyph.
					if ((ch == 'i') && (accentType == 0))
					{
						accentType = 10;
					}
				}

				// Reads the chosen glyph's five bytes; the source coordinates are masked to
				// 0..255, while width, height and offset stay signed.
				int glyphOffset = glyphIndex * 5;
				int sourceX = FontRenderer.glyphData[fid][glyphOffset++] & 0xff;
				int sourceY = FontRenderer.glyphData[fid][glyphOffset++] & 0xff;
				int glyphWidth = FontRenderer.glyphData[fid][glyphOffset++];
				int glyphHeight = FontRenderer.glyphData[fid][glyphOffset++];
				int baseline1 = FontRenderer.glyphData[fid][glyphOffset];

				FontRenderer.graphics.drawRegion(image, sourceX, sourceY, glyphWidth, glyphHeight, 0, x, y + baseline1, Graphics.TOP | Graphics.LEFT);
				if (accentType > 0)
				{
					// Types 1 and 2 both use entry glyphCount - 9, and higher types use glyphCount
					// - 11 + type; e.g. type 3 with 70 glyphs reads entry 62 at byte 310.
					int accent = ((glyphCount - 10) + ((accentType > 1) ? accentType - 1 : 1)) * 5;
					int accentStartX = FontRenderer.glyphData[fid][accent++] & 0xff;
					int accentStartY = FontRenderer.glyphData[fid][accent++] & 0xff;
					int accentWidth = FontRenderer.glyphData[fid][accent++];
					int accentHeight = FontRenderer.glyphData[fid][accent];

					int centerOffset;
					// Type 1 centres rounding right, type 2 aligns to the right edge, and other
					// types centre rounding left; e.g. a glyph of width 7 and an accent of width 3
					// give offsets 3, 4 and 2.
					if (accentType == 1)
					{
						centerOffset = (glyphWidth - accentWidth + 2) >> 1;
					}
					else if (accentType == 2)
					{
						centerOffset = glyphWidth - accentWidth;
					}
					else
					{
						centerOffset = (glyphWidth - accentWidth + 1) >> 1;
					}
					int accentDrawX = centerOffset + accentX0;
					// The accent's bottom is placed at accentY for small letters, or at the font
					// baseline otherwise, measured from the glyph's offset line.
					int accentDrawY = baseline1 + (lowercase ? accentY0 : baseline0);

					FontRenderer.graphics.drawRegion(image, accentStartX, accentStartY, accentWidth, accentHeight, 0, x + accentDrawX, (y + accentDrawY) - accentHeight, Graphics.TOP | Graphics.LEFT);
				}

				x += (glyphWidth + letterSpacingAdj);
			}
		}
	}

	/**
	 * Copies str into tempBuf, replacing the buffer only when it is too short, and returns the
	 * length; the contents stay valid only until the next call.
	 */
	private static int copyToBuffer(String str)
	{
		int strLen = str.length();
		if (FontRenderer.tempBuf.length < strLen)
		{
			FontRenderer.tempBuf = new char[strLen];
		}
		str.getChars(0, strLen, FontRenderer.tempBuf, 0);
		return strLen;
	}

	public static final void drawString(int fid, String str, int x, int y, int alignment)
	{
		int strLen = FontRenderer.copyToBuffer(str);
		FontRenderer.drawChars(fid, FontRenderer.tempBuf, 0, strLen, x, y, alignment);
	}

	/**
	 * Sums charWidth over the string and removes one letter spacing, e.g. widths 5, 6, 5 with
	 * spacing 1 give 6 + 7 + 6 - 1 = 18. An empty string gives minus the spacing, and a font that
	 * is not loaded gives -1.
	 */
	public static final int stringWidth(int fid, String str)
	{
		if ((FontRenderer.glyphData == null) || (fid >= FontRenderer.glyphData.length))
		{
			return -1;
		}
		int width = 0;
		int strLen = str.length();
		for (int k = 0; k < strLen; k++)
		{
			width += FontRenderer.charWidth(fid, str.charAt(k));
		}
		return width - FontRenderer.letterSpacing[fid];
	}

	public static final int charsWidth(int fid, char[] chars, int begin, int strLen)
	{
		// Only a begin past the array end is answered with 0; callers must keep begin + strLen
		// within the array.
		if (begin > chars.length)
		{
			return 0;
		}

		int width = 0;
		for (int k = begin; k < begin + strLen; k++)
		{
			width += FontRenderer.charWidth(fid, chars[k]);
		}
		return width - FontRenderer.letterSpacing[fid];
	}

	/**
	 * Maps ch the way drawChars does (replacement, case folding, block lookup) and returns that
	 * glyph's width byte plus letter spacing. Spaces give the space width plus spacing, and
	 * unmatched characters give the width of glyph 0.
	 */
	public static final int charWidth(int fid, char ch)
	{
		if ((FontRenderer.glyphData == null) || (fid >= FontRenderer.glyphData.length))
		{
			return -1;
		}

		boolean upperCase0 = FontRenderer.upperCaseOnly[fid];
		boolean isLower = false;
		boolean isUpper = false;
		int index = 0;

		isUpper = (ch >= upperFirst) && (ch <= upperLast);
		isLower = false;
		if (isUpper == false && !upperCase0)
		{
			isLower = (ch >= lowerFirst) && (ch <= lowerLast);
		}

		if (!isUpper && !isLower)
		{
			// The replacement happens before case folding, so an accented small letter is folded
			// after it becomes its base character.
			for (int l = 0, len = FontRenderer.fromChars.length; l < len; l++)
			{
				if (FontRenderer.fromChars[l] == ch)
				{
					ch = FontRenderer.toChars[l];
					break;
				}
			}
		}

		if (upperCase0 && (((ch >= upperFirst) && (ch <= upperLast))
							|| ((ch >= lowerFirst) && (ch <= lowerLast))
							|| ((!(lowerFirst == 97)) && ((ch >= 'a') && (ch <= 'z')))))
		{
			ch = FontRenderer.toLocalCase(ch);
		}
		else if (!(lowerFirst == 97) && ((ch >= 'a') && (ch <= 'z')))
		{
			ch = FontRenderer.toLocalCase(ch);
		}

		if ((ch >= upperFirst) && (ch <= upperLast))
		{
			index = ch - upperFirst;
		}
		else
		{
			if ((ch >= lowerFirst) && (ch <= lowerLast))
			{
				index = (ch - lowerFirst) + upperRange + 1;
				if (upperCase0)
				{
					index -= (upperRange + 1);
				}
			}
			else
			{
				if ((ch == ' ') || (ch == 160 /* non-breaking space */))
				{
					return FontRenderer.spaceWidths[fid] + FontRenderer.letterSpacing[fid];
				}
				else
				{
					char[] glyphs = FontRenderer.glyphChars[fid];
					for (int l = 0, len = glyphs.length; l < len; l++)
					{
						if (glyphs[l] == ch)
						{
							if (upperCase0)
							{
								// Extras start after the capitals in capitals-only fonts and after
								// both letter blocks otherwise, e.g. index l + 26 or l + 52 for
								// Latin.
								index = (l + letterRange) - lowerRange + 1;
							}
							else
							{
								index = (l + letterRange) + 2;
							}
							break;
						}
					}
				}
			}
		}

		return FontRenderer.glyphData[fid][(index * 5) + 2] + FontRenderer.letterSpacing[fid];
	}

	/**
	 * Returns capitals unchanged and maps final small sigma to capital sigma; any other character
	 * is shifted by upperFirst - lowerFirst, e.g. Latin 'b' (98) becomes 66, 'B'.
	 */
	public static final char toLocalCase(char ch)
	{
		if ((ch >= upperFirst) && (ch <= upperLast))
		{
			return ch;
		}
		else
		{
			if (ch == 962 /* final small sigma */)
			{
				return 931 /* capital sigma */;
			}
			else
			{
				return (char)(ch + upperFirst - lowerFirst);
			}
		}
	}

	/**
	 * Returns the line height of font fid, or -1 before loading or for an out-of-range id.
	 */
	public static final int getAdvance(int fid)
	{
		if ((FontRenderer.lineHeights == null) || (fid >= FontRenderer.lineHeights.length))
		{
			return -1;
		}
		else
		{
			return FontRenderer.lineHeights[fid];
		}
	}
}
