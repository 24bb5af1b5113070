/*
 * Runs the local GATT server side of the library: it opens the platform GATT server, keeps a list
 * of BleDevice services moving through Added, Enabled_BLE_not_ready, Enabling, Enabled and
 * Disabled states, and serves peer reads and writes on their characteristics. Public calls
 * register and enable services, the native server answers through onServiceAdded, and a separate
 * onServiceEnabled call promotes Enabling services to Enabled. Incoming requests are accepted only
 * from the device in the ConnectedDeviceHolder, are looked up through one-entry caches of the last
 * service and characteristics, and are answered with sendResponse or sendError. Long reads and
 * prepared writes span several callbacks, so their progress lives in shared flags that sendError,
 * reset and onExecuteWrite clear.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.telmerex.mobile.sdk.ble.BleLibStates.AdapterState.BleAdapterStateOn;
import static com.telmerex.mobile.sdk.ble.BleLibStates.ConnectionState.BleConnectionStateConnected;
import static com.telmerex.mobile.sdk.ble.BleLibStates.ConnectionState.BleConnectionStateDisconnected;
import static com.telmerex.mobile.sdk.ble.BleLibStates.ServiceState.ServiceStateEnabled;
import static com.telmerex.mobile.sdk.ble.BleLibStates.ServiceState.ServiceStateEnabled_BLE_not_ready;
import static com.telmerex.mobile.sdk.ble.BleLibStates.ServiceState.ServiceStateEnabling;

/**
 * The instance passes itself to openGattServer, so the same object issues server calls and also
 * receives the asynchronous results of those calls through the overridden callbacks below.
 */
public final class GattServerController extends BluetoothGattServerCallback {

   //===============
   // private data
   //===============

   /**
    * Log Handler
    */
   private static final LibLogger logger = LibLogger.getInstance();

   /**
    * Gatt server
    */
   private BluetoothGattServer gattServer = null;

   /**
    * System adapter monitor, needed to know when BLE is actually ON.
    */
   private AdapterMonitor adapterMonitor;

   /**
    * The system interface to manage the Bluetooth subsystem
    */
   private BluetoothManager bluetoothManager = null;

   /**
    * The Application context
    */
   private Context context = null;

   /**
    * Holder of the connected device
    */
   private ConnectedDeviceHolder deviceHolder;

   /**
    * The registered Gatt services, there can ba many. This contains a reference to the appropriate
    * native services
    */
   private List<BleDevice> services;

   /**
    * A cached service, the last one accessed for read or write.
    */
   private BleDevice lastReadService;

   /**
    * A cached characteristic, the last one accessed for read.
    */
   private GattCharacteristicWrapper lastReadCharacteristic;

   /**
    * A cached characteristic, the last one accessed for write.
    */
   private GattCharacteristicWrapper lastWriteCharacteristic;

   /**
    * Flag to handle the prepared status of writes.
    */
   private boolean preparedWrite;

   /**
    * Characteristics written by the current prepared write sequence.
    */
   private final List<GattCharacteristicWrapper> preparedCharacteristics = new ArrayList<>();

   /**
    * Flag to handle the write in progress.
    */
   private boolean writeInProgress;

   /**
    * Flag to handle the read in progress.
    */
   private boolean readInProgress;

   /**
    * Offset recorded at the beginning of a read.
    */
   private int readOffset;

   /**
    * Flag to handle the long read.
    */
   private boolean readAllowed;

   /**
    * BLE mode of the library
    */
   private BleLibModes.Mode bleMode;

   /**
    * Current connection state
    */
   private BleLibStates.ConnectionState connectionState;

   /**
    * Service listener
    */
   private ServiceListener serviceListener;

   //============
   // Public API
   //============

   public GattServerController(final Context context, BluetoothManager theServer,
                               AdapterMonitor theAdapterMonitor, ConnectedDeviceHolder connectedDeviceHolder,
                               ServiceListener serviceListener)
   {
      this.gattServer = null;
      this.bluetoothManager = null;
      this.context = context;
      this.bluetoothManager = theServer;
      this.adapterMonitor = theAdapterMonitor;
      this.deviceHolder = connectedDeviceHolder;
      this.serviceListener = serviceListener;
      // Synchronized wrapper sized for 50 entries up front; the list still grows past 50, and the
      // for-each loops in this class iterate it without taking its lock.
      this.services = Collections.synchronizedList(new ArrayList<BleDevice>(50));
      this.lastReadService = null;
      this.lastReadCharacteristic = null;
      this.lastWriteCharacteristic = null;
      this.preparedWrite = false;
      this.writeInProgress = false;
      this.readInProgress = false;
      this.readOffset = 0;
      this.readAllowed = false;
      // Starts in master mode, so onConnectionStateChange stores a connecting peer in the holder
      // only after setBleMode switches to slave.
      this.bleMode = BleLibModes.Mode.BleLibModeMaster;
      this.connectionState = BleConnectionStateDisconnected;
   }

