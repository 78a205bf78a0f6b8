import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical menu or, in slide mode, a single-item popup. It also paints the title, the soft-key
 * labels and the scroll arrows. Per-item height is always getHeight() plus the item's left
 * spacing, both when counting visible rows and when painting the highlight.
 */
public final class MenuScreen implements Runnable
{
	/** Height available for the items (screen height minus title). */
	public int availHeight;
	/** Static additional space between title and the first menu item. */
	public static int margin = 2;
	/** Static thread instance for animations. */
	public static Thread animThread;
	/** Reference to the listener handling menu events. */
	public GameCanvas listener;
	/** Static reference to the view, this menu is displayed on. */
	public static GameCanvas display;
	/** Static background animation (updated on every paint). */
	public static Sprite background;
	/** Static foreground animation (painted on top of the title icon). */
	public static Sprite overlay;
	
	/** Whether navigation keys are ignored. */
	public boolean inputLocked;
	
	/** Shortcut command assigned to left menu key. */
	public MenuItem leftCommand;
	/** Shortcut command assigned to right menu key. */
	public MenuItem rightCommand;
	/** Optional (if not -1) uses this icon instead of text to represent the left command. */
	public int leftIcon = -1;
	/** Optional (if not -1) uses this icon instead of text to represent the right command. */
	public int rightIcon = -1;
	/** Label assigned to left shortcut command. */
	private String leftLabel;
	/** Label assigned to right shortcut command (overriden if command icon is set). */
	private String rightLabel;
	/** Optional image (overrides label). */
	private Image iconImage;
	
	/** Anchor passed to the items when painting. */
	public int itemAnchor = 20;
	/** Horizontal spacing between items and left border. */
	public int insetX = 0;
	/** Vertical spacing between first item and top border (not counting title). */
	public int insetY = 4;
	/** Menu item list. */
	public final Vector items = new Vector();
	/** Pointer to the focused menu item. */
	public MenuItem currentItem;
	/** Index of the focused item. */
	public int focusIndex = -1;
	/** Index of the item at the top of the menu in case more entries don't fit in. */
	public int topIndex;
	/** How many items are visible at the same time (-1 if not calculated yet). */
	public int visibleCount = -1;
	/** Width available for the item text. */
	public final int width;
	/** Maximum height allowed for display all menu entries. */
	public int maxHeight = -1;
	
	/** Flags whether this menu screen updates itself automatically. */
	public boolean animating;
	/** Image index of the title icon. */
	public int titleIconIndex = -1;
	/** Index of the title string. */
	public int titleIndex = -1;
	/** Flags of the menu (0x100: no wrap-around, 0x200: cycle mode). */
	public int flags;
	/** Whether to paint an arrow pointing left. */
	public boolean hasLeftArrow;
	/** Whether to paint an arrow pointing right. */
	public boolean hasRightArrow;
	/** Flags whether the menu is paused (e.g. by a popup). */
	public boolean paused;
	/** Item activated once the popup view has collapsed. */
	private MenuItem pendingItem;
	
	/** Whether to display menu item popups above the menu instead of inline. */
	public boolean slideMode;
	/** Item being scrolled out of the popup window. */
	public MenuItem exitingItem;
	/** Transition direction when animating the cursor. */
	public boolean slidingForward;
	/** Current horizontal offset when animating the cursor. */
	public int exitX;
	/** Current horizontal offset of the entering item when animating the cursor. */
	public int enterX;
	/** Whether we are in the middle of expanding of collapsing the pop-up view. */
	public boolean transitioning;
	/** Whether we are expanding or collapsing the pop-up view. */
	public boolean transitionReverse;
	/** Current width of the popup view (in pixels). */
	public int expandWidth;
	/** Frames to wait after the pop-up view has collapsed. */
	public int pauseTicks;
	
	/**
	 * availHeight is reduced by everything painted above the items: the icon height, one line of
	 * font 0, and the margin when any title part exists. The popup starts fully expanded.
	 */
	public MenuScreen(boolean hasIcon, int titleTextId)
	{
		width = GameCanvas.screenWidth;
	
		availHeight = GameCanvas.screenHeight;
		// With hasIcon set, the title icon is always image 0.
		int icon = hasIcon ? 0 : -1;
		if (icon >= 0) {
			titleIconIndex = icon;
			availHeight -= GMIDlet.imageHeight(icon);
		}
		
		if (titleTextId >= 0) {
			titleIndex = titleTextId;
			availHeight -= FontRenderer.getAdvance(0);
		}
		if (titleTextId >= 0 || titleIconIndex >= 0)
			availHeight -= margin;
		
		insetX = 16;
		setExpanded(true);
	}

