// Stand-in for a Play services listener holder: its state, guarded by the state's own lock.
package service;

import tasks.TaskSource;

public final class CallbackOwner {
    public final State state;

    public CallbackOwner(State state) {
        this.state = state;
    }

    public static final class State {
        public boolean active = true;
        public TaskSource source;
        public StatusReporter reporter;
    }
}
