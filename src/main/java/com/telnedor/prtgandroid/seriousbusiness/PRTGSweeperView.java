/*
 * Runs a 10 by 10 sweeper game in a custom View: ten hidden failure squares, with every other
 * square showing how many failures touch it. The constructor builds painters, bitmaps and the
 * grid. onSizeChanged sizes and centres the squares and calls resetBoard, which lays out their
 * rectangles and randomly places failures while updating neighbour counts. Taps pass from
 * onTouchEvent to a GestureDetector, whose TouchDetector either resets the board or finds the
 * tapped square for evaluateClick. evaluateClick opens squares, decides a win or loss and
 * invalidates, and onDraw renders purely from Item state. Each Item is shared between mItemList
 * and mAllItems, so a change through one is seen through the other.
 */
package com.telnedor.prtgandroid.seriousbusiness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.telnedor.prtgandroid.R;

import java.util.ArrayList;
import java.util.Random;

public class PRTGSweeperView extends View {
    /**
     * The board is NUMBER_OF_SQUARES squares per side, SQUARE_PADDING pixels separate squares and
     * inset the reset button, and TITLE_Y is the title's baseline.
     */
    private static final int NUMBER_OF_SQUARES = 10;
    private static final int SQUARE_PADDING = 2;
    private static final int TITLE_Y = 50;

    /**
     * Half the view size, set in onSizeChanged; mCenterX also centres the title and the win or
     * loss text.
     */
    private float mCenterX;
    private float mCenterY;

    private GestureDetector mDetector;

    // these bitmaps are for onDraw
    private Bitmap mUnknownBitmap;
    private Bitmap mUpBitmap;
    private Bitmap mFailureBitmap;
    private Bitmap mRefreshBitmap;
    // bounds of the reset button
    private RectF mResetBounds;

    // painters to render the values of text
    private Paint mTitlePainter;
    private Paint mResetPainter;
    private Paint mValuePainter;
    private Paint mLostPainter;
    private Paint mWonPainter;
    private Paint mRefreshPainter;

    // we can get the size of pieces from the bitmap
    private float mBitmapDimens;

    // position of the bitmap due to centering
    private float mBitmapStartX;
    private float mBitmapStartY;

    // game state for this session
    private boolean mLost = false;
    private boolean mWon = false;
    /**
     * Once false, evaluateClick ignores taps until resetBoard sets it back to true.
     */
    private boolean mPlaying = true;
    // number of failures placed on the board
    private int mTotalFailures = NUMBER_OF_SQUARES;
    /**
     * Failures placed so far; setupFailureItems keeps placing until this equals mTotalFailures.
     */
    private int mTotalFailureCount = 0;

    /**
     * Flat list of the same Item objects as mItemList, used wherever row and column don't matter.
     */
    private ArrayList<Item> mAllItems;

    public PRTGSweeperView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        mTitlePainter = makePainter();
        mTitlePainter.setTextSize(40);

        mResetPainter = makePainter();
        mResetPainter.setTextSize(40);
        mResetPainter.setColor(Color.BLUE);
        mResetPainter.setTextAlign(Paint.Align.LEFT);

        mValuePainter = makePainter();

        mLostPainter = makePainter();
        mLostPainter.setTextSize(30);

        mWonPainter = makePainter();
        mWonPainter.setTextSize(30);

        mLostPainter.setColor(Color.RED);
        mWonPainter.setColor(Color.GREEN);

