/*
 * Sets up a generic Fsm from camera states collected by a builder, then drives it with triggers.
 * Each trigger is posted to the handler that the Fsm context holds, so events are handled on that
 * handler's thread in the order they were posted. Each event is handled while holding this
 * instance's monitor, the same lock that addStateListener and removeStateListener take, so
 * listener changes never interleave with event handling. Synchronous triggers block the caller on
 * a latch and return the result stored on the trigger; asynchronous ones return false at once.
 */
package com.motorola.camera.fsm.camera;

import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.Fsm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Camera specific FSM
 */
public class CameraFsm implements iCameraFsm<Trigger>
{
    private static final String TAG = CameraFsm.class.getSimpleName();

    /**
     * The wrapped machine. Its context holds a back reference to this instance and supplies the
     * handler used for every posted event and notification.
     */
    private final Fsm<Trigger, StateKey, FsmContext> mCameraFsm;

    protected CameraFsm(Builder<?> builder)
    {
        super();
        // The size hint passed to Fsm is the count of StateKey.Key values, so adding a Key
        // constant grows it automatically.
        mCameraFsm = new Fsm<>(new FsmContext(this), StateKey.Key.values().length);
        // States are added in builder insertion order, because the builder keeps them in a
        // LinkedHashSet; a state added twice to the builder is added here only once.
        for (CameraState state : builder.mStates)
        {
            mCameraFsm.addState(state);
        }
        // Registers an AUTO_ADVANCE trigger as the event the Fsm fires for auto-transition states.
        mCameraFsm.setAutoTransitionEvent(new Trigger(Trigger.Event.AUTO_ADVANCE));
    }

    @Override
    public boolean sendTrigger(final Trigger trigger)
    {
        // For an ERROR trigger, logs a stack trace of the sending thread so the log shows who
        // raised it; the trigger is then processed like any other.
        if (trigger.getEvent() == Trigger.Event.ERROR)
        {
            Log.e(TAG, Log.getStackTraceString(new Exception("Dump ERROR Stack Trace")));
        }

        if (trigger.mSynchronous)
        {
            // The latch starts at one and is released by the posted work, which lets the calling
            // thread wait for a result produced on the handler thread.
            final CountDownLatch latch = new CountDownLatch(1);
            mCameraFsm.getContext().getHandler()
                    .post(
                            () ->
                            {
                                synchronized (CameraFsm.this)
                                {
                                    // The result is stored on the trigger itself so the caller
                                    // blocked on the latch can read it after countDown.
                                    trigger.mResult = mCameraFsm
                                            .handleEvent(trigger, trigger.getData());
                                }
                                latch.countDown();
                            });
            try
            {
                // Precondition: a synchronous trigger must not be sent from the handler's own
                // thread, because the posted work could not run while that thread waits here.
                latch.await();
            }
            catch (InterruptedException e)
            {
                // do nothing, we've forced this to be synchronous
            }
            return trigger.mResult;
        }
        else
        {
            mCameraFsm.getContext().getHandler()
                    .post(
                            () ->
                            {
                                synchronized (CameraFsm.this)
                                {
                                    mCameraFsm.handleEvent(trigger, trigger.getData());
                                }
                            });
            // Asynchronous sends always return false, whatever handleEvent later returns, because
            // the event has not run yet.
            return false;
        }
    }

    @Override
    public void sendNotify(final Notifier.TYPE type, final Object data)
    {
        // The notification runs on the handler thread after any triggers posted earlier, but it
        // runs without taking this instance's lock.
        mCameraFsm.getContext().getHandler().post(() -> Notifier.getInstance().notify(type, data));
    }

    /**
     * Synchronized on this instance, so registration waits until any event currently being handled
     * has finished.
     */
    public synchronized void addStateListener(@NonNull StateChangeListener listener, @NonNull Collection<StateKey> states)
    {
        mCameraFsm.addChangeListener(listener, states);
    }

    public synchronized void removeStateListener(@NonNull StateChangeListener listener, @NonNull Collection<StateKey> states)
    {
        mCameraFsm.removeChangeListener(listener, states);
    }

    /**
     * Returns an anonymous Builder whose build creates a plain CameraFsm; subclasses can supply
     * their own Builder to return their own type.
     */
    public static Builder<?> builder()
    {
        return new Builder<CameraFsm>()
        {
            @Override
            public CameraFsm build()
            {
                return new CameraFsm(this);
            }
        };
    }

    public static abstract class Builder<T extends CameraFsm>
    {
        private final Set<CameraState> mStates;

        public Builder()
        {
            // LinkedHashSet keeps states in insertion order and drops duplicates; the initial
            // capacity of one grows as states are added.
            mStates = new LinkedHashSet<>(1);
        }

        public Builder<T> addState(CameraState state)
        {
            mStates.add(state);
            return this;
        }

        public abstract T build();
    }
}
