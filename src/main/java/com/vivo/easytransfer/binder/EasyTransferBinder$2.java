/*
 * Relays events from a ProgressCallBackWithEncrypt to the enclosing binder's remoteCallBack,
 * mapping them onto the remote interface's plain methods: onProgressEncryptNot is sent as
 * onProgressCount and onProgressEncryptOnly as onProgressSize, with arguments unchanged. As in the
 * plain relay, each event rereads remoteCallBack and is skipped while it is null, and a
 * RemoteException is logged at debug level and swallowed.
 */
package com.vivo.easytransfer.binder;

import android.os.RemoteException;

import com.vivo.easytransfer.chunk.ProgressCallBackWithEncrypt;

import app.log.TaggedLog;

class EasyTransferBinder$2 implements ProgressCallBackWithEncrypt {
   final EasyTransferBinder this$0;

   EasyTransferBinder$2(EasyTransferBinder binder) {
      this.this$0 = binder;
   }

   @Override
   public void onFinish(int what) {
      if(this.this$0.remoteCallBack != null) {
         try {
            this.this$0.remoteCallBack.onFinish(what);
         } catch (RemoteException e) {
            TaggedLog.debug("EasyTransferBinder", "onFinish() called with: code = [" + what + "]. ", e);
         }
      }

   }

   @Override
   public void onProgressEncryptNot(long totalCount, long currentCount) {
      if(this.this$0.remoteCallBack != null) {
         try {
            // The remote side cannot tell this from an ordinary count update, because the same
            // method and argument order are used.
            this.this$0.remoteCallBack.onProgressCount(totalCount, currentCount);
         } catch (RemoteException e) {
            TaggedLog.debug("EasyTransferBinder", "onProgressCount() called with: totalCount = [" + totalCount + "], currentCount = [" + currentCount + "]. ", e);
         }
      }

   }

   @Override
   public void onProgressEncryptOnly(long totalSize, long currentSize) {
      if(this.this$0.remoteCallBack != null) {
         try {
            // Likewise sent as a plain size update, and the log text names onProgressSize rather
            // than the local method.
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