        mRefreshPainter = makePainter();
        // LightingColorFilter multiplies each colour channel of the icon by the resource colour
        // and adds nothing, so white pixels take that colour.
        mRefreshPainter.setColorFilter(new LightingColorFilter(ResourcesCompat.getColor(getResources(), R.color.telnedor_blue, null), 0));
        mUnknownBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_icon_unknown);
        mUpBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_icon_up);
        mFailureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_icon_down);
        mRefreshBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_refresh);
        mDetector = new GestureDetector(context, new TouchDetector());
        // Provisional size only; onSizeChanged replaces it with a value that fits the view width.
        mBitmapDimens = mUnknownBitmap.getWidth();

        // Indexed [column][row], matching how resetBoard lays squares out, with a advancing x and
        // b advancing y.
        mItemList = new Item[NUMBER_OF_SQUARES][NUMBER_OF_SQUARES];
        mAllItems = new ArrayList<>(NUMBER_OF_SQUARES * NUMBER_OF_SQUARES);
        for (int a = 0; a < NUMBER_OF_SQUARES; a++) {
            for (int b = 0; b < NUMBER_OF_SQUARES; b++) {
                Item item = new Item();
                item.x = a;
                item.y = b;
                item.mDestination = new RectF();
                mItemList[a][b] = item;
                mAllItems.add(item);
            }
        }
    }

    /**
     * Opens the tapped square. A failure ends the game as lost and reveals every square. Otherwise
     * a square with no touching failures also opens its ring of neighbours, and the open squares
     * are counted to detect a win.
     */
    private void evaluateClick(Item item) {
        if(!mPlaying) return;
        item.mIsOpen = true;
        if(item.mIsFailure) {
            mLost = true;
            mPlaying = false;
            for (Item playItem : mAllItems) {
                playItem.mIsOpen = true;
            }
            invalidate();
            return;
        }
        // A zero count means none of the neighbours is a failure, so opening them can never reveal
        // one.
        if(item.mFailureCount == 0) {
            openNeighbors(item.x, item.y);
        }
        int count = 0;
        for (Item playItem : mAllItems) {
            if(playItem.mIsOpen) {
                count++;
            }
        }
        // With 100 squares and 10 failures, 90 open squares means every non-failure square is
        // open, because failures open only through a direct tap.
        if(count == (NUMBER_OF_SQUARES*NUMBER_OF_SQUARES) - mTotalFailures) {
            mPlaying = false;
            mWon = true;
            for (Item playItem : mAllItems) {
                playItem.mIsOpen = true;
            }
        }
        invalidate();
    }

    /**
     * Linear scan of all 100 rectangles; a tap in the 2-pixel gaps or outside the board returns
     * null.
     */
    private Item findItem(float x, float y) {
        for (Item item : mAllItems) {
            if(item.mDestination.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    public class TouchDetector extends GestureDetector.SimpleOnGestureListener {

        private TouchDetector() {}

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The reset button must exist before any tap arrives, which holds only once
            // onSizeChanged has run.
            if(mResetBounds.contains((int)e.getX(), (int)e.getY())) {
                resetBoard();
                invalidate();
            }
            // Runs even after a reset; the reset button sits in the top-right corner, so normally
            // no square is found there.
            Item item = findItem(e.getX(), e.getY());
            if(item != null) {
                evaluateClick(item);
            }
            // Returning true reports the tap as handled to the detector.
            return true;
        }
    }

    /*
    A square on the sweeper board. Stores the state of a square
     */
    public static class Item {
        public boolean mIsFailure = false;
        /**
         * Starts open, so the grid shows fully open until resetBoard closes every square.
         */
        public boolean mIsOpen = true;
        /**
         * Number of the eight surrounding squares that are failures; it is also counted on failure
         * squares but never drawn there.
         */
        public int mFailureCount = 0;
        public int x, y;
        public RectF mDestination;

        private Item() {}
    }

    private Item[][] mItemList;

    private Paint makePainter() {
        Paint painter = new Paint();
        painter.setColor(Color.BLACK);
        painter.setAntiAlias(true);
        painter.setTextSize(20);
        painter.setFakeBoldText(true);
        painter.setTextAlign(Paint.Align.CENTER);
        return painter;
    }

    /**
     * Opens only the immediate eight-square ring around (x, y), skipping cells off the board and
     * the centre itself; neighbours that also have a zero count are not expanded further.
     */
    private void openNeighbors(int x, int y) {
        for(int a = -1; a < 2; a++) {
            int aa = x + a;
            // With offsets of only -1..1, aa can reach at most NUMBER_OF_SQUARES, so checking
            // equality is enough for the upper edge.
            if(aa < 0 || aa == NUMBER_OF_SQUARES) {
                continue;
            }
            for(int b = -1; b < 2; b++) {
                int bb = y + b;
                if(bb < 0 || bb == NUMBER_OF_SQUARES) {
                    continue;
                }
                if(aa == x && bb == y) {
                    continue;
                }
                mItemList[aa][bb].mIsOpen = true;
            }
        }
    }

    /**
     * Starts a new game: clears the win, loss and open state and all counts, recomputes each
     * square's rectangle from the current start point and size, then places new failures.
     */
    private void resetBoard() {
        mPlaying = true;
        mWon = false;
        mLost = false;
        for (Item playItem : mAllItems) {
            playItem.mIsFailure = false;
            playItem.mIsOpen = false;
            playItem.mFailureCount = 0;
            mTotalFailureCount = 0;
        }
        // Column a starts at mBitmapStartX + a * (mBitmapDimens + 2); with a start of 290 and size
        // 48, column 1 begins at 340.
        float x = mBitmapStartX;
        for (int a = 0; a < NUMBER_OF_SQUARES; a++) {
            float y = mBitmapStartY;
            for (int b = 0; b < NUMBER_OF_SQUARES; b++) {
                mItemList[a][b].mDestination.set(x, y, x + mBitmapDimens, y + mBitmapDimens);
                y += mBitmapDimens + SQUARE_PADDING;
            }
            x += mBitmapDimens + SQUARE_PADDING;
        }
        // This must come after the counts are cleared, or the new neighbour counts would add onto
        // the old ones.
        setupFailureItems();
    }

    /**
     * Draws random cells until mTotalFailures distinct failures exist; a cell that is already a
     * failure is skipped and another pick is drawn.
     */
    private void setupFailureItems() {
        while(mTotalFailureCount < mTotalFailures) {
            Random randomA = new Random();
            Random randomB = new Random();

            final int pickedX = randomA.nextInt(NUMBER_OF_SQUARES*NUMBER_OF_SQUARES);
            final int pickedY = randomB.nextInt(NUMBER_OF_SQUARES*NUMBER_OF_SQUARES);

            // A pick in 0..99 divided by 10 and truncated gives an index in 0..9; for example 57
            // becomes 5.7 and then column 5.
            int x = (int) (pickedX / 10f);
            int y = (int) (pickedY / 10f);
            Item item = mItemList[x][y];
            if(!item.mIsFailure) {
                item.mIsFailure = true;
                updateNeighborCount(x, y);
                mTotalFailureCount++;
            }
        }
    }

    /**
     * Adds one to the count of each in-board neighbour of a new failure; a corner such as (0, 0)
     * updates only (0, 1), (1, 0) and (1, 1).
     */
    private void updateNeighborCount(int x, int y) {
        for(int a = -1; a < 2; a++) {
            int aa = x + a;
            if(aa < 0 || aa == NUMBER_OF_SQUARES) {
                continue;
            }
            for(int b = -1; b < 2; b++) {
                int bb = y + b;
                if(bb < 0 || bb == NUMBER_OF_SQUARES) {
                    continue;
                }
                if(aa == x && bb == y) {
                    continue;
                }
                mItemList[aa][bb].mFailureCount++;
            }
        }
    }

    /**
     * Paints a white background and the title, then each square, then any win or loss message, and
     * finally the tinted reset icon.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        canvas.drawText("PRTGSweeper", mCenterX, TITLE_Y, mTitlePainter);
        for (int x = 0; x < NUMBER_OF_SQUARES; x++) {
            for (int y = 0; y < NUMBER_OF_SQUARES; y++) {
                Item item = mItemList[x][y];
                Bitmap bitmap = null;
                // A closed square shows the unknown icon, an open failure shows the failure icon,
                // and an open square with zero count shows the up icon.
                if(!item.mIsOpen) {
                    bitmap = mUnknownBitmap;
                } else if(item.mIsOpen && item.mIsFailure) {
                    bitmap = mFailureBitmap;
                } else if(item.mIsOpen && item.mFailureCount == 0) {
                    bitmap = mUpBitmap;
                } else {
                    // An open square with touching failures draws its count centred in its
                    // rectangle instead of a bitmap.
                    canvas.drawText(String.valueOf(item.mFailureCount),
                            item.mDestination.centerX(), item.mDestination.centerY(), mValuePainter);
                    continue;
                }
                canvas.drawBitmap(bitmap, null, item.mDestination, null);
            }
        }
        // Both messages are drawn at y 100, just below the title.
        if(!mPlaying && mLost) {
            canvas.drawText("You lost", mCenterX, 100, mLostPainter);
        } else if(!mPlaying && mWon) {
            canvas.drawText("You won!", mCenterX, 100, mWonPainter);
        }
        canvas.drawBitmap(mRefreshBitmap, null, mResetBounds, mRefreshPainter);
    }

    /**
     * Square size is the smaller of the bitmap width and (width - 20) / 10 in integer arithmetic;
     * with a 1080-pixel width and a 48-pixel bitmap, it uses 48.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        mCenterX = (width >> 1);
        mCenterY = (height >> 1);

        // fit all the elements on screen with padding
        mBitmapDimens = Math.min((width - (NUMBER_OF_SQUARES * SQUARE_PADDING)) / NUMBER_OF_SQUARES, mUnknownBitmap.getWidth());

        // get the reset button bounds
        mResetBounds = new RectF();
        // The reset button keeps the refresh bitmap's own size, inset 2 pixels from the top-right
        // corner.
        int width2 = mRefreshBitmap.getWidth();
        mResetBounds.set(width - width2 - SQUARE_PADDING,
                            SQUARE_PADDING,
                            width - SQUARE_PADDING,
                            mRefreshBitmap.getHeight() + SQUARE_PADDING);

        // center the board on screen
        float half = NUMBER_OF_SQUARES/2;
        // half is 5, so with centre 540 and size 48 the board starts at 540 - 240 - 10 = 290 and
        // ends at 788.
        mBitmapStartX = mCenterX - (mBitmapDimens * half) - (half * SQUARE_PADDING);
        mBitmapStartY = mCenterY - (mBitmapDimens * half) - (half * SQUARE_PADDING);

        // Each size change starts a new game, since the rectangles and the failures are rebuilt
        // together.
        resetBoard();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning true keeps the view receiving the rest of each gesture, so the detector
        // sees the taps.
        mDetector.onTouchEvent(event);
        return true;
    }
}
