/*
 * Opens a lock over BLE, one process at a time. Every public start method leads into
 * handleStartOpening, which binds JustinBleService, sets a ten-second global timeout, scans for a
 * peripheral, checks the mobile key and connects through a LockDeviceManager, retrying up to three
 * times. A running flag in RunningStateStore guards each step. The first final outcome (success,
 * failure or timeout) tears everything down in finishExecutionTasks, and any later outcome is
 * ignored. Results are posted to the caller's callbacks on the main looper, and the callbacks
 * field is then cleared, so success or failure is reported once.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.oblevex.justinmobile.sdk.ble.IJustinBleMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultBaseCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBleFacade;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Opens a lock over BLE and reports success or error to the given callbacks.
 * When started while an opening is running, the new start is rejected
 * with an error and the running process continues.
 */
public abstract class BleLockOpener implements JustinBleFacade {

	/**
	 * Passed to LockDeviceManager.connect and also used as the base when logging how many retries
	 * were used; with retryCount at 3, the first attempt logs 3 - 3 = 0.
	 */
	private static final int MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK = 3;
	
	/**
	 * Number of connection attempts this class makes per start; retryCount is reset to it in
	 * handleStartOpening.
	 */
	private static final int PROCESS_RETRY_COUNT = 3;
	
	// Handle the timeout on the overall opening process (including all connections & scans)
	private final int GLOBAL_PROCESS_TIMEOUT = 10000;
	
	/**
	 * Static, so it is shared by every BleLockOpener instance.
	 */
	private static int retryCount = 0;

	private AppLogger logger = LoggerFactory.getLogger(BleLockOpener.class);
	
	private JustinBleService mJustinBleService;
	
	private DeviceScanner mJustinDeviceScanner;
	
	private LockDeviceManager masterDeviceManager;
	
	private Handler handlerMainProcess;

	/**
	 * Used when a caller passes no LockOpeningParams, and also when the params passed are null at
	 * scan time; opening mode 0.
	 */
	private LockOpeningParams defaultLockOpeningParams = new LockOpeningParams.Builder()
			.setOpeningMode(0).build();
	
	// Keeps the callbacks object, to have only one.
	private IJustinBleResultBaseCallbacks startProcessCallbacks;

	// Keeps the key, for coming retries
	private IJustinBleMobileKeyRetriever keyRetriever;

