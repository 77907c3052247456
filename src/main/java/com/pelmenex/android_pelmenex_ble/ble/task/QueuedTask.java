/*
 * Wraps one byte payload for writing to the wristband through the BleController singleton. By
 * default it pauses 240 ms before each write unless the delay is turned off.
 */
package com.pelmenex.android_pelmenex_ble.ble.task;

import android.content.Context;

import com.pelmenex.android_pelmenex_ble.ble.BleController;

public class QueuedTask implements BleTask {
  private byte[] data;
  private Context context;
  // whether to wait 240 ms before sending
  private boolean needsDelay = true;
  
  public QueuedTask (Context context, byte[] d) {
    this.context = context;
    // A null payload becomes an empty array, which send() then skips.
    if (d == null) {
      data = new byte[0];
    } else {
      data = d; 
    }
    
  }
  
  @Override
  public void send() {
    if (data.length == 0) {
      return;
    }
    
    if (needsDelay) {
      // An interrupt only cuts the pause short, and the write still goes ahead.
      try {
        Thread.sleep(240);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
    BleController.getInstance(context).writeDataToWristBand(data);
  }

  public QueuedTask() {
    
  }
  
  public void setNeedsDelay(boolean needsDelay) {
    this.needsDelay = needsDelay;
  }
  
  public byte[] getData(){
  	return data;
  }


}