   /**
    * Must succeed before services can reach the native server; enableService parks services as
    * Enabled_BLE_not_ready while gattServer is null.
    */
   public void open() throws BleException
   {
      // The state is reset even when the server is already open and the method returns early
      // below.
      connectionState = BleConnectionStateDisconnected;

      if (gattServer != null)
      {
         return;
      }

      // The loop makes at most five attempts: errorCount reaches 1 and 2 with no pause, sleeps 100
      // ms after reaching 3 and 4, and breaks on reaching 5, so a server that stays null costs
      // about 200 ms before the exception below.
      int errorCount = 0;
      do
      {
         try
         {
            gattServer = bluetoothManager.openGattServer(context, this);
         }
         catch (final Exception ex)
         {
            // An exception from openGattServer ends the retries at once instead of counting as a
            // null result.
            throw new BleException(ex);
         }

         if (++errorCount > 4)
         {
            break;
         }

         if (errorCount > 2)
         {
            try
            {
               Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
               // ignore any interruption while sleeping.
            }
         }
      }
      while (gattServer == null);

      if (gattServer == null)
      {
         throw new BleException("No Gatt Server found");
      }

      // The native server starts empty; entries in the services list reach it again only through
      // enableService or enableReadyServices.
      gattServer.clearServices();
   }

   public void close()
   {
      if (gattServer == null)
      {
         return;
      }
      try
      {
         // Any exception from the native close is swallowed so that the state below is still
         // cleared.
         gattServer.close();
      }
      catch (Exception e)
      {
         // ignore, in case gatt server is already closed at library level.
      }

      connectionState = BleConnectionStateDisconnected;
      // Clearing the reference makes isOpen report false and lets a later open create a new
      // server.
      gattServer = null;
   }

   public boolean hasEnabledService()
   {
      boolean hasEnabledService = false;
      for (BleDevice device : services)
      {
         // Only the Enabled state counts; Enabling or Enabled_BLE_not_ready services do not make
         // this true.
         if (device.getState() == BleLibStates.ServiceState.ServiceStateEnabled)
         {
            hasEnabledService = true;
            break;
         }
      }
      return hasEnabledService;
   }

   public void removeAllServices()
   {
      // UUIDs are copied first because removeService takes entries out of the services list, which
      // cannot change while it is being iterated.
      List<UUID> serviceUuids = new ArrayList<>(services.size());
      for (BleDevice device : services)
      {
         serviceUuids.add(device.getUuid());
      }

      for (UUID uuid : serviceUuids)
      {
         try
         {
            // A failure on one service is ignored so the remaining services are still removed.
            removeService(uuid);
         }
         catch (BleOperationException e)
         {
            //ignoring this exception, it can be triggered if the service is not added.
         }
      }
   }

   public boolean isAdapterOn()
   {
      return adapterMonitor.getAdapterState() == BleAdapterStateOn;
   }

   public void setBleMode(BleLibModes.Mode displayMode)
   {
      this.bleMode = displayMode;
   }

   /**
    * Clears all per-connection read and write progress and the caches, and zeroes the committed
    * and pending values of every characteristic; the services list and each service state are left
    * as they are.
    */
   public void reset()
   {
      this.lastReadService = null;
      this.lastReadCharacteristic = null;
      this.lastWriteCharacteristic = null;
      this.preparedWrite = false;
      this.writeInProgress = false;
      this.readInProgress = false;
      this.readOffset = 0;
      this.readAllowed = false;
      this.connectionState = BleConnectionStateDisconnected;
      //clean read/write buffers.
      for (BleDevice service : services)
      {
         for (GattCharacteristicWrapper characteristic : service.getCharacteristics())
         {
            characteristic.resetValues();
         }
      }
   }

   /**
    * The whole list is scanned by service UUID, and a match anywhere rejects the new service
    * without changing the list.
    */
   public void addService(final BleDevice newService) throws DuplicateServiceException
   {
      boolean alreadyPresent = false;

      for (BleDevice currentService : services)
      {
         if (currentService.getUuid().equals(newService.getUuid()))
         {
            alreadyPresent = true;
         }
      }

      if (alreadyPresent)
      {
         throw new DuplicateServiceException("Service already found.");
      }

      // Added means registered here only; nothing is on the native server until enableService
      // runs.
      newService.setState(BleLibStates.ServiceState.ServiceStateAdded);

      services.add(newService);
   }

