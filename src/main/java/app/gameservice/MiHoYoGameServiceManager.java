/*
 * Binds to a game-state service exported by a game once the game is reported alive, and routes the
 * JSON messages that service sends to a per-pid session. onGameLaunched moves onto the manager's
 * own looper and chooses one of two AIDL bindings by package. Both bindings register a receiver,
 * send a state report with code 100, and then create a session through registerGame. Messages from
 * the remote receiver are parsed on the handler thread and passed to the session and to two
 * notifier singletons. gameConnections maps pid to session and serviceConnections maps pid to
 * binding; the gameConnections monitor guards both, and a disconnect or unregisterGame clears both
 * for a pid.
 */
package app.gameservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;

import com.vivo.garlavex.gamesdk.notify.SdkInfoGetterProxyManager;

import app.BaseApplication;
import app.game.GameInfoNotifier;
import app.game.GameSceneManager;
import app.game.session.BaseSession;
import app.game.session.GameSessionFactory;
import app.gamestate.IGameStateService;
import app.gamestate.IGameStateServiceReceiver;
import app.gamestate.aidl.GameStateReceiver;
import app.gamestate.aidl.GameStateService;
import app.gamesdk.GameSdkLog;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import perf.metrics.ProcessInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MiHoYoGameServiceManager implements Handler.Callback {
    /**
     * Holds a BaseSession per pid as a raw type, so each read casts. A pid is present only after
     * the handshake in onServiceConnected has succeeded.
     */
    private final SparseArray gameConnections = new SparseArray<>();
    /**
     * Maps pid to the ServiceConnection bound for it. Guarded by the gameConnections monitor.
     */
    private final SparseArray<ServiceConnection> serviceConnections = new SparseArray<>();
    /**
     * Runs on a named background looper. handleMessage returns false, so the handler is only used
     * to post runnables.
     */
    private Handler handler;

    private MiHoYoGameServiceManager() {
       handler = new Handler(BackgroundThread.getNamedLooper("MiHoYoGameServiceManager"), this);
    }

    private static abstract class InstanceHolder {
        private static final MiHoYoGameServiceManager instance = new MiHoYoGameServiceManager();

        static MiHoYoGameServiceManager get() {
            return instance;
        }
    }

    public static MiHoYoGameServiceManager getInstance() {
        return InstanceHolder.get();
    }

    private void bindGameService(int pid, String pkgName) {
        synchronized (gameConnections) {
            // A pid that already has a session is not bound again.
            if (gameConnections.get(pid) == null) {
                LogUtils.logDebug("MiHoYoGameServiceManager", "onMiHoYoGameAlive mConnected = ;pid = " + pid + ";pkg = " + pkgName);
                // The connection captures pid and pkgName, so its callbacks know which game they
                // belong to.
                ServiceConnection conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, final IBinder service) {
                        LogUtils.logDebug("MiHoYoGameServiceManager", "onServiceConnected name " + name + "; service = " + service);
                        IGameStateService gss = IGameStateService.Stub.asInterface(service);
                        try {
                            gss.registerReceiver(new IGameStateServiceReceiver.Stub() {
                                @Override
                                public void onStart() throws RemoteException {
                                    LogUtils.logDebug("MiHoYoGameServiceManager", "OnGameReady");
                                }

                                @Override
                                public void onMessage(String msg) throws RemoteException {
                                    LogUtils.logDebug("MiHoYoGameServiceManager","OnGameState: " + msg);
                                    // The session is looked up by the calling pid of this binder
                                    // call, so a message reaches a session only when the sending
                                    // process has the pid that was passed to onGameAlive.
                                    postGameState(Binder.getCallingUid(),Binder.getCallingPid(),msg);
                                }
                            });
                            // Sends {"SetRttNotify":"1"} with code 100. If this call or receiver
                            // registration throws, registerGame is skipped and the pid gets no
                            // session.
                            JSONObject jb  = new JSONObject();
                            jb.put("SetRttNotify","1");
                            gss.reportState(100,jb.toString());
                            LogUtils.logDebug("MiHoYoGameServiceManager","api version: " + gss.getState());
                            // The session is created only after the handshake succeeds, so
                            // messages that arrive before this point find no session and are
                            // dropped.
                            registerGame(Binder.getCallingUid(), pid, pkgName);
                        } catch (RemoteException | JSONException e) {
                            // Remote or JSON failures are logged and the game is not registered.
                            LogUtils.logDebug("MiHoYoGameServiceManager", "onServiceConnected failed: " + e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Removing the session and unbinding under one lock means a concurrent
                        // postGameState never sees a half-removed pid.
                        synchronized (gameConnections) {
                            if (gameConnections.get(pid) != null) {
                                gameConnections.remove(pid);
                            }
                            unbindConnection(pid);
                        }
                        LogUtils.logDebug("MiHoYoGameServiceManager", "onServiceDisconnected name " + name);
                    }
                };
                Intent serviceIntent = new Intent();
                serviceIntent.setPackage(pkgName);
                serviceIntent.setAction("gamestateservice");
                // BIND_AUTO_CREATE starts the service if needed. BIND_WAIVE_PRIORITY keeps the
                // binding from raising the game process's priority.
                BaseApplication.getContext().bindService(serviceIntent, conn,
                        Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
                // The connection is stored so that unbindConnection can find it later.
                serviceConnections.put(pid, conn);
            }
        }
    }

    /**
     * Follows the same steps as bindGameService but uses the other AIDL interface, its method
     * names, and the action "srgamestateservice".
     */
    private void bindStarRailService(int pid, String pkgName) {
        synchronized (gameConnections) {
            if (gameConnections.get(pid) == null) {
                LogUtils.logDebug("MiHoYoGameServiceManager", "onMiHoYoGameAlive StarRail mConnected = ;pid = " + pid + ";pkg = " + pkgName);
                ServiceConnection conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, final IBinder service) {
                        LogUtils.logDebug("MiHoYoGameServiceManager", "onServiceConnected name " + name + "; service = " + service);
                        GameStateService gss = GameStateService.ServiceStub.asInterface(service);
                        try {
                            gss.registerCallback(new GameStateReceiver.ReceiverStub() {
                                @Override
                                public void onStateChanged() throws RemoteException {
                                    LogUtils.logDebug("MiHoYoGameServiceManager", "OnGameReady");
                                }

                                @Override
                                public void onMessage(String msg) throws RemoteException {
                                    LogUtils.logDebug("MiHoYoGameServiceManager","OnGameState: " + msg);
                                    postGameState(Binder.getCallingUid(),Binder.getCallingPid(),msg);
                                }
                            });
                            JSONObject jb  = new JSONObject();
                            jb.put("SetRttNotify","1");
                            gss.reportGameState(100,jb.toString());
                            LogUtils.logDebug("MiHoYoGameServiceManager","api version: " + gss.getGameState());
                            registerGame(Binder.getCallingUid(), pid, pkgName);
                        } catch (RemoteException | JSONException e) {
                            LogUtils.logDebug("MiHoYoGameServiceManager", "onServiceConnected failed: " + e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (gameConnections) {
                            if (gameConnections.get(pid) != null) {
                                gameConnections.remove(pid);
                            }
                            unbindConnection(pid);
                        }
                        LogUtils.logDebug("MiHoYoGameServiceManager", "onServiceDisconnected name " + name);
                    }
                };
                Intent serviceIntent = new Intent();
                serviceIntent.setPackage(pkgName);
                serviceIntent.setAction("srgamestateservice");
                BaseApplication.getContext().bindService(serviceIntent, conn,
                        Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
                serviceConnections.put(pid, conn);
            }
        }
    }

    private void postGameState(int uid, int pid, String msg) {
        // The runnable runs on the manager's handler thread while holding the lock. Messages for a
        // pid without a session are ignored. Invalid JSON, or an exception from the session or
        // either notifier, is logged as a warning and the message is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (gameConnections) {
                    BaseSession session = (BaseSession) gameConnections.get(pid);
                    if (session != null) {
                        try {
                            JSONObject jb = new JSONObject(msg);
                            session.onMessage(jb);
                            GameInfoNotifier.getInstance().notifyConfigChanged(session.packageName, pid, jb);
                            SdkInfoGetterProxyManager.getInstance().dispatchInfo(pid, session.packageName, jb);
                        } catch (Exception e) {
                            GameSdkLog.logWarning("updateGameInfo Exception");
                        }
                    }
                }
            }
        });
    }
    public void onGameAlive(int pid, String packageName) {

        // The four listed packages use the second binding, and every other package uses the first.
        switch (packageName) {
            case "com.miHoYo.hkrpg.bilibili":
            case "com.miHoYo.hkrpg":
            case "com.miHoYo.hkrpgcb":
            case "com.HoYoverse.hkrpgoversea":
                bindStarRailService(pid,packageName);
                break;
            default:
                bindGameService(pid,packageName);
                break;
        }
    }

    /**
     * Announces the process to GameSceneManager with level -1 and not in the foreground, then
     * creates the session. Only the put into gameConnections runs under the lock.
     */
    void registerGame(int uid, int pid, String pkgName) {
        ProcessInfo processInfo = new ProcessInfo();
        processInfo.setPid(pid);
        processInfo.setTid(uid);
        processInfo.setRecord(null);
        processInfo.setLevel(-1);
        processInfo.setPackageName(pkgName);
        processInfo.setForeground(false);
        GameSceneManager.getInstance().sendProcessUpdateMessage(0,pid, processInfo);
        BaseSession session = GameSessionFactory.create(pid,pkgName,null);
        synchronized (gameConnections) {
            gameConnections.put(pid,session);
        }
    }

    /**
     * For a pid with no session and no binding, both steps find nothing, so the call has no
     * effect.
     */
    public void unregisterGame(int pid) {
        synchronized (gameConnections) {
            if (gameConnections.get(pid) != null) {
                gameConnections.remove(pid);
            }
            unbindConnection(pid);
        }
    }

    private void unbindConnection(int pid) {
        // The monitor is re-entrant, so callers that already hold gameConnections can call this
        // method.
        synchronized (gameConnections) {
            ServiceConnection conn = serviceConnections.get(pid);
            if (conn != null) {
                // The entry is removed before unbinding, so a second call for the same pid does
                // nothing.
                serviceConnections.remove(pid);
                BaseApplication.getContext().unbindService(conn);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onGameLaunched(int pid, String pkgName) {
        // Posting moves the binding work off the caller's thread and onto the manager's looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onGameAlive(pid, pkgName);
            }
        });
    }
}
