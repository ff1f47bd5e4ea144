/*
 * Renders a screensaver animation on a SurfaceHolder from its own thread: a black background, a
 * server name scrolling left to right, and one colored tile per status count that drifts, bounces
 * off edges and other tiles, and can be dragged and flung. setData sizes the tiles, records each
 * one into a Picture and picks its animation state. The run loop then scales tiles toward their
 * target size, moves them and draws, frame after frame. setSurfaceSize and each frame hold the
 * holder's lock. setSurfaceSize should come before setData, since every size derives from the
 * canvas dimensions. setRunning(true) must come before start, or run exits at once.
 */
package com.telnedor.prtgandroid.daydream;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;

import androidx.core.content.res.ResourcesCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;

public class DaydreamStatusThread extends Thread {
	private static final int TEXT_SPACING = 5;

	/**
	 * Side of a tile on which a new contact was found; NONE means no new contact.
	 */
	public enum HitSide {
		NONE, TOP, BOTTOM, LEFT, RIGHT,
	}

	public static class Item {
		/**
		 * FRESH lasts until the first count. APPEARING and GROWING enlarge dest toward the scaleTo
		 * size, while SHRINKING and DISAPPEARING reduce it. DISAPPEARING ends in GONE, which hides
		 * the tile.
		 */
		public enum State {
			FRESH, APPEARING, GROWING, VISIBLE, SHRINKING, DISAPPEARING, GONE,
		}

		String text;
		State state;
		/**
		 * Set while a finger drags the tile; moveItem leaves it in place meanwhile.
		 */
		boolean isBeingMoved;
		int value;
		/**
		 * mX/mY is the top-left corner; mMoveX/mMoveY hold +1 or -1 per axis and are multiplied by
		 * velocity each frame.
		 */
		float mX, mY, mMoveX, mMoveY, velocity;
		/**
		 * picture is the whole tile recorded at full size; icon is the SVG rendered once and drawn
		 * into each new picture.
		 */
		Picture picture;
		int scaleToHeight;
		int scaleToWidth;
		Picture icon;
		/**
		 * Current drawn rectangle; null until drawPicture first sets it.
		 */
		RectF dest;
		Paint backgroundPainter;
		/**
		 * Keys are indexes of tiles already collided with; isHit ignores them until this tile
		 * spends a frame without contact.
		 */
		SparseIntArray hitArray;

		private Item() {
			picture = null;
			icon = null;
			dest = null;
			// setNewValue returns early only when the count equals the stored one, so this
			// starting value lets the first count through.
			value = -323232;
			mX = 0f;
			mY = 0f;
			hitArray = new SparseIntArray(7);
		}
	}

	private int mCanvasWidth;
	private int mCanvasHeight;
	private final SurfaceHolder mHolder;
	int mCenterX;
	int mCenterY;

	/**
	 * Read by the loop on each pass; clearing it ends the loop after the current frame.
	 */
	private volatile boolean mRunning = false;
	/**
	 * Set while any tile still has to change size; the loop calls scaleItems only while it is set.
	 */
	private boolean mMustScale;
	/**
	 * When set, tiles skip per-tile grow and shrink, and new data is applied behind a whole-canvas
	 * shrink followed by a grow.
	 */
	private boolean mUseTransitions = false;
	private boolean mShrinkCanvas = false;
	private boolean mGrowCanvas = false;
	/**
	 * Whole-canvas zoom about the center, stepped by 0.01 per frame during those transitions.
	 */
	private float mScale = 1;
	private Typeface mBoldTypeface;
	/**
	 * Only the first data set parks the server text off the left edge; later sets keep its scroll
	 * position.
	 */
	private boolean starting = true;
	private boolean mDataSet = false;
	private boolean mNoData = false;
	private float mServerWidth;
	private int mServerX;
	private int mServerY;
	/**
	 * Active count from the previous setData, compared to choose GROWING or SHRINKING.
	 */
	private int mLastActiveCount = 0;
	private final Paint mBlackPainter;
	private final Paint mValuePainter;
	private final Paint mServerPainter;
	private int upColor;
	private int downColor;
	private int pausedColor;
	private int warnColor;
	private int unusualColor;
	private int downAckColor;
	private int downPartColor;
	private Item upItem;
	private Item downItem;
	private Item warnItem;
	private Item pausedItem;
	private Item unusualItem;
	private Item downAckItem;
	private Item downPartItem;
	private Item items[];
	private String mServerText = "";
	/**
	 * Tile height in pixels including the 8dp padding; also the side of the square icon area.
	 */
	private float mBoxHeight = 0;
	private float mTextPositionY = 0;
	private GlobalStatusEvent mNextEvent = null;
	private String mNextTitle = "";
	private float mEightDip = 0;

