package com.pelmenex.android_pelmenex_ble.ble.task;

import com.pelmenex.android_pelmenex_ble.util.LogUtil;

public class TaskWorker extends Thread {
  private static final String TAG = "a";
  
  private byte[] currentTaskData = new byte[0];
  
  private long lastCheckTime;
  
  private long taskStartTime;

  private TaskQueue<BleTask> taskQueue;
  
  public TaskWorker(String name, TaskQueue<BleTask>queue) {
    super(name);
    taskQueue = queue;
    // the loop never ends, so it must not keep the process alive
    setDaemon(true);
  }
  
  public void run() {   
    while (true) {
      
      if (Thread.interrupted()) {
        continue;
      }
      
      // take() returns the head without removing it, so the same task keeps coming back until
      // something pops it.
      QueuedTask task = (QueuedTask) taskQueue.take();
      
      // if the task is same as current task passed to write buffer, skip it
      if (currentTaskData != null && task != null && currentTaskData.equals(task.getData())) {
        
        // equals on byte[] compares references, so only the same array instance counts as the
        // current task.
        lastCheckTime = System.currentTimeMillis();
        // 3 * 2 * 1000 is 6000 ms: a task still at the head six seconds after sending triggers a
        // reset.
        if (lastCheckTime - taskStartTime >= 3 * 2 *1000) {
          // the same task has been pending too long: reset the command queue
          CommandQueue.getInstance().reset();
        }
        // wait for the write callback without spinning a core
        try { Thread.sleep(5); } catch (InterruptedException e) { }
        continue;
      } 
      
      if (task != null) {
          LogUtil.logDebug(TAG, getName() + ": task.task()");
          currentTaskData = task.getData();
          task.send();

        // Timing starts after send() returns, so the 240 ms send delay is not counted.
        taskStartTime = System.currentTimeMillis();
      } 
      LogUtil.logWarn(TAG, getName() + ": task is null.");
    }
  }
}
