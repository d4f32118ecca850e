/*
 * Contract for a task that is run with execute and stopped with cancel.
 */
package jp.telrolix.vplayer.free.Control;

public interface CancellableTask {
    void execute();
    void cancel();
}
