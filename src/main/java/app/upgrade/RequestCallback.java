/*
 * Receives either the parsed reply or an integer error code from BaseRequest.execute.
 */
package app.upgrade;

public interface RequestCallback {
   void onSuccess(Object result);

   void onErrorCode(int errorCode);
}
