/*
 * Runs a plain backup. After onInit succeeds with mode 2, dataBackupRestore.onBackup reports
 * through the binder's plain progressCallBack, while a missing handler, a false onInit or any
 * Exception becomes onFinish(-1) on that callback.
 */
package com.vivo.easytransfer.binder;

import app.log.TaggedLog;

class EasyTransferBinder$5 implements Runnable {
   final EasyTransferBinder this$0;

   EasyTransferBinder$5(EasyTransferBinder binder) {
      this.this$0 = binder;
   }

   @Override
   public void run() {
      try {
         if(this.this$0.dataBackupRestore != null && this.this$0.dataBackupRestore.onInit(this.this$0.context.getApplicationContext(), 2)) {
            this.this$0.dataBackupRestore.onBackup(this.this$0.progressCallBack);
         } else {
            this.this$0.progressCallBack.onFinish(-1);
         }
      } catch (Exception e) {
         TaggedLog.error("EasyTransferBinder", "error in backupAsync thread ", e);
         this.this$0.progressCallBack.onFinish(-1);
      }

   }
}