	public final void addItemWithAction(MenuItem mi, int actionId)
	{
		mi.actionId = actionId;
		addItem(mi);
	}

	/** Adds a menu item and makes this menu its owner. */
	public final void addItem(MenuItem mi)
	{
		items.addElement(mi);
		mi.owner = this;
	}
	
	/** Adds an item of the given kind; text (kind 2) may be a string or string array and is split into wrapped lines. */
	public final MenuItem appendItem(int menuItemKind, Object payload)
	{
		// Non-text kinds, and null payloads of any kind, become exactly one owned item, which is
		// returned.
		if (menuItemKind != 2 || payload == null) {
			MenuItem mi = new MenuItem(menuItemKind, null, payload);
			items.addElement(mi);
			mi.owner = this;
			return mi;
		}
		
		// if any string has newline characters, add more items
		if (payload instanceof String) {
			// Text is cut at each newline and every piece is wrapped to the menu width in font 0.
			// Each wrapped line becomes a kind-1 item. For "ab\ncd" the pieces are "ab" and "cd".
			// A trailing newline adds no blank line, but a leading one does, because the empty
			// piece still wraps to one line.
			String s = (String)payload;
			int start = 0;
			int end = s.indexOf("\n");
			if (end < 0)
				end = s.length();

			if (s.length() == 0) {
				items.addElement(new MenuItem(1, null, s)); // empty text: one blank line
			} else {			
				while (start < s.length()) {
					String[] ss = wrapText(s.substring(start, end), width, 0);
					for (int i = 0; i < ss.length; i++) {
						MenuItem mi = new MenuItem(1, null, ss[i]);
						mi.left = 0;
						items.addElement(mi);
					}
					start = end + 1;
					end = s.indexOf("\n", start);
					if (end < 0)
						end = s.length();
				}
			}
		} else {
			// Each array element is appended as its own text, so newlines and wrapping apply per
			// element.
			for (int i = 0, n = ((String[])payload).length; i < n; i++)
				appendItem(2, ((String[])payload)[i]);
		}
		// Text payloads may create several items, so no single item is returned.
		return null;
	}
	
	/** Initializes rendering parameters. */
	public final void layout()
	{
		// Scrolls to the top and focuses the first selectable item on the first page. If none is
		// selectable, it focuses the last visible item. With no items, focusIndex ends at -1 and
		// currentItem keeps its old value.
		topIndex = 0;
		
		// find first selectable item
		focusIndex = -1;
		computeVisibleCount();
		int min = Math.min(visibleCount, items.size());
		while (++focusIndex < min && !((MenuItem)items.elementAt(focusIndex)).isSelectable())
			;
		if (focusIndex == min)
			focusIndex = min - 1;

		if (focusIndex >= 0)
			currentItem = (MenuItem) items.elementAt(focusIndex);
		initMarquee(currentItem, 80);
		
        updateLabels();		
	}

	/** Calculate how many items fit into current view. */
	private void computeVisibleCount()
	{
		// Counts items from topIndex whose summed heights stay within maxY; the first item that
		// overflows is not counted. maxHeight, when positive, replaces the available height.
		// Example: availHeight 200, insetY 4 and a font-0 advance of 14 give maxY 196 - 10 = 186.
		int h = 0;
		int n = items.size();
		int maxY = availHeight - insetY;
		if (maxHeight > 0)
			maxY = maxHeight;
		maxY -= FontRenderer.getAdvance(0) - 4;
		int index = topIndex;
		while (index < n) {
			MenuItem mi = (MenuItem)items.elementAt(index);
			h += mi.getHeight() + mi.left;
			if (h > maxY)
				break;
			++index;
		}
		visibleCount = index - topIndex;
	}
	
