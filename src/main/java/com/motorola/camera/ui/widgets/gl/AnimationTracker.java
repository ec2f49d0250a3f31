package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.animations.Animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of Animations, by providing means for adding, removing and updating them.
 */
public class AnimationTracker {

    /**
     * Keyed by caller-chosen IDs. Iteration order is unspecified, so when several animations write
     * the same uvs entries there is no guaranteed winner.
     */
    private Map<Integer, Animation> mAnimationMap = new ConcurrentHashMap<Integer, Animation>();
    /**
     * Scratch list reused on every update call. It is always empty between calls because
     * animationUpdate clears it at the end.
     */
    private List<Integer> mAnimationsToRemove = new ArrayList<Integer>();

    /**
     * Add an animation to the map of running animations. Each animation must have its unique ID, to
     * reference the same animation when updating or removing it.
     *
     * @param animation Animation to add to the list.
     * @param animationId unique ID of the animation under the map.
     */
    public synchronized void addAnimation(Animation animation, Integer animationId){
        // An existing entry with the same ID is replaced without being cancelled.
        mAnimationMap.put(animationId,animation);
    }

    /**
     * Update all active animations and remove those that are finished or null.
     *
     * @param uvs float array that will be modified in place with the animation update.
     * @return True if there were animations to update and false if there were none.
     */
    public synchronized boolean animationUpdate(float[] uvs){

        // False only when nothing was registered at the start of this call. A call that removes
        // the last animations still returns true.
        if(mAnimationMap.isEmpty()){
            return false;
        }

        //iterate through the list of animations an update them if they are valid (!=null and run
        //a successful update of the animation.
        for(Map.Entry<Integer,Animation> animationEntry:mAnimationMap.entrySet()){
            // Every animation writes into the same uvs array. An update that returns false marks
            // the animation as finished.
            if(animationEntry.getValue()==null || !animationEntry.getValue().animationUpdate(uvs)){
                mAnimationsToRemove.add(animationEntry.getKey());
            }
        }

        //remove animations that completed.
        for(Integer animationId:mAnimationsToRemove){
            // Removals are collected first and applied after the iteration pass.
            mAnimationMap.remove(animationId);
        }
        mAnimationsToRemove.clear();

        return true;
    }

    /**
     * Cancels the animation with the given ID.
     *
     * @param animationId ID of the animation to cancel.
     */
    public synchronized void cancelAnimation(Integer animationId) {
        Animation animation = mAnimationMap.get(animationId);
        if(animation!=null) {
            animation.cancelAnimation();
        }
    }

    /**
     * Cancels all animations in the map of animations.
     */
    public synchronized void cancelAnimations(){
        for(Animation animation:mAnimationMap.values()){
            animation.cancelAnimation();
        }
    }

    /**
     * @param animationId ID of the animation to check.
     * @return True if the animation is under the map of running animations and false otherwise.
     */
    public synchronized boolean hasAnimation(Integer animationId){
        // Finished animations still count here until the next animationUpdate removes them.
        return mAnimationMap.containsKey(animationId);
    }

    /**
     * Clear the map of animations, removing them all without cancelling them.
     */
    public synchronized void clearAnimations(){
        mAnimationMap.clear();
    }
}