	/**
	 * Each tile starts FRESH with no dest, so before setData only the black background and an
	 * empty server text are drawn.
	 */
	public DaydreamStatusThread(final Context context, final SurfaceHolder holder) {

		Utilities.sendAnalyticScreen("Daydream");

		mHolder = holder;

		final Resources res = context.getResources();

		mBoldTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);

		mEightDip = ViewUtilities.dipToPixels(context, 8);

		// create painter objects

		mBlackPainter = new Paint();
		mBlackPainter.setColor(Color.BLACK);

		mValuePainter = new Paint();
		mValuePainter.setColor(Color.WHITE);
		mValuePainter.setAntiAlias(true);
		mValuePainter.setFakeBoldText(true);

		mServerPainter = new Paint();
		mServerPainter.setTypeface(mBoldTypeface);
		mServerPainter.setAntiAlias(true);
		mServerPainter.setColor(ResourcesCompat
				                        .getColor(res, R.color.telnedor_blue, null));

		mRunning = false;

		// create colors for the status icons

		upColor = ResourcesCompat.getColor(res, R.color.up_icon_bg, null);
		downColor = ResourcesCompat.getColor(res, R.color.down_icon_bg, null);
		pausedColor = ResourcesCompat.getColor(res, R.color.paused_icon_bg,
				null);
		warnColor = ResourcesCompat.getColor(res, R.color.warning_icon_bg,
				null);
		unusualColor = ResourcesCompat.getColor(res, R.color.unusual_icon_bg,
				null);
		downAckColor = ResourcesCompat.getColor(res, R.color.downack_icon_bg,
				null);
		downPartColor = ResourcesCompat.getColor(res,
				R.color.downpartial_icon_bg, null);

		// create icons

		upItem = newItem(context, upColor, "up", res, R.raw.icon_up);
		downItem = newItem(context, downColor, "down", res, R.raw.icon_down);
		warnItem = newItem(context, warnColor, "warning", res,
				R.raw.icon_warning);
		pausedItem = newItem(context, pausedColor, "paused", res,
				R.raw.icon_paused);
		unusualItem = newItem(context, unusualColor, "unusual", res,
				R.raw.icon_unusual);
		downAckItem = newItem(context, downAckColor, "down_ack", res,
				R.raw.icon_downack);
		downPartItem = newItem(context, downPartColor, "part_down", res,
				R.raw.icon_partdown);