	/** Moves the cursor one item in the given direction.
	 *  Updates the fields 'topIndex' and 'currentItem'.
	 * @param up moves up if true, down otherwise
	 */
	private void moveFocus(boolean up)
	{
		// Flag 0x200 steps modulo the item count and skips unselectable items. Adding n - 1
		// instead of subtracting 1 keeps the index non-negative: with 5 items, up from 0 gives 4.
		// The loop stops after one full circle back to the start index.
		if (items.isEmpty() || paused)
			return;
		// cycle mode? then things are easy
		if ((flags & 0x200) != 0) {
			int focus0 = focusIndex;
			do {
				int n = items.size();
				focusIndex = up ? (focusIndex + n - 1) : (focusIndex + 1);
				focusIndex %= n;
				currentItem = (MenuItem) items.elementAt(focusIndex);
				initMarquee(currentItem, 80);
			} while (!currentItem.isSelectable() && focusIndex != focus0);
			updateLabels();
			return;
		}
		
		if (up) {
			// Up may move at most to the item just above the page. Wrapping to the last item
			// happens only when focus already sits on that limit and flag 0x100 is clear.
			int endIndex = Math.max(0, topIndex - 1);

			// wrap around to the last item unless wrapping is disabled
			if (focusIndex == endIndex && (flags & 0x100) == 0) {
				focusIndex = items.size() - 1;
				currentItem = (MenuItem) items.elementAt(focusIndex);
				initMarquee(currentItem, 80);
				
				// Uses the old page's count to place the last item on screen, then recounts
				// because item heights can differ.
				topIndex = items.size() - visibleCount;
				computeVisibleCount();
				updateLabels();
				return;
			} else {
				// Skips unselectable items but never passes endIndex, so focus can land on an
				// unselectable item there.
				while (focusIndex > endIndex) {
					MenuItem mi = ((MenuItem) items.elementAt(--focusIndex));
					if (mi.isSelectable())
						break;
				}
				// Scrolls one item at a time and recounts each step, since the page size depends
				// on which items are shown.
				while (focusIndex < topIndex) {
					--topIndex;
					computeVisibleCount();
				}
			}
		} else {
			// Down may move at most to the first item below the page, clamped to the last item.
			int endIndex = Math.min(items.size() - 1, topIndex + visibleCount);
		
			// wrap around to the first item unless wrapping is disabled
			if (focusIndex == endIndex && (flags & 0x100) == 0) {
				focusIndex = 0;
				currentItem = (MenuItem) items.elementAt(focusIndex);
				initMarquee(currentItem, 80);
				
				topIndex = 0;
				computeVisibleCount();
				updateLabels();
				return;
			} else {
				while (focusIndex < endIndex) {
					MenuItem mi = ((MenuItem) items.elementAt(++focusIndex));
					if (mi.isSelectable())
						break;
				}
				// Scrolls forward until the focused item is inside the page.
				while (focusIndex >= topIndex + visibleCount) {
					++topIndex;
					computeVisibleCount();
				}
			}
		}
		currentItem = (MenuItem) items.elementAt(focusIndex);
		initMarquee(currentItem, 80);

        updateLabels();
	}
	
	/** Updates labels of the left and right command based on the current list position. */
	public final void updateLabels()
	{
		// Labels are rebuilt from scratch. The left label is text only when no left icon is set.
		leftLabel = null;
		rightLabel = null;
		if (leftIcon == -1) {
			if (currentItem != null) {
				// A kind-4 left command wins over the focused item and supplies its content as the
				// left icon image.
				if (leftCommand != null && leftCommand.kind == 4) { // overrides all other commands
					leftLabel = GameCanvas.localStrings[0];
					iconImage = (Image) leftCommand.content;
				} else if (currentItem.kind == 0) {
					if (!(currentItem.content instanceof String) && !(currentItem.content instanceof MenuItem) && currentItem.stringIds == null
					|| currentItem.labelId != -1 || currentItem.label != null) {
						leftLabel = GameCanvas.localStrings[16];
					} else {
						leftLabel = GameCanvas.localStrings[15];
					}
				} else if (currentItem.kind == 8) {
					leftLabel = GameCanvas.localStrings[15];
				}
			}
			if (leftLabel == null) {
				leftLabel = labelOf(leftCommand);
			}
		}
		// The right label is hidden while the focused item wraps, matching the check on the right
		// soft key in handleKey.
		if (rightIcon == -1 && rightLabel == null && (currentItem == null || !currentItem.wrap)) {
			rightLabel = labelOf(rightCommand);
		}
	}
	
