package com.pelmenex.android_pelmenex_ble.ble.task;

/**
 * One unit of work for the command queue. QueuedTask is the only kind the worker runs.
 */
public interface BleTask {
  void send();
}
