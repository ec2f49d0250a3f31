/*
 * Wraps labelled intents as one tidbit action; buildMultiIntentAction picks a MultiIntentAction
 * only when more than one distinct intent remains, and a plain IntentAction otherwise.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.Intent;
import android.util.Pair;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiIntentAction extends TidbitAction<MultiIntentAction.MultiIntent> {

    public static class MultiIntent {
        /**
         * LinkedHashSet keeps the order in which intents were added and drops pairs that are equal
         * under Pair.equals.
         */
        Set<Pair<String, Intent>> mIntentList = new LinkedHashSet<>();
        public void addAll(Collection<Pair<String, Intent>> intents) {
            mIntentList.addAll(intents);
        }

        public Set<Pair<String, Intent>> getIntents() {
            return mIntentList;
        }
    }

    public MultiIntentAction(Resource action, MultiIntent intents) {
        super(Type.MULTI_INTENT, action, intents);
    }

    public static TidbitAction buildMultiIntentAction(Resource action, List<Pair<String, Intent>> intentList){
        if (intentList == null || intentList.isEmpty()) {
            return null;
        }

        MultiIntent intent = new MultiIntent();
        intent.addAll(intentList);

        // Size is checked after deduplication, so two equal pairs collapse to one, which yields an
        // IntentAction and drops the label.
        if (intent.getIntents().size() > 1) {
            return new MultiIntentAction(action, intent);
        }
        else {
            return new IntentAction(action, intent.getIntents().iterator().next().second);
        }
    }
}
