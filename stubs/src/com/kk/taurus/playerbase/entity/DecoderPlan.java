/*
 * Stand-in for the playerbase library's decoder plan.
 */
package com.kk.taurus.playerbase.entity;

public class DecoderPlan {
    private final int id;
    private final String classPath;

    /**
     * The desc argument is dropped here, while playerbase's DecoderPlan keeps it.
     */
    public DecoderPlan(int id, String classPath, String desc) {
        this.id = id;
        this.classPath = classPath;
    }

    public int getId() {
        return id;
    }

    public String getClassPath() {
        return classPath;
    }
}
