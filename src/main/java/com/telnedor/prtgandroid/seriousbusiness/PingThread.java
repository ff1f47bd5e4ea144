/*
 * Runs a one-player ping-pong game on a SurfaceHolder in its own thread: the left paddle is moved
 * through playerMoveEvent and plays against a computer paddle on the right. Each frame, the run
 * loop locks the canvas and advances an integer state machine: countdown, running, a win or loss
 * flash of the logo, and paused. It then draws the ball, paddles, seven-segment scores and a logo,
 * all built from Paths. setSurfaceSize must run before play, because it sets the canvas size,
 * builds every Path and starts a new game. All game state is guarded by synchronizing on the
 * holder, which both the loop and the public methods lock.
 */
package com.telnedor.prtgandroid.seriousbusiness;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.os.SystemClock;
import android.view.SurfaceHolder;

/**
 * Thread that handles the animation state of the ping game
 *
 */
public class PingThread extends Thread {
    /**
     * Values held in mState; run() dispatches on them each frame, and setState turns
     * STATE_NEW_GAME straight into STATE_START_COUNTDOWN through newGame.
     */
    public static final int STATE_START = 0;
    public static final int STATE_NEW_GAME = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_WON = 4;
    public static final int STATE_LOST = 5;
    public static final int STATE_START_COUNTDOWN = 6;
    public static final int STATE_COUNTDOWN = 7;
    /**
     * Digits and logo letters are LINE_WIDTH (20) wide and LINE_HEIGHT (40) tall, and letters are
     * separated by PRTG_SPACE (20).
     */
    private static final int LINE_WIDTH = 20;
    private static final int LINE_HEIGHT = LINE_WIDTH * 2;
    private static final int PRTG_SPACE = LINE_WIDTH;
    /**
     * Acts as the lock for every read and change of game state, both in the frame loop and in
     * calls from other threads.
     */
    private final SurfaceHolder mHolder;
    /**
     * Dimensions of the current Canvas
     */
    private int mCanvasHeight = 1;
    /**
     * Both sizes stay at 1 until setSurfaceSize supplies the real surface size.
     */
    private int mCanvasWidth = 1;
    /**
     * Indicates whether the game loop is running
     */
    private volatile boolean mRunning;
    /**
     * Current game state
     */
    private int mState = STATE_START;
    /**
     * Current step of the countdown before a game starts
     */
    private int mCountdown = 0;
    /**
     * Player score paths for the digits 0-9
     */
    private Path[] mPlayerScorePaths = null;
    /**
     * Computer score paths for the digits 0-9
     */
    private Path[] mComputerScorePaths = null;
    /**
     * Countdown paths for the digits 3, 2, 1
     */
    private Path[] mCountdownPaths = null;
    /**
     * PRTG logo
     */
    private Path mPRTGPath = null;
    /**
     * Screen divider for middle row
     */
    private Paint mDividerPainter;
    /**
     * Center ball painter
     */
    private Paint mMainPainter;
    /**
     * Score painter
     */
    private Paint mScorePainter;
    /**
     * The run loop changes its colour during the win/loss flash and sets it back to TELNEDOR_BLUE
     * when the flash ends.
     */
    private Paint mPRTGPainter;
    /**
     * Parsed once in the constructor; it is the logo's resting colour and the first colour of both
     * flash tables.
     */
    private int TELNEDOR_BLUE;
    /**
     * Predefined colours for won animation of PRTG logo
     */
    private int[] WON_COLORS;
    /**
     * Predefined colours for lost animation of PRTG logo
     */
    private int[] LOST_COLORS;
    /**
     * Speed of ball
     */
    private int BALL_SPEED = 4;
    /**
     * Speed of computer paddle. Player paddle uses touch
     */
    private int COMPUTER_PADDLE_SPEED = 5;
    /**
     * The ball's box spans mX±mWidth and mY±mHeight in the collision and wall tests, and
     * mMoveX/mMoveY are added to its position each running frame.
     */
    private Ball mBall;
    /**
     * Each paddle keeps its own mScore, which is used directly as the index into the 10 score
     * digit Paths.
     */
    private Paddle mComputerPaddle, mPlayerPaddle;

