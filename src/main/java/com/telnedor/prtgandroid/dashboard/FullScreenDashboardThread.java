/*
 * Draws a full-screen dashboard from a background thread: a top bar coloured by the worst sensor,
 * with the server name, a strip of status-count pictures, and a grid of eight square cards, each
 * showing one sensor's status colour, icon, title and message. setData, called from another
 * thread, rebuilds the strip and deals the sorted sensors round-robin onto the cards while holding
 * the holder lock, which run also takes while drawing. run draws a frame, then steps a flip that
 * shrinks a card's horizontal scale to zero, switches it to its next entry and grows it back. A
 * five-second pause follows each pass. Nothing is drawn until setSurfaceSize has laid out the
 * bars, cards and centred graphic.
 */
package com.telnedor.prtgandroid.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import androidx.core.content.res.ResourcesCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

import java.util.ArrayList;
import java.util.Collections;

public class FullScreenDashboardThread extends DashboardThread{
    /**
     * LOADING lasts until the first data. FIRST_RUN holds the first cards for five seconds.
     * RUNNING flips only cards that hold several entries. FORCE_SWAP flips every card once after
     * new data, then falls back to RUNNING.
     */
    public enum State {
        LOADING, FIRST_RUN, RUNNING, FORCE_SWAP
    }

    /**
     * OUT shrinks the swapping card's horizontal scale, IN grows it back, and NONE means no flip
     * is in progress.
     */
    public enum SwapDirection {
        NONE, OUT, IN
    }

    public static class CardData{
        private int mStatus;
        private String mTitle;
        private String mMessage;
        private int mObjId;

        public CardData(int status, String title, String message, int objId){
            mStatus = status;
            mTitle = title;
            mMessage = message;
            mObjId = objId;
        }
    }

    /**
     * One square tile with a status-coloured top bar, centred icon and title, and a wrapped
     * message below. Worked for cardSize 200: padding 10, title size 20, title baseline 40, top
     * bar 0..50, message starting at y 60, icon rect 90..110 by 0..20, text width 180.
     */
    public static class Card{
        private final float TITLE_PERCENTAGE = 0.1f;
        private final float MESSAGE_PERCENTAGE = 0.08f;
        private final float TOP_BAR_PERCENTAGE = 0.1f;
        private final float TOP_BAR_PADDING = 0.05f;

        private final float mCenter;
        private final Paint mBoxPainter;
        private final Paint mCardPainter;
        private final Paint mTopPainter;
        private final TextPaint mTitlePainter;
        private final TextPaint mMessagePainter;
        private final int mCardDimension;

        private final int mDownColor;
        private final int mDownAckColor;
        private final int mDownPartColor;
        private final int mWarnColor;
        private final int mUpColor;
        private final int mUnusualColor;

        private final RectF mTopBar;
        public RectF mIconDestRect;
        private float mPadding;
        private float mTextSpace;
        private float mMessageTranslateY;

        private ArrayList<CardData> mBackingData;
        private CardData mCurrentCard; //this is the currently shown card
        private int mCurrentBackingPosition;

        /**
         * Top-left corner of the card on the surface, in pixels.
         */
        private int mTranslateX;
        private int mTranslateY;

        public Picture mIcon;
        private String mDisplayTitle;

        private StaticLayout mMessageLayout;

        /**
         * Changed only by the thread's flip animation; 1 draws full width and 0 draws the card
         * edge-on.
         */
        public float mScaleX, mScaleY;
        private float mTextY;

        private boolean mShouldDraw;

        private int mFlipTranslateX; //pivot x for the flip animation