	/**
	 * Kind 0 uses String content or else its first string id. Kind 3 uses its first string id.
	 * Other kinds and null give no label.
	 */
	private static String labelOf(MenuItem mi)
	{
		if (mi != null) {
			if (mi.kind == 0) {
				if (mi.content instanceof String)
					return (String) mi.content;
				return GameCanvas.localStrings[mi.stringIds[0]];
			} else if (mi.kind == 3) {
				return GameCanvas.localStrings[mi.stringIds[0]];
			}
		}
		return null;
	}
	
	/** Called by input handler when a key is pressed. */
	public final void handleKey(int keyCode)
	{
		// In slide mode, keys are ignored while an item slides or the popup expands or collapses.
		if (slideMode && (exitingItem != null || transitioning))
			return;
	
		// Slide mode navigates with left/right keys (-3/-4 or '4'/'6'), otherwise with up/down
		// keys (-1/-2 or '2'/'8'). In slide mode, left/right therefore never reach the value
		// cycling below.
		boolean next = slideMode ? (keyCode == -4 || keyCode == '6') : (keyCode == -2 || keyCode == '8');
		boolean prev = slideMode ? (keyCode == -3 || keyCode == '4') : (keyCode == -1 || keyCode == '2');

		MenuItem mi = null;
		if (next && !inputLocked) {
			exitingItem = currentItem;
			moveFocus(false);
			if (slideMode) {
				exitX = 0;
				// The entering item starts 80 px to the right and both items move 10 px per paint,
				// so the slide takes 8 paints.
				enterX = 80;
				slidingForward = false;
			}
			display.repaint();
		} else if (prev && !inputLocked) {
			exitingItem = currentItem;
			moveFocus(true);
			if (slideMode) {
				exitX = 0;
				enterX = -80;
				slidingForward = true;
			}
			display.repaint();
		} else if (currentItem != null && (currentItem.kind == 0 || currentItem.kind == 8)) {
			if (keyCode == -3 || keyCode == -4 || keyCode == -10 || keyCode == -6 || keyCode == -5 || keyCode == '5') {
				mi = currentItem;
				// Left (-3) steps the value back with wrap-around. Every other activation key
				// steps it forward. In both cases the item is also activated.
				if (currentItem.content instanceof Object[] && currentItem.kind == 0) { // cycle content via object array
					if (keyCode == -3) {
						--currentItem.index;
						if (currentItem.index < 0)
							currentItem.index = ((Object[]) currentItem.content).length - 1;
					} else {
						++currentItem.index;
						if (currentItem.index == ((Object[]) currentItem.content).length)
							currentItem.index = 0;
					}
				} else if (currentItem.stringIds != null && currentItem.stringIds.length > 1 && currentItem.kind == 0) { // cycle strings, shows one line of many
					if (keyCode == -3) {
						--currentItem.index;
						if (currentItem.index < 0)
							currentItem.index = currentItem.stringIds.length - 1;
					} else {
						++currentItem.index;
						if (currentItem.index >= currentItem.stringIds.length)
							currentItem.index = 0;
					}
				} else if (keyCode == -3 || keyCode == -4) {
					mi = null; // left/right on a plain item does not activate it
				}
			}
			display.repaint();
		}
		
		// '5' respects inputLocked; the soft and fire keys act on the left command even while
		// input is locked.
		if (mi == null && (keyCode == -6 || keyCode == -5 || keyCode == -10 || (!inputLocked && keyCode == '5')) && leftCommand != null) { // left-soft or select keys
			mi = leftCommand;
		}
		
		if (mi == null && keyCode == -7 && rightCommand != null && !inputLocked && (currentItem == null || !currentItem.wrap)) { // check for right-soft key (-7) but only if current item does not wrap text
			mi = rightCommand;
		}
		
		// A selected item in slide mode first collapses the popup. paintPopup activates it once
		// the collapse and the pause have finished.
		if (slideMode && mi != null) {
			if (mi.selected) {
				transitioning = true;
				transitionReverse = true;
				pendingItem = mi; // item will be handled in animation after wind-down has completed
				return;
			}
		}
		activate(mi);
	}
	
