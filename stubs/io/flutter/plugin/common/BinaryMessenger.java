// Stand-in for the Flutter engine's BinaryMessenger: the byte channel between the platform and the Dart side.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    interface TaskQueue {}

    class TaskQueueOptions {}

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /**
     * Drops the task queue, so a handler never moves to a background queue.
     */
    default void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    default TaskQueue makeBackgroundTaskQueue() {
        return makeBackgroundTaskQueue(new TaskQueueOptions());
    }

    default TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new TaskQueue() {};
    }
}