   /**
    * Accepts only Added, Disabled or Enabled_BLE_not_ready services; if the adapter is off or the
    * server is closed it parks the service as Enabled_BLE_not_ready for enableReadyServices to
    * retry, otherwise it submits the native service and leaves the state to onServiceAdded.
    */
   public void enableService(final UUID uuid)
           throws BleException, ServiceNotFoundException, ServiceWrongStateException
   {
      final BleDevice service = findService(uuid);

      if (service == null)
      {
         throw new ServiceNotFoundException("Service " + uuid + "not found");
      }

      final BleLibStates.ServiceState serviceState = service.getState();

      if ((serviceState != BleLibStates.ServiceState.ServiceStateAdded)
              && (serviceState != BleLibStates.ServiceState.ServiceStateDisabled)
              && (serviceState != BleLibStates.ServiceState.ServiceStateEnabled_BLE_not_ready))
      {
         throw new ServiceWrongStateException("Service in wrong state: " + serviceState);
      }

      // The adapter check comes first, so with the adapter off the server's open state is not
      // consulted.
      if (!isAdapterOn())
      {
         service.setState(BleLibStates.ServiceState.ServiceStateEnabled_BLE_not_ready);
         return;
      }

      if (!isOpen())
      {
         service.setState(BleLibStates.ServiceState.ServiceStateEnabled_BLE_not_ready);
         return;
      }

      // The state is not changed here; it becomes Enabling only when onServiceAdded reports
      // success, and Enabled only after onServiceEnabled.
      addGattService(service);
   }

   /**
    * Only Enabled or Enabled_BLE_not_ready services can be disabled; any other state throws before
    * anything changes.
    */
   public void disableService(final UUID uuid) throws BleOperationException
   {
      final BleDevice service = findService(uuid);

      if (service == null)
      {
         throw new ServiceNotFoundException("Service not found");
      }

      if ((service.getState() == ServiceStateEnabled)
              || (service.getState() == ServiceStateEnabled_BLE_not_ready))
      {
         // The state is set to Disabled before the native removal, so it stays Disabled even if
         // removeGattService throws below.
         service.setState(BleLibStates.ServiceState.ServiceStateDisabled);
      }
      else
      {
         throw new ServiceWrongStateException("Service has wrong state");
      }

      // With the server closed only the state changes, since no native service can be registered
      // then.
      if (isOpen())
      {
         removeGattService(service);
      }
   }

   /**
    * Only an Enabled service is disabled first; a service in any other state, including
    * Enabled_BLE_not_ready, is just dropped from the list.
    */
   public void removeService(final UUID uuid) throws BleOperationException
   {
      final BleDevice service = findService(uuid);

      if (service == null)
      {
         throw new ServiceNotFoundException("Service not found");
      }

      if (service.getState() == ServiceStateEnabled)
      {
         disableService(uuid);
      }

      // remove the service from the service list
      services.remove(service);
   }

   /**
    * Used to take services off the native server while keeping them for a later restore.
    */
   public void disableEnabledServices() throws BleOperationException
   {
      for (BleDevice service : services)
      {
         if (service.getState() == ServiceStateEnabled)
         {
            disableService(service.getUuid());
            // Overrides the Disabled state set by disableService, so enableReadyServices will add
            // these services again.
            service.setState(ServiceStateEnabled_BLE_not_ready);
         }
      }
   }

   public List<BleDevice> getServices()
   {
      // Returns the live synchronized list, so changes made by callers affect this controller
      // directly.
      return services;
   }

   /**
    * Does nothing while the adapter is off; otherwise it retries every parked service through
    * enableService, which still parks it again if the server is closed.
    */
   public void enableReadyServices() throws BleOperationException
   {
      if (!isAdapterOn())
         return;

      for (BleDevice service : services)
      {
         if (service.getState() == ServiceStateEnabled_BLE_not_ready)
         {
            enableService(service.getUuid());
         }
      }
   }

   /**
    * Update the status of all the services that are yet to be enabled.
    * Then notify the user (through serviceListener) about the ones that are enabled.
    */
   public void onServiceEnabled() throws BleOperationException
   {
      // update the status of all services that are not yet enabled
      for (BleDevice service : services)
      {
         // Only services already confirmed by onServiceAdded move on; Added or parked services are
         // left unchanged.
         if (service.getState() == ServiceStateEnabling)
         {
            service.setState(BleLibStates.ServiceState.ServiceStateEnabled);
            if (serviceListener != null)
            {
               serviceListener.onServiceEnabled(service);
            }
         }
      }
   }

