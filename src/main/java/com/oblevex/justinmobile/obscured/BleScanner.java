/*
 * Runs a timed Bluetooth LE scan for lock peripherals and hands the nearest one to a ScanCallback.
 * Subclasses supply startLeScan and stopLeScan and feed each advertisement into onLeScan. onLeScan
 * filters advertisements by scan record content and path loss and adds matches to scanResults on
 * the main thread. startScan arms pollTask, which checks scanResults every 500 ms and ends the
 * scan early, after the 5 s fallback, or at the caller's timeout. All these paths share the
 * scanning flag, which gates new results and stops polling once finishScan or cancelScan clears
 * it.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BleScanner {
    /**
     * With tickIntervalMs this gives minTicks = 5000 / 500 = 10 polls before peripherals above the
     * path-loss threshold are accepted.
     */
    final private float fallbackTimeout = 5000;
    private final int defaultTxPower = -8;
    /**
     * Path loss is txPower minus RSSI, and a stored value at or below 50 ends polling at once; for
     * example the default txPower -8 with RSSI -55 gives 47.
     */
    private final float pathLossThreshold = 50;
    private final float tickIntervalMs = 500;
    private AppLogger log = LoggerFactory.getLogger(BleScanner.class);
    
    private PeripheralScanner.ScanCallback callback;
    private int ticks;
    /**
     * Set per scan to timeoutMs / 500, so a 10000 ms timeout gives 20 ticks.
     */
    private float maxTicks;
    private Context context;
    private float minTicks = fallbackTimeout / tickIntervalMs;
    private Handler handler;
    private AtomicBoolean scanning = new AtomicBoolean();

    private ScanResultAdapter scanResults;
    BluetoothAdapter bluetoothAdapter;

    // Polls the collected results every tick until a peripheral qualifies or the scan times out.
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!scanning.get()) {
                return;
            }
            log.debug("CALLED RUNNABLE: " + ticks);

            boolean resultsFoundOutsideFallback = false;
            for (int i = 0; i < scanResults.getCount(); i++) {
                int rssi = scanResults.getRssi(i);
                if (rssi <= pathLossThreshold) {
                    log.debug(String.format(Locale.US, "FOUND UNDER THRESHOLD: %d Address: %s",
                            rssi, scanResults.getPeripheral(i).getAddress()));
                    resultsFoundOutsideFallback = true;
                } else {
                    log.debug(String.format(Locale.US, "FOUND OVER THRESHOLD: %d Address: %s",
                            rssi, scanResults.getPeripheral(i).getAddress()));
                }
            }

            if (resultsFoundOutsideFallback) {
                // We found peripherals UNDER pathloss
                finishScan();
            } else {
                ticks++;
                // After 10 ticks (5 s) with nothing close, the peripherals found so far are
                // accepted. If maxTicks is below 10, the timeout branch runs first and those
                // results are cleared; a 3000 ms timeout, for example, gives maxTicks 6.
                if ((ticks >= minTicks) && (scanResults.getCount() > 0)) {
                    // We found peripherals OVER pathloss and we connect to the highest.
                    log.debug(String.format(Locale.US, "FOUND peripherals OVER pathloss and connecting to the highest after %dms", (int)fallbackTimeout));
                    finishScan();
                } else {
                    if (ticks >= maxTicks) {
                        // No peripherals found below pathloss: the results are cleared and the callback gets null.
                        log.debug("NO peripherals FOUND BELOW pathloss");
                        scanResults.clear();
                        finishScan();
                    } else {
                        // The poll reschedules itself, so the chain ends only through finishScan
                        // or when cancelScan clears scanning and removes the pending post.
                        handler.postDelayed(pollTask, (int) tickIntervalMs);
                    }
                }
            }
        }

        // Clears scanning before stopping the radio, so late onLeScan calls and queued adds are
        // dropped. It then removes any pending poll and reports one peripheral, or null when
        // nothing was kept.
        private void finishScan() {
            scanning.set(false);
            log.debug("Finished Scanning");
            stopLeScan();
            handler.removeCallbacks(this);

            if (callback != null) {
                if (scanResults != null && scanResults.getCount() > 0) {
                    // The peripheral handed out is the one with the lowest path loss; ties go to
                    // the first one after sorting by name.
                    sortResults();
                    int nearest = 0;
                    for (int i = 1; i < scanResults.getCount(); i++) {
                        if (scanResults.getRssi(i) < scanResults.getRssi(nearest)) {
                            nearest = i;
                        }
                    }
                    callback.onScanFinished(scanResults.getPeripheral(nearest));
                } else {
                    callback.onScanFinished(null);
                }
            }
        }
    };

    /**
     * Fails with a JustinException if the Bluetooth service or adapter is missing, the adapter is
     * off, or location permission is granted while the GPS provider is disabled; the location
     * check is skipped when permission is not granted.
     */
    BleScanner(Context context) throws JustinException {
        this.context = context;

        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new JustinException(403);
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new JustinException(403);
        } else if (!bluetoothAdapter.isEnabled()) {
            throw new JustinException(405);
        } else if (LocationPermissionChecker.isGranted(this.context) && !isLocationEnabled()) {
            throw new JustinException(502);
        }

        if (scanResults == null) {
            scanResults = new ScanResultAdapter();
        } else {
            scanResults.clear();
        }
    }

    /**
     * The callback and counters are set before polling is armed, and scanning is set before
     * startLeScan so that onLeScan's guard does not drop the first advertisements. The first poll
     * runs 500 ms later on the main looper.
     */
    public void startScan(int timeoutMs, PeripheralScanner.ScanCallback callback) {
        this.callback = callback;

        if (scanResults != null) {
            scanResults.clear();
        }
        ticks = 0;
        maxTicks = (float)timeoutMs / tickIntervalMs;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(pollTask, (int) tickIntervalMs);
        scanning.set(true);
        startLeScan();
    }

    public void stop() {
        cancelScan();
    }

    /**
     * Replaces the adapter instead of clearing it; a scan in progress adds to and polls the new
     * one, because both read the field when they run.
     */
    public void reset() {
        scanResults = new ScanResultAdapter();
    }

    /**
     * Ends the scan without calling the callback and discards the collected results.
     */
    private void cancelScan() {
        scanning.set(false);
        stopLeScan();
        scanResults.clear();
        if (handler != null) {
            handler.removeCallbacks(pollTask);
        }
    }

    /**
     * The subclass calls this for each advertisement. Only negative RSSI readings are considered,
     * and the scan record is parsed into entries keyed by advertising-data type, of which 7, 10
     * and 255 are read below.
     */
    void onLeScan(int rssi, final BluetoothDevice device, byte[] scanRecord) {
        if (!scanning.get()) {
            return;
        }

        if (rssi < 0) {
            log.debug(String.format(Locale.US, "New LE Device: %s @ %d %s",
                    device.getName(), rssi, device.getAddress()));
            SparseArray<ScanRecordParser> scanRecords = ScanRecordParser.parse(scanRecord);

            if (scanRecords.size() == 0) {
                log.debug("Scan Record Empty");
            } else {
                log.debug("Scan Record: " + scanRecords);
            }

            boolean isLegacy = false;
            boolean isCorrectDevice = false;
            int txPower = defaultTxPower;
            boolean isProximity = false;

            // A match on the legacy service UUID accepts the device and exempts it from the
            // proximity rule below.
            if (scanRecords.get(7) != null) {
                boolean isSaltoDeprecated = Arrays.equals(
                        com.oblevex.justinmobile.sdk.BleConstants.LEGACY_SERVICE_UUID,
                        ScanRecordParser.getPayload(scanRecords.get(7)));
                if (isSaltoDeprecated) {
                    isCorrectDevice = true;
                    isLegacy = true;
                    log.debug("Found legacy device");
                }
            }

            // Without this entry the default of -8 is used as the transmit power.
            if (scanRecords.get(10) != null) {
                txPower = ScanRecordParser.getTxPower(scanRecords.get(10));
            }

            ManufacturerData data = null;
            if (scanRecords.get(255) != null) {
                data = ScanRecordParser.parseManufacturerData(scanRecords.get(255));
                // A valid manufacturer payload also accepts the device, and its flag marks it as a
                // proximity device.
                if (data != null && data.isValid()) {
                    log.debug("Found manufacturer data");
                    isCorrectDevice = true;
                    isProximity = data.hasFlag();
                }
            }

            int pathLoss = txPower - rssi;

            // Proximity devices must already be within the threshold to be kept; for example
            // txPower -8 and RSSI -62 give a path loss of 54, so the device is skipped.
            if (!isLegacy && isProximity && pathLoss > pathLossThreshold) {
                log.debug("Proximity WR detected, ignoring peripheral");
                isCorrectDevice = false;
            }

            if (isCorrectDevice && scanning.get()) {
                final ManufacturerData manufacturerData = data;
                // The add runs on the main looper, the same thread as pollTask. scanning is
                // checked again there because the scan may have finished after the post.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ScannedPeripheral scannedPeripheral = new ScannedPeripheral(device, pathLoss, manufacturerData);
                        if (!scanning.get() || !scannedPeripheral.isValid()) {
                            return;
                        }

                        scanResults.add(scannedPeripheral);
                        scanResults.notifyDataSetChanged();
                        log.debug("Added device: " + device.getName());
                    }
                });
            }
        }
    }

    abstract public void startLeScan();
    abstract public void stopLeScan();
    /**
     * Sorting in place reorders the indices that finishScan searches; lists of fewer than two
     * entries are left untouched.
     */
    private void sortResults() {
        if (scanResults != null && scanResults.getCount() > 1) {
            scanResults.sort(new Comparator<ScannedPeripheral>() {
                @Override
                public int compare(ScannedPeripheral first, ScannedPeripheral second) {
                    return first.getName().compareTo(second.getName());
                }
            });
        }
    }

    /**
     * Only the GPS provider is checked; a missing LocationManager or any exception from the query
     * counts as disabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;

        if (locationManager != null) {
            try {
                locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                locationEnabled = false;
            }
        }

        return locationEnabled;
    }
}