	/** Called when a menu item is selected and should be activated. */
	private void activate(MenuItem mi)
	{
		// A kind-3 item opens the MenuScreen held in its content and starts that menu's popup
		// expanding from zero width. It plays no sound.
		if (mi != null && mi.kind == 3) {
			if (listener != null)
				listener.handleExtraButton(mi, this);
			MenuScreen next = (MenuScreen) mi.content;
			display.showMenu(next);
			next.setExpanded(false);
			mi = null;
		}
		
		// if an item and a listener exist, notify listener of user input
		if (mi != null) {
			if (listener != null)
				listener.handleExtraButton(mi, this);
			SoundPlayer.play(5);
		}
	}
	
	/** Paints this menu. <i>Transformation is undone before returning.</i>
	 */
	public final void paint(Graphics g)
	{
		// animThread is shared by all menus. A menu that is not animating clears it, which makes a
		// running thread leave run().
		if (animating) {
			if (animThread == null) {
				animThread = new Thread(this);
				animThread.start(); // make sure it is started
			}
		} else {
			animThread = null;
		}
		if (background != null)
			background.advanceFrame();
		
		if (titleIconIndex >= 0) {
			int centerX = display.getWidth() >> 1;
			// Cancels the current horizontal translation so the icon is centred on the screen;
			// anchor 17 is HCENTER|TOP.
			int ox = -g.getTranslateX() + centerX;
			GMIDlet.drawImage(titleIconIndex, ox, margin, 17);
			if (overlay != null) {
				overlay.advanceFrame();
				overlay.draw(centerX, margin);
			}
			// Shifts later drawing below the title parts, in the same order the constructor
			// subtracted their heights.
			g.translate(0, GMIDlet.imageHeight(titleIconIndex));
		}
		
		if (titleIndex >= 0) {
			g.setColor(0xff5900);
			FontRenderer.drawString(1, GameCanvas.localStrings[titleIndex], width >> 1, margin + 2, 17);
			g.translate(0, FontRenderer.getAdvance(1));
		}
		
		if (titleIconIndex >= 0 || titleIndex >= 0)
			g.translate(0, margin);
		
		if (!slideMode) {
			g.translate(insetX, insetY);
			// n counts painted items and stops after visibleCount of them, starting at topIndex.
			for (int i = topIndex, n = 0; i < items.size(); ++i) {
				MenuItem mi = (MenuItem) items.elementAt(i);
				
				// draw highlight stripe behind active menu item
				boolean isHighlighted = currentItem != null && mi == currentItem
				&& (currentItem.kind == 0 || currentItem.kind == 8);
				
				if (currentItem != null)
					currentItem.getHeight();
				
				if (isHighlighted) {
					// make clip compensate any translation before and set highlight area
					int tx = g.getTranslateX();
					
					// cancel current horizontal translation (but leave current y translation)
					g.translate(-tx, 0);
					g.setColor(0x60a060);
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// The stripe spans the full screen width and the same height used by
					// computeVisibleCount.
					g.fillRect(0, 0, GameCanvas.screenWidth, mi.getHeight() + mi.left);
					
					// restore translation to paint menu entry content
					g.translate(tx, 0);
				}
				
				if (isHighlighted)
					g.translate(0, 0);
				
				// set clipping area to menu entry rectangle
				g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
				
				// draw menu item
				mi.paint(g, itemAnchor);

				if (isHighlighted)
					g.translate(0, 0);

				if (++n == visibleCount)
					break;
			}
		} else {
			paintPopup(g);
		}
		
		// reset clipping area
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// Translation and clip are fully reset here, so the soft labels and arrows below use
		// screen coordinates.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// labels are always visible regardless of popup
		
		// paint shortcut labels or icons
		int softY = GameCanvas.screenHeight - GMIDlet.imageHeight(8) - 4;
		if (leftIcon != -1) {
			GMIDlet.drawImageCell(8, 2, softY, 2, 1, leftIcon, 0);
		} else if (iconImage != null) {
			GMIDlet.drawImage(iconImage, 2, GameCanvas.screenHeight - 2, 36);
		} else if (leftLabel != null) {
			FontRenderer.drawString(0, leftLabel, 2, GameCanvas.screenHeight + 4, 36);
		}
		if (rightIcon != -1) {
			GMIDlet.drawImageCell(8, GameCanvas.screenWidth - GMIDlet.imageWidth(8) / 2 - 2, softY, 2, 1, rightIcon, 0);
		} else if (rightLabel != null) {
			FontRenderer.drawString(0, rightLabel, GameCanvas.screenWidth - 2, GameCanvas.screenHeight + 4, 40);
		}
		
		if (!slideMode) {
			// paint up & down arrows if neccessary
			int dx, dy;
	
			dx = GameCanvas.screenWidth >> 1;
			boolean moreBelow = canScrollDown();
			boolean moreAbove = canScrollUp();
			if (moreBelow || moreAbove || hasLeftArrow || hasRightArrow) {
				
				// calc vertical arrow position depending on current display mode
				int arrowWidth = GMIDlet.imageWidth(1);
				// The arrow row sits 3 px above the bottom edge when flags equals exactly 7,
				// otherwise 13 px.
				dy = GameCanvas.screenHeight - (GMIDlet.imageHeight(1) >> 1) - (flags == 7 ? 3 : 13);
				Image arrows = GMIDlet.images[1];
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				// When both vertical arrows show, down sits left of centre and up sits right of
				// it. A single arrow is centred.
				if (moreBelow)
					GMIDlet.drawImageTile(arrows, dx + (moreAbove ? -arrowWidth : -(arrowWidth >> 1)), dy, 1, 2, 0, 1);
				if (moreAbove)
					GMIDlet.drawImageTile(arrows, dx + (moreBelow ? 0 : -(arrowWidth >> 1)), dy, 1, 2, 0, 0);
				
				int dy2 = dy;
				dy2 -= (arrowWidth >> 1) - 1;
				
				// draw horizontal arrows
				if (hasLeftArrow)
					GMIDlet.drawImageTile(arrows, dx - (arrowWidth << 1), dy2, 2, 1, 0, 0);
				if (hasRightArrow)
					GMIDlet.drawImageTile(arrows, dx + arrowWidth + (arrowWidth >> 1), dy2, 2, 1, 1, 0);
			}
		}
	}
	
