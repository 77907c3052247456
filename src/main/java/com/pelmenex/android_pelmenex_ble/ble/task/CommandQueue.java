package com.pelmenex.android_pelmenex_ble.ble.task;

import java.util.List;

/**
 * Serialises the writes to the band: TaskWorker sends the head of the queue and waits until
 * onWriteFinished (the write callback) or reset (a head stuck for 6 s) removes it.
 */
public class CommandQueue {
  private static CommandQueue instance;

  private final TaskQueue<BleTask> queue = new TaskQueue<BleTask>();

  private CommandQueue() {
    new TaskWorker("CommandQueue", queue).start();
  }

  public static synchronized CommandQueue getInstance() {
    if (instance == null) {
      instance = new CommandQueue();
    }
    return instance;
  }

  public void addTask(BleTask task) {
    queue.put(task);
  }

  public void addTasks(List<BleTask> tasks) {
    queue.putAll(tasks);
  }

  public void clear() {
    queue.clear();
  }

  /**
   * The write of the head task is done: drop it so the worker sends the next one.
   */
  public void onWriteFinished() {
    queue.pop();
  }

  /**
   * The head got no write callback in time: drop it, keeping the tasks behind it.
   */
  public void reset() {
    queue.pop();
  }
}
