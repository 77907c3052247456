/*
 * Blocking FIFO where take() waits for an item and returns the head without removing it. The head
 * is removed only by a later pop(), so repeated take() calls return the same element until then.
 * Items are guarded by the list's monitor, and a separate lock object carries the wake-ups.
 */
package com.pelmenex.android_pelmenex_ble.ble.task;

import java.util.LinkedList;
import java.util.List;

public class TaskQueue<E> {
  private final LinkedList<E>items;
  private Object lock = new Object();
  
  public TaskQueue () {
    this.items = new LinkedList<E>();
  }

  
  /**
   * Returns null if the wait is interrupted, or if the list is empty again after waking, for
   * example after clear().
   */
  public E take() {
    try {
      // checked under the lock put() notifies with, so a put between the check and wait() is not missed
      synchronized (lock) {
        if (this.items.size() == 0) {
          lock.wait();
        }
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
      return null;
    }
    
    synchronized (this.items) {
      if (this.items.size() > 0) {
        return this.items.getFirst();
      } else {
        return null;
      }
    }
  }
  
  public void put (E e) {
    synchronized (this.items) {
      this.items.add(e);
    }
    
    
    synchronized (lock) {
      // Wakes every thread blocked in take() so each one re-reads the head.
      lock.notifyAll();
    }
  }
  
  public void putAll(List<E> exList) {
    synchronized (this.items) {
      this.items.addAll(exList);
    }
    
    
    synchronized (lock) {
      lock.notifyAll();
    }
  }
  
  public void pop () {
    // Empty queue returns at once; the size is checked again under the lock before removing.
    if (this.items.size() == 0) {
      return;
    } else {
      synchronized (this.items) {
        if (this.items.size() > 0) {
          this.items.removeFirst();
        }
        
      }
    }
  }
  
  public void clear() {
    synchronized (this.items) {
      this.items.clear();
    }
  }

}