   /**
    * Requires an open server, disables every Enabled service (which removes it natively), then
    * forgets all services whatever their state.
    */
   public void clearServices() throws BleOperationException
   {
      if (gattServer == null)
      {
         throw new BleException("No Valid GATT Server found");
      }

      // disable the services
      for (BleDevice service : services)
      {
         if (service.getState() == ServiceStateEnabled)
         {
            disableService(service.getUuid());
         }
      }

      services.clear();
   }

   /**
    * Opens an outgoing connection with autoConnect false and stores the target in the holder only
    * when the platform accepts the request.
    */
   public boolean connect(final ConnectedDevice targetDevice) throws BleException
   {
      if (gattServer == null)
      {
         throw new BleException("No Valid GATT Server found");
      }

      if (targetDevice == null)
      {
         throw new BleException("No Valid device found");
      }

      if (!targetDevice.isValid())
      {
         throw new BleException("No Valid device found");
      }

      boolean ret;
      try
      {
         // A true result only means the request was started; connectionState changes later in
         // onConnectionStateChange.
         ret = gattServer.connect(targetDevice.getBluetoothDevice(), false);
      }
      catch (Exception ex)
      {
         throw new BleException(ex);
      }

      if (!ret)
      {
         throw new BleException("Error while conneting to device.");
      }

      // Later request callbacks are filtered against this holder, so a device must be stored here
      // before its reads and writes are served.
      deviceHolder.setDevice(targetDevice);

      return ret;
   }

   /**
    * The device is read before the server check, but all three checks must pass before
    * cancelConnection is called.
    */
   public void disconnect() throws BleException
   {
      final ConnectedDevice device = deviceHolder.getDevice();

      if (gattServer == null)
      {
         throw new BleException("No Valid GATT Server found");
      }

      if (device == null)
      {
         throw new BleException("No Valid device found");
      }

      if (!device.isValid())
      {
         throw new BleException("No Valid device found");
      }

      try
      {
         gattServer.cancelConnection(device.getBluetoothDevice());
      }
      catch (Exception ex)
      {
         throw new BleException(ex);
      }

      // The holder is cleared right away, so requests arriving afterwards are dropped by the
      // device checks in the callbacks.
      deviceHolder.clearDevice();
   }

   /**
    * Sets a value locally rather than from a peer: the service must be Enabled, the bytes go
    * straight into the pending buffer and are committed at once, and no listener is called.
    */
   public boolean writeCharacteristic(final UUID serviceUuid,
                                      final UUID characteristicUuid,
                                      final byte[] receivedData, int offset)
           throws ServiceNotFoundException, ServiceWrongStateException, CharacteristicNotFoundException
   {
      final BleDevice liteService = findService(serviceUuid);

      if (liteService == null)
      {
         throw new ServiceNotFoundException("Service not found");
      }

      if (liteService.getState() != ServiceStateEnabled)
      {
         throw new ServiceWrongStateException("Service in wrong state");
      }

      final ArrayList<GattCharacteristicWrapper> characteristics = liteService.getCharacteristics();

      boolean chFound = false;
      GattCharacteristicWrapper matchingCharacteristic = null;
      for (GattCharacteristicWrapper tempCh : characteristics)
      {
         if (tempCh.getCharacteristicUuid().equals(characteristicUuid))
         {
            chFound = true;
            matchingCharacteristic = tempCh;
            break;
         }
      }

      if (!chFound)
      {
         throw new CharacteristicNotFoundException("Characteristic not found");
      }

      // Unlike the peer write path there is no capacity check here; writeValue copies only what
      // fits, so 25 bytes at offset 0 into a 20-byte capacity store 20 bytes.
      matchingCharacteristic.writeValue(receivedData, offset);
      matchingCharacteristic.commitWrite();

      return true;
   }

   public boolean isOpen()
   {
      return (gattServer != null);
   }

   /**
    * Forces the next read or write request to search the services list instead of reusing the last
    * match.
    */
   public void clearCachedLookups()
   {
      this.lastReadCharacteristic = null;
      this.lastWriteCharacteristic = null;
      this.lastReadService = null;
   }

   //==============
   // Call back API
   //==============

