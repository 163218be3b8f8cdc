/*
 * Relays progress events from a local ProgressCallBack to the enclosing binder's remoteCallBack,
 * with one method per event and the arguments unchanged. Each event rereads remoteCallBack, so
 * events are dropped while it is null and a replaced callback receives the next event. A
 * RemoteException from the remote side is logged and swallowed, so the code that raised the event
 * never sees a delivery failure.
 */
package com.vivo.easytransfer.binder;

import android.os.RemoteException;

import com.vivo.easytransfer.chunk.ProgressCallBack;

import app.log.TaggedLog;

class EasyTransferBinder$1 implements ProgressCallBack {
   /**
    * Binder whose remoteCallBack is read on every event; it is fixed at construction.
    */
   final EasyTransferBinder this$0;

   EasyTransferBinder$1(EasyTransferBinder binder) {
      this.this$0 = binder;
   }

   @Override
   public void onFinish(int what) {
      if(this.this$0.remoteCallBack != null) {
         try {
            this.this$0.remoteCallBack.onFinish(what);
         } catch (RemoteException e) {
            // Logged at debug level only, and the event is not retried, so the caller carries on
            // even when delivery fails.
            TaggedLog.debug("EasyTransferBinder", "onFinish() called with: code = [" + what + "]. ", e);
         }
      }

   }

   @Override
   public void onProgressCount(long totalCount, long currentCount) {
      if(this.this$0.remoteCallBack != null) {
         try {
            this.this$0.remoteCallBack.onProgressCount(totalCount, currentCount);
         } catch (RemoteException e) {
            TaggedLog.debug("EasyTransferBinder", "onProgressCount() called with: totalCount = [" + totalCount + "], currentCount = [" + currentCount + "]. ", e);
         }
      }

   }

   @Override
   public void onProgressSize(long totalSize, long currentSize) {
      if(this.this$0.remoteCallBack != null) {
         try {
            this.this$0.remoteCallBack.onProgressSize(totalSize, currentSize);
         } catch (RemoteException e) {
            TaggedLog.debug("EasyTransferBinder", "onProgressSize() called with: totalSize = [" + totalSize + "], currentSize = [" + currentSize + "]. ", e);
         }
      }

   }

   @Override
   public void onStart(int what) {
      if(this.this$0.remoteCallBack != null) {
         try {
            this.this$0.remoteCallBack.onStart(what);
         } catch (RemoteException e) {
            TaggedLog.debug("EasyTransferBinder", "progressCallBack onStart() called with: code = [" + what + "]. ", e);
         }
      }

   }
}
