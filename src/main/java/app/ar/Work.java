/*
 * A task that returns one value, which queueWork passes to PendingResultTask.
 */
package app.ar;

public interface Work {
  Object run();
}
