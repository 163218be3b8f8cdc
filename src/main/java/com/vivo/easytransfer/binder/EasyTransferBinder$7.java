/*
 * Runs a plain restore. After onInit succeeds with mode 3, dataBackupRestore.onRestore reports
 * through the binder's plain progressCallBack, while a missing handler, a false onInit or any
 * Exception is reported there as onFinish(-1).
 */
package com.vivo.easytransfer.binder;

import app.log.TaggedLog;

class EasyTransferBinder$7 implements Runnable {
   final EasyTransferBinder this$0;

   EasyTransferBinder$7(EasyTransferBinder binder) {
      this.this$0 = binder;
   }

   @Override
   public void run() {
      try {
         if(this.this$0.dataBackupRestore != null && this.this$0.dataBackupRestore.onInit(this.this$0.context.getApplicationContext(), 3)) {
            this.this$0.dataBackupRestore.onRestore(this.this$0.progressCallBack);
         } else {
            this.this$0.progressCallBack.onFinish(-1);
         }
      } catch (Exception e) {
         TaggedLog.error("EasyTransferBinder", "error in restoreAsync ", e);
         this.this$0.progressCallBack.onFinish(-1);
      }

   }
}
