/*
 * Runs an encrypt-aware restore. It initialises dataBackupRestore with mode 3, unlike the backup
 * tasks' 2, then calls onRestore with the encrypt-aware callback and the captured type.
 */
package com.vivo.easytransfer.binder;

import app.log.TaggedLog;

class EasyTransferBinder$6 implements Runnable {
   final EasyTransferBinder this$0;
   final int val$type;

   EasyTransferBinder$6(EasyTransferBinder binder, int type) {
      this.this$0 = binder;
      this.val$type = type;
   }

   @Override
   public void run() {
      try {
         if(this.this$0.dataBackupRestore != null && this.this$0.dataBackupRestore.onInit(this.this$0.context.getApplicationContext(), 3)) {
            this.this$0.dataBackupRestore.onRestore(this.this$0.progressCallBackWithEncrypt, this.val$type);
         } else {
            // A failed initialisation and a thrown Exception both end in onFinish(-1), so the
            // listener gets a finish event in either failure case.
            this.this$0.progressCallBackWithEncrypt.onFinish(-1);
         }
      } catch (Exception e) {
         TaggedLog.error("EasyTransferBinder", "error in restoreAsyncWithEncrypt ", e);
         this.this$0.progressCallBackWithEncrypt.onFinish(-1);
      }

   }
}