        public Card(Context context, int cardSize, int x, int y){
            mCurrentBackingPosition = 0;
            mShouldDraw = false;
            mScaleX = mScaleY = 1.0f;
            mTextY = 0.0f;
            mDisplayTitle = "";
            mCurrentCard = null;
            mCardDimension = cardSize;
            mBackingData = new ArrayList<CardData>();
            mPadding = mCardDimension * TOP_BAR_PADDING;

            mTranslateX = x;
            mTranslateY = y;

            mBoxPainter = new Paint();
            mBoxPainter.setStyle(Paint.Style.STROKE);
            mBoxPainter.setStrokeWidth(ViewUtilities.dipToPixels(context, 1));
            mBoxPainter.setAntiAlias(true);
            mBoxPainter.setColor(Color.GRAY);

            mCardPainter = new Paint();
            mCardPainter.setStyle(Paint.Style.FILL);
            mCardPainter.setColor(Color.WHITE);

            mMessagePainter = new TextPaint();
            mMessagePainter.setAntiAlias(true);
            mMessagePainter.setColor(Color.BLACK);
            mMessagePainter.setTextSize(cardSize * MESSAGE_PERCENTAGE);

            mTitlePainter = new TextPaint();
            mTitlePainter.setAntiAlias(true);
            mTitlePainter.setFakeBoldText(true);
            mTitlePainter.setColor(Color.WHITE);
            mTitlePainter.setTextAlign(Paint.Align.CENTER);
            mTitlePainter.setTextSize(cardSize * TITLE_PERCENTAGE);

            mTopPainter = new Paint();

            // Horizontal centre of the card on the surface, so a change in mScaleX squeezes the
            // card toward its middle.
            mFlipTranslateX = mTranslateX + (mCardDimension / 2);

            mTextY = mCardDimension * TITLE_PERCENTAGE;
            mTextY += mTextY; //x2
            mTopBar = new RectF(0, 0, mCardDimension, mTextY + mPadding);
            mMessageTranslateY = mTextY + mPadding + mPadding;

            Resources r = context.getResources();
            mDownColor = ResourcesCompat.getColor(r, R.color.down_icon_bg, null);
            mDownAckColor = ResourcesCompat.getColor(r, R.color.downack_icon_bg, null);
            mDownPartColor = ResourcesCompat.getColor(r, R.color.downpartial_icon_bg, null);
            mWarnColor = ResourcesCompat.getColor(r, R.color.warning_icon_bg, null);
            mUpColor = ResourcesCompat.getColor(r, R.color.up_icon_bg, null);
            mUnusualColor = ResourcesCompat.getColor(r, R.color.unusual_icon_bg, null);

            float iconSize = mCardDimension * TITLE_PERCENTAGE;
            float halfIconWidth = iconSize / 2;
            // Integer division comes first, so an odd size rounds down, for example 201 gives 100.
            mCenter = (float)(mCardDimension / 2);
            mIconDestRect = new RectF(mCenter - halfIconWidth, 0,  mCenter + halfIconWidth, iconSize);
            mTextSpace = (float)mTopBar.width() - (mPadding * 2);
        }

        /**
         * Only the first entry of an empty card renders at once, and only when asked; other
         * entries wait for moveToNext.
         */
        public void addData(Context context, CardData data, boolean setStatus){
            mBackingData.add(data);
            if(mCurrentCard == null && setStatus){
                setStatus(context, data);
            }
        }

        /**
         * mCurrentCard is kept, so the old content stays on screen until the next moveToNext
         * replaces or hides it.
         */
        public void clearData(){
            mBackingData.clear();
            mCurrentBackingPosition = 0;
        }

        /**
         * Nothing is drawn until setStatus has run once, which guarantees mMessageLayout exists.
         */
        public void draw(Canvas c){
            if(!mShouldDraw) return;

            c.save();
            // Scaling about the card's centre and top edge, before the translate, gives the flip
            // its shrink toward the middle.
            c.scale(mScaleX, mScaleY, mFlipTranslateX, mTranslateY);
            c.translate(mTranslateX, mTranslateY);
            // The clip limits drawPaint to the card square, so the white fill does not cover the
            // rest of the surface.
            c.clipRect(0,0,mCardDimension, mCardDimension);
            c.drawPaint(mCardPainter);
            c.drawRect(0,0, mCardDimension, mCardDimension, mBoxPainter);
            c.drawRect(mTopBar, mTopPainter);
            c.drawPicture(mIcon, mIconDestRect);
            c.drawText(mDisplayTitle, mCenter, mTextY, mTitlePainter);
            c.translate(mPadding, mMessageTranslateY);
            mMessageLayout.draw(c);
            c.restore();
        }

        public int getBackingCount(){
            return mBackingData.size();
        }

