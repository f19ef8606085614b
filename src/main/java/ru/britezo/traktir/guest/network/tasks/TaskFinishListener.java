/*
 * Receives a finished task's type code and its success or fail result.
 */
package ru.britezo.traktir.guest.network.tasks;

public interface TaskFinishListener {
    public void onTaskFinish(int taskCode, Integer result);
}