    /**
     * Only sets up paints, colour tables, ball and paddles; sizes and Paths come later from
     * setSurfaceSize.
     */
    public PingThread(SurfaceHolder surfaceHolder) {
        super();
        mHolder = surfaceHolder;
        mRunning = false;
        TELNEDOR_BLUE = Color.parseColor("#212C52");
        WON_COLORS = new int[2];
        WON_COLORS[0] = TELNEDOR_BLUE;
        WON_COLORS[1] = Color.GREEN;
        LOST_COLORS = new int[2];
        LOST_COLORS[0] = TELNEDOR_BLUE;
        LOST_COLORS[1] = Color.RED;

        mDividerPainter = new Paint();
        mDividerPainter.setAntiAlias(false);
        mDividerPainter.setColor(Color.WHITE);
        mDividerPainter.setStyle(Style.FILL_AND_STROKE);
        mDividerPainter.setStrokeWidth(5);
        // Dashes of 5 px drawn, then 5 px skipped, along the divider line.
        mDividerPainter.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        mMainPainter = new Paint();
        mMainPainter.setAntiAlias(false);
        mMainPainter.setColor(Color.WHITE);
        mMainPainter.setStyle(Style.FILL_AND_STROKE);
        mMainPainter.setStrokeWidth(2);
        mScorePainter = new Paint();
        mScorePainter.setAntiAlias(false);
        mScorePainter.setColor(Color.WHITE);
        mScorePainter.setStyle(Style.STROKE);
        mScorePainter.setStrokeWidth(5);
        mPRTGPainter = new Paint();
        mPRTGPainter.setAntiAlias(false);
        mPRTGPainter.setColor(TELNEDOR_BLUE);
        mPRTGPainter.setStyle(Style.STROKE);
        mPRTGPainter.setStrokeWidth(5);

        mBall = new Ball(mMainPainter);
        // Both paddles share the ball's paint, so every play object is drawn white.
        mComputerPaddle = new Paddle(25, 85, mMainPainter);
        mPlayerPaddle = new Paddle(25, 85, mMainPainter);
    }

    /**
     * Because the ball box reaches mWidth to the left of mX, this is true once the box's left edge
     * is at or past x = 0.
     */
    private boolean ballHitLeftWall() {
        return mBall.mX <= mBall.mWidth;
    }

    /**
     * True once the box's right edge reaches the last pixel column, mCanvasWidth - 1.
     */
    private boolean ballHitRightWall() {
        return mBall.mX + mBall.mWidth >= mCanvasWidth - 1;
    }

    private boolean ballHitTopOrBottom() {
        Ball ball = mBall;
        float y = ball.mY;
        int height = ball.mHeight;
        // Checks both edges at once; a hit on either only reverses mMoveY in updatePhysics.
        return y <= height || y + height >= mCanvasHeight - 1;
    }

    /**
     * Build 3 different paths to show countdown before starting a game round
     *
     * @param centerX x offset of countdown paths
     * @param centerY y offset of countdown paths
     * @return The countdown paths (3..1) built from player score paths
     */
    private Path[] buildCountdownPaths(int centerX, int centerY) {
        // Returns null while the score Paths are not yet built; doDraw skips countdown drawing in
        // that case.
        if (mPlayerScorePaths == null) {
            return null;
        }
        Path[] countdownPaths = new Path[3];
        // The copies already sit at the player score position, so this offset is added on top of
        // it; for an 800x1000 surface the digit at (200,40) is moved by (200,460) to (400,500).
        countdownPaths[0] = new Path(mPlayerScorePaths[3]);
        countdownPaths[0].offset(centerX, centerY);
        countdownPaths[1] = new Path(mPlayerScorePaths[2]);
        countdownPaths[1].offset(centerX, centerY);
        countdownPaths[2] = new Path(mPlayerScorePaths[1]);
        countdownPaths[2].offset(centerX, centerY);
        return countdownPaths;
    }