   @Override
   public void onConnectionStateChange(BluetoothDevice device, final int status, final int newState)
   {
      // When acting as slave, the connecting device is stored here.
      if (bleMode == BleLibModes.Mode.BleLibModeSlave)
      {
         // In slave mode the peer that connects becomes the holder's device, so the checks below
         // match it.
         switch (newState)
         {
            case BluetoothProfile.STATE_DISCONNECTED:
               // do nothing
               break;
            case BluetoothProfile.STATE_CONNECTED:
            {
               // store this device only if not connected yet
               if (connectionState == BleConnectionStateConnected)
               {
                  // A second connect while already connected returns here, so the stored device is
                  // kept and the listener hears nothing.
                  return;
               }
               deviceHolder.setBluetoothDevice(device);
               break;
            }
         }
      }

      final ConnectedDevice connectedDevice = deviceHolder.getDevice();

      // With no device in the holder every event is ignored, including disconnects.
      if (connectedDevice == null)
      {
         return;
      }

      // The event's device is compared only when the held device is valid; an invalid held device
      // lets events from any device through.
      if (connectedDevice.isValid())
      {
         if (!connectedDevice.getBluetoothDevice().equals(device))
         {
            return;
         }
      }

      //in case status is not successful
      if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED)
      {
         // A failed transition to any state except disconnected is dropped, whereas a disconnect
         // is processed whatever its status.
         return;
      }

      switch (newState)
      {
         case BluetoothProfile.STATE_CONNECTED:
            connectionState = BleConnectionStateConnected;
            break;

         case BluetoothProfile.STATE_CONNECTING:
            break;

         case BluetoothProfile.STATE_DISCONNECTING:
            break;
         case BluetoothProfile.STATE_DISCONNECTED:
            connectionState = BleConnectionStateDisconnected;
            break;

      }

