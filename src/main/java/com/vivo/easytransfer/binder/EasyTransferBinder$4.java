/*
 * Runs an encrypt-aware backup on whatever thread executes it. It initialises dataBackupRestore
 * with the application context and mode 2, then calls onBackup with the binder's encrypt-aware
 * callback and the captured type.
 */
package com.vivo.easytransfer.binder;

import app.log.TaggedLog;

class EasyTransferBinder$4 implements Runnable {
   final EasyTransferBinder this$0;
   final int val$type;

   EasyTransferBinder$4(EasyTransferBinder binder, int type) {
      this.this$0 = binder;
      this.val$type = type;
   }

   @Override
   public void run() {
      try {
         if(this.this$0.dataBackupRestore != null && this.this$0.dataBackupRestore.onInit(this.this$0.context.getApplicationContext(), 2)) {
            TaggedLog.info("EasyTransferBinder", "dataBackupRestore.onBackup");
            this.this$0.dataBackupRestore.onBackup(this.this$0.progressCallBackWithEncrypt, this.val$type);
         } else {
            // A missing handler or a false onInit is reported as onFinish(-1), the same code used
            // when an Exception escapes.
            this.this$0.progressCallBackWithEncrypt.onFinish(-1);
         }
      } catch (Exception e) {
         TaggedLog.error("EasyTransferBinder", "error in backupAsyncWithEncrypt thread ", e);
         this.this$0.progressCallBackWithEncrypt.onFinish(-1);
      }

   }
}