    /**
     * Build the PRTG logo path for starting position
     *
     * @param x the x of the top-left corner
     * @param y the y of the top-left corner
     * @return The PRTG logo path starting at position x, y
     */
    private Path buildPRTGPath(int x, int y) {
        // Each letter starts LINE_WIDTH + PRTG_SPACE = 40 px after the previous one, at x, x+40,
        // x+80 and x+120, so the whole logo is 140 px wide and 40 px tall.
        Path prtgPath = new Path();
        // P
        prtgPath.addRect(x, y, x + LINE_WIDTH, y + LINE_WIDTH, Direction.CW);
        prtgPath.moveTo(x, y);
        prtgPath.lineTo(x, y + LINE_HEIGHT);
        // R
        prtgPath.moveTo(x + LINE_WIDTH + PRTG_SPACE, y);
        prtgPath.addRect(x + LINE_WIDTH + PRTG_SPACE, y,
                x + 2 * LINE_WIDTH + PRTG_SPACE, y + LINE_WIDTH,
                Direction.CW);
        prtgPath.moveTo(x + LINE_WIDTH + PRTG_SPACE, y);
        prtgPath.lineTo(x + LINE_WIDTH + PRTG_SPACE, y + LINE_HEIGHT);
        prtgPath.moveTo(x + LINE_WIDTH + PRTG_SPACE, y + LINE_WIDTH);
        // Diagonal leg of the R, from the bottom of its bowl at y + LINE_WIDTH down to the
        // bottom-right corner.
        prtgPath.lineTo(x + 2 * LINE_WIDTH + PRTG_SPACE, y + LINE_HEIGHT);
        // T
        prtgPath.moveTo(x + 2 * LINE_WIDTH + 2 * PRTG_SPACE, y);
        prtgPath.lineTo(x + 3 * LINE_WIDTH + 2 * PRTG_SPACE, y);
        prtgPath.moveTo(x + 2 * LINE_WIDTH + 2 * PRTG_SPACE
                        + LINE_WIDTH / 2, y);
        prtgPath.lineTo(x + 2 * LINE_WIDTH + 2 * PRTG_SPACE
                        + LINE_WIDTH / 2, y + LINE_HEIGHT);
        // G
        prtgPath.moveTo(x + 4 * LINE_WIDTH + 3 * PRTG_SPACE, y);
        // The G is one open stroke: from top-right to top-left, down, across the bottom, up to
        // mid-height, then in to the letter's centre.
        prtgPath.lineTo(x + 3 * LINE_WIDTH + 3 * PRTG_SPACE, y);
        prtgPath.lineTo(x + 3 * LINE_WIDTH + 3 * PRTG_SPACE, y
                + LINE_HEIGHT);
        prtgPath.lineTo(x + 4 * LINE_WIDTH + 3 * PRTG_SPACE, y
                + LINE_HEIGHT);
        prtgPath.lineTo(x + 4 * LINE_WIDTH + 3 * PRTG_SPACE, y
                + LINE_WIDTH);
        prtgPath.lineTo(x + 3 * LINE_WIDTH + 3 * PRTG_SPACE
                        + LINE_WIDTH / 2, y + LINE_WIDTH);
        return prtgPath;
    }

