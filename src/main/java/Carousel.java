import javax.microedition.lcdui.Graphics;

/**
 * A selection widget with static state, so only one is active at a time; it is drawn either as a
 * rotating ring of sprites or as a text list.
 */
public final class Carousel
{

	/** Set when the active label of the selected item changed. */
	static boolean rotating;
	/** Controls whether sprites are shown as a rotating carousel or as a listbox. */
	static boolean circular;
	/** Set once the selected item is confirmed; input is ignored afterwards. */
	static boolean locked;
	/** Row height for listbox mode. */
	public static byte rowHeight;
	/** Orientation. Only for rotating mode. */
	static short angle;
	/** Rotation speed. Only for rotating mode. */
	static short angularVelocity;
	/** Target orientation. Only for rotating mode. */
	static short targetAngle;
	/** Depth for rotating mode. */
	static short depth;
	/** Label offset used for unselected rows in listbox mode. */
	static byte normalOffset;
	/** Label offset used for the blinking selected row in listbox mode. */
	static byte selectedOffset;
	/** Font to use when showing currently selected option. */
	static byte font;
	/** Label centering. */
	static byte anchor;
	/** Sprite frame IDs of every item to be shown. */
	static short[][] itemFrames;
	/** Number of calls to render(...). */
        public static byte frameCount = 0;
	/** Number of items in the carousel. */
	static byte itemCount;
	/** Currently selected item. */
	static byte selected;
	/** Labels of every option of every item in the carousel. */
	static short[][] labels;
	/** Horizontal center of the carousel. */
	static short x;
	/** Vertical center of the carousel. */
	static short y;
	/** Size of the item ring. */
	static short scale;
	/** Looking angle. */
	static short tilt;
	/** Size of the aparent 3D space/radius. */
	static int perspective;
	/** Diameter of the whole carousel. */
	static int diameter;
	/** Radius of the whole carousel. */
	static int radius;
	/** Active label index (for item i, itemIndex[i]). */
	static byte[] itemIndex;
	static short labelOffsetY;
	static short labelX;
	static short labelY;

	/**
	 * Shows the scrollable form in a circular shape.
	 * @param g Destination <code>Graphics</code> instance.
	 */
	public static final void render(Graphics g)
	{
		frameCount++;
		// Angles use 512 units per turn. Each frame it moves about half the wrapped remaining
		// distance, plus 1 toward the direction of travel, so it eases in and always arrives.
		if (angle != targetAngle)
		{
			if (angularVelocity > 0)
			{
				angularVelocity = (short)(1 + RoadRaceScreen.wrapDelta(angle, targetAngle) / 2);
			}
			else
			{
				angularVelocity = (short)(-1 + RoadRaceScreen.wrapDelta(angle, targetAngle) / 2);
			}
			angle = (short)((angle + angularVelocity + 512) % 512);
		}
		if (circular)
		{
			int i = 0;
			int j, ang, roX, roY;
			int fX, fY;
			int depth;
			// The item facing away from the viewer; drawing goes outward from it toward the
			// selected item so nearer items are painted last.
			int onTilt = (selected + (itemCount >> 1)) % itemCount;
			// Items are drawn in pairs on both sides of the opposite item.
			for (j = 0; j < 1 + (itemCount >> 1); j++)
			{
				i = j;
				for (int k = 0; k < 2; k++)
				{
					// With k, i alternates sign, so items on both sides of onTilt are drawn, for
					// example 0, 0, 1, -1, 2, -2. The item at offset 0 is drawn twice.
					int id = (onTilt + i + itemCount) % itemCount;
					ang = (128 + angle + id * (512) / itemCount) % 512;
					// COS_TABLE[128 + a] is used as the second axis, 128 being a quarter of a
					// 512-step turn. Values are fixed point shifted by 16.
					roX = (scale * RoadRaceScreen.COS_TABLE[128 + ang] >> 16);
					roY = (scale * RoadRaceScreen.COS_TABLE[ang] * perspective >> 24);
					fX = (roX * RoadRaceScreen.COS_TABLE[128 + tilt] + roY * RoadRaceScreen.COS_TABLE[tilt]) >> 16;
					fY = (-roX * RoadRaceScreen.COS_TABLE[tilt] + roY * RoadRaceScreen.COS_TABLE[128 + tilt]) >> 16;
					// The selected item uses the base frame; the others are shifted by depth.
					depth = id == selected ? 0 : Carousel.depth - (Carousel.depth * (roY + radius)) / diameter;
					SpriteManager.drawSprite(itemFrames[id][itemIndex[id]] + depth, x + fX, y + fY, 0, 0);
					i = -i;
				}
			}
			if(labels != null)
			SpriteManager.drawText(g, font, Main.strings[labels[selected][itemIndex[selected]]], labelX, labelY, anchor, labelOffsetY);
		}
		else
		{
			int py;
			for (int i = 0; i < itemCount; i++)
			{
				// Null label rows leave an empty gap in the list.
				if( labels[i] == null ) continue;
				py = y + i * rowHeight;
				// The selected row switches between the two offsets every 2 frames, which makes it
				// blink.
				SpriteManager.drawText(g, font, Main.strings[labels[i][itemIndex[i]]], x, py, anchor, labelOffsetY + (((i) == selected && ((Main.frameCounter & 3) < 2)) ? (selectedOffset << 8) : (normalOffset << 8)));
			}
		}
	}