		// This order fixes the indexes used by downEvent, moveEvent and upEvent, and the diagonal
		// placement in setData.
		items = new Item[] { upItem, downItem, warnItem, pausedItem,
				unusualItem, downAckItem, downPartItem, };
	}

	private void draw(final Canvas c) {

		c.drawPaint(mBlackPainter);

		// In no-data mode only the name scrolls, one pixel per frame, and tiles are skipped.
		if (mNoData) {
			// Once the left edge passes the right border, the text restarts with its right edge at
			// the left border.
			mServerX = mServerX > mCanvasWidth ? (int) -mServerWidth
					: mServerX + 1;

			c.drawText(mServerText, mServerX, mServerY, mServerPainter);
			return;
		}

		// At 0.01 per frame, about 99 frames pass before the deferred data is applied. That
		// setData call switches from shrinking to growing, and regrowth takes about as long.
		if (mShrinkCanvas) {
			if (mScale > 0.01f)
				mScale -= 0.01f;
			else {
				setData(mNextTitle, mNextEvent, false);
			}

			c.scale(mScale, mScale, mCenterX, mCenterY);
		} else if (mGrowCanvas) {
			if (mScale < 0.99f)
				mScale += 0.01f;
			else {
				mShrinkCanvas = false;
				mGrowCanvas = false;
				mScale = 1;
			}

			c.scale(mScale, mScale, mCenterX, mCenterY);
		}

		mServerX = mServerX > mCanvasWidth ? (int) -mServerWidth : mServerX + 1;

		c.drawText(mServerText, mServerX, mServerY, mServerPainter);

		// VISIBLE tiles draw at recorded size, translated to dest; animating tiles have their
		// picture stretched into dest, which produces the grow and shrink look.
		for (final Item i : items) {
			if (i.picture != null && i.dest != null && i.state != Item.State.GONE) {
				c.save();

				if (i.state == Item.State.VISIBLE) {
					c.translate(i.dest.left, i.dest.top);
					c.drawPicture(i.picture);
				} else
					c.drawPicture(i.picture, i.dest);

				c.restore();
			}

		}
	}

	/**
	 * A DISAPPEARING tile keeps its last picture and only gets a 0x0 target, so it shrinks away
	 * showing its old count.
	 */
	private void drawPicture(final Item i, final String value) {
		if (i.state == Item.State.GONE)
			return;
		else if (i.state == Item.State.DISAPPEARING) {
			i.scaleToHeight = 0;
			i.scaleToWidth = 0;
			return;
		}

		final Picture p = new Picture();

		// The icon square plus text plus spacing on both sides: text 300 px wide with a 188 px box
		// gives 300+5+188+5 = 498.
		final int textWidth = (int) (mValuePainter.measureText(value)
				+ TEXT_SPACING + mBoxHeight + TEXT_SPACING);
		final RectF rect = new RectF(i.mX, i.mY, i.mX + textWidth, i.mY
				+ mBoxHeight);

		final Canvas pcanvas = p.beginRecording(textWidth, (int) mBoxHeight);

		pcanvas.drawRect(new Rect(0, 0, textWidth, (int) mBoxHeight),
				i.backgroundPainter);

		// If the SVG failed to load, the tile is just the colored box with no number.
		if (i.icon != null) {
			pcanvas.drawPicture(i.icon, new RectF(0, 0, mBoxHeight,
					mBoxHeight - 1));
			pcanvas.drawText(value, mBoxHeight, mTextPositionY, mValuePainter);
		}

		p.endRecording();

		if (i.state == Item.State.GROWING || i.state == Item.State.SHRINKING
				|| i.state == Item.State.APPEARING) {
			// Appearing tiles grow from a 1x1 rect at their position; GROWING or SHRINKING tiles
			// keep their current dest and only get a new target.
			if (i.dest == null || i.state == Item.State.APPEARING) {
				i.dest = new RectF(i.mX, i.mY, i.mX + 1, i.mY + 1);
			}

			i.scaleToWidth = (int) rect.width();
			i.scaleToHeight = (int) rect.height();
		} else if (i.state == Item.State.VISIBLE) {
			i.dest = rect;
		}

		i.picture = p;

	}

	/**
	 * Runs before directions are reassigned. If both moved the same horizontal way, i1 loses 0.2
	 * (only while at least 1.2) and i2 gains 0.2; head-on, both reset to 2. moveItem later clamps
	 * to 1..3.
	 */
	private void handleLeftRightVelocity(final Item i1, final Item i2) {
		if (i1.mMoveX == i2.mMoveX) {
			if (i1.velocity >= 1.2f)
				i1.velocity -= 0.2f;

			i2.velocity += 0.2f;
		} else {
			i1.velocity = 2;
			i2.velocity = 2;
		}
	}

	/**
	 * Same rule as handleLeftRightVelocity, applied to vertical directions.
	 */
	private void handleTopBottomVelocity(final Item i1, final Item i2) {
		if (i1.mMoveY == i2.mMoveY) {
			if (i1.velocity >= 1.2f)
				i1.velocity -= 0.2f;

			i2.velocity += 0.2f;
		} else {
			i1.velocity = 2;
			i2.velocity = 2;
		}
	}

	private boolean hitBottom(final Item i) {
		// The tile's bottom edge is tested, with a 20px margin.
		return i.mY + i.dest.height() >= mCanvasHeight - 20;
	}

	/**
	 * Wall margins are 1 px on the left and top, 5 px on the right and 20 px at the bottom.
	 */
	private boolean hitLeft(final Item i) {
		return i.dest.left <= 1;
	}

	private boolean hitRight(final Item i) {
		return i.dest.width() + i.mX >= mCanvasWidth - 5;
	}

	private boolean hitTop(final Item i) {
		return i.mY <= 1;
	}

	/**
	 * Compares the center offsets, each scaled by the other axis's summed sizes. Example: centers
	 * (100,200) and (100,150), both 50x20, give w = 100*50 = 5000 and h = 40*0 = 0; w > h and w >
	 * -h, so TOP, meaning i1 lies below i2. A side is reported only if position is absent from
	 * i1's hitArray.
	 */
	private HitSide isHit(final Item i1, final Item i2, final int position) {
		HitSide ret = HitSide.NONE;

		if (i1.dest != null && i2.dest != null
				&& RectF.intersects(i1.dest, i2.dest)) {
			final float w = (i1.dest.width() + i2.dest.width())
					* (i1.dest.centerY() - i2.dest.centerY());
			final float h = (i1.dest.height() + i2.dest.height())
					* (i1.dest.centerX() - i2.dest.centerX());

			if (w > h) {
				final int set = i1.hitArray.get(position, -1);
				if (w > -h) {
					if (set == -1)
						ret = HitSide.TOP;
				} else {
					if (set == -1)
						ret = HitSide.LEFT;
				}
			} else {
				final int set = i1.hitArray.get(position, -1);
				if (w > -h) {
					if (set == -1)
						ret = HitSide.RIGHT;
				} else {
					if (set == -1)
						ret = HitSide.BOTTOM;
				}
			}
		}

		return ret;

	}

	/**
	 * Speed decays by 0.01 per frame toward 1 and is clamped to 1..3, so a tile flung to 3 slows
	 * to 1 after about 200 frames; dest moves with its size kept.
	 */
	private void moveItem(final Item i) {
		if (i.isBeingMoved)
			return;

		if (i.velocity > 1)
			i.velocity -= 0.01f;

		i.velocity = Math.max(1, i.velocity);
		i.velocity = Math.min(3, i.velocity);

		i.mX += i.mMoveX * i.velocity;
		i.mY += i.mMoveY * i.velocity;

		i.dest.offsetTo(i.mX, i.mY);
	}

	private Item newItem(final Context context, final int color,
			final String text, final Resources res, final int resid) {
		final Item i = new Item();
		i.backgroundPainter = new Paint();
		i.backgroundPainter.setColor(color);
		i.text = text;
		i.velocity = 1;
		i.dest = null;
		i.state = Item.State.FRESH;

		try {
			// On a parse error the icon stays null and the error is only printed.
			i.icon = SVG.getFromResource(context, resid).renderToPicture();
		} catch (final SVGParseException e) {
			e.printStackTrace();
		}

		return i;
	}

	/**
	 * Steps each animating dest about its center, 4 px in width and 2 px in height per frame,
	 * until both reach the target. Then the final state is set. A 1x1 rect growing to 498x188
	 * takes 125 frames and ends slightly larger. mMustScale is cleared first and set again by any
	 * tile that changed, so the loop stops calling once all have settled.
	 */
	private void scaleItems() {
		mMustScale = false;

		for (final Item i : items) {
			if (i.dest == null)
				continue;

			if (i.state == Item.State.GROWING || i.state == Item.State.APPEARING) {
				if (i.dest.width() < i.scaleToWidth
						|| i.dest.height() < i.scaleToHeight) {
					if (i.dest.width() < i.scaleToWidth) {
						i.dest.inset(-2, 0);
						mMustScale = true;
					}
					if (i.dest.height() < i.scaleToHeight) {
						i.dest.inset(0, -1);
						mMustScale = true;
					}
				} else
					i.state = Item.State.VISIBLE;

			} else if (i.state == Item.State.SHRINKING
					|| i.state == Item.State.DISAPPEARING) {
				if (i.dest.width() > i.scaleToWidth
						|| i.dest.height() > i.scaleToHeight) {
					if (i.dest.width() > i.scaleToWidth) {
						i.dest.inset(2, 0);
						mMustScale = true;
					}
					if (i.dest.height() > i.scaleToHeight) {
						i.dest.inset(0, 1);
						mMustScale = true;
					}

				} else
					i.state = (i.state == Item.State.DISAPPEARING ? Item.State.GONE
							: Item.State.VISIBLE);
			}

		}

	}

	private void setNewValue(final Item i, final String text) {
		// Integer.valueOf throws NumberFormatException for non-numeric text, and it propagates out
		// of setData.
		final int value = Integer.valueOf(text);
		if (i.value == value)
			return;

		// FRESH becomes GONE at zero or below, otherwise VISIBLE or APPEARING. Shown tiles leave
		// only when the count is exactly 0, and GONE tiles return when it turns positive.
		// APPEARING and DISAPPEARING tiles only have their count stored.
		if (i.state == Item.State.FRESH) {
			if (value <= 0)
				i.state = Item.State.GONE;
			else {
				if (mUseTransitions)
					i.state = Item.State.VISIBLE;
				else {
					i.state = Item.State.APPEARING;
					mMustScale = true;
				}
			}

		} else if (i.state == Item.State.VISIBLE
				|| i.state == Item.State.GROWING
				|| i.state == Item.State.SHRINKING) {
			if (value == 0) {
				if (mUseTransitions)
					i.state = Item.State.GONE;
				else {
					mMustScale = true;
					i.state = Item.State.DISAPPEARING;
				}
			}
		} else if (i.state == Item.State.GONE) {
			if (value > 0) {
				if (mUseTransitions)
					i.state = Item.State.VISIBLE;
				else {
					i.state = Item.State.APPEARING;
					mMustScale = true;
				}
			}
		}

		i.value = value;
	}

	/**
	 * Sets only the direction of a FRESH tile, not its position. Example: width 1000 with a random
	 * 0.6 gives rx = 550 > 500, so it heads right.
	 */
	private void setRandom(final Item i) {
		if (i.state != Item.State.FRESH)
			return;

		final int rx = (int) Math.ceil(Math.random() * mCanvasWidth) - 50;
		final int ry = (int) Math.ceil(Math.random() * mCanvasHeight) - 50;

		if (rx > mCenterX) {
			i.mMoveX = 1;
		} else
			i.mMoveX = -1;

		if (ry > mCenterY) {
			i.mMoveY = 1;
		} else
			i.mMoveY = -1;

	}

	/**
	 * Each visible pair is tested once, with j > i. A tile with no contact this frame bounces off
	 * walls and forgets past partners, while walls go unchecked on frames with contact. Tiles that
	 * are not VISIBLE are neither tested nor moved.
	 */
	private void updatePositions() {
		final int size = items.length;

		for (int i = 0; i < size; i++) {
			if (items[i].picture == null || items[i].dest == null
					|| items[i].state != Item.State.VISIBLE)
				continue;

			boolean ishit = false;

			for (int j = i + 1; j < size; j++) {

				if (items[j].picture == null || items[j].dest == null
						|| items[j].state != Item.State.VISIBLE)
					continue;

				final HitSide hit = isHit(items[i], items[j], j);

				if (hit != HitSide.NONE) {
					// Recording j keeps overlapping tiles from having their directions flipped
					// back on every frame while they still touch.
					items[i].hitArray.put(j, 1);

					if (hit == HitSide.TOP) {
						handleTopBottomVelocity(items[i], items[j]);
						items[i].mMoveY = 1;
						items[j].mMoveY = -1;
					} else if (hit == HitSide.BOTTOM) {
						handleTopBottomVelocity(items[i], items[j]);
						items[i].mMoveY = -1;
						items[j].mMoveY = 1;
					} else if (hit == HitSide.LEFT) {
						handleLeftRightVelocity(items[i], items[j]);
						items[i].mMoveX = -1;
						items[j].mMoveX = 1;
					} else if (hit == HitSide.RIGHT) {
						handleLeftRightVelocity(items[i], items[j]);
						items[i].mMoveX = 1;
						items[j].mMoveX = -1;
					}

					ishit = true;
				}
			}

			if (!ishit) {
				if (hitTop(items[i]))
					items[i].mMoveY = 1;
				else if (hitBottom(items[i]))
					items[i].mMoveY = -1;
				if (hitLeft(items[i]))
					items[i].mMoveX = 1;
				else if (hitRight(items[i]))
					items[i].mMoveX = -1;

				items[i].hitArray.clear();
			}

			moveItem(items[i]);
		}

	}

	/**
	 * Returns the index of the first tile in items order whose dest holds the point, or -1. Any
	 * tile with a dest counts, whatever its state. The hit tile is frozen until upEvent.
	 */
	public int downEvent(final float x, final float y) {
		int ret = -1;
		final int size = items.length;
		for (int i = 0; i < size; i++) {
			final RectF dest = items[i].dest;
			if (dest != null) {
				if (dest.contains(x, y)) {
					items[i].isBeingMoved = true;
					ret = i;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * hit must be an index from downEvent. Only the first other tile newly overlapped is pushed.
	 * It moves by the same delta plus one moveItem step away from the dragged tile, gaining 0.5
	 * speed.
	 */
	public void moveEvent(final int hit, final float moveX, final float moveY) {
		final Item ti = items[hit];
		ti.mX += moveX;
		ti.mY += moveY;
		ti.dest.offsetTo(ti.mX, ti.mY);

		final int size = items.length;
		for (int i = 0; i < size; i++) {
			final Item item = items[i];
			if (item == ti)
				continue;

			final HitSide hit2 = isHit(ti, item, i);

			if (hit2 != HitSide.NONE) {
				final Item other = items[i];
				other.mX += moveX;
				other.mY += moveY;
				other.velocity += 0.5f;

				if (hit2 == HitSide.TOP)
					other.mMoveY = 1;
				else if (hit2 == HitSide.BOTTOM)
					other.mMoveY = -1;
				else if (hit2 == HitSide.LEFT)
					other.mMoveX = 1;
				else if (hit2 == HitSide.RIGHT)
					other.mMoveX = -1;

				moveItem(other);

				break;
			}

		}

	}

	@Override
	public void run() {

		while (mRunning) {

			Canvas c = null;
			try {
				// lockCanvas returns null when the surface is not ready, and the loop retries at
				// once.
				c = mHolder.lockCanvas(null);

				if (c == null) {
					continue;
				}

				// Shares the lock with setSurfaceSize so canvas dimensions do not change
				// mid-frame.
				synchronized (mHolder) {
					if (mMustScale && !mUseTransitions && mDataSet)
						scaleItems();

					updatePositions();

					draw(c);
				}
			} finally {
				// The finally block posts a locked canvas even if drawing throws.
				if (c != null)
					mHolder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * With a null event, the name is sized to half the shorter canvas side and starts just off the
	 * left edge. Otherwise data is applied now, or behind a canvas shrink in transitions mode.
	 */
	public void setData(final String serverName, final GlobalStatusEvent event) {
		if (event == null) {
			mNoData = true;
			mServerText = serverName;

			if (mCanvasWidth > mCanvasHeight)
				mServerPainter.setTextSize(mCanvasHeight / 2);
			else
				mServerPainter.setTextSize(mCanvasWidth / 2);

			mServerWidth = mServerPainter.measureText(mServerText);
			mServerX = (int) -mServerWidth;
		}

		setData(serverName, event, mUseTransitions);
	}

	public void setData(final String serverName, final GlobalStatusEvent event,
			final boolean deferred) {
		if (event == null) {
			mNoData = true;
			return;
		}

		mNoData = false;

		// shrink the canvas first; the data is applied once it is fully shrunk
		if (deferred) {
			mNextTitle = serverName;
			mNextEvent = event;
			mShrinkCanvas = true;
			return;
		}

		mMustScale = false;

		setRandom(upItem);
		setRandom(downItem);
		setRandom(pausedItem);
		setRandom(warnItem);
		setRandom(unusualItem);
		setRandom(downAckItem);
		setRandom(downPartItem);
		setNewValue(upItem, event.UpSens);
		setNewValue(downItem, event.Alarms);
		setNewValue(warnItem, event.WarnSens);
		setNewValue(pausedItem, event.PausedSens);
		setNewValue(unusualItem, event.UnusualSens);
		setNewValue(downAckItem, event.AckAlarms);
		setNewValue(downPartItem, event.PartialAlarms);

		int activeCount = 0;

		for (final Item i : items) {
			if (i.value > 0)
				activeCount++;
		}

		// With nothing active, tiles and server text keep their previous pictures and mDataSet is
		// left as it was.
		if (activeCount == 0) {
			mBoxHeight = 0;
			return;
		}

		final int minLength = Math.min(mCanvasWidth, mCanvasHeight);
		final float totalHeight = minLength * 0.5f;

		// Half the shorter side is shared among active tiles: 1920x1080 with 3 active gives
		// 1080*0.5/3 = 180 px before padding.
		if (mCanvasWidth > mCanvasHeight)
			mBoxHeight = mCanvasHeight * 0.5f / activeCount;
		else
			mBoxHeight = mCanvasWidth * 0.5f / activeCount;

		// Integer division happens first: 1920/7 = 274 and 1080/7 = 154, so tile i is placed at
		// (274(i+1), 154(i+1)), a diagonal from the top-left.
		final float point_x = mCanvasWidth / items.length;
		final float point_y = mCanvasHeight / items.length;

		final int isize = items.length;
		for (int i = 0; i < isize; i++) {
			final Item ti = items[i];
			final Item.State state = ti.state;
			if (state != Item.State.GONE && state != Item.State.DISAPPEARING) {
				if (state == Item.State.APPEARING || mUseTransitions) {
					ti.mX = point_x * (i + 1);
					ti.mY = point_y * (i + 1);
				} else {
					// Shown tiles keep their spot and resize. More active tiles means smaller
					// boxes, hence SHRINKING; fewer means GROWING; an equal count leaves the state
					// unchanged.
					if (activeCount > mLastActiveCount) {
						ti.state = Item.State.SHRINKING;
						mMustScale = true;
					} else if (mLastActiveCount > activeCount) {
						ti.state = Item.State.GROWING;
						mMustScale = true;
					}
				}

			}
		}

		mLastActiveCount = activeCount;

		mValuePainter.setTextSize(mBoxHeight);
		// A third of the half side: 180 px on 1920x1080.
		mServerPainter.setTextSize(totalHeight / 3);

		mServerText = serverName;

		mServerWidth = mServerPainter.measureText(serverName);

		if (starting)
			mServerX = (int) -mServerWidth;

		starting = false;

		// Added after the text size is set, so the digits fill the box minus the padding.
		mBoxHeight += mEightDip;

		final float ascent = mValuePainter.ascent();
		final float descent = mValuePainter.descent();

		// Ascent is negative, so this approximates the glyph extent. Box 188, ascent -150 and
		// descent 40 give 110, and the baseline becomes 188 - 39 = 149.
		final float padding_text = Math.abs(ascent + descent);

		mTextPositionY = mBoxHeight - ((mBoxHeight - padding_text) / 2);

		drawPicture(upItem, event.UpSens);
		drawPicture(downItem, event.Alarms);
		drawPicture(warnItem, event.WarnSens);
		drawPicture(pausedItem, event.PausedSens);
		drawPicture(unusualItem, event.UnusualSens);
		drawPicture(downAckItem, event.AckAlarms);
		drawPicture(downPartItem, event.PartialAlarms);

		// Reached from the shrink in draw, which now grows back.
		if (mShrinkCanvas) {
			mShrinkCanvas = false;
			mGrowCanvas = true;
		}

		// Allows the loop to call scaleItems.
		mDataSet = true;
	}

	public void setRunning(final boolean b) {
		mRunning = b;

	}

	public void setSurfaceSize(final int width, final int height) {
		synchronized (mHolder) {
			mCanvasWidth = width;
			mCanvasHeight = height;

			mCenterX = width / 2;
			mCenterY = height / 2;
			// The server text baseline sits at the vertical center.
			mServerY = mCenterY;
		}
	}

	/**
	 * One-way switch read by setData and setNewValue, so it affects only data set afterwards.
	 */
	public void setUseTransitions() {
		mUseTransitions = true;
	}

	/**
	 * Fling speed is added per axis and clamped to 3 by the next moveItem. Velocities -2.5 and 0.5
	 * from speed 1 give left, down and 4, clamped to 3. A zero x velocity keeps the direction, but
	 * zero y sends the tile up.
	 */
	public void upEvent(final int resetItem, final float velocityx,
			final float velocityy) {
		Item ti = items[resetItem];
		if (velocityx > 0) {
			ti.mMoveX = 1;
			ti.velocity += velocityx;
		} else if (velocityx < 0) {
			ti.mMoveX = -1;
			ti.velocity += -velocityx;
		}

		if (velocityy > 0) {
			ti.mMoveY = 1;
			ti.velocity += velocityy;
		} else {
			ti.mMoveY = -1;
			ti.velocity += -velocityy;
		}

		ti.isBeingMoved = false;
	}
}
