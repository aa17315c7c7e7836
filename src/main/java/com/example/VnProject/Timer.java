/*
 * Calls the native session timer AndroidEnTimerWrapper once per second until the thread is
 * interrupted; an interrupt during sleep ends the loop without error.
 */
package com.example.VnProject;

/**
 * スレッドで1秒セッションタイマーを動かす
 */
public class Timer implements Runnable{
   @Override
    public void run() {
       try{
           while(! Thread.interrupted() ) {
               Thread.sleep(1000);
               VnetClass.Clibrary.INSTANCE.AndroidEnTimerWrapper();
           }
       } catch (InterruptedException ex) {
       }
   }
}
