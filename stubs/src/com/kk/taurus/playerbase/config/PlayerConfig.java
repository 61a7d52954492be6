/*
 * Stand-in for the playerbase library's settings.
 */
package com.kk.taurus.playerbase.config;

import android.util.SparseArray;

import com.kk.taurus.playerbase.entity.DecoderPlan;

public class PlayerConfig {
    private static final SparseArray<DecoderPlan> plans = new SparseArray<>();
    private static int defaultPlanId;

    public static void addDecoderPlan(DecoderPlan plan) {
        plans.put(plan.getId(), plan);
    }

    public static void setDefaultPlanId(int planId) {
        defaultPlanId = planId;
    }

    public static DecoderPlan getDefaultPlan() {
        return plans.get(defaultPlanId);
    }

    /**
     * The body is empty, so the flag is ignored; in playerbase, turning it on makes players attach
     * its network-change event producer.
     */
    public static void setUseDefaultNetworkEventProducer(boolean use) {
    }
}