	/** Shows the pop-up view fully expanded, or starts expanding it from zero width.
	 * @param enable true to show the pop-up view expanded at once
	 */
	public final void setExpanded(boolean enable)
	{
		// Expanded means the full half-width of 40 px.
		if (enable) {
			transitioning = false;
			expandWidth = 40;
			return;
		}
		// Expands 8 px per paint: 0, 8, … 40, then the 48 step clamps to 40 and ends the
		// transition, so it takes 6 paints.
		transitioning = true;
		transitionReverse = false;
		expandWidth = 0;			
	}
	
	private void paintPopup(Graphics g)
	{
		// Needs a non-null currentItem.
		int h = FontRenderer.getAdvance(currentItem.fontId);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		
		// draw popup text
		g.translate(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - h - 8);
		
		// draw expandable popup background pictures
		GMIDlet.drawImageCell(4, expandWidth + 2, 5, 1, 5, 0, 4);
		GMIDlet.drawImageCell(4, -expandWidth - 7, 5, 1, 5, 0, 3);
		// Clips to 2 × expandWidth centred on the screen and one text line high, so text shows
		// only inside the opened popup.
		g.setClip(-expandWidth, 0, expandWidth + expandWidth, h);
		
		// The animation advances once per paint, so its speed follows the repaint rate.
		if (transitioning) {
			if (transitionReverse) {
				if (pauseTicks > 0) {
					--pauseTicks;
					if (pauseTicks == 0) {
						transitioning = false;
						activate(pendingItem);
					}
				} else {
					// Collapses 40, 32, 24, 16, 8, 0; then 3 more paints pass before the pending
					// item is activated. Keys stay ignored during the pause.
					expandWidth -= 8;
					if (expandWidth < 8) {
						pauseTicks = 3;
						expandWidth = 0;
					}
				}
			} else {
				expandWidth += 8;
				if (expandWidth > 40) {
					expandWidth = 40;
					transitioning = false;
				}
			}
		}

		// draw target item
		if (currentItem.scrollStep == 0) {
			// Text that fits is drawn centred; scrollX and enterX shift it.
			FontRenderer.drawString(currentItem.fontId, currentItem.getDescription(), enterX + currentItem.scrollX, 3, 1);
		} else {
			// Scrolling text starts at the left edge of its view width centred on the popup.
			FontRenderer.drawString(currentItem.fontId, currentItem.getDescription(), -currentItem.viewWidth / 2 + enterX + currentItem.scrollX, 3, 4);
		}
		stepMarquee(currentItem);
		
		// draw item being scrolled out
		if (exitingItem != null) {
			FontRenderer.drawString(exitingItem.fontId, exitingItem.getDescription(), exitX, 3, 1);
			// step ahead
			if (slidingForward) {
				exitX += 10;
				enterX += 10;
			} else {
				exitX -= 10;
				enterX -= 10;
			}
			// The slide ends when the entering item is within 10 px of the centre, and it snaps to
			// 0.
			if (Math.abs(enterX) < 10) {
				exitingItem = null;
				enterX = 0;
			}
		}
	}