	/**
	 * Needed for binding, permission checks and the main looper; onActivityDestroyed uses it to
	 * unbind.
	 */
	private Context mContext;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Set asynchronously after bindService returns. The cast means only a local,
			// in-process JustinBleService binder is accepted.
			mJustinBleService = ((JustinBleService.LocalBinder) service).getService();
			// A failed initialize is only logged; the opening process is not stopped here.
			if (!mJustinBleService.initialize()) {
				logger.error("Unable to initialize Bluetooth");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The reference is cleared so that finishExecutionTasks does not call disconnect on a
			// service that is gone.
			mJustinBleService = null;
		}
	};

	public BleLockOpener(Context context) throws JustinException {
		mContext = context;
		if (mJustinBleService != null) {
			Application application = mJustinBleService.getApplication();
			if (application != null) {
				ActivityLifecycleListener mActivityLifecycleListener = new ActivityLifecycleListener() {
					/**
					 * Resumes scan.
					 */
					@Override
					public void onActivityResumed(Activity activity) {
						if (mJustinDeviceScanner != null) {
							mJustinDeviceScanner.resumeScan();
						}
					}

					/**
					 * Stops scan.
					 */
					@Override
					public void onActivityPaused(Activity activity) {
						if (mJustinDeviceScanner != null) {
							mJustinDeviceScanner.stop();
						}
					}

					/**
					 * When the activity is closed, we must release the
					 * resources used.
					 */
					@Override
					public void onActivityDestroyed(Activity act) {
						mContext.unbindService(mServiceConnection);
						mJustinBleService = null;
					}
				};
				LifecycleRegistrar.register(application, mActivityLifecycleListener);
			}
		}

		// Both legacy Bluetooth permissions must be granted. Otherwise construction fails with
		// error 404 and no opener exists.
		final int bluetoothPermission = mContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH");
		final int bluetoothAdminPermission = mContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN");
		// Check if app has both Bluetooth permissions
		if (bluetoothPermission != PackageManager.PERMISSION_GRANTED
				|| bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
			throw new JustinException(404);
		}
	}

	@Override
	public void startLockOpening(final MobileKey operationKey, final IJustinBleResultCallback loCallback) {
		startLockOpening(operationKey, loCallback, defaultLockOpeningParams);
	}

	@Override
	public void startOpening(final MobileKey operationKey, final IJustinBleResultCallbacks loCallbacks) {
		startOpening(operationKey, loCallbacks, defaultLockOpeningParams);
	}

	@Override
	public void startLockOpening(final MobileKey operationKey, final IJustinBleResultCallback loCallback,
			final LockOpeningParams lockOpeningParams) {
		// Wraps the fixed key in a retriever that returns the same MobileKey on every call, so
		// key-based and retriever-based starts share one path.
		final IJustinBleMobileKeyRetriever keyRetriever = new IJustinBleMobileKeyRetriever() {
			@Override
			public MobileKey retrieve() {
				return operationKey;
			}
		};
		handleStartOpening(keyRetriever, loCallback, lockOpeningParams);
	}

	@Override
	public void startOpening(final MobileKey operationKey, final IJustinBleResultCallbacks loCallbacks,
			final LockOpeningParams lockOpeningParams) {
		final IJustinBleMobileKeyRetriever keyRetriever = new IJustinBleMobileKeyRetriever() {
			@Override
			public MobileKey retrieve() {
				return operationKey;
			}
		};
		handleStartOpening(keyRetriever, loCallbacks, lockOpeningParams);
	}

	@Override
	public void startLockOpening(final MobileKey operationKey, final IJustinBleResultAndDiscoverCallback loCallback) {
		startLockOpening(operationKey, loCallback, defaultLockOpeningParams);
	}

	@Override
	public void startOpening(final MobileKey operationKey, final IJustinBleResultAndDiscoverCallbacks loCallbacks) {
		startOpening(operationKey, loCallbacks, defaultLockOpeningParams);
	}

	@Override
	public void startLockOpening(final MobileKey operationKey, final IJustinBleResultAndDiscoverCallback loCallback,
			final LockOpeningParams lockOpeningParams) {
		// The cast changes only the static type. At runtime the object is still the discover
		// variant, so the instanceof check in callOnPeripheralFound still matches and
		// onPeripheralFound is delivered.
		startLockOpening(operationKey, (IJustinBleResultCallback) loCallback, lockOpeningParams);
	}

	@Override
	public void startOpening(final MobileKey operationKey, final IJustinBleResultAndDiscoverCallbacks loCallbacks,
			final LockOpeningParams lockOpeningParams) {
		startOpening(operationKey, (IJustinBleResultCallbacks) loCallbacks, lockOpeningParams);
	}

	@Override
	public void startLockOpening(final IJustinBleMobileKeyRetriever operationKeyRetriever,
			final IJustinBleResultAndDiscoverCallback loCallback) {
		handleStartOpening(operationKeyRetriever, loCallback, defaultLockOpeningParams);
	}

	@Override
	public void startOpening(final IJustinBleMobileKeyRetriever operationKeyRetriever,
			final IJustinBleResultAndDiscoverCallbacks loCallbacks) {
		handleStartOpening(operationKeyRetriever, loCallbacks, defaultLockOpeningParams);
	}

	@Override
	public void startLockOpening(final IJustinBleMobileKeyRetriever operationKeyRetriever,
			final IJustinBleResultAndDiscoverCallback loCallback, final LockOpeningParams lockOpeningParams) {
		handleStartOpening(operationKeyRetriever, loCallback, lockOpeningParams);
	}

	@Override
	public void startOpening(final IJustinBleMobileKeyRetriever operationKeyRetriever,
			final IJustinBleResultAndDiscoverCallbacks loCallbacks, final LockOpeningParams lockOpeningParams) {
		handleStartOpening(operationKeyRetriever, loCallbacks, lockOpeningParams);
	}	
	
	/**
	 * Binding is requested only after the running check, so a start rejected with 401 leaves no
	 * binding behind.
	 */
	private void handleStartOpening(final IJustinBleMobileKeyRetriever keyRetriever,
			final IJustinBleResultBaseCallbacks resultCallbacks, final LockOpeningParams lockOpeningParams) {

		logger.debug("<START>");

		// A second start while running is refused with 401. The refusal is posted through a new
		// Handler, not handlerMainProcess, so the running process's cancelTimer, which clears
		// every message on handlerMainProcess, cannot drop it.
		if (this.getRunningState()) {
			final JustinException rejected = new JustinException(401);
			logger.error(rejected.getLocalizedMessage());
			if (resultCallbacks != null) {
				new Handler(mContext.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						resultCallbacks.onFailure(rejected);
					}
				});
			}
			return;
		}

		Intent gattServiceIntent = new Intent(mContext, JustinBleService.class);
		mContext.bindService(gattServiceIntent, mServiceConnection, mContext.BIND_AUTO_CREATE);

		// These fields are replaced only after the running check, so a rejected start leaves the
		// callbacks and handler of the running process untouched.
		startProcessCallbacks = resultCallbacks;
		this.keyRetriever = keyRetriever;
		// Must be set before the synchronized block, because a missing permission leads to
		// callOnFailure, which posts on this handler.
		this.handlerMainProcess = new Handler(mContext.getMainLooper());

		/*
		 * Mark the process as running and check permissions. If they are
		 * missing, the failure was already reported. Else, prepare the process
		 */
		synchronized (this) {
			// Set before the permission check, because callOnFailure returns early when not
			// running; otherwise a missing-permission failure would never be reported.
			setRunningState(true);

			if (!(this.hasPermissionsToContinue())) {
				return;
			}

			// Start the global timeout
			this.handlerMainProcess.postDelayed(new Runnable() {
				@Override
				public void run() {
					logger.debug("Fired timeout of " + GLOBAL_PROCESS_TIMEOUT);
					BleLockOpener.this.callOnFailure(new JustinException(410));
				}
			}, GLOBAL_PROCESS_TIMEOUT);

			// Reset on each start, so the retries left from an earlier opening do not carry over.
			retryCount = PROCESS_RETRY_COUNT;
			try {
				// A JustinException from scanning is reported as is; any other exception becomes a
				// generic 400.
				executeScanning(lockOpeningParams);
			} catch (JustinException e) {
				callOnFailure(e);
			} catch (Exception e) {
				callOnFailure(new JustinException(400));
			}
		}
	}

	private void executeScanning(final LockOpeningParams lockOpeningParams) throws JustinException {
		logger.debug("<EXECUTE_SCANNING>");

		this.mJustinDeviceScanner = new DeviceScanner(mContext);

		// The scan uses the same 10000 ms as the global timeout. A null peripheral in the callback
		// means the scan timed out with nothing found.
		this.mJustinDeviceScanner.scan(GLOBAL_PROCESS_TIMEOUT, new DeviceScanner.ScanCallback() {
			@Override
			public void onScanResult(ScannedPeripheral scannedPeripheral) {
				if (scannedPeripheral != null) {
					logger.debug(String.format("Success called with peripheral: %s - Address: %s", scannedPeripheral.getName(),
							scannedPeripheral.getAddress()));
					callOnPeripheralFound();
					final MobileKey mk = keyRetriever.retrieve();
					// If no params object was supplied, the default opening mode (0) is applied to
					// the retrieved key.
					final int openingMode = (lockOpeningParams == null) ? defaultLockOpeningParams.getOpeningMode()
							: lockOpeningParams.getOpeningMode();
					OpeningModeApplier.apply(mk, openingMode);
					// A missing or invalid key ends the process with 402 before any connection is
					// tried.
					if (mk == null || !mk.isValid()) {
						logger.error("Provided key is not valid");
						callOnFailure(new JustinException(402));
						return;
					}
					
					executeConnectPeripheral(mContext, scannedPeripheral, mk);
				} else {
					logger.debug("Timeout reached with no locks found");
					callOnFailure(new JustinException(410));
				}
			}
		});
	}

	private void executeConnectPeripheral(final Context context, final ScannedPeripheral scannedPeripheral, final MobileKey mobileKey) {
		// Stops both the first attempt and any retry once a timeout or failure has already ended
		// the process.
		if (!getRunningState()) {
			logger.debug("Executed executeConnectPeripheral when Running = false");
			return;
		}
		
		logger.debug("<CONNECTING> - " + scannedPeripheral.getAddress());

		// A new manager is created for each attempt, including retries, and kept so callOnFailure
		// can cancel it.
		masterDeviceManager = LockDeviceManagerFactory.create(context, mJustinBleService, scannedPeripheral);
		masterDeviceManager.connect(mobileKey, MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK, new ConnectionCallback() {
			@Override
			public void onSuccess(final OpeningResult result) {
				logger.debug("Success startOpening with numberOfRetries: " + (MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount));
				callOnSuccess(result);
			}

			@Override
			public void onFailure(final JustinException je, final boolean shouldRetry) {
				logger.debug("Error startOpening onFailure numberOfRetries: " + (MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount));
				// Only failures the manager marks as retryable use up retryCount. With 3, two
				// retries follow (3→2, 2→1), and the third retryable failure (1→0) is reported.
				if (!shouldRetry) {
					callOnFailure(je);
				} else {
					retryCount--;
					// Clearing the scanner means a later finishExecutionTasks will not call stop
					// on it.
					mJustinDeviceScanner = null;
					if (retryCount > 0) {
						logger.warn("Retrying connection with previous lock...");
						executeConnectPeripheral(context, scannedPeripheral, mobileKey);
					} else {
						callOnFailure(je);
					}
				}
			}
		});
	}

	/**
	 * Only the two discover callback types are notified. The callbacks field is kept, because the
	 * opening goes on after discovery.
	 */
	private void callOnPeripheralFound() {
		if (!getRunningState()) {
			return;
		}

		handlerMainProcess.post(new Runnable() {
			@Override
			public void run() {
				if (startProcessCallbacks != null) {
					if (startProcessCallbacks instanceof IJustinBleResultAndDiscoverCallback) {
						((IJustinBleResultAndDiscoverCallback) startProcessCallbacks).onPeripheralFound();
					} else if (startProcessCallbacks instanceof IJustinBleResultAndDiscoverCallbacks) {
						((IJustinBleResultAndDiscoverCallbacks) startProcessCallbacks).onPeripheralFound();
					}
				}
			}
		});
	}

	private void callOnSuccess(final OpeningResult result) {
		if (!getRunningState()) {
			return;
		}

		// Teardown runs before the post, because cancelTimer clears every message on
		// handlerMainProcess and would otherwise remove the result Runnable as well.
		finishExecutionTasks();

		handlerMainProcess.post(new Runnable() {
			@Override
			public void run() {
				if (startProcessCallbacks != null) {
					// The single-callback type receives only the result code, while the plural
					// type receives the result object.
					if (startProcessCallbacks instanceof IJustinBleResultCallback) {
						((IJustinBleResultCallback) startProcessCallbacks).onSuccess(result.getResultCode());
					} else if (startProcessCallbacks instanceof IJustinBleResultCallbacks) {
						((IJustinBleResultCallbacks) startProcessCallbacks).onSuccess(result.getResult());
					}
					startProcessCallbacks = null;
				}
			}
		});
	}

	private void callOnFailure(final JustinException exception) {
		// Logged even when the process is no longer running, although nothing is then reported.
		logger.error(exception.getLocalizedMessage());

		if (!getRunningState()) {
			return;
		}

		finishExecutionTasks();
		
		// Cancels any connection still in progress, so a timeout or scan failure also stops a
		// pending lock connection.
		if (masterDeviceManager != null)
			masterDeviceManager.cancel();

		handlerMainProcess.post(new Runnable() {
			@Override
			public void run() {
				if (startProcessCallbacks != null) {
					startProcessCallbacks.onFailure(exception);
					startProcessCallbacks = null;
				}
			}
		});

	}

	private void finishExecutionTasks() {
		logger.debug("finishExecutionTasks");
		if (mJustinBleService != null) {
			mJustinBleService.disconnect();
		}
		try {
			if (mServiceConnection != null) {
				// unbindService throws a RuntimeException when the connection is not bound, for
				// example after an earlier teardown. That case is only logged, and the service
				// reference is cleared either way.
				mContext.unbindService(mServiceConnection);
			}
		} catch (RuntimeException e) {
			logger.debug("Service not registered");
		} finally {
			mJustinBleService = null;
		}
		// Clearing the flag here makes every later callOnSuccess, callOnFailure,
		// callOnPeripheralFound and executeConnectPeripheral return early.
		setRunningState(false);
		cancelTimer();
		if (this.mJustinDeviceScanner != null)
			this.mJustinDeviceScanner.stop();
	}

	private void cancelTimer() {
		if (handlerMainProcess != null) {
			handlerMainProcess.removeCallbacksAndMessages(null);
		}
	}
	
	private boolean hasPermissionsToContinue() {
		// Coarse location is checked only when LocationPermissionChecker requires it. If it is
		// denied, failure 501 is reported through callOnFailure and the caller stops.
		if (LocationPermissionChecker.isRequired(mContext)) {
			final int locationPermission = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
			if (PackageManager.PERMISSION_GRANTED != locationPermission) {
				this.callOnFailure(new JustinException(501));
				return false;
			}
		}

		return true;
	}

	private boolean getRunningState() {
		// The flag is read with a static call on RunningStateStore under the BLE key, not from a
		// field of this object.
		return RunningStateStore.get(RunningStateStore.RunningStateType.BLE);
	}

	private void setRunningState(final boolean runningState) {
		RunningStateStore.set(RunningStateStore.RunningStateType.BLE, runningState);
	}
}