        /**
         * An empty card is hidden. With one entry the position stays 0. With two or more, the
         * position advances and wraps; because clearData resets it to 0, the first call after a
         * refresh shows index 1.
         */
        public void moveToNext(Context context){
            if(mBackingData.size() == 0){
                mShouldDraw = false;
                mCurrentCard = null;
                return;
            }
            if(mBackingData.size() > 1){
                mCurrentBackingPosition++;
                if(mCurrentBackingPosition == mBackingData.size()){
                    mCurrentBackingPosition = 0;
                }
            }
            CardData newCard = mBackingData.get(mCurrentBackingPosition);
            // The card is re-rendered whenever the entry changes, so a refreshed entry for the
            // same object shows its new title, status and message.
            if(mCurrentCard != newCard){
                setStatus(context, newCard);
            }
        }

        /**
         * Colours the top bar from the raw status code (unlisted codes get gray), loads the icon,
         * fits the title and lays out the message, then enables drawing.
         */
        public void setStatus(Context context, CardData card){
            mCurrentCard = card;
            int iconResId = RawStatusWrapper.getRawIcon(card.mStatus);
            switch(card.mStatus){
                case 5: //down
                    mTopPainter.setColor(mDownColor);
                    break;
                case 13: //down acknowledged
                    mTopPainter.setColor(mDownAckColor);
                    break;
                case 14: //partially down
                    mTopPainter.setColor(mDownPartColor);
                    break;
                case 4: //warning
                    mTopPainter.setColor(mWarnColor);
                    break;
                case 10: //unusual
                    mTopPainter.setColor(mUnusualColor);
                    break;
                default:
                    mTopPainter.setColor(Color.GRAY);
                    break;
            }

            // If parsing fails, mIcon keeps its previous picture.
            try {
                SVG svg = SVG.getFromResource(context, iconResId);
                mIcon = svg.renderToPicture();
            } catch (SVGParseException e) {
                e.printStackTrace();
            }

            // The title is cut with an ellipsis to fit the top bar width less padding on both
            // sides.
            mDisplayTitle = TextUtils.ellipsize(card.mTitle, mTitlePainter, mTextSpace, TextUtils.TruncateAt.END).toString();
            // The empty string is written back into the CardData, so the entry stays non-null on
            // later renders.
            if(card.mMessage == null){
                card.mMessage = ""; //initialize for StaticLayout
            }

            // The message wraps at the same width as the title, with 1.2 line spacing plus one
            // extra pixel.
            mMessageLayout =
                new StaticLayout(card.mMessage,
                        mMessagePainter,
                        (int)mTextSpace,
                        Layout.Alignment.ALIGN_NORMAL,
                        1.2f,
                        1.0f,
                        false);

            mShouldDraw = true;
        }
    }

    private final float SWAP_ANIMATION_SHIFT = 0.1f;
    private final float TOP_BAR_PERCENTAGE = 0.1f;
    private final float TOP_BAR_PADDING = 0.1f;

    private float mCardDimension = 0.0f;

    private Picture mStatusPicture;
    private RectF mStatusBarRect;
    private Paint mBackgroundPainter;
    private Paint mTopBarPainter;
    private RectF mTopBarRect;
    private float mStatusScale;
    private float mStatusTranslateX;
    private State mState = State.LOADING;

    private SwapDirection mSwapDirection = SwapDirection.NONE;
    private boolean mNeedToSwap = false;
    /**
     * Stops the loop from drawing before the cards and rects exist.
     */
    private boolean surfaceSizeSet = false; //simple guard

    //swap
    private int mLastCardSwapPosition = 8;
    private Card mSwapCard = null;
    private ArrayList<Card> mCards;

