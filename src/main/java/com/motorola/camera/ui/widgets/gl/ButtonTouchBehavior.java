package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 *  Behavior to process touch events for a texture
 *
 */
public class ButtonTouchBehavior {

    private static final String TAG = "ButtonTouchBehavior";
    /**
     * Read once when the class loads, so the tap and pressed-feedback delays are the same for
     * every instance.
     */
    private static final int mTapTimeout = ViewConfiguration.getTapTimeout();
    private static final int mPressedStateDuration = ViewConfiguration.getPressedStateDuration();;

    /**
     * Normal state, i.e. not pressed or drag enabled.
     */
    private static final int UNPRESSED = 0;

    /**
     * State set on touch down, before the tap timeout moves it to
     * state {@link #PRESSED}.
     */
    private static final int PREPRESSED = 0x1;

    /**
     * Pressed state, indicate whether it is pressed or not and
     * whether it would perform single tap or not.
     */
    private static final int PRESSED = 0x2;

    /**
     * Mask of all pressed state bits.
     */
    private static final int PRESSED_MASK = 0x7;

    /**
     * Pressed state, indicate if pressed outside of its area.
     */
    private static final int PRESSED_OUTSIDE = 0x4;

    /**
     * Behavior flags to indicate whether this object is enable or not.
     */
    private static final int DISABLE = 0;

    /**
     * Signify that this object responds to click events.
     */
    private static final int CLICKABLE = 0x1;

    /**
     * Signify that this object responds to long click events.
     */
    private static final int LONG_CLICKABLE = 0x2;

    /**
     * Signify that this object responds to drag events.
     */
    private static final int DRAGGABLE = 0x4;

    /**
     * Behavior flags to indicate whether this object is enable or not.
     */
    private static final int ENABLE_MASK = 0x7;

    /**
     * Every callback is posted here, so subclass hooks run on the main thread in the order they
     * were posted, after onTouch has returned.
     */
    private Handler mHandler;
    private Texture mTouchTexture;
    private int mFlags;
    private int mPressedState;
    private int mLongPressTimeout;
    private PointF mTouchOffset;
    private PointF mRawTouchLoc;
    private PointF mTouchUp;
    private UnsetPressedState mUnsetPressedState;
    private PerformTouchDown performTouchDown;
    private PerformTouchUp performTouchUp;
    private long mOnDownTime;
    private long mEventTime;
    private EndDrag mEndDrag;
    public float mInitialTouchSlop;
    private CheckForLongPress mPendingCheckForLongPress;
    private CheckForTap mPendingCheckForTap;
    private PerformSingleTap mPerformSingleTap;

    /** Ends a performed long press. */
    private EndLongPress mEndLongPress;

    /** Keeps the origin of the translation motion */
    private PointF mDragOrigin;
    private PointF mLastRawTouchLoc;

    /**
     * Keep track whether this object has performed a long press
     * or drag action.  It will correspond to the next state of
     * onLongPress(false) or onDrag(false, ...), to end the long
     * press or drag action.
     */
    private boolean mHasPerformedLongPress;
    private boolean mHasPerformedDrag;

    private final float mTouchSlop;