      //notify the state.
      if (serviceListener != null)
      {
         // The listener is called for every event that gets this far, including connecting and
         // disconnecting, where connectionState has not changed.
         serviceListener.onConnectionStateChanged(connectionState);
      }
   }

   @Override
   public void onServiceAdded(int status, BluetoothGattService bluetoothGattService)
   {
      // A failed add leaves the service in its previous state and sends no notification.
      if (status == BluetoothGatt.GATT_SUCCESS)
      {
         final BleDevice service = findService(bluetoothGattService.getUuid());
         // Enabling marks services confirmed by the native server; onServiceEnabled later moves
         // them to Enabled.
         service.setState(ServiceStateEnabling);
         if (serviceListener != null)
         {
            serviceListener.onServiceAdded(service);
         }
      }
   }

   @Override
   public void onCharacteristicReadRequest(BluetoothDevice device, final int requestId,
                                           int offset, BluetoothGattCharacteristic characteristic)
   {
      // Serves one chunk of a possibly long read: the listener approves the read once, at the
      // first chunk, each chunk is answered from the committed value, and the listener is told of
      // completion after the final chunk.
      GattCharacteristicWrapper chToBeRead = null;
      final ConnectedDevice connectedDevice = deviceHolder.getDevice();

      if (connectedDevice == null)
      {
         return;
      }

      if (device == null)
      {
         return;
      }

      // Requests from any device other than the one in the holder get no response at all.
      if (!connectedDevice.getBluetoothDevice().equals(device))
      {
         return;
      }

      try
      {
         // The service UUID comes from the native characteristic, and each lookup below fails with
         // an invalid-handle error when nothing matches or the service is not Enabled.
         final BleDevice requestedService = findServiceCached(characteristic.getService().getUuid());

         if (requestedService == null)
         {
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         if (requestedService.getState() != ServiceStateEnabled)
         {
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         chToBeRead = findReadCharacteristicCached(requestedService, characteristic.getUuid());

         if (chToBeRead == null)
         {
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         // A request for another characteristic, or from offset 0, starts a new read.
         if (chToBeRead != lastReadCharacteristic || offset == 0)
         {
            // A different characteristic, or a request from offset 0, abandons any earlier read
            // sequence, so the listener is asked again below.
            readInProgress = false;
         }

         // Both caches are updated before the offset check, so the next request reuses these
         // lookups even if this one fails.
         lastReadService = requestedService;
         lastReadCharacteristic = chToBeRead;

         //Check if Offset is valid.
         if (!isOffsetValid(offset, chToBeRead.getValueLength()))
         {
            // The offset is checked against the committed value length; an offset equal to that
            // length passes and returns an empty value.
            throw new BleException(BleLibStates.AttError.AttErrorInvalidOffset);
         }

         // Check if the offset is far enough to send the data back to the reader.
         boolean hasLongReadFinished = isOffsetInRange(offset, chToBeRead.getValueLength());

         // Start the long read process, store the offset for listener notification.
         if (!readInProgress)
         {
            // The offset saved here is the start of the sequence and is what both listener calls
            // receive, not the offset of later chunks.
            readInProgress = true;
            readOffset = offset;
            // ask the user if the read is allowed
            if (serviceListener != null)
            {
               readAllowed = serviceListener.onReadRequested(requestedService,
                                                            chToBeRead, connectedDevice.getDeviceId(), readOffset);
            }
            else
            {
               readAllowed = false;
            }
         }

         // A denied read is still answered with a success status and no value, and the sequence
         // state is cleared so the next request asks the listener again.
         if (!readAllowed)
         {
            sendResponse(requestId, 0, null);
            readInProgress = false;
            readAllowed = false;
            readOffset = 0;
            return;
         }

         //Send data from the offset along with an acknowledgement response.
         sendResponse(requestId, offset, chToBeRead.getValueFrom(offset));

         // if the long read has finished, notify the user through the listener
         if (!hasLongReadFinished)
         {
            // Completion fires when fewer than 22 bytes lie beyond the offset; for a 50-byte
            // value, offsets 0 (22 ≤ 50) and 22 (44 ≤ 50) keep the read open, and offset 44 (66 >
            // 50) reports completion with the starting offset 0.
            if (serviceListener != null)
            {
               serviceListener.onReadCompleted(requestedService,
                                                chToBeRead, connectedDevice.getDeviceId(), readOffset);
            }
            readInProgress = false;
            readAllowed = false;
            readOffset = 0;
         }
      }
      catch (BleException be)
      {
         // sendError also clears the caches and every read and write flag, so any sequence in
         // progress ends here.
         sendError(requestId, be.getAttError().getCode());
      }
   }

   /**
    * A plain write is committed and reported to the listener at once; a prepared write only fills
    * the pending buffer and records the characteristic, leaving the commit to onExecuteWrite.
    */
   @Override
   public void onCharacteristicWriteRequest(BluetoothDevice device, final int requestId,
                                            BluetoothGattCharacteristic characteristic, boolean preparedWriteRequest, boolean responseNeeded,
                                            int offset, byte[] value)
   {
      GattCharacteristicWrapper wrapper = null;
      final ConnectedDevice connectedDevice = deviceHolder.getDevice();

      if (connectedDevice == null)
      {
         return;
      }

      if (device == null)
      {
         return;
      }

      if (!connectedDevice.getBluetoothDevice().equals(device))
      {
         return;
      }

      try
      {
         BleDevice service = findServiceCached(characteristic.getService().getUuid());

         if (service == null)
         {
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         if (service.getState() != ServiceStateEnabled)
         {
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         wrapper = findCharacteristicCached(service, characteristic.getUuid());

         if (wrapper == null)
         {
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         // The write request updates the shared service cache and the write characteristic cache,
         // so a following read of the same service also benefits.
         lastReadService = service;
         lastWriteCharacteristic = wrapper;

         // In case when setup of the prepared request fails in this function.
         // Reset the prepared write in progress flag
         if (!preparedWriteRequest && writeInProgress)
         {
            // A plain write arriving during a prepared sequence ends that sequence and zeroes both
            // buffers of this characteristic; other characteristics already recorded keep their
            // pending bytes.
            preparedWrite = false;
            writeInProgress = false;
            wrapper.resetValues();
         }

         // Start the prepared write
         if (preparedWriteRequest && !preparedWrite)
         {
            // Only the first prepared request of a sequence clears the recorded list; later ones
            // add to it.
            preparedWrite = true;
            writeInProgress = true;
            preparedCharacteristics.clear();
         }

         // don't allow the write to happen at all if the buffer is too big
         if (value.length + offset > wrapper.getCapacity())
         {
            // ERROR! capacity will be overrun
            throw new BleException(BleLibStates.AttError.AttErrorInvalidHandle);
         }

         // The capacity check above guarantees the whole value fits, so all of it is copied at the
         // offset and the pending length grows by the value size.
         wrapper.writeValue(value, offset);

         // contains relies on wrapper equality by characteristic and service UUID, so each
         // characteristic is recorded once per sequence.
         if (preparedWriteRequest && !preparedCharacteristics.contains(wrapper))
         {
            preparedCharacteristics.add(wrapper);
         }

         // Acknowledge the write
         sendResponse(requestId, offset, value);

         if ((!preparedWriteRequest) && (!writeInProgress))
         {
            // For a plain write writeInProgress is always false here, since the step above clears
            // it, so every plain write is committed.
            wrapper.commitWrite();

            // trigger the call-back (notifications to client)
            if (serviceListener != null)
            {
               // The listener receives the request offset of this single write.
               serviceListener.onWriteCompleted(service,
                                                 wrapper, connectedDevice.getDeviceId(), offset);
            }
         }
      }
      catch (BleException be)
      {
         if (wrapper != null)
         {
            // Only pending bytes are discarded; the committed value of the characteristic is kept.
            wrapper.resetWriteBuffer();
         }
         sendError(requestId, be.getAttError().getCode());
      }
   }

   @Override
   public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
                                       int offset, BluetoothGattDescriptor descriptor)
   {
      // Nothing to do
   }

   @Override
   public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                        BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                                        int offset, byte[] value)
   {
      // Nothing to do
   }

   /**
    * Commits every characteristic written by the prepared sequence. A cancel discards their
    * prepared bytes and is answered; the no-pending paths send no response.
    */
   @Override
   public void onExecuteWrite(BluetoothDevice device, int requestId,
                              boolean execute)
   {
      // A cancel zeroes the pending buffers of all recorded characteristics and answers only if a
      // device is still held, since sendResponse addresses the holder's device.
      if (!execute)
      {
         writeInProgress = false;
         preparedWrite = false;
         for (GattCharacteristicWrapper pending : preparedCharacteristics)
         {
            pending.resetWriteBuffer();
         }
         preparedCharacteristics.clear();
         if (deviceHolder.getDevice() != null)
         {
            sendResponse(requestId, 0, null);
         }
         return;
      }
      //No Pending write
      if (!writeInProgress)
      {
         // With no sequence open the request gets no response; the flags are cleared either way.
         writeInProgress = false;
         preparedWrite = false;
         return;
      }

      //No Pending write operation.
      if (lastWriteCharacteristic == null)
      {
         writeInProgress = false;
         preparedWrite = false;
         return;
      }

      try
      {
         // Each recorded characteristic is committed before the single response; afterwards the
         // listener hears once per characteristic with offset 0.
         ConnectedDevice connectedDevice = deviceHolder.getDevice();

         for (GattCharacteristicWrapper pending : preparedCharacteristics)
         {
            pending.commitWrite();
         }

         sendResponse(requestId, 0, null);

         if (serviceListener != null)
         {
            for (GattCharacteristicWrapper pending : preparedCharacteristics)
            {
               // Any exception in committing, answering or notifying is swallowed, and the finally
               // block below still closes the sequence.
               serviceListener.onWriteCompleted(findServiceOf(pending), pending,
                                                connectedDevice.getDeviceId(), 0);
            }
         }
      }
      catch (Exception e)
      {
         // ignore
      }
      finally
      {
         writeInProgress = false;
         preparedWrite = false;
      }
   }

   @Override
   public void onNotificationSent(BluetoothDevice device, int status)
   {
      // Nothing to do
   }

   //==================
   // private functions
   //==================

   private void sendResponse(int requestId, int offset, byte[] value)
   {
      // Always addresses the device in the holder, not the device that raised the callback; the
      // callbacks check beforehand that the two match.
      gattServer.sendResponse(deviceHolder.getDevice().getBluetoothDevice(),
                              requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
   }

   private void sendError(int requestId, int error)
   {
      // Clears every cache and read or write flag before answering, so the next request begins a
      // new sequence and searches the lists again.
      lastWriteCharacteristic = null;
      lastReadCharacteristic = null;
      lastReadService = null;
      preparedWrite = false;
      readInProgress = false;
      writeInProgress = false;
      readAllowed = false;
      readOffset = 0;
      gattServer.sendResponse(deviceHolder.getDevice().getBluetoothDevice(),
                              requestId, error, 0, null);
   }

   /*
   Takes a chance on locating the service since reads and writes are pretty much for specific
   services anyway.
    */
   private BleDevice findServiceCached(UUID uuid)
   {
      // Reads and writes both keep lastReadService up to date, so consecutive requests to one
      // service skip the list search.
      BleDevice service = null;

      if (lastReadService != null)
      {
         if (lastReadService.getUuid().equals(uuid))
         {
            service = lastReadService;
         }
      }

      if (service == null)
      {
         // fall back to full search if the cache entry is not valid
         service = findService(uuid);
      }

      return service;
   }

   private GattCharacteristicWrapper findCharacteristicCached(BleDevice service, UUID uuid)
   {
      GattCharacteristicWrapper wrapper = null;

      // The cached characteristic is reused only if it belongs to the requested service, so the
      // same characteristic UUID in another service is not matched by mistake.
      if (lastWriteCharacteristic != null)
      {
         if (lastWriteCharacteristic.getCharacteristicUuid().equals(uuid))
         {
            if (service.getCharacteristics().contains(lastWriteCharacteristic))
            {
               wrapper = lastWriteCharacteristic;
            }
         }
      }

      if (wrapper == null)
      {
         wrapper = findCharacteristic(service, uuid);
      }

      return wrapper;
   }

   private GattCharacteristicWrapper findReadCharacteristicCached(BleDevice service, UUID uuid)
   {
      GattCharacteristicWrapper wrapper = null;

      // Same rule as the write cache, applied to the characteristic last read.
      if (lastReadCharacteristic != null)
      {
         if (lastReadCharacteristic.getCharacteristicUuid().equals(uuid))
         {
            if (service.getCharacteristics().contains(lastReadCharacteristic))
            {
               wrapper = lastReadCharacteristic;
            }
         }
      }

      if (wrapper == null)
      {
         wrapper = findCharacteristic(service, uuid);
      }

      return wrapper;
   }

   /**
    * A null native service or any platform exception is rethrown as BleException, and a false
    * result from addService is also turned into an exception, so a normal return always yields
    * true.
    */
   private boolean addGattService(final BleDevice service) throws BleException
   {
      boolean operationOutcome = false;

      try
      {
         BluetoothGattService nativeService = service.getGattService();
         if (nativeService == null)
         {
            throw new BleException("Gatt service is null");
         }
         operationOutcome = gattServer.addService(nativeService);
      }
      catch (Exception ex)
      {
         throw new BleException(ex);
      }

      if (!operationOutcome)
      {
         throw new BleException("Error while add Gatt Service");
      }

      return operationOutcome;
   }

   /**
    * The listener hears of the removal only when the platform reports success; a failure or
    * exception throws instead.
    */
   private boolean removeGattService(final BleDevice service) throws BleException
   {
      boolean result;
      try
      {
         result = gattServer.removeService(service.getGattService());
      }
      catch (Exception ex)
      {
         throw new BleException(ex);
      }

      if (!result)
      {
         throw new BleException("Error during Gatt Service removal");
      }
      else if (serviceListener != null)
      {
         serviceListener.onServiceRemoved(service);
      }

      return result;
   }

   /**
    * Returns the first service with the UUID, or null; addService keeps UUIDs unique, so at most
    * one can match.
    */
   private BleDevice findService(final UUID uuid)
   {
      BleDevice liteService = null;

      for (BleDevice tempService : services)
      {
         if (tempService.getUuid().equals(uuid))
         {
            liteService = tempService;
            break;
         }
      }

      return liteService;
   }

   /**
    * Returns null when no service holds the characteristic, for example after it was removed
    * during a prepared sequence.
    */
   private BleDevice findServiceOf(final GattCharacteristicWrapper wrapper)
   {
      for (BleDevice service : services)
      {
         if (service.getCharacteristics().contains(wrapper))
         {
            return service;
         }
      }
      return null;
   }

   /**
    * Linear search by characteristic UUID within one service, returning the first match or null.
    */
   private GattCharacteristicWrapper findCharacteristic(final BleDevice liteService, final UUID uuid)
   {
      GattCharacteristicWrapper characteristicFound = null;

      final ArrayList<GattCharacteristicWrapper> characteristics = liteService.getCharacteristics();

      for (GattCharacteristicWrapper tempCh : characteristics)
      {
         if (tempCh.getCharacteristicUuid().equals(uuid))
         {
            characteristicFound = tempCh;
            break;
         }
      }

      return characteristicFound;
   }

   /**
    * Make sure the offset is within the value capacity
    *
    * @param offset chosen by the user.
    * @return true if the offset is suited for reading, false if offset is larger than max read
    * capacity.
    */
   private boolean isOffsetValid(int offset, int capacity)
   {
      // Callers pass the committed value length, so this checks the offset against the stored
      // value rather than the buffer capacity.
      return (offset <= capacity);
   }

   /**
    * Checks if the offset for the gatt read is far enough from the capacity to
    * send the amount of data required.
    *
    * @param offset from the read request.
    * @return true if the read request should carry on, false in other cases.
    */
   private boolean isOffsetInRange(int offset, int capacity)
   {
      // at least 22 more bytes must be available from the offset
      return ((offset + 22) <= capacity);
   }
}