    /**
     * The card list stays empty until setSurfaceSize fills it with eight cards.
     */
    public FullScreenDashboardThread(Context context, SurfaceHolder holder, String serverName){
        super(context, holder, serverName);

        mCards = new ArrayList<Card>(8);
        mBackgroundPainter = new Paint();
        mBackgroundPainter.setColor(ResourcesCompat.getColor(context.getResources(), R.color.default_background, null));

        mStatusBarRect = new RectF();
        mTopBarPainter = new Paint();
        // The top bar keeps this colour until setData picks one from the sensors.
        mTopBarPainter.setColor(mDownColor);

        //server name
        mServerNamePainter = new TextPaint();
        mServerNamePainter.setColor(Color.WHITE);
        mServerNamePainter.setAntiAlias(true);
        mServerNamePainter.setFakeBoldText(true);
        mServerNamePainter.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Each pass draws one frame, then advances at most one flip step, so each step appears on the
     * next frame.
     */
    @Override
    public void run() {
        Canvas c;
        while(mRunning){
            c = null;
            try {
                // A null canvas skips the frame, but the flip logic below still advances.
                c = mHolder.lockCanvas(null);
                if (c != null) {
                    // Holding the holder lock stops setData from refilling cards in the middle of
                    // a frame.
                    synchronized (mHolder) {
                        if(surfaceSizeSet) {
                            draw(c);
                        }
                    }
                }
            } finally {
                if (c != null) {
                    mHolder.unlockCanvasAndPost(c);
                }
            }

            // Flips run only in RUNNING when more than eight sensors exist, or in FORCE_SWAP
            // regardless.
            if(mNeedToSwap && mState == State.RUNNING
                    || mState == State.FORCE_SWAP){

                //default process is to find the first available card to swap
                if(mSwapCard == null){

                    //looped back around and need to sleep
                    if(mLastCardSwapPosition == 8){
                        // Position 8 means the last pass flipped card 7, so the thread pauses
                        // before starting again; an interrupt from setData ends the pause early.
                        try{
                            Thread.sleep(5000);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Both 8 and 9 mean a pass ended, so scanning restarts at card 0.
                    if(mLastCardSwapPosition >= 8){
                        mLastCardSwapPosition = 0;
                    }

                    Card card;
                    for(int i = mLastCardSwapPosition; i < 8; i++){
                        card = mCards.get(i);
                        // FORCE_SWAP skips no card, so cards with zero entries are also flipped,
                        // which hides them.
                        if(card == null || (card.getBackingCount() <= 1 && mState != State.FORCE_SWAP)){
                            // 9 marks a pass that ended on a skip. The no-card sleep below has
                            // already paused, so the next pass does not pause twice.
                            mLastCardSwapPosition = 9;
                            continue;
                        }
                        // The next scan resumes after this card. Taking card 7 leaves 8, which
                        // triggers the pause above.
                        mLastCardSwapPosition = i + 1;
                        mSwapCard = card;
                        mSwapDirection = SwapDirection.OUT;
                        break;
                    }

                    //no cards to switch, wait a bit and allow other drawing operations to happen
                    if(mSwapCard == null){
                        // Reached when the rest of the pass held no card to flip.
                        try{
                            Thread.sleep(5000);
                        }catch(Exception e){

                        }
                    }
                } else {
                    // A step of 0.1 per frame takes the card from full width to edge-on in about
                    // ten frames.
                    if(mSwapDirection == SwapDirection.OUT){
                        mSwapCard.mScaleX -= SWAP_ANIMATION_SHIFT;
                        if(mSwapCard.mScaleX <= 0){
                            mSwapDirection = SwapDirection.IN;
                            mSwapCard.mScaleX = 0.0f;
                            // The content changes while the card is edge-on, under the lock so no
                            // frame draws a half-updated card.
                            synchronized (mHolder) {
                                mSwapCard.moveToNext(mContext);
                            }
                        }
                    } else if(mSwapDirection == SwapDirection.IN){
                        mSwapCard.mScaleX += SWAP_ANIMATION_SHIFT;
                        if(mSwapCard.mScaleX >= 1.0f){
                            mSwapCard.mScaleX = 1.0f;
                            mSwapDirection = SwapDirection.NONE;
                            mSwapCard = null;

                            // Forced flips end once card 7 has flipped back, since the next
                            // position is then 8.
                            if(mState == State.FORCE_SWAP && mLastCardSwapPosition >= 8){
                                mState = State.RUNNING;
                            }
                        }
                    }
                }
            }
            // The first cards stay unflipped for five seconds before normal cycling.
            if(mState == State.FIRST_RUN){
                try{
                    Thread.sleep(5000);
                }catch(Exception e){

                }
                mState = State.RUNNING;
            }
        }
    }

    /**
     * Each branch makes exactly one unmatched save, which the final restore balances.
     */
    private void draw(Canvas c){
        c.drawPaint(mBackgroundPainter);
        if(mIsError && mErrorGraphic != null) {
            c.save();
            c.drawPicture(mErrorGraphic, mCenterGraphicRect);
        } else {
            switch (mState){
                case LOADING:
                    c.save();
                    c.drawPicture(mLoadingGraphic, mCenterGraphicRect);
                    break;
                case RUNNING:
                case FIRST_RUN:
                case FORCE_SWAP:
                    c.drawRect(mTopBarRect, mTopBarPainter); //top bar
                    c.drawText(mServerNameEllipsized, mCenterX, mServerNameY, mServerNamePainter);
                    if(mStatusPicture != null) {
                        c.save();
                        // Translating first keeps the offset unscaled. A strip wider than the band
                        // is shrunk, never enlarged.
                        c.translate(mStatusTranslateX, mStatusBarRect.top);
                        // Worked: a 2100-pixel strip in a 1900-pixel band has a scale of about
                        // 0.905 and an offset of 960 - 950 = 10 when the centre is 960.
                        c.scale(mStatusScale, mStatusScale);
                        c.drawPicture(mStatusPicture);
                        c.restore();
                    }
                    c.save();
                    for(Card card : mCards){
                        card.draw(c);
                    }
                    break;
            }
        }
        c.restore();
    }

    /**
     * Worked for 1920x1000: halfBar 100 and dropDistance 10. The status band is
     * (10,110)-(1910,190) and cards are 380 square. Rows start at y 200 and 600, columns at x 160,
     * 560, 960 and 1360.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        float halfBar = height * TOP_BAR_PERCENTAGE;

        float dropDistance = halfBar * TOP_BAR_PADDING;

        mStatusBarRect.set(0, halfBar, width, halfBar + halfBar);
        mStatusBarRect.inset(dropDistance, dropDistance);


        mCenterX = width / 2;
        // The server name baseline sits two drop distances above the bottom of the top bar.
        mServerNameY = halfBar - dropDistance;
        mServerNameY = mServerNameY - dropDistance;
        mTopBarRect = new RectF(0, 0, width, halfBar);

        mServerNamePainter.setTextSize(halfBar - dropDistance);
        // The name is cut to half the screen width. mServerNameWidth measures the full name, not
        // the cut one.
        mServerNameEllipsized = TextUtils.ellipsize(mServerName, mServerNamePainter, mCenterX, TextUtils.TruncateAt.END).toString();
        mServerNameWidth = mServerNamePainter.measureText(mServerName);

        // Two rows of cards fill the height left below both bars, with drop-distance gaps.
        mCardDimension = (float) ((height - halfBar - halfBar - (dropDistance * 2)) / 2) - dropDistance;
        int x = (int) (mStatusBarRect.bottom + dropDistance);
        int y = x;
        int incX = (int) (mCardDimension + dropDistance + dropDistance);
        // Steps back two card pitches from the centre so the four columns centre horizontally.
        x = (int) (mCenterX - (incX * 2));
        int startX = x;
        for(int i = 0; i < 8; i++){
            // Fresh cards carry no entries, so a resize blanks the grid until the next setData.
            Card newCard = new Card(mContext, (int)mCardDimension, x, y);
            if(i < mCards.size()){
                mCards.set(i, newCard);
            } else {
                mCards.add(newCard);
            }
            x += incX;

            //new row
            if(i == 3){
                // After the fourth card, the second row starts one pitch lower at the first
                // column.
                y += incX;
                x = startX;
            }
        }
        surfaceSizeSet = true;

        //set the graphic portion
        float imageAspectRatio = (float) mErrorGraphic.getWidth() / mErrorGraphic.getHeight();
        // The graphic spans the full width at its aspect ratio, centred vertically, then is inset
        // by halfBar on every side.
        float imageHeight = width / imageAspectRatio;
        float centerOffset = height / 2;
        float dropTop = centerOffset - (imageHeight / 2);
        float dropBottom = centerOffset + (imageHeight / 2);
        mCenterGraphicRect.set(0, (int)dropTop, width, (int)dropBottom);
        mCenterGraphicRect.inset((int)halfBar, (int)halfBar);
    }

    @Override
    public void setData(DashboardResultEvent event) {
        // An error only sets the flag, so the last good cards and strip remain for when it clears.
        if(event.isError){
            mIsError = true;
        } else {
            mIsError = false;
            //paint the data
            mUpItem.setCount(Integer.valueOf(event.globalStatusEvent.UpSens));
            mDownItem.setCount(Integer.valueOf(event.globalStatusEvent.Alarms));
            mDownAckItem.setCount(Integer.valueOf(event.globalStatusEvent.AckAlarms));
            mPartDownItem.setCount(Integer.valueOf(event.globalStatusEvent.PartialAlarms));
            mPausedItem.setCount(Integer.valueOf(event.globalStatusEvent.PausedSens));
            mWarnItem.setCount(Integer.valueOf(event.globalStatusEvent.WarnSens));
            mUnusualItem.setCount(Integer.valueOf(event.globalStatusEvent.UnusualSens));

            ArrayList<Picture> statusControls = new ArrayList<Picture>();
            int dropLoc = 0;
            float padding = ViewUtilities.dipToPixels(mContext, 10);
            int width = 0;
            Picture p;
            // Only statuses with a nonzero count enter the strip, laid left to right with 10 dp
            // gaps.
            for(DashboardStatusItem item : mStatusItems){
                if(item.currentCount == 0) continue;
                p = item.generatePicture(mStatusBarRect.height());
                statusControls.add(p);
                width += p.getWidth() + padding;
            }

            mStatusPicture = new Picture();
            Canvas c = mStatusPicture.beginRecording(width, (int)mStatusBarRect.height());;
            for(Picture pic : statusControls){
                c.save();
                c.translate(dropLoc, 0);
                dropLoc += pic.getWidth() + padding;
                c.drawPicture(pic);
                c.restore();
            }
            mStatusPicture.endRecording();
            mStatusScale = Math.min((float) mStatusBarRect.width() / (float)mStatusPicture.getWidth(), 1.0f);
            mStatusTranslateX = mCenterX - (mStatusPicture.getWidth() * mStatusScale / 2);

            // Sorting first decides both which sensor colours the top bar and how entries fall
            // onto cards.
            Collections.sort(event.mSensors);

            // Cards are cleared and refilled under the lock that run holds while drawing and
            // flipping.
            synchronized (mHolder) {
                //clear everything
                for(Card card : mCards){
                    card.clearData();
                }

                //populate the cards
                int cardCounter = 0;
                Card card;
                for(Sensor sensor : event.mSensors){
                    // Sensors are dealt round-robin. With 11 sensors, cards 0-2 get two entries
                    // and cards 3-7 get one.
                    if(cardCounter == 8){
                        cardCounter = 0;
                    }

                    card = mCards.get(cardCounter);
                    // Only the first load renders entries at once; later loads show through the
                    // forced flips.
                    card.addData(mContext, new CardData(sensor.status_raw, sensor.name, sensor.message_raw, sensor.objid), mState == State.LOADING);

                    cardCounter++;
                }
            }

            // With no sensors, the top bar takes the colour for status 3.
            int colorResId = RawStatusWrapper.getColorId(3);
            if(event.mSensors.size() > 0){
                int status = event.mSensors.get(0).status_raw;
                colorResId = RawStatusWrapper.getColorId(status);
            }

            mTopBarPainter.setColor(ResourcesCompat.getColor(mContext.getResources(), colorResId, null));

            // FIRST_RUN and FORCE_SWAP are left unchanged, so new data during a forced pass just
            // continues it.
            if(mState == State.LOADING){
                mState = State.FIRST_RUN;
            } else if(mState == State.RUNNING){
                mState = State.FORCE_SWAP;
            }

            // More than eight sensors leaves at least one card with two entries to cycle. Eight
            // or fewer clears the flag.
            mNeedToSwap = event.mSensors.size() > 8;
        }
    }
}
