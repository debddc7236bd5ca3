/*
 * Creates daemon threads with one fixed decode-thread name, so idle decode threads never keep the
 * process running.
 */
package app.ar;

import java.util.concurrent.ThreadFactory;

public final class DecodeThreadFactory implements ThreadFactory {
  @Override
  public final Thread newThread(Runnable task) {
    Thread thread = new Thread(task, "ObtevioTextureDecode");
    thread.setDaemon(true);
    return thread;
  }
}
