// Stand-in for ARCore's Config: the modes a session runs with.
package com.google.ar.core;

public final class Config {
    /**
     * Each mode here has one constant; ARCore's enums have more.
     */
    public enum PlaneFindingMode { HORIZONTAL }

    public enum FocusMode { AUTO }

    public enum DepthMode { DISABLED }

    PlaneFindingMode planeFindingMode;
    FocusMode focusMode;
    DepthMode depthMode;

    public Config(Session session) {
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }
}