    public ButtonTouchBehavior() {
        mFlags =  0;
        mPressedState =  0;
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        mTouchOffset = new PointF();
        mRawTouchLoc = new PointF();
        mDragOrigin = new PointF();
        mLastRawTouchLoc = new PointF();
        mOnDownTime = 0;
        mEventTime = 0;
        mTouchUp = new PointF();

        mHandler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });

        // Normal to pre-pressed state, expand touch area
        mInitialTouchSlop = 0;

        final ViewConfiguration configuration = ViewConfiguration.get(CameraApp.getInstance());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public void setTexture(Texture texture) {
        mTouchTexture = texture;
    }

    public Texture getTexture() {
        return mTouchTexture;
    }

    public void setClickable(boolean pressed) {
        if (pressed) {
            mFlags |= CLICKABLE;
        } else {
            mFlags &= ~CLICKABLE;
        }
    }

    public boolean isClickable() {
        return (mFlags & CLICKABLE) == CLICKABLE;
    }

    public void setLongClickable(boolean longClickable) {
        if (longClickable) {
            mFlags |= LONG_CLICKABLE;
        } else {
            mFlags &= ~LONG_CLICKABLE;
        }
    }

    public void setDraggable(boolean draggable) {
        if (draggable) {
            mFlags |= DRAGGABLE;
        } else {
            mFlags &= ~DRAGGABLE;
        }
    }

    public void setInitialTouchSlop(float tolerance) {
        mInitialTouchSlop = tolerance;
    }

    /**
     * Set the time in milliseconds before the long click, default to
     * {@link ViewConfiguration#getLongPressTimeout()}.
     * @param timeout
     */
    public void setLongPressTimeout(int timeout) {
        mLongPressTimeout = timeout;
    }

    public boolean isPressed() {
        // Masks mPressedState in place. All state bits lie within PRESSED_MASK, so the stored
        // value does not change. PRESSED_OUTSIDE alone also counts as pressed.
        int enable = mPressedState&= PRESSED_MASK;
        return enable != DISABLE;
    }

    /**
     * Process a touch screen motion event.
     *
     * @param event The motion event to be processed
     * @return Returns true if the event was handled, otherwise false
     */
    public boolean onTouch(MotionEvent event) {
        if(Util.VERBOSE){ Log.v(TAG, "onTouch:" + event + " " +  this.toString());};

        // With no behavior flags set, every event is declined, ACTION_DOWN included.
        if((mFlags&ENABLE_MASK)==DISABLE) return false;

        final int action = event.getAction();

        // Events other than ACTION_DOWN are handled only while a sequence is live, meaning some
        // pressed bit is still set from an accepted down.
        if(action != MotionEvent.ACTION_DOWN && (mPressedState&PRESSED_MASK)==DISABLE){
            return false;
        }

        boolean isClickable = (mFlags&CLICKABLE)==CLICKABLE;
        boolean isLongClickable = (mFlags&LONG_CLICKABLE)==LONG_CLICKABLE;
        boolean isDraggable = (mFlags&DRAGGABLE)==DRAGGABLE;
        boolean isPrepressed = (mPressedState&PREPRESSED)==PREPRESSED;
        boolean isPressed = (mPressedState&PRESSED)==PRESSED;

        if(!(isClickable || isLongClickable || isDraggable)){
            return false;
        }

        PointF pointF = new PointF(event.getX(), event.getY());

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Stops a delayed UnsetPressedState from an earlier release from clearing the
                // state of this new press.
                removeUnsetStateCallback();

                // Only start the sequence if the touch falls within the texture area
                // widened by mInitialTouchSlop.
                float offsetSlop =  isTouched(pointF, mInitialTouchSlop)?0:-1;
                boolean touched = offsetSlop>=0;
                if(!touched){
                    return false;
                }

                mRawTouchLoc.set(event.getX(), event.getY());

                // The hook reads mRawTouchLoc and mOnDownTime when it runs, not when it is posted.
                postTouchDownRunnable(event.getEventTime());

                // Set the pressed and pre pressed state
                if (mPendingCheckForTap == null) {
                    mPendingCheckForTap = new CheckForTap();
                }

                // Assigning, rather than OR-ing, drops any PRESSED_OUTSIDE left over from the
                // previous sequence.
                mPressedState = PREPRESSED;
                mHasPerformedLongPress = false;
                mHasPerformedDrag = false;

                // CheckForTap arms the long-press check only when it fires. A long press therefore
                // takes about mTapTimeout plus mLongPressTimeout from touch down.
                mHandler.postDelayed(mPendingCheckForTap, mTapTimeout);

                if (isDraggable) {
                    // Start drag motion.
                    mDragOrigin.set(mRawTouchLoc);
                    mLastRawTouchLoc.set(mRawTouchLoc);

                    // Records the offset from the finger to the texture centre, so a drag keeps
                    // the grab point. Centre (100,100) touched at (90,120) gives offset (10,-20).
                    storeDragOffset(pointF);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;

            case MotionEvent.ACTION_UP:

                // Created lazily here, so removeUnsetStateCallback does nothing before the first
                // release.
                if(mUnsetPressedState==null){
                    mUnsetPressedState = new UnsetPressedState();
                }


                // After the finger leaves the area, neither bit is set: the move branch clears
                // PRESSED, and removeTapCallback clears PREPRESSED. Only the PRESSED_OUTSIDE
                // branch below handles that release.
                if(isPressed || isPrepressed){
                    removeTapCallback();

                    if(!mHasPerformedLongPress){
                        // This is a tap, so remove the longpress check
                        removeLongPressCallback();
                        // A drag suppresses the tap even when the finger ends inside the area.
                        if(isClickable && !mHasPerformedDrag){
                            // Single tap
                            postSingleTapRunnable(event.getEventTime());
                        }
                    }else{
                        // Long press finished
                        postEndLongPressRunnable(event.getEventTime());
                    }

                    // Released before the tap timeout. PRESSED is set briefly so the press is
                    // visible for mPressedStateDuration before the state clears.
                    if (isPrepressed) {
                        mPressedState |= PRESSED;

                        // We need to support tap feedback for long presses
                        updateDrawableState();
                        // Do not perform the tap immediately, so that the press state can be seen
                        mHandler.postDelayed(mUnsetPressedState, mPressedStateDuration);
                    }else{
                        mHandler.post(mUnsetPressedState);
                    }
                }else if((mPressedState&PRESSED_OUTSIDE)==PRESSED_OUTSIDE){
                    if(mHasPerformedLongPress){
                        postEndLongPressRunnable(event.getEventTime());
                    }
                    mHandler.post(mUnsetPressedState);
                }

                // Posted after the tap, long-press and unset runnables, so onDrag(false, ...)
                // follows them. onTouchUp is posted last of all.
                if(mHasPerformedDrag){
                    postEndDragRunnable(event.getEventTime());
                }

                mTouchUp.set(event.getX(),event.getY());

                postTouchUpRunnable(event.getEventTime());

                break;

            case MotionEvent.ACTION_MOVE:

                // Moves are hit-tested with the system touch slop, not with mInitialTouchSlop.
                offsetSlop =  isTouched(pointF, mTouchSlop)?0:-1;
                touched = offsetSlop>=0;
                // Leaving the area cancels the pending tap and long-press checks. PRESSED_OUTSIDE
                // keeps the sequence alive, so the release still arrives. Re-entering the area
                // does not set PRESSED again.
                if (!touched) {
                    removeTapCallback();

                    if(isPressed){
                        removeLongPressCallback();
                        mPressedState &= ~PRESSED;
                        updateDrawableState();
                    }
                    // Be set to pressed outside state.
                    mPressedState |= PRESSED_OUTSIDE;
                }

                // Dragging starts once a drag is under way, when dragging is the only enabled
                // behavior, or after the finger travels beyond mTouchSlop from the origin. With a
                // slop of 8, a move of (6,6) is about 8.49 and qualifies.
                if(isDraggable && (mHasPerformedDrag
                        || ((!isClickable && !isLongClickable)
                                || isGreaterThenThreshold(event)))){
                    mRawTouchLoc.set(event.getX(), event.getY());
                    updateDragLocation(touched);
                }
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Removes any pending long-press check and ends a long press or drag already under way.
     */
    public void cancel(){
        mPressedState = UNPRESSED;
        updateDrawableState();
        removeTapCallback();
        removeLongPressCallback();
        if(mHasPerformedLongPress){
            postEndLongPressRunnable(SystemClock.uptimeMillis());
        }
        if(mHasPerformedDrag){
            postEndDragRunnable(SystemClock.uptimeMillis());
        }
    }

    @Override
    public String toString(){
        return "mFlags:"+mFlags
            +" mPressedState:"+mPressedState
            +" mHasPerformedLongPress: "+mHasPerformedLongPress
            +" mHasPerformedDrag: "+mHasPerformedDrag;
    }

    /**
     * Handle the event of tap for focus position.
     */
    public void tapFocusInPreviewArea(PointF position) {
        onChangePosition(position);
    }

    /**
     * The post helpers share mEventTime and mOnDownTime. A runnable reads whatever values are
     * stored when it runs.
     */
    private void postTouchDownRunnable(long downTime){
        if(performTouchDown == null){
            performTouchDown = new PerformTouchDown();
        }
        this.mOnDownTime = downTime;
        mHandler.post(performTouchDown);
    }

    private void postTouchUpRunnable(long eventTime){
        if(performTouchUp==null){
            performTouchUp = new PerformTouchUp();
        }
        this.mEventTime = eventTime;
        mHandler.post(performTouchUp);
    }

    private void postSingleTapRunnable(long eventTime){
        if(mPerformSingleTap==null){
            mPerformSingleTap = new PerformSingleTap();
        }
        this.mEventTime = eventTime;
        mHandler.post(mPerformSingleTap);
    }

    private void postEndDragRunnable(long eventTime){
        if (mEndDrag == null) {
            mEndDrag = new EndDrag();
        }

        this.mEventTime = eventTime;
        mHasPerformedDrag = false;
        mHandler.post(mEndDrag);
    }

    private void postEndLongPressRunnable(long eventTime){
        if (mEndLongPress == null) {
            mEndLongPress = new EndLongPress();
        }

        this.mEventTime = eventTime;
        mHasPerformedLongPress = false;
        mHandler.post(mEndLongPress);
    }

    /**
     * Clears PREPRESSED too, so an abandoned pre-press cannot turn into PRESSED.
     */
    private void removeTapCallback(){
        if(mPendingCheckForTap!=null){
            mPressedState&=~PREPRESSED;
            mHandler.removeCallbacks(mPendingCheckForTap);
        }
    }

    private void removeLongPressCallback(){
        if(mPendingCheckForLongPress!=null){
            mHandler.removeCallbacks(mPendingCheckForLongPress);
        }
    }

    private void removeUnsetStateCallback(){
        if(mUnsetPressedState!=null){
            mHandler.removeCallbacks(mUnsetPressedState);
        }
    }

    /**
     * A negative inset grows the rectangle on every side. An inset of 10 turns a 100x100 area into
     * 120x120.
     */
    private boolean isTouched(PointF rawLocation, float inset){
        RectWrapper areaToTest = mTouchTexture.getRect();

        areaToTest.inset(-inset, -inset);
        if(Util.VERBOSE) {Log.v(TAG, "isTouched:"+areaToTest.contains(rawLocation)+" "+areaToTest);};

        return areaToTest.contains(rawLocation);
    }

    private void storeDragOffset(PointF touchLocation) {
        RectWrapper rect = mTouchTexture.getRect();
        mTouchOffset.set(rect.centerX() - touchLocation.x,
            rect.centerY() - touchLocation.y);

        if(Util.VERBOSE) Log.v(TAG, "touch offset:" + mTouchOffset);
    }

    /**
     * delta is the previous point minus the current one. Moving 5 px right gives delta.x = -5.
     * dragLocation is the touch plus the stored offset, which is where the texture centre should
     * go.
     */
    private void updateDragLocation(boolean touched){

        PointF delta = new PointF();

        delta.set(mLastRawTouchLoc.x - mRawTouchLoc.x,
            mLastRawTouchLoc.y - mRawTouchLoc.y);
        mLastRawTouchLoc.set(mRawTouchLoc.x, mRawTouchLoc.y);

        Vector3F dragLocation =  new Vector3F(mRawTouchLoc.x, mRawTouchLoc.y, 0);

        dragLocation.add(mTouchOffset.x, mTouchOffset.y, 0);

        // User is dragging the object.
        onDrag(true, mDragOrigin, delta,
                dragLocation, mOnDownTime, mEventTime, touched);

        // Set after the first onDrag call. From then on every move drags, whatever the slop.
        mHasPerformedDrag = true;
    }

    /**
     * Clearing the flag here makes the release tell a tap from a long press by whether
     * CheckForLongPress fired.
     */
    private void postCheckForLongClick() {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }

        mHandler.postDelayed(mPendingCheckForLongPress, mLongPressTimeout);
    }

    /**
     * Straight-line distance from the down point. mDragOrigin is set only for draggable behaviors,
     * which is the only case that calls this.
     */
    private boolean isGreaterThenThreshold(MotionEvent event) {
        float dx = mDragOrigin.x - event.getX();
        float dy = mDragOrigin.y - event.getY();
        return Math.sqrt(dx * dx + dy * dy) > mTouchSlop;
    }

    /**
     * Called when the touch is released.
     *
     * @param location
     * @param onDownTime
     * @param upTime
     */
    protected void onTouchUp(PointF location, long onDownTime, long upTime){}

    /**
     * Called when the touch goes down on the texture.
     *
     * @param location
     * @param onDownTime
     */
    protected void onTouchDown(PointF location, long onDownTime){}

    /**
     * Perform the registered tap if its still valid.
     *
     * @param location
     * @param onDownTime
     * @param upTime
     */
    protected void onSingleTap(PointF location, long onDownTime, long upTime){}

    /**
     * Perform the registered long press.
     *
     * @param pressed
     * @param origin
     * @param onDownTime
     * @param upTime
     */
    protected void onLongPress(boolean pressed, PointF origin,
                             long onDownTime, long upTime){}

    /**
     * Handle the touch event of drag operation.
     *
     * @param dragging
     * @param delta
     * @param origin
     * @param dragLocation
     * @param upTime
     */
    protected void onDrag(boolean dragging, PointF origin, PointF delta,
                        Vector3F dragLocation, long onDownTime,
                        long upTime, boolean touched){}

    /**
     * Handle the event of tap for focus position change.
     * @param position
     */
    protected void onChangePosition(PointF position){}

    /**
     * Called whenever PRESSED changes, and on cancel or unset.
     */
    protected void updateDrawableState(){}

    /**
     * Unset pressed state.
     */
    private class UnsetPressedState implements Runnable {
        @Override
        public void run() {
            // Clearing every bit, PRESSED_OUTSIDE included, ends the sequence. Later non-down
            // events are then declined.
            mPressedState = UNPRESSED;

            updateDrawableState();
        }
    }

    private class PerformTouchDown implements Runnable {
        @Override
        public void run() {
            onTouchDown(mRawTouchLoc, mOnDownTime);
        }
    }

    private class PerformTouchUp implements Runnable {
        @Override
        public void run() {
            onTouchUp(mTouchUp, mOnDownTime, mEventTime);
        }
    }

    private class PerformSingleTap implements Runnable {
        @Override
        public void run() {
            onSingleTap(mRawTouchLoc, mOnDownTime, mEventTime);
        }
    }

    /** End the drag motion.  */
    private class EndDrag implements Runnable {
        @Override
        public void run() {
            onDrag(false, null, null, null, mOnDownTime, mEventTime, false);
            // Already cleared when this was posted. A new ACTION_DOWN also resets it.
            mHasPerformedDrag = false;
        }
    }

    /**
     * Force onLongPress(false) when long press ended.
     */
    private class EndLongPress implements Runnable {
        @Override
        public void run() {
            onLongPress(false, null, mOnDownTime, mEventTime);
            if (Util.VERBOSE) Log.v(TAG, "EndLongPress:"+ ButtonTouchBehavior.this.toString());
        }
    }

    /**
     * Posted when checking for a long click.  Subclasses should implement
     * {@link ButtonTouchBehavior#onLongPress(boolean, PointF, long, long)}.
     */
    private class CheckForLongPress implements Runnable {
        public void run() {
            // Caller reset state, so return without performing the long press.
            if (!isPressed()) {
                return;
            }

            // Set end long press time to now
            mEventTime = SystemClock.uptimeMillis();

            // In this case we can execute the long press event immediately.
            onLongPress(true, mRawTouchLoc, mOnDownTime, mEventTime);

            // Set flag has performed long press
            mHasPerformedLongPress = true;
            if (Util.VERBOSE) Log.v(TAG, "CheckForLongPress:"+ ButtonTouchBehavior.this.toString());
        }
    }

    /**
     * Posted on touch down; once the tap timeout has elapsed it moves
     * the state from pre-pressed to pressed.
     */
    private class CheckForTap implements Runnable {

        /**
         * Does not check whether the finger is still inside. A move outside removes this callback
         * before it can run.
         */
        public void run(){
            // Set the state from PREPRESSED to PRESSED
            mPressedState&=~PREPRESSED;
            mPressedState|=PRESSED;

            // Signify the drawable it is pressed
            updateDrawableState();

            if((mFlags&LONG_CLICKABLE)==LONG_CLICKABLE){
                postCheckForLongClick();
            }
        }
    }
}