	/**
	 * Sets-up a circular carousel instance.
	 * @param sp Sprite frame IDs.
	 * @param sl Sprite labels. Each has a different set of labels.
	 * @param cx Horizontal center coordinate.
	 * @param cy Vertical center coordinate.
	 * @param ca Size arround the center.
	 * @param cp Aparent 3D space.
	 * @param crot Rotation.
	 * @param cd Depth for rotating mode.
	 * @param ci Index of currently selected item.
	 * @param la Label horizontal position.
	 * @param ld Label vertical position.
	 */
	public static final void setupRotating(short[][] sp, short[][] sl, int cx, int cy, int ca, int cp, int crot, int cd, int ci, int la, int ld, int lh, int ff, int fsh, int fa)
	{
		circular = true;
		labels = sl;
		itemFrames = sp;
		x = (short) cx;
		y = (short) cy;
		scale = (short) ca;
		perspective = cp;
		tilt = (short) crot;
		depth = (short) cd;
		// radius uses scale times perspective divided by 256. For example, scale 40 and
		// perspective 128 give radius 20 and diameter 40.
		radius = (ca * cp) >> 8;
		diameter = radius << 1;
		selected = (byte) ci;
		labelX = (short) la;
		labelY = (short) ld;
		labelOffsetY = (short) lh;
		font = (byte) ff;
		normalOffset = (byte) fsh;
		anchor = (byte) fa;
		itemCount = (byte) itemFrames.length;
		locked = false;
		rotating = false;
		angularVelocity = 0;
		// Puts the selected item at the front at once without animation. For example, 4 items with
		// item 1 selected gives 384.
		angle = targetAngle = (short) (512 - (512 * selected) / itemCount);
		// All label indices start at 0; the null check does not change that.
		itemIndex = new byte[sp.length];
		for (int i = 0; i < sp.length; i++)
		{
			if (sp[i] != null)
			{
				itemIndex[i] = 0;	// default selected label index
			}
		}
	}

	/**
	 * Sets-up a listbox instance.
	 */
	public static final void setupList(short[][] sl, int cx, int cy, int rowHeight, int ci, int lh, int ff, int fsh, int fsh2, int fa)
	{
		circular = false;
		itemFrames = null;
		labels = sl;
		x = (short) cx;
		y = (short) cy;
		Carousel.rowHeight = (byte) rowHeight;
		itemCount = (byte) (sl.length);
		selected = (byte) ci;
		locked = false;
		rotating = false;
		labelOffsetY = (short) lh;
		font = (byte) ff;
		normalOffset = (byte) fsh;
		anchor = (byte) fa;
		selectedOffset = (byte) fsh2;
		itemIndex = new byte[sl.length];
		for (int i = 0; i < sl.length; i++)
		{
			if (sl[i] != null)
			{
				itemIndex[i] = 0;	// default selected label index
			}
		}
	}