    /**
     * Builds all ten digits as Paths in a LINE_WIDTH x LINE_HEIGHT box whose top-left corner is
     * (centerX, centerY), despite the names; digits with separate strokes use moveTo to lift the
     * pen between them.
     */
    private Path[] buildScorePaths(int centerX, int centerY) {
        // Index i holds the Path for digit i, so a score can index the array directly.
        Path[] scorePaths = new Path[10];
        // 7 segment display Path
        // 0
        Path scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.addRect(centerX, centerY, centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT, Direction.CW);
        scorePaths[0] = scorePath;
        // 1
        scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT);
        scorePaths[1] = scorePath;
        // 2
        scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePaths[2] = scorePath;
        // 3
        scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT);
        scorePath.moveTo(centerX, centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2);
        scorePaths[3] = scorePath;
        // 4
        scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2);
        scorePath.moveTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePaths[4] = scorePath;
        // 5
        scorePath = new Path();
        scorePath.moveTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX, centerY);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT);
        scorePaths[5] = scorePath;
        // 6
        scorePath = new Path();
        scorePath.moveTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX, centerY);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX, centerY + LINE_HEIGHT / 2);
        scorePaths[6] = scorePath;
        // 7
        scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePaths[7] = scorePath;
        // 8 - 0, middle
        scorePath = new Path();
        scorePath.moveTo(centerX, centerY);
        scorePath.addRect(centerX, centerY, centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT, Direction.CW);
        scorePath.moveTo(centerX, centerY + LINE_HEIGHT / 2);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2);
        scorePaths[8] = scorePath;
        // 9 - upper box, right side
        scorePath = new Path();
        // The upper half-height box, plus a full-height right side.
        scorePath.addRect(centerX, centerY, centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT / 2, Direction.CW);
        scorePath.moveTo(centerX + LINE_WIDTH, centerY);
        scorePath.lineTo(centerX + LINE_WIDTH,
                centerY + LINE_HEIGHT);
        scorePaths[9] = scorePath;
        return scorePaths;
    }

    /**
     * Builds the ball's box from its centre and half-sizes and tests it against the paddle bounds;
     * a box that only touches an edge does not count as a hit.
     */
    private boolean collisionDetected(Paddle paddle) {
        return paddle.mBounds.intersects(mBall.mX - mBall.mWidth, mBall.mY
                - mBall.mHeight, mBall.mX + mBall.mWidth, mBall.mY
                + mBall.mHeight);
    }

    /**
     * This is the AI of the computer controlled paddle. The paddle follows the
     * ball with COMPUTER_PADDLE_SPEED
     */
    private void computerAI() {
        // The offset is measured against the paddle's top edge, not its centre, so the paddle
        // tends to settle with its top level with the ball.
        float diff = mBall.mY - mComputerPaddle.mBounds.top;
        // A dead zone of ±0.04 px leaves the paddle still; an offset of exactly 0 falls through
        // and moves it by 0.
        if ((diff > 0 && diff < 0.04f) || (diff < 0 && diff > -0.04f)) {
            return;
        }
        // The step is clamped to ±speed: with speed 3, an offset of 10 moves the paddle 3 px down,
        // and an offset of -1 moves it 1 px up.
        int speed = COMPUTER_PADDLE_SPEED;
        if (diff > 0) {
            diff = Math.min(diff, speed);
        } else {
            diff = Math.max(diff, -speed);
        }
        mComputerPaddle.move(diff);
    }

    /**
     * The actual drawing on the screen is done here
     *
     * @param c the canvas we work on
     */
    private void doDraw(Canvas c) {
        // Filling with black first wipes the previous frame, since the whole canvas is redrawn
        // each time.
        int midX = mCanvasWidth / 2;
        c.drawColor(Color.BLACK);
        // While counting down, the current digit replaces the divider and ball; mCountdown is kept
        // in 0..2 by the run loop, matching the three countdown Paths.
        if (mState == STATE_START_COUNTDOWN || mState == STATE_COUNTDOWN) {
            if (mCountdownPaths != null) {
                c.drawPath(mCountdownPaths[mCountdown], mScorePainter);
            }
        } else {
            // The logo sits at y 40..80, so the divider starts below it.
            float y = 95;
            // draw the dotted line to separate players
            // ...but after PRTG logo :) -> y=95
            c.drawLine(midX, y, midX, mCanvasHeight - 10, mDividerPainter);
            c.drawRect(mBall.mBounds, mBall.mPainter);
        }
        c.drawRect(mPlayerPaddle.mBounds, mPlayerPaddle.mPainter);
        c.drawRect(mComputerPaddle.mBounds, mComputerPaddle.mPainter);
        Path path;
        if (mPlayerScorePaths != null) {
            // mScore stays within 0..9 because won and lost start a new game once a score passes
            // 9.
            path = mPlayerScorePaths[mPlayerPaddle.mScore];
            if (path != null) {
                c.drawPath(path, mScorePainter);
            }
        }
        if (mComputerScorePaths != null) {
            path = mComputerScorePaths[mComputerPaddle.mScore];
            if (path != null) {
                c.drawPath(path, mScorePainter);
            }
        }
        if (mPRTGPath != null) {
            c.drawPath(mPRTGPath, mPRTGPainter);
        }
    }

    /**
     * Handle ball/paddle collision. The ball's movement is recalculated from the hit angle.
     *
     * @param paddle the involved paddle
     * @param ball   the involved ball
     */
    private void handleCollision(Paddle paddle, Ball ball) {
        // The angle comes from where the ball's centre meets the paddle; BALL_SPEED sets the speed
        // after the bounce.
        double angle = paddle.getHitAngle(ball.mY);
        // The horizontal direction flips relative to the incoming sign, and its size is
        // BALL_SPEED*cos(angle); with angle 0 and BALL_SPEED 5 the ball leaves at 5 px per frame
        // with no vertical motion.
        ball.mMoveX = (float) (-Math.signum(ball.mMoveX) * BALL_SPEED * Math
                .cos(angle));
        ball.mMoveY = (float) (BALL_SPEED * -Math.sin(angle));
    }

    /**
     * Unlike won, a computer point leaves both speeds unchanged; at the computer's tenth point the
     * whole game restarts.
     */
    private void lost() {
        mComputerPaddle.mScore++;
        if (mComputerPaddle.mScore > 9) {
            newGame();
        } else {
            newRound(true);
        }
        // Runs after newGame or newRound, so the state always ends as STATE_LOST, and the run
        // loop's flash later switches it to STATE_RUNNING.
        setState(STATE_LOST);
    }

    private void moveBall() {
        mBall.mX += mBall.mMoveX;
        mBall.mY += mBall.mMoveY;
        // Refreshes the ball's drawn box from its new position.
        mBall.updateBounds();
    }

    /**
     * y is a relative offset, not an absolute position, and the paddle moves only vertically.
     */
    private void movePaddle(Paddle paddle, float x, float y) {
        paddle.mBounds.offset(0, y);
        // A paddle pushed above the top is set back to top = 1; one pushed below the bottom gets
        // its bottom edge on mCanvasHeight - 1 (height 800, paddle 85 tall: top 714).
        if (paddle.mBounds.top < 0) {
            paddle.mBounds.offsetTo(paddle.mBounds.left, 1);
        } else if (paddle.mBounds.bottom > mCanvasHeight - 1) {
            paddle.mBounds.offsetTo(paddle.mBounds.left, mCanvasHeight
                    - paddle.mPaddleHeight - 1);
        }
    }

    /**
     * Handle the ping pong ball physics
     */
    private void updatePhysics() {
        // Paddle hits are tested before walls, so a ball touching a paddle next to a wall is
        // returned rather than scored.
        if (collisionDetected(mPlayerPaddle)) {
            handleCollision(mPlayerPaddle, mBall);
            // place the ball in front of the player paddle
            mBall.mX = mPlayerPaddle.mBounds.right + mBall.mWidth;
        } else if (collisionDetected(mComputerPaddle)) {
            handleCollision(mComputerPaddle, mBall);
            // place the ball in front of the computer paddle
            mBall.mX = mComputerPaddle.mBounds.left - mBall.mWidth;
        } else if (ballHitTopOrBottom()) {
            mBall.mMoveY = -mBall.mMoveY; // reverse y direction
            mBall.updateBounds();
        } else if (ballHitRightWall()) {
            // Returning skips the AI and ball move, because won has already reset the ball for the
            // next round.
            won();
            return;
        } else if (ballHitLeftWall()) {
            lost();
            return;
        }
        // The computer paddle moves before the ball, using the ball's position from the previous
        // frame.
        computerAI();
        moveBall();
    }

    /**
     * Player scored. Update score and (maybe) restart
     */
    private void won() {
        // Each player point makes both the computer paddle and the ball 1 px per frame faster,
        // until newGame resets them.
        mPlayerPaddle.mScore++;
        // make the computer a little bit faster than before
        COMPUTER_PADDLE_SPEED++;
        BALL_SPEED++;
        // The tenth point starts a new game, which keeps the score index within the 10 digit
        // Paths.
        if (mPlayerPaddle.mScore > 9) {
            newGame();
        } else {
            newRound(true);
        }
        setState(STATE_WON);
    }

    /**
     * New game: reset scores, speeds and paddles, then start the countdown
     */
    public void newGame() {
        // The speeds set here replace the field initializers, so every game starts with ball speed
        // 5 and paddle speed 3.
        mPlayerPaddle.mScore = 0;
        mComputerPaddle.mScore = 0;
        COMPUTER_PADDLE_SPEED = 3;
        BALL_SPEED = 5;
        // Paddles sit 2 px in from the side walls and are centred vertically.
        mPlayerPaddle.mBounds.offsetTo(2, (mCanvasHeight - mPlayerPaddle.mPaddleHeight)
                / 2);
        mComputerPaddle.mBounds.offsetTo(mCanvasWidth - mComputerPaddle.mPaddleWidth - 2,
                (mCanvasHeight - mComputerPaddle.mPaddleHeight) / 2);
        // newRound(false) follows so that the ball is reset without overwriting
        // STATE_START_COUNTDOWN.
        setState(STATE_START_COUNTDOWN);
        newRound(false);
    }

    /**
     * New round: reset ball
     *
     * @param immediately if true the game continues running right away
     */
    public void newRound(boolean immediately) {
        // The ball is placed near the canvas centre using integer division of the size values.
        mBall.mX = mCanvasWidth / 2 - mBall.mWidth / 2;
        mBall.mY = mCanvasHeight / 2 - mBall.mHeight / 2;
        mBall.updateBounds();
        // The ball always starts by moving left, toward the player, at BALL_SPEED px per frame and
        // with no vertical motion.
        mBall.mMoveX = -BALL_SPEED;
        mBall.mMoveY = 0;
        if (immediately) {
            setState(STATE_RUNNING);
        }
    }

    public void pause() {
        synchronized (mHolder) {
            // Only a running game can be paused; while paused, the run loop neither moves anything
            // nor changes state, but it still draws.
            if (mState == STATE_RUNNING)
                setState(STATE_PAUSED);
        }
    }

    public void playerMoveEvent(float y) {
        synchronized (mHolder) {
            // Runs under the holder lock so a touch cannot move the paddle halfway through a
            // physics step or draw.
            movePaddle(mPlayerPaddle, mPlayerPaddle.mBounds.left, y);
        }
    }

    @Override
    public void run() {
        // These deadlines and the flash counter are local to the loop and carry over between
        // rounds; wonFlash starts at 0, so the first flash colour is set at once.
        long wonFlash = 0;
        long countdown = 0;
        int flashCount = 0;
        long now;
        while (mRunning) {
            Canvas c = null;
            try {
                // lockCanvas can return null, for example when the surface is not ready; that
                // frame is then skipped, and the loop spins until mRunning is cleared.
                c = mHolder.lockCanvas(null);
                if (c != null) {
                    synchronized (mHolder) {
                        if (mState == STATE_RUNNING) {
                            updatePhysics();
                        } else if (mState == STATE_WON || mState == STATE_LOST) {
                            // The flash switches colour every 500 ms and alternates through index
                            // flashCount % 2; after six changes (flashCount 0..5), the next frame
                            // restores blue and resumes play, about 3 seconds in all.
                            if (flashCount > 5) {
                                mPRTGPainter.setColor(TELNEDOR_BLUE);
                                setState(STATE_RUNNING);
                                flashCount = 0;
                            } else {
                                now = SystemClock.uptimeMillis();
                                if (now > wonFlash) {
                                    if (mState == STATE_WON) {
                                        mPRTGPainter
                                                .setColor(WON_COLORS[flashCount % 2]);
                                    } else {
                                        mPRTGPainter
                                                .setColor(LOST_COLORS[flashCount % 2]);
                                    }
                                    flashCount++;
                                    wonFlash = SystemClock.uptimeMillis() + 500;
                                }
                            }
                        }
                        // Checked after the win/loss block, so a countdown state set earlier still
                        // begins in the same frame, with its first digit shown for one second.
                        if (mState == STATE_START_COUNTDOWN) {
                            countdown = SystemClock.uptimeMillis() + 1000;
                            setState(STATE_COUNTDOWN);
                        } else if (mState == STATE_COUNTDOWN) {
                            if (SystemClock.uptimeMillis() > countdown) {
                                // mCountdown goes 0, 1, 2, showing 3, 2, 1; reaching 3 resets it
                                // before doDraw, so the countdown array is never indexed past 2.
                                mCountdown++;
                                countdown = SystemClock.uptimeMillis() + 1000;
                            }
                            if (mCountdown > 2) {
                                mCountdown = 0;
                                setState(STATE_RUNNING);
                            }
                        }
                        // Drawing happens under the same lock as the update, so each frame shows a
                        // consistent state.
                        doDraw(c);
                    }
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    // Posting returns the locked canvas to the surface so it can be displayed and
                    // locked again on the next frame.
                    mHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    /**
     * mRunning is volatile, so a change from another thread is seen at the loop's next check, and
     * the loop ends after its current frame.
     */
    public void setRunning(boolean b) {
        mRunning = b;
    }

    /**
     * Sets the game state; STATE_NEW_GAME starts a new game.
     */
    public void setState(int state) {
        // The lock is reentrant, so calls from inside the run loop, which already holds it, do not
        // block.
        synchronized (mHolder) {
            mState = state;
            // newGame moves the state on to STATE_START_COUNTDOWN, so STATE_NEW_GAME never stays
            // in mState.
            if (mState == STATE_NEW_GAME) {
                newGame();
            }
        }
    }

    public void setSurfaceSize(int width, int height) {
        synchronized (mHolder) {
            mCanvasWidth = width;
            mCanvasHeight = height;
            // The computer paddle's x uses the player paddle's width, and both paddles are built
            // with the same sizes.
            mPlayerPaddle.setDimensions(0, mCanvasHeight);
            mPlayerPaddle.setX(2);
            mComputerPaddle.setDimensions(0, mCanvasHeight);
            mComputerPaddle.setX(mCanvasWidth - mPlayerPaddle.mPaddleWidth - 2);
            // Scores sit at a quarter and three quarters of the width: an 800 px surface gives x =
            // 200 and x = 600, with each digit's top at y = 40.
            int playerScoreX = mCanvasWidth / 2;
            playerScoreX /= 2;
            int computerScoreX = mCanvasWidth - playerScoreX;
            int scoreY = 40;
            mPlayerScorePaths = buildScorePaths(playerScoreX, scoreY);
            mComputerScorePaths = buildScorePaths(computerScoreX, scoreY);
            // The score Paths must be built first, because the countdown digits are copies of
            // them.
            mCountdownPaths = buildCountdownPaths(playerScoreX, mCanvasHeight
                    / 2 - LINE_HEIGHT);
            int prtgX = mCanvasWidth / 2;
            // The logo starts 80 px left of the middle; with width 800 that is x = 320, and it
            // spans to 460.
            prtgX = prtgX - LINE_WIDTH - PRTG_SPACE - LINE_WIDTH
                    - PRTG_SPACE;
            mPRTGPath = buildPRTGPath(prtgX, scoreY);
            // Any size change rebuilds all Paths and restarts the game from 0:0.
            newGame();
        }
    }
}
