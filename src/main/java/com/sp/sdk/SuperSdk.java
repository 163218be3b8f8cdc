/*
 * Holds process-wide SDK state and initializes it from an Application, either on the calling
 * thread or on a new one. performDoInit first runs the common builder, which records the module
 * context and package name and picks the super context. It then runs the builders registered
 * through useSuperRms, useSuperAms and useSuperPms in index order. Those builders must be
 * registered before init, because init reads mBuilders only once. Results are int codes, where 0
 * means success.
 */
package com.sp.sdk;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;

import com.sp.sdk.log.SdkLog;
import com.sp.sdk.util.ProcessUtil;

public class SuperSdk {

	/**
	 * Receives the result code of an asynchronous init.
	 */
	public interface InitCallBack {
		void onInitCallBack(int resultCode);
	};

	private static final int BUILDER_INDEX_PMS = 2;
	private static final int BUILDER_INDEX_AMS = 1;
	private static final int BUILDER_INDEX_RMS = 0;
	private static final int BUILDER_INDEX_FIRST = 0;
	private static final int BUILDER_INDEX_LAST = BUILDER_INDEX_PMS;
	private SparseArray<Buildable> mBuilders = null;
	private final CommonBuilder mCommonBuilder = new CommonBuilder();
	private final String CUR_PROCESS_NAME = ProcessUtil.getCurrentProcessNameByActivityThread();
	/**
	 * Fixed once when the singleton is built, by matching the current process name against the
	 * super process name.
	 */
	private final boolean RUN_ON_SPS = "com.vivo.sps".equals(CUR_PROCESS_NAME);


	private String modulePackageName;
	private Context superContext;
	private Context moduleBaseContext;


	private SuperSdk() {
		mBuilders = new SparseArray<>();
		SdkLog.i("SuperSdk, curretnProcessName:" + CUR_PROCESS_NAME);
	}

	public static SuperSdk getInstance() {
		return Instance.INSTANCE;
	}

	/**
	 * Initializes on a new thread and reports the result code to the callback.
	 * @param initCallBack
	 */
	public void initAsync(final Application application, final InitCallBack initCallBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The callback runs on the new thread, not on the thread that called initAsync.
				initCallBack.onInitCallBack(performDoInit(true, application));
			}
		}).start();
	}

	public int init(Application application) {
		return performDoInit(false, application);
	}

	// returns 0 on success, otherwise an error code
	private int performDoInit(boolean isAsync, Application application) {
		// A null application gives 4, and a second init after success gives 5.
		if(application == null) {
			return 4;
		}

		if (mCommonBuilder.isInited()) {
			return 5;
		}

		int buildResult = mCommonBuilder.doInit(RUN_ON_SPS, application);
		if (buildResult != 0) {
			return buildResult;
		}

		//transfer initialize parameter to the registered builders
		for(int index = BUILDER_INDEX_FIRST ; index <= BUILDER_INDEX_LAST; index++) {
			Buildable builder= mBuilders.get(index);
			if(builder != null) {
				if(builder.isInited()) {
					return 5;
				}
				// A synchronous init returns 3 when a registered builder needs async init, and
				// that builder is never run.
				if(!isAsync && builder.needInitAsync()) {
					return 3;
				}
				buildResult = builder.doInit(RUN_ON_SPS, application);
				if (buildResult != 0) {
					return buildResult;
				}
			}
		}
		return 0;
	}

	public boolean isRunOnSuperProcess() {
		return RUN_ON_SPS;
	}

	public synchronized Context getModuleContext() {
		return moduleBaseContext;
	}

	public synchronized String getModulePackageName() {
		return this.modulePackageName;
	}

	public synchronized Context getSuperContext() {
		// When init has not set the super context, it is fetched from the super application on
		// first use; it stays null if there is none.
		if(superContext == null) {
			if(ProcessUtil.getSuperApplication() != null) {
				superContext = ProcessUtil.getSuperApplication().getBaseContext();
			}
		}
		return superContext;
	}

	private class CommonBuilder extends Buildable {

		@Override
		public int doInit(boolean isOnSuperProcess, Application input) {
			moduleBaseContext = input.getBaseContext();
			modulePackageName = moduleBaseContext.getPackageName();
			if(isOnSuperProcess) {
				ContextWrapper superApplication = ProcessUtil.getSuperApplication();
				if(superApplication == null) {
					// Returns 2 while the module fields stay set and isInited stays false.
					return 2;
				}
				superContext = superApplication.getBaseContext();
			} else {
				// Outside the super process, the module's own context serves as the super context.
				superContext = moduleBaseContext;
			}
			isInited = true;
			return 0;
		}

		@Override
		public boolean needInitAsync() {
			return false;
		}
	}

	public synchronized SuperSdk useSuperRms() {
		mBuilders.put(BUILDER_INDEX_RMS, new DefaultBuilder());
		return this;
	}

	public synchronized SuperSdk useSuperAms() {
		mBuilders.put(BUILDER_INDEX_AMS, new DefaultBuilder());
		return this;
	}

	public synchronized SuperSdk useSuperPms() {
		mBuilders.put(BUILDER_INDEX_PMS, new DefaultBuilder());
		return this;
	}

	private static class Instance {
		private static final SuperSdk INSTANCE = new SuperSdk();
	}

}