	/**
	 * Processes the pressed keys: moves the selection, cycles the labels of
	 * the selected item or confirms it.
	 */
	public static final void handleInput()
	{
		rotating = false;
		if (!locked)
		{
			if (GameMenu.checkAction(0))
			{
				if (circular)
				{
					selected = (byte) ((itemCount + selected + 1) % itemCount);
					targetAngle = (short) ((512 - 512 * selected / itemCount) % 512);
					// Starting speed is the full wrapped distance; render then eases it off.
					angularVelocity = (short) RoadRaceScreen.wrapDelta(angle, targetAngle);
				}
				else
				{
					// In list mode key 0 moves up and key 1 moves down, the opposite of the ring
					// order.
					selected = (byte) ((itemCount + selected - 1) % itemCount);
				}
				return;
			}
			if (GameMenu.checkAction(1))
			{
				if (circular)
				{
					selected = (byte) ((itemCount + selected - 1) % itemCount);
					targetAngle = (short) ((512 - 512 * selected / itemCount) % 512);
					angularVelocity = (short) RoadRaceScreen.wrapDelta(angle, targetAngle);
				}
				else
				{
					selected = (byte) ((itemCount + selected + 1) % itemCount);
				}
				return;
			}
			if (GameMenu.checkAction(2))
			{
				if (!circular)
				{
					// rotating is set only if the index actually changed, so a single-label item
					// never sets it.
					// A null row is an empty gap with no labels to cycle.
					if (labels[selected] != null && itemIndex[selected] != (itemIndex[selected] = (byte) ((labels[selected].length + itemIndex[selected] - 1) % labels[selected].length)))
					{
						rotating = true;
					}
				}
				else
				{
					selected = (byte) ((itemCount + selected - 1) % itemCount);
					targetAngle = (short) ((512 - 512 * selected / itemCount) % 512);
					angularVelocity = (short) RoadRaceScreen.wrapDelta(angle, targetAngle);
				}
				return;
			}
			if (GameMenu.checkAction(3))
			{
				if (!circular)
				{
					if (labels[selected] != null && itemIndex[selected] != (itemIndex[selected] = (byte) ((labels[selected].length + itemIndex[selected] + 1) % labels[selected].length)))
					{
						rotating = true;
					}
				}
				else
				{
					selected = (byte) ((itemCount + selected + 1) % itemCount);
					targetAngle = (short) ((512 - 512 * selected / itemCount) % 512);
					angularVelocity = (short) RoadRaceScreen.wrapDelta(angle, targetAngle);
				}
				return;
			}
			if (GameMenu.checkAction(4))
			{
				if (!circular)
				{
					// Confirming locks only items with one label; items with more labels cycle to
					// the next one instead. A null row is an empty gap and does neither.
					if (labels[selected] == null)
					{
						return;
					}
					if (labels[selected].length == 1)
					{
						locked = true;
					}
					else
					{
						itemIndex[selected] = (byte) ((labels[selected].length + itemIndex[selected] + 1) % labels[selected].length);
						rotating = true;
					}
					return;
				}
				if (itemFrames[selected].length == 1)
				{
					locked = true;
					return;
				}
				// Ring mode cycles through the item's sprite frames, wrapping with itemFrames, not
				// with the labels count.
				itemIndex[selected] = (byte) ((itemFrames[selected].length + itemIndex[selected] + 1) % itemFrames[selected].length);
				rotating = true;
			}
		}
	}

	/** Sets the active label index of an item. */
	public static final void setItemIndex( int i, int val ) { itemIndex[i] = (byte)val; }

}