	public static final String[] wrapText(String s, int w, int fontId)
	{
		// Returns the string unchanged as one line when it fits. Otherwise it breaks at the last
		// space that still fits. A line must be strictly narrower than w.
		if (FontRenderer.stringWidth(fontId, s) > w) { // if the text is wider than max width, wrap it
			Vector v = new Vector();
						
			int first = 0;
			int spcLoc = 1;
			int index = 1;

			while (first < spcLoc) { //starts from the beginning of the string and does a search for spaces
				if (FontRenderer.stringWidth(fontId, s.substring(first, spcLoc)) >= w) { // the desired substring is too big
					while (FontRenderer.stringWidth(fontId, s.substring(first, index)) >= w) { // go backwards until the line fits
						--index;
					}

					// The space at the break point is dropped, and the next line starts after it.
					if ( s.charAt(index) == ' ') { // leave out the space at the end of the line
						v.addElement(s.substring(first, index));
					} else {
						v.addElement(s.substring(first, index+1 ));    
					}
					first = index + 1;
				} else if (spcLoc == s.length()) { // takes care of the end of string
					v.addElement(s.substring(first, spcLoc));
					break;
				}
				
				// Remembers the current break candidate before searching for the next space; the
				// string end counts as a final space.
				index = spcLoc;
				spcLoc = s.indexOf(' ', spcLoc + 1);
				if (spcLoc == -1)
					spcLoc = s.length();
			}
			
			String[] returnStrings = new String[v.size()];
			v.copyInto(returnStrings);
			
			return returnStrings;
		} else { // otherwise, just leave it...
			return new String[] { s };
		}
	}
	
	public final boolean canScrollUp()
	{
		return topIndex > 0;
	}
	
	public final boolean canScrollDown()
	{
		// False until visibleCount has been computed.
		return items.size() != 0 && visibleCount != -1 && topIndex + visibleCount < items.size();
	}

	/** Menu animation thread, to that items can be animated. */
	public final void run()
	{
		// Repaints every 100 ms. The check after sleeping stops the thread without one more
		// repaint once animThread no longer refers to it.
		while (animThread == Thread.currentThread()) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
			}
			if (animThread != Thread.currentThread()) {
				break;
			}
			display.repaint();
		}
	}
	
	/** Updates animation (as a side effect) for the given item and view width. */
	public final void initMarquee(MenuItem mi, int viewWidth)
	{
		// Resets scrolling. Only text wider than viewWidth gets a non-zero scrollStep.
		if (mi != null) {
			mi.scrollX = 0;
			mi.scrollStep = 0;
			mi.viewWidth = viewWidth;
			if (mi.content instanceof String || mi.content instanceof String[] || mi.stringIds != null) {
				mi.textWidth = FontRenderer.stringWidth(mi.fontId, mi.getDescription());
				if (mi.textWidth > mi.viewWidth) {
					mi.scrollStep = -1;
				}
			}
		}
	}

	/** Updates caption scrolling across a fixed width. Call after everything, and clip if text shouldn't overlap. */
	public static final void stepMarquee(MenuItem mi)
	{
		// Bounces between scrollX 0 and viewWidth - textWidth, overshooting by one step. Example:
		// view 80 and text 120 travel to about -40 and back.
		if (mi.scrollStep != 0) {
			if (mi.scrollStep == -mi.unit) { // left
				if (mi.scrollX < mi.viewWidth - mi.textWidth)
					mi.scrollStep = mi.unit;
			} else { // right
				if (mi.scrollX > 0)
					mi.scrollStep = -mi.unit;
			}
			mi.scrollX += mi.scrollStep;
		}
	}
}
