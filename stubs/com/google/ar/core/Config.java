// Stand-in for ARCore's Config: the modes a session runs with.
package com.google.ar.core;

public final class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }

    public enum FocusMode { FIXED, AUTO }

    public enum DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }

    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    FocusMode focusMode = FocusMode.FIXED;
    DepthMode depthMode = DepthMode.DISABLED;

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
