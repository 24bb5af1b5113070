/*
 * Coordinates the SDK by implementing DeviceRegistry and routing every call between the plugin
 * bridge, the backend client, local storage, the file manager, the activation tracker, the
 * device-info manager and the event dispatcher. initialize must run before register, because
 * register uses the managers and backend that initialize creates. The first successful register
 * also builds the plugin and storage, pushes stored settings to the plugin and restores any
 * persisted registration. Registration then runs as startRegistration, onRegistrationPending,
 * confirmRegistration and finishRegistration, and sync runs from startConnection to
 * handleSyncResult. Shared flags such as registered, storedData, deviceInfoSent, syncInProgress,
 * forceSync and metaDataInvalid tie these paths together, and most methods wrap a component's
 * exception in a RegistryException that carries the component's SdkError.
 */
package com.telmerex.mobile.sdk.internal;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.activation.ActivationException;
import com.telmerex.mobile.sdk.activation.ActivationTracker;
import com.telmerex.mobile.sdk.internal.backend.Backend;
import com.telmerex.mobile.sdk.internal.backend.BackendException;
import com.telmerex.mobile.sdk.internal.backend.client.BackendClient;
import com.telmerex.mobile.sdk.internal.deviceinfo.DeviceInfoException;
import com.telmerex.mobile.sdk.internal.deviceinfo.DeviceInfoManager;
import com.telmerex.mobile.sdk.internal.events.EventDispatcher;
import com.telmerex.mobile.sdk.internal.files.FileManager;
import com.telmerex.mobile.sdk.internal.files.FileManagerException;
import com.telmerex.mobile.sdk.core.plugin.SdkPlugin;
import com.telmerex.mobile.sdk.core.plugin.SdkException;
import com.telmerex.mobile.sdk.common.plugin.exception.PluginException;
import com.telmerex.mobile.sdk.plugin.bridge.PluginBridge;
import com.telmerex.mobile.sdk.core.plugin.model.ConfigKey;
import com.telmerex.mobile.sdk.core.plugin.model.InventoryItem;
import com.telmerex.mobile.sdk.b.device.AddressingMode;
import com.telmerex.mobile.sdk.b.device.DeviceInfo;
import com.telmerex.mobile.sdk.b.device.FileDefaultMode;
import com.telmerex.mobile.sdk.b.device.FileParameter;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.b.device.ProvisionState;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.file.FileDefinitionId;
import com.telmerex.mobile.sdk.b.device.file.FileIdKey;
import com.telmerex.mobile.sdk.b.device.file.FileState;
import com.telmerex.mobile.sdk.internal.device.file.PowerLevel;
import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.storage.StorageException;
import com.telmerex.mobile.sdk.storage.StorageManager;
import com.telmerex.mobile.sdk.backend.messages.registration.ConfirmationMethod;
import com.telmerex.mobile.sdk.shared.backend.file.FileDefinitionRef;
import com.telmerex.mobile.sdk.shared.backend.file.FileDescriptor;
import com.telmerex.mobile.sdk.shared.backend.file.FileRecord;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import com.telmerex.mobile.sdk.file.SdkError;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class SdkController implements DeviceRegistry {
   /**
    * The component fields stay null until initialize or the first register creates them, so
    * methods that use them fail with a NullPointerException if called earlier.
    */
   private EventDispatcher eventDispatcher;
   private FileManager fileManager;
   private ActivationTracker interfaceManager;
   private DeviceInfoManager deviceInfoManager;
   private Backend backend;
   private SdkPlugin plugin;
   private StorageManager storage;

   /**
    * Starts non-null, so getPendingToken returns it without throwing until onRegistrationRejected
    * or a successful finishRegistration sets it to null.
    */
   private String pendingToken = "";
   /**
    * Holds the inputs of startRegistration until finishRegistration hands them to
    * completeRegistration.
    */
   private Capabilities registeredInterfaces = null;
   private String registrationId = null;
   private PushTokenType pushConfig = null;

   /**
    * Set by startConnection before it calls backend.sync and cleared by handleSyncResult, so a
    * second startConnection during a running sync returns at once.
    */
   private boolean syncInProgress = false;
   /**
    * Passed to the backend on every startConnection and switched on when metaDataInvalid was set.
    */
   private boolean forceSync = false;
   /**
    * Blocks a second backend.sendDeviceInfo while one is outstanding. onDeviceInfoSyncComplete
    * clears it, and a failing send clears it too.
    */
   private boolean deviceInfoSent = false;
   /**
    * Set by onRegistrationPending. confirmRegistration contacts the backend only while it is true.
    */
   private boolean registrationPending = false;
   /**
    * Set when the plugin inventory holds a file the file manager does not know, or when a forced
    * sync ends with a non-final error. startConnection turns it into forceSync.
    */
   private boolean metaDataInvalid = false;
   private boolean certificatePinning = true;
   private boolean initialized=false;
   /**
    * Written by updateFileFromServer on failure and handed out once by consumeLastError.
    */
   private FileManagerException lastFileError = null;
   private Context context = null;
   /**
    * In-memory copy of the active token kept in storage. restoreRegistrationState and storeData
    * fill it, and cleanUp clears it.
    */
   private String storedData = null;
   /**
    * Mirrors the stored session flag. restoreRegistrationState and setRegistered keep the two in
    * step, while cleanUp resets only this copy.
    */
   private boolean registered;
   /**
    * App id used by the activation tracker when interfaces are registered or unregistered. It is
    * read from and written to the storage timestamp slot.
    */
   private long mobileAppId =0l;
   /**
    * Last client id passed to register, reused by startRegistration and finishRegistration.
    */
   private long clientId =0l;

   /**
    * Only resets flags. The components are created later by initialize and register.
    */
   public SdkController() {
      syncInProgress = false;
      deviceInfoSent = false;
      registrationPending = false;
      registered = false;
      metaDataInvalid = false;
      initialized = false;
   }

   /**
    * Fixed version string. configurePlugin also sends it to the plugin in Base64 form.
    */
   @Override
   public String getSdkVersion() {
      return "2.0.6.0";
   }

   /**
    * The context is handed to PluginBridge and StorageManager when register first runs, so it
    * needs to be set before that call.
    */
   @Override
   public synchronized void setContext(Context context) {
      this.context = context;
   }

   /**
    * Each manager gets this registry as a back-reference. The backend gets it through setRegistry
    * before init, so init can already call back. Calling initialize again replaces every component
    * with a new instance.
    */
   @Override
   public void initialize() throws RegistryException {
      try {

         eventDispatcher = new EventDispatcher(this);
         fileManager = new FileManager(this);
         interfaceManager = new ActivationTracker(this);
         deviceInfoManager = new DeviceInfoManager(this);

         backend = new BackendClient();
         backend.setRegistry(this);
         backend.init();
      } catch (BackendException error) {
         throw new RegistryException(error.getError(), "Error while initialize the SDK", error);
      }
   }

   /**
    * On the first successful call this builds the plugin and storage and restores the persisted
    * registration. Every call reconfigures the backend. If anything throws before initialized is
    * set, the next call repeats the whole one-time setup.
    */
   @Override
   public synchronized void register(long clientId, String url, String appKey, String tenant) throws RegistryException {
      try {
         if(!initialized){
            this.plugin= new PluginBridge(context);
            plugin.setDeviceRegistry(this);
            plugin.init();
            // The plugin's capabilities go to the activation tracker before configurePlugin runs,
            // because configurePlugin's BLE support checks depend on them.
            interfaceManager.applyCapabilities(this.getPluginInterfaces());
            storage = new StorageManager(context, this);
            storage.open();
            // Storage has to be open at this point, because configurePlugin reads the stored BLE
            // power and RSSI levels and restoreRegistrationState reads the session flag.
            this.configurePlugin();
            this.restoreRegistrationState();
         }
          // The backend is reconfigured on every call, so URL, app key and tenant changes take
          // effect even after initialization. Pinning certificates are chosen after setUrl, so
          // this call uses the new URL.
          this.configureBackend(url, appKey, tenant);
         // A second one-time block runs after the backend is configured, so the device-info sends
         // it may trigger already use the new URL and app key.
         if(!initialized){
            if(storage.isOpened()) {
               // With storage open, the session is refreshed for the given client id, and a
               // still-valid stored session re-runs the registration sync.
               storage.refreshSession(clientId);
                if (this.isRegisteredInStorage()) {
                   // Registers BLE as available and HCE as not, then re-runs
                   // restoreRegistrationState, configures the device id and sends the current
                   // device infos.
                   this.syncRegisteredInterfaces(new Capabilities(true, false));
                }
            }else{
               // If storage did not report itself open, the client id is stored as mobile app id,
               // which storeMobileAppId does only while unregistered. A registered SDK instead
               // pushes any changed device infos.
               storeMobileAppId(clientId);
               if(this.isRegistered()){
                  this.updateDeviceInfo();
               }
            }
         }
         // clientId and initialized are set only after every step above succeeded.
         this.clientId=clientId;
         initialized=true;
      } catch (SdkException | StorageException error) {
         throw new RegistryException(error.getError(), "Error while initialize the SDK", error);
      }
   }

   /**
    * Compares the cached device infos with freshly loaded ones and applies the diff only when it
    * holds data, so an unchanged device sends nothing.
    */
   public void updateDeviceInfo() throws RegistryException{
      DeviceInfo device=DeviceInfo.diff(this.getDeviceInfosFromCache(),this.getDeviceInfos());
      if(device.hasData()){
         this.applyDeviceInfos(device);
      }
   }

   /**
    * Both storage values are read even when BLE is unsupported, so a storage error fails the call
    * either way. The plugin receives them only if the tracker reports BLE support.
    */
   public void configurePlugin() throws RegistryException {
      try {
         PowerLevel power = storage.getBleMode();
         if (interfaceManager.isSupported(InternalRfInterface.BLE)) {
            plugin.setConfigParam(ConfigKey.POWER_LEVEL, power.toString());
         }
         int rssi = storage.getRssiLevel();
         if (interfaceManager.isSupported(InternalRfInterface.BLE)) {
            plugin.setConfigParam(ConfigKey.RSSI, Integer.toString(rssi));
         }
         plugin.setConfigParam(ConfigKey.SDK_VERSION, getSdkVersionBase64());

      } catch (SdkException | StorageException | ActivationException error) {
         throw new RegistryException(error.getError(), "Error while configure plugin", error);
      }
   }

   /**
    * The plugin's device id is the label that storeAppData wrote during registration.
    */
   public void configureDeviceId() throws RegistryException {
      try {
         plugin.setConfigParam(ConfigKey.DEVICE_ID, getStoredAppId());
      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while configure plugin", error);
      }
   }

   /**
    * The setters run in sequence, and the first one that throws stops the rest, leaving the
    * earlier ones applied.
    */
   public void configureBackend(String url, String appKey, String tenant) throws RegistryException {
      try {
         backend.setTenant(tenant);
         backend.setUrl(url);
         backend.setPinning(certificatePinning, this.getPinningCertificates());
         backend.setAppKey(appKey);
      } catch (BackendException error) {
         throw new RegistryException(error.getError(), "Error while configure backend", error);
      }
   }

   /**
    * Accepts only the signed byte range -128 to 127. For example, -70 passes, while -200 is
    * rejected before storage is touched.
    */
   @Override
   public void setRssiThreshold(int rssi) throws RegistryException {
      if (rssi > Byte.MAX_VALUE || rssi < Byte.MIN_VALUE) {
         SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "RSSI out of range");
         throw new RegistryException(error, "Error while setting RSSI threshold");
      }
      // Storage is written before the plugin. If the plugin call fails, the new value stays stored
      // and is pushed again by configurePlugin on the next first-time register.
      try {
         storage.setTxPower(rssi);
         plugin.setConfigParam(ConfigKey.RSSI, Integer.toString(rssi));
      } catch (SdkException | StorageException error) {
         throw new RegistryException(error.getError(), "Error while setting RSSI threshold", error);
      }
   }

   /**
    * Reads the stored value, not the plugin's current setting.
    */
   @Override
   public int getRssiThreshold() throws RegistryException {
      try {
         return storage.getRssiLevel();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while getting RSSI threshold", error);
      }
   }

   /**
    * Maps the public enum to the internal power level, stores it, and forwards it to the plugin
    * only when BLE is supported.
    */
   @Override
   public void setBleOutputPower(BleOutputPower power) throws RegistryException {
      PowerLevel level;
      switch (power) {
         case HIGH:
            level = PowerLevel.high;
            break;
         case MEDIUM:
            level = PowerLevel.medium;
            break;
         case LOW:
            level = PowerLevel.low;
            break;
         case ULTRALOW:
            level = PowerLevel.ultralow;
            break;
         default:
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown value " + power);
            throw new RegistryException(error, "Error while setting BLE output power");
      }
      try {
         storage.setBleMode(level);
         if (interfaceManager.isSupported(InternalRfInterface.BLE)) {
            plugin.setConfigParam(ConfigKey.POWER_LEVEL, level.toString());
         }
      } catch (StorageException | SdkException | ActivationException error) {
         throw new RegistryException(error.getError(), "Error while setting BLE output power", error);
      }
   }

   /**
    * Reverse of setBleOutputPower. A stored level outside the four known ones is reported as
    * WRONG_PARAMETER.
    */
   @Override
   public BleOutputPower getBleOutputPower() throws RegistryException {
      try {
         PowerLevel level = storage.getBleMode();
         BleOutputPower power;
         switch (level) {
            case high:
               power = BleOutputPower.HIGH;
               break;
            case medium:
               return BleOutputPower.MEDIUM;
            case low:
               return BleOutputPower.LOW;
            case ultralow:
               return BleOutputPower.ULTRALOW;
            default:
               SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown value " + level);
               throw new RegistryException(error, "Error while getting BLE output power");
         }
         return power;
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while getting BLE output power", error);
      }
   }

   /**
    * The plugin reports its role as text. Letter case is ignored, and any value other than central
    * or peripheral becomes WRONG_PARAMETER.
    */
   @Override
   public BleRole getBleRole() throws RegistryException {
      try {
         String role = plugin.getConfigParam(ConfigKey.BLE_ROLE);
         if (role.equalsIgnoreCase("central")) {
            return BleRole.BLE_ROLE_CENTRAL;
         } else if (role.equalsIgnoreCase("peripheral")) {
            return BleRole.BLE_ROLE_PERIPHERAL;
         } else
         {
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown role " + role);
            throw new RegistryException(error, "Error while getting BLE role");
         }

      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while getting BLE role", error);
      }
   }

   @Override
   public synchronized boolean isInitialized() {
      return initialized;
   }

   /**
    * Restores mobileAppId from the same storage slot that storeMobileAppId writes.
    */
   public void loadSettings() throws RegistryException {
      try {
         this.mobileAppId = storage.getTimestamp();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while loading settings from storage", error);
      }
   }

   public void loadFiles() throws RegistryException {
      try {
         fileManager.load();
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while loading files from storage", error);
      }
   }

   /**
    * Stops at the first inventory file the file manager cannot find. For example, with three
    * inventory files whose second is unknown, the flag is set and the third is never checked. This
    * method never clears the flag.
    */
   public void checkMetaData() throws RegistryException {
      try {
         ArrayList<InventoryItem> files = plugin.getInventory();
         boolean notFound = false;
         // a plugin file unknown to the file manager marks the meta data as outdated
         for(InventoryItem item:files){
            FileId fileId =item.getFileId();
             try {
                fileManager.findById(fileId);
             } catch (FileManagerException error) {
                 notFound=true;
                break;
             }
          }
          if (notFound) {
            metaDataInvalid = true;
          }
      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while checking meta data ", error);
      } catch (Exception error) {
         SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", error);
         throw new RegistryException(sdkError, "Error while checking meta data", error);
      }
   }

   /**
    * Each pending file that has an identifier is looked up in the plugin and dropped from the file
    * manager if the plugin no longer has it. Files without an identifier are left alone.
    */
   public void checkFiles() throws RegistryException {
      try {
         boolean fileNotFound = false;
         List<SdkFile> pendingFiles = fileManager.getPendingFiles();
         // files the plugin does not know anymore are removed
         for(SdkFile file:pendingFiles){
            if (file.hasIdentifier()) {
               FileId fileId = new FileId(file.getIdentifier().getProjectId(), file.getIdentifier().getFileId());
               // Preset to true so that a FILE_NOT_FOUND error from the plugin, which is swallowed
               // below, still leads to removal.
               fileNotFound = true;
               try {
                  fileNotFound = !plugin.getFileState(fileId).isPresent();
               } catch (SdkException error) {
                  // Only FILE_NOT_FOUND is tolerated. Any other plugin error aborts the whole
                  // check.
                  if (error.getError().getErrorCode().getCode() != ErrorCode.FILE_NOT_FOUND.getCode()) throw new SdkException(error.getError());
               }
               if (fileNotFound) {
                  fileManager.remove(file);
               }
            }
         }
      } catch (FileManagerException | SdkException error) {
         throw new RegistryException(error.getError(), "Error while checking files ", error);
      } catch (Exception error) {
         SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", error);
         throw new RegistryException(sdkError, "Error while checking files", error);
      }
   }

   /**
    * Clears files, the in-memory registration and token, notifies the plugin, wipes secure keys
    * and re-creates the database. setRegistered is not called, so the stored session flag keeps
    * its value.
    */
   public void cleanUp() throws RegistryException {
      try {
         fileManager.clear();
         registered = false;
         storedData = null;
         plugin.afterRegistration();
         storage.clearSecureKeys();
         storage.ensureDatabase();
      } catch (StorageException | SdkException error) {
         throw new RegistryException(error.getError(), "Error while clean up", error);
      }
   }

   public void clearDeviceInfoCache() throws RegistryException {
      deviceInfoManager.clear();
   }

   /**
    * Stores a fresh Capabilities that holds only the BLE and HCE flags of the argument.
    */
   public void storeRegisteredInterfaces(Capabilities availableInterfaces) throws RegistryException {
      try {
         boolean ble = availableInterfaces.isBle();
         boolean hce = availableInterfaces.isHce();
         storage.setSensorState(new Capabilities(ble, hce));
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while store registered interfaces", error);
      }
   }

   /**
    * Takes effect only while unregistered. completeRegistration relies on its preceding cleanUp
    * having reset the registered flag so that this write happens.
    */
   public void storeMobileAppId(long mobileAppId) throws RegistryException {
      try {
         if (!isRegistered()) {
            storage.setTimestamp(mobileAppId);
            this.mobileAppId = mobileAppId;
         }
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error storing mobile app id", error);
      }
   }

   @Override
   public SdkFile getFileByIdKey(FileIdKey fileIdKey) throws RegistryException {
      try {
         return fileManager.findByIdKey(fileIdKey);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while getting file " + fileIdKey, error);
      }
   }

   @Override
   public SdkFile getFileByDefinitionId(FileDefinitionId fileDefinitionId) throws RegistryException {
      try {
         return fileManager.findByDefinitionId(fileDefinitionId);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error getting file with file definition id " + fileDefinitionId, error);
      }
   }

   @Override
   public SdkFile getFileById(FileId fileId) throws RegistryException {
      try {
         return fileManager.findById(fileId);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error getting file with filename " + fileId, error);
      }
   }

   @Override
   public ArrayList<SdkFile> getFilesFromStorage() throws RegistryException {
      try {
         return storage.getPendingEntries();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while loading files from storage", error);
      }
   }

   @Override
   public List<SdkFile> getFiles() throws RegistryException {
      try {
         return fileManager.getFiles();
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while getting files", error);
      }
   }

   /**
    * Returns the last recorded server-update failure and resets it, so a second call returns null
    * until another failure occurs.
    */
   @Override
   public FileManagerException consumeLastError() {
      FileManagerException fileManagerException = this.lastFileError;
      this.lastFileError = null;
      return fileManagerException;
   }

   @Override
   public void storeFile(SdkFile file) throws RegistryException {
      try {
         storage.addEntry(file);
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while storing file " + file, error);
      }
   }

   @Override
   public void removeFile(SdkFile file) throws RegistryException {
      try {
         storage.removeEntry(file);
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while removing file " + file, error);
      }
   }

   @Override
   public void resetFileStates(SdkFile file) throws RegistryException {
      try {
         fileManager.resetStates(file);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while resetting file states" + file, error);
      }
   }

   @Override
   public void activateFile(SdkFile file) throws RegistryException {
      try {
         fileManager.activate(file);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while activate file " + file, error);
      }
   }

   @Override
   public void deactivateFile(SdkFile file, boolean removeFile) throws RegistryException {
      try {
         fileManager.deactivate(file, removeFile);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while deactivate file " + file, error);
      }
   }

   /**
    * Hands the file to the plugin's activateFile. The local file manager is not touched.
    */
   @Override
   public void setFileState(SdkFile file) throws RegistryException {
      try {
         plugin.activateFile(file);
      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while setting file state " + file, error);
      }
   }

   @Override
   public void setFileDefaultMode(SdkFile file, FileDefaultMode fileDefaultMode, boolean isDefault) throws RegistryException {
      try {
         fileManager.setDefaultMode(file, fileDefaultMode, isDefault);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while setting file default mode to file " + file, error);
      }
   }

   @Override
   public boolean isFileDefaultMode(SdkFile file, FileDefaultMode fileDefaultMode) throws RegistryException {
      try {
         return fileManager.isDefaultMode(file, fileDefaultMode);
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while getting default mode for file " + file, error);
      }
   }

   @Override
   public String getStoredSdkVersion() throws RegistryException {
      try {
         return storage.getAdvertisedId();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while getting the SDK version from storage", error);
      }
   }

   /**
    * The version string is encoded through ErrorFactory. An encoding failure there surfaces as a
    * RegistryException.
    */
   public String getSdkVersionBase64() throws RegistryException{
      try{
         return ErrorFactory.toBase64(this.getSdkVersion());
      }catch (PluginException error){
         throw new RegistryException(error.getError(), "Error while converting sdk version to base64", error);
      }
   }

   /**
    * Loads the current device infos, while getDeviceInfosFromCache returns the manager's cached
    * copy. updateDeviceInfo diffs the two.
    */
   public DeviceInfo getDeviceInfos() throws RegistryException {
      try {
         return deviceInfoManager.load();
      } catch (DeviceInfoException error) {
         throw new RegistryException(error.getError(), "Error while retrieving device infos", error);
      }
   }

   @Override
   public DeviceInfo getDeviceInfosFromCache() throws RegistryException {
      try {
         return deviceInfoManager.loadCached();
      } catch (DeviceInfoException error) {
         throw new RegistryException(error.getError(), "Error while retrieving device infos", error);
      }
   }


   /**
    * Reads the slot that onDeviceInfoSyncComplete fills from the device info vendor field.
    */
   @Override
   public String getStoredSerial() throws RegistryException {
      try {
         return storage.getHardwareAddress();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieving device infos", error);
      }
   }

   /**
    * Reads the slot that onDeviceInfoSyncComplete fills from the device info model field.
    */
   @Override
   public String getStoredModel() throws RegistryException {
      try {
         return storage.getBleName();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieving device infos", error);
      }
   }

   /**
    * Reads the slot that onDeviceInfoSyncComplete fills from the device info OS version field.
    */
   @Override
   public String getStoredOs() throws RegistryException {
      try {
         return storage.getPairingCode();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieving device infos", error);
      }
   }
   /**
    * Reads the same slot that storePushConfig and onDeviceInfoSyncComplete write.
    */
   @Override
   public PushTokenType getPushConfig() throws RegistryException {
      try {
         return storage.getConnectionState();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieving device infos", error);
      }
   }

   /**
    * Requires a registered SDK. It compares the arguments with freshly loaded device infos and
    * sends only the fields that differ. For example, the same token with a new push type sends an
    * update holding only the type, and identical values return without any backend call.
    */
   @Override
   public void updateDeviceSettings(String pushToken, PushTokenType pushType) throws RegistryException {
      boolean changed = false;
      if (!isRegistered()) {
         SdkError error = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "not registered");
         throw new RegistryException(error, "not registered");
      }
      DeviceInfo infos = this.getDeviceInfos();
      DeviceInfo update = new DeviceInfo();
      if (infos.getPushToken() == null || !infos.getPushToken().equals(pushToken)) {
         update.setPushToken(pushToken);
         changed = true;
      }
      if (infos.getPushType() == null || !infos.getPushType().equals(pushType)) {
         update.setPushType(pushType);
         changed = true;
      }
      if (!changed) {
         return;
      }
      this.applyDeviceInfos(update);
   }


   /**
    * Writes the slot that getPushToken reads. completeRegistration stores the registration id
    * here.
    */
   public void setPushToken(String pushToken) throws RegistryException {
      try {
         storage.setDeviceName(pushToken);

      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while setting push token", error);
      }
   }
   @Override
   public String getPushToken() throws RegistryException {
      try {
         return storage.getDeviceName();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while getting push token", error);
      }
   }


   public void storePushConfig(PushTokenType connectionMode) throws RegistryException {
      try {
         storage.setConnectionState(connectionMode);
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while setting push token", error);
      }
   }

   @Override
   public Capabilities getPluginInterfaces() throws RegistryException {
      try {
         return plugin.getSupportedInterfaces();
      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while the supported interfaces from plugin", error);
      }
   }

   @Override
   public Capabilities getStoredInterfaces() throws RegistryException {
      try {
         return storage.getStatusFlags();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while the supported interfaces from storage", error);
      }
   }

   /**
    * Reads the registered interfaces from storage, treating a storage error as none registered. An
    * interface that is already active is unregistered first, so this call re-registers it under
    * mobileAppId.
    */
   @Override
   public void activateInterface(InternalRfInterface rfInterface) throws RegistryException {
      try {
         Capabilities capabilities;
         try {
            capabilities = storage.getSensorState();
         } catch (StorageException error) {
            capabilities = new Capabilities(false, false);
         }
         switch (rfInterface) {
            case BLE:
               if (!capabilities.isBle()) {
                  SdkError error = ErrorFactory.create(ErrorCode.INTERFACE_NOT_REGISTERED, "interface not registered");
                  throw new RegistryException(error, "interface not registered");
               }
               break;
            case HCE:
               if (!capabilities.isHce()) {
                  SdkError error = ErrorFactory.create(ErrorCode.INTERFACE_NOT_REGISTERED, "interface not registered");
                  throw new RegistryException(error, "interface not registered");
               }
               break;
            default:
               SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "unknown interface");
               throw new RegistryException(error, "unknown interface not registered");
         }
         try {
            if (this.isInterfaceActivated(rfInterface)) {
               interfaceManager.unregister(this.mobileAppId, AddressingMode.MobileAppIdMode, rfInterface);
            }
         } catch (ActivationException error) {
         }
         interfaceManager.register(this.mobileAppId, AddressingMode.MobileAppIdMode, rfInterface);
      } catch (ActivationException error) {
         throw new RegistryException(error.getError(), "Error while activating the interface", error);
      }
   }

   /**
    * Applies the same registration check as activateInterface. It unregisters only an active
    * interface, so deactivating an inactive one does nothing.
    */
   @Override
   public void deactivateInterface(InternalRfInterface rfInterface) throws RegistryException {
      try {
         Capabilities registeredCapabilities;
         try {
            registeredCapabilities = storage.getSensorState();
         } catch (StorageException error) {
            registeredCapabilities = new Capabilities(false, false);
         }
         switch (rfInterface) {
            case BLE:
               if (!registeredCapabilities.isBle()) {
                  SdkError error = ErrorFactory.create(ErrorCode.INTERFACE_NOT_REGISTERED, "interface not registered");
                  throw new RegistryException(error, "interface not registered");
               }
               break;
            case HCE:
               if (!registeredCapabilities.isHce()) {
                  SdkError error = ErrorFactory.create(ErrorCode.INTERFACE_NOT_REGISTERED, "interface not registered");
                  throw new RegistryException(error, "interface not registered");
               }
               break;
            default:
               SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "unknown interface");
               throw new RegistryException(error, "unknown interface not registered");
         }
         if (this.isInterfaceActivated(rfInterface)) {
            interfaceManager.unregister(this.mobileAppId, AddressingMode.MobileAppIdMode, rfInterface);
         }
      } catch (ActivationException error) {
         throw new RegistryException(error.getError(), "Error while deactivating the interface", error);
      }
   }

   /**
    * Goes straight to the plugin with the caller's app id and mode, without the registration
    * checks of activateInterface.
    */
   @Override
   public void activateInterfaceWithMode(long appId, AddressingMode addressingMode, InternalRfInterface rfInterface) throws RegistryException {
      try {
         plugin.activateInterface(appId, addressingMode, rfInterface);
      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while activate the interface", error);
      }
   }

   /**
    * Goes straight to the plugin, without the registration checks of deactivateInterface.
    */
   @Override
   public void deactivateInterfaceWithMode(long appId, AddressingMode addressingMode, InternalRfInterface rfInterface) throws RegistryException {
      try {
         plugin.deactivateInterface(appId, addressingMode, rfInterface);
      } catch (SdkException error) {
         throw new RegistryException(error.getError(), "Error while deactivate the interface", error);
      }
   }

   @Override
   public boolean isInterfaceActivated(InternalRfInterface rfInterface) throws RegistryException {
      try {
         return interfaceManager.isActive(rfInterface);
      } catch (ActivationException error) {
         throw new RegistryException(error.getError(), "Error while check if the interface is activated", error);
      }
   }

   @Override
   public boolean isInterfaceEnabled(InternalRfInterface rfInterface) throws RegistryException {
      try {
         return interfaceManager.isHwEnabled(rfInterface);
      } catch (ActivationException error) {
         throw new RegistryException(error.getError(), "Error while check if the interface is enabled", error);
      }
   }


   /**
    * Keeps the inputs for finishRegistration, then asks the backend to register. A backend error
    * is reported to listeners as a rejection instead of being thrown.
    */
   @Override
   public void startRegistration(String registrationToken, String registrationId, PushTokenType pushConfig, Capabilities registeredInterfaces, ConfirmationMethod confirmationMethod) {
      try {
         this.registeredInterfaces = registeredInterfaces;
         this.registrationId = registrationId;
         this.pushConfig = pushConfig;
         backend.register(this.clientId,registrationId, pushConfig, registrationToken, registeredInterfaces, confirmationMethod);
      } catch (BackendException error) {
         this.onRegistrationRejected(error.getError());
      }
   }

   /**
    * Sends the PIN only while a registration is pending. Otherwise listeners get a GENERAL_ERROR
    * result, and backend failures are reported the same way.
    */
   @Override
   public void confirmRegistration(String pinCode) {
      try {
         if (this.registrationPending) {
            backend.confirmRegistration(pinCode);
         } else {
            SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "no pending registration");
            notifyResult(error);
         }
      } catch (BackendException error) {
         notifyResult(error.getError());
      }
   }


   /**
    * Never throws. An unregistered SDK or a failure is passed to handleSyncError, which may also
    * run cleanUp.
    */
   @Override
   public void requestSync() {
      try {
         if (this.isRegistered()) {
            backend.sync();
         } else {
            SdkError error = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "not registered");
            this.handleSyncError(error);
         }
      } catch (RegistryException | BackendException error) {
         this.handleSyncError(error.getError());
      }
   }

   /**
    * Does not check registration. The device-info refresh is best effort, and a running sync makes
    * the call return before any flag changes.
    */
   @Override
   public void startConnection() {
      try {
         try {
            deviceInfoManager.update(null);
         } catch (DeviceInfoException exception) {
         }
         if (this.syncInProgress) {
            return;
         }
         if (this.metaDataInvalid) {
            forceSync = true;
            metaDataInvalid = false;
         }
         backend.setForceSync(forceSync);
         // syncInProgress is set before backend.sync, so a repeated call during the sync returns
         // early. A backend error goes to handleSyncResult, which clears the flag again.
         this.syncInProgress = true;
         this.notifyConnected();
         backend.sync();
      } catch (BackendException error) {
         this.handleSyncResult(error.getError());
      }
   }

   /**
    * A null parameter list selects the backend's single-argument activateFile call.
    */
   @Override
   public void requestFileActivation(SdkFile file) {
      requestFileActivation(file, (List<FileParameter>) null);
   }

   /**
    * Only files in the available state are accepted. Every problem is reported through notifyError
    * and never thrown, and unexpected exceptions lose their detail as a plain GENERAL_ERROR.
    */
   @Override
   public void requestFileActivation(SdkFile sdkFile, List<FileParameter> list) {
      try {
         try {
            deviceInfoManager.update(null);
         } catch (DeviceInfoException exception) {
         }
         if (sdkFile.getState() != FileState.available) {
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + sdkFile.getState());
            this.notifyError(error);
            return;
         }
         // The backend is addressed by the file's definition reference (project id and definition
         // name), not by a concrete file id.
         FileDefinitionRef fileDefinitionRef = new FileDefinitionRef(sdkFile.getDefinitionId().getProjectId(), sdkFile.getDefinitionId().getFileDefinitionName());
         if(list == null){
            backend.activateFile(fileDefinitionRef);
         }else{
            backend.activateFile(fileDefinitionRef, list);
         }
      } catch (BackendException error) {
         this.notifyError(error.getError());
      } catch (Exception error) {
         this.notifyError(ErrorFactory.create(ErrorCode.GENERAL_ERROR));
      }
   }

   /**
    * Only deployed files can be removed. Problems are reported through notifyFailure rather than
    * notifyError, and the FileId built from the identifier can raise FileIdException, which is
    * reported as GENERAL_ERROR with its cause.
    */
   @Override
   public void requestFileRemoval(SdkFile file) {
      try {
         try {
            deviceInfoManager.update(null);
         } catch (DeviceInfoException exception) {
         }
         if (file.getState() != FileState.deployed) {
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + file.getState());
            this.notifyFailure(error);
            return;
         }
         FileId fileId = new FileId(file.getIdentifier().getProjectId(), file.getIdentifier().getFileId());
         backend.deactivateFile(fileId);
      } catch (FileIdException error) {
         this.notifyFailure(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", error));
      } catch (BackendException error) {
         this.notifyFailure(error.getError());
      } catch (Exception error) {
         this.notifyFailure(ErrorFactory.create(ErrorCode.GENERAL_ERROR));
      }
   }

   /**
    * Returns the in-memory copy, not the value in storage.
    */
   @Override
   public String getStoredData() throws RegistryException {
      return storedData;
   }

   /**
    * The memory copy is set before the storage write, so after a storage failure the two can
    * differ.
    */
   public void storeData(String data) throws RegistryException {
      try {
         this.storedData = data;
         storage.setActiveToken(data);
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while store data", error);
      }
   }

   public String loadStoredData() throws RegistryException {
      try {
         return storage.getActiveToken();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieve stored data", error);
      }
   }

   /**
    * Before any registration attempt this returns the initial value. After a rejection or a
    * completed registration it throws.
    */
   @Override
   public String getPendingToken() throws RegistryException {
      String token = this.pendingToken;
      if (token != null) {
         return token;
      }
      SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "No pending registration found");
      throw new RegistryException(error, "No pending registration found");
   }


   /**
    * The label written here becomes the plugin's device id through getStoredAppId and
    * configureDeviceId.
    */
   public void storeAppData(String data) throws RegistryException {
      try {
         storage.setLabel(data);
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while store data", error);
      }
   }

   public String getStoredAppId() throws RegistryException {
      try {
         return storage.getLabel();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieve stored data", error);
      }
   }


   /**
    * Reports the in-memory flag only. isRegisteredInStorage reads the persisted session.
    */
   @Override
   public boolean isRegistered() throws RegistryException {
      return registered;
   }

   public boolean isRegisteredInStorage() throws RegistryException {
      try {
         return storage.isSessionValid();
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while retrieve stored data", error);
      }
   }

   /**
    * Memory is updated only after storage accepted the value, so a failed write leaves both
    * unchanged.
    */
   public void setRegistered(boolean isRegistered) throws RegistryException {
      try {
         storage.setSessionValid(isRegistered);
         this.registered = isRegistered;
      } catch (StorageException error) {
         throw new RegistryException(error.getError(), "Error while setting stored data", error);
      }
   }

   @Override
   public boolean isAnyInterfaceActive() throws RegistryException {
      return interfaceManager.getRunning();
   }

   @Override
   public void setInterfaceState(boolean start) throws RegistryException {
      interfaceManager.setRunning(start);
   }

   @Override
   public void addFileToInterfaces(SdkFile sdkFile) throws RegistryException {
      interfaceManager.refreshDevice(sdkFile);
   }

   /**
    * Any exception, including runtime ones, becomes GENERAL_ERROR. The original is attached to the
    * SdkError but not to the RegistryException as its cause.
    */
   @Override
   public String sendToPlugin(String data) throws RegistryException {
      try {
         return plugin.exchangePluginData(data);
      } catch (Exception error) {
         SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while communicate with the plugin", error);
         throw new RegistryException(sdkError, "Error while communicate with the plugin");
      }
   }

   /**
    * A full message queue keeps its own error code. Every other plugin error is replaced by
    * GENERAL_ERROR wrapping it.
    */
   @Override
   public void sendMessage(byte[] data, MessageMode messageMode, InternalRfInterface rfInterface) throws RegistryException {
      try {
         plugin.sendMessage(data, messageMode, rfInterface);
      } catch (SdkException error) {
         SdkError sdkError = ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == error.getError().getErrorCode().getCode() ? error.getError() : ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while sending message", error);
         throw new RegistryException(sdkError, "Error while sending message", error);
      }
   }

   /**
    * Same error handling as sendMessage, with the service queue-full code as the one passed
    * through unchanged.
    */
   @Override
   public void sendServiceTagPassword(byte[] data, InternalRfInterface rfInterface) throws RegistryException {
      try {
         plugin.sendServiceTagPassword(data, rfInterface, 0L);
      } catch (SdkException error) {
         SdkError sdkError = ErrorCode.LC_SERVICE0_QUEUE_FULL.getCode() == error.getError().getErrorCode().getCode() ? error.getError() : ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while sending password", error);
         throw new RegistryException(sdkError, "Error while sending password", error);
      }
   }

   /**
    * Records the failure before rethrowing, so consumeLastError can later return the original
    * FileManagerException.
    */
   @Override
   public void updateFileFromServer(FileRecord fileRecord) throws RegistryException {
      try {
         fileManager.applyServerUpdate(fileRecord);
      } catch (FileManagerException error) {
         this.lastFileError = error;
         throw new RegistryException(error.getError(), "Error while handling file update from server");
      }
   }

   @Override
   public List<FileDescriptor> getFileInfos() throws RegistryException {
      try {
         return fileManager.getDescriptors();
      } catch (FileManagerException error) {
         throw new RegistryException(error.getError(), "Error while getting file info");
      }
   }

   /**
    * The infos are always stored locally, but they go to the backend only when no send is
    * outstanding. For example, a second call before onDeviceInfoSyncComplete is stored without
    * being sent.
    */
   @Override
   public void applyDeviceInfos(DeviceInfo device) throws RegistryException {
      device.hasData();
      deviceInfoManager.store(device);
      if (deviceInfoSent) {
         return;
      }
      // The flag is set before the backend call. If sendDeviceInfo throws, it is cleared again so
      // later applyDeviceInfos calls can send.
      deviceInfoSent = true;
      try {
         backend.sendDeviceInfo(device);
      } catch (BackendException error) {
         deviceInfoSent = false;
         throw new RegistryException(error.getError(), "Error while send device infos to backend");
      }
   }

   /**
    * All listener methods forward to the single EventDispatcher created in initialize, so none of
    * them may run before it.
    */
   @Override
   public void addNeonFileEventListener(TelmerexNeonFileEventListener telmerexNeonFileEventListener) {
      eventDispatcher.addListener(telmerexNeonFileEventListener);
   }

   @Override
   public void removeNeonFileEventListener(TelmerexNeonFileEventListener telmerexNeonFileEventListener) {
      eventDispatcher.removeListener(telmerexNeonFileEventListener);
   }

   @Override
   public void addReaderEventListener(TelmerexReaderEventListener telmerexReaderEventListener) {
      eventDispatcher.addListener(telmerexReaderEventListener);
   }

   @Override
   public void removeReaderEventListener(TelmerexReaderEventListener telmerexReaderEventListener) {
      eventDispatcher.removeListener(telmerexReaderEventListener);
   }

   @Override
   public void addRegistrationEventListener(TelmerexMobileSdkRegistrationEventListener listener) {
      eventDispatcher.addListener(listener);
   }

   @Override
   public void removeRegistrationEventListener(TelmerexMobileSdkRegistrationEventListener listener) {
      eventDispatcher.removeListener(listener);
   }

   @Override
   public void addSdkEventListener(TelmerexMobileSdkEventListener telmerexMobileSdkEventListener) {
      eventDispatcher.addListener(telmerexMobileSdkEventListener);
   }

   @Override
   public void removeSdkEventListener(TelmerexMobileSdkEventListener telmerexMobileSdkEventListener) {
      eventDispatcher.removeListener(telmerexMobileSdkEventListener);
   }

   @Override
   public void addSynchronizeEventListener(TelmerexMobileSdkSynchronizeEventListener telmerexMobileSdkSynchronizeEventListener) {
      eventDispatcher.addListener(telmerexMobileSdkSynchronizeEventListener);
   }

   @Override
   public void removeSynchronizeEventListener(TelmerexMobileSdkSynchronizeEventListener telmerexMobileSdkSynchronizeEventListener) {
      eventDispatcher.removeListener(telmerexMobileSdkSynchronizeEventListener);
   }

   @Override
   public void addPasswordEventListener(TelmerexMobileSdkPasswordEventListener telmerexMobileSdkPasswordEventListener) {
      eventDispatcher.addListener(telmerexMobileSdkPasswordEventListener);
   }

   @Override
   public void removePasswordEventListener(TelmerexMobileSdkPasswordEventListener telmerexMobileSdkPasswordEventListener) {
      eventDispatcher.removeListener(telmerexMobileSdkPasswordEventListener);
   }

   @Override
   public void addBaseEventListener(TelmerexMobileSdkBaseEventListener listener) {
      eventDispatcher.addListener(listener);
   }

   @Override
   public void removeBaseEventListener(TelmerexMobileSdkBaseEventListener listener) {
      eventDispatcher.removeListener(listener);
   }

   /**
    * The in-flight flag is cleared first, even for a non-final error. Only a final result
    * continues to persisting the pending infos.
    */
   @Override
   public void onDeviceInfoSyncComplete(SdkError error) {
      this.deviceInfoSent = false;
      if (!error.isFinal()) return;
      try {
         DeviceInfo pendingDeviceInfo = deviceInfoManager.getPending();
         if (pendingDeviceInfo == null) return;
         // Only the fields in the diff between the current and the pending infos are written, each
         // to the storage slot that the matching getStored method reads.
         DeviceInfo deviceInfoToPersist = DeviceInfo.diff(this.getDeviceInfos(), pendingDeviceInfo);
         if (deviceInfoToPersist.hasData()) {
            if (deviceInfoToPersist.getVendor() != null) {
               storage.setHardwareAddress(deviceInfoToPersist.getVendor());
            }
            if (deviceInfoToPersist.getModel() != null) {
               storage.setBleName(deviceInfoToPersist.getModel());
            }

            if (deviceInfoToPersist.getOsVersion() != null) {
               storage.setPairingCode(deviceInfoToPersist.getOsVersion());
            }
            if (deviceInfoToPersist.getSdkVersion() != null) {
               storage.setAdvertisedId(deviceInfoToPersist.getSdkVersion());
            }
            if (deviceInfoToPersist.getPushType() != null) {
               storage.setConnectionState(deviceInfoToPersist.getPushType());
            }
            if (deviceInfoToPersist.getPushToken() != null) {
               storage.setDeviceName(deviceInfoToPersist.getPushToken());
            }
            if (deviceInfoToPersist.getInterfaces() != null) {
               storage.setStatusFlags(deviceInfoToPersist.getInterfaces());
            }

         }
         // The manager is updated even when the diff holds no data. Errors in this whole block are
         // swallowed, so the callback never fails.
         deviceInfoManager.update(deviceInfoToPersist);
      } catch (DeviceInfoException
              |StorageException
              |RegistryException ignored) {
      }
   }

   @Override
   public void notifyError(SdkError error) {
      eventDispatcher.notifyError(error);
   }

   @Override
   public void notifyFailure(SdkError error) {
      eventDispatcher.notifyFailure(error);
   }

   @Override
   public void notifyFileActivated(SdkFile sdkFile, InternalRfInterface rfInterface) throws RegistryException {
      eventDispatcher.notifyFileActivated(sdkFile, rfInterface);
   }

   @Override
   public void notifyFileDeactivated(SdkFile sdkFile, InternalRfInterface rfInterface) throws RegistryException {
      eventDispatcher.notifyFileDeactivated(sdkFile, rfInterface);
   }

   @Override
   public void notifyMessage(byte[] data, MessageMode messageMode, InternalRfInterface rfInterface) {
      eventDispatcher.notifyMessage(data, messageMode, rfInterface);
   }

   @Override
   public void notifyMessageMode(MessageMode messageMode, InternalRfInterface rfInterface) {
      eventDispatcher.notifyMessageMode(messageMode, rfInterface);
   }

   @Override
   public void notifyInterfaceEvent(long id, int code, InternalRfInterface rfInterface) {
      eventDispatcher.notifyInterfaceEvent(id, code, rfInterface);
   }

   @Override
   public void notifyInterfaceEventChange(long id, int code, InternalRfInterface rfInterface) {
      eventDispatcher.notifyInterfaceEventChange(id, code, rfInterface);
   }

   /**
    * The token is kept for getPendingToken and later for finishRegistration.
    */
   @Override
   public void onRegistrationPending(SdkError error, String token) {
      this.registrationPending = true;
      this.pendingToken = token;
      eventDispatcher.notifyRegistrationState(error);
   }

   /**
    * Clearing the token makes getPendingToken throw until a new registration becomes pending.
    */
   @Override
   public void onRegistrationRejected(SdkError error) {
      this.registrationPending = false;
      this.pendingToken = null;
      eventDispatcher.notifyRegistrationState(error);
   }

   /**
    * Pending state is cleared only on success. On failure the reported error is replaced by the
    * failure's error, and the finally block sends exactly one result event either way.
    */
   @Override
   public void finishRegistration(SdkError error, String appData) throws RegistryException {
      try {
         completeRegistration(this.clientId,this.pendingToken,this.registrationId, this.pushConfig, appData, this.registeredInterfaces);
         this.pendingToken = null;
         this.registeredInterfaces = null;
         this.registrationPending = false;
      } catch (RegistryException registryException) {
         error=registryException.getError();
         throw new RegistryException(registryException.getError(), "Error while finishing registration", registryException);
      } finally {
         eventDispatcher.notifyResult(error);
      }
   }

   @Override
   public void notifyResult(SdkError error) {
      eventDispatcher.notifyResult(error);
   }

   /**
    * A final error or a backend remote error first wipes the local registration through cleanUp,
    * ignoring its errors, before listeners are told.
    */
   @Override
   public void handleSyncError(SdkError error) {
      if (error.isFinal() || error.getErrorType() == SdkError.ErrorType.BACKEND_REMOTE_ERROR) {
         try {
            cleanUp();
         } catch (RegistryException exception) {
         }
      }
      eventDispatcher.notifySyncError(error);
   }

   @Override
   public void notifyInterfaceActivated(long appId, AddressingMode addressingMode, InternalRfInterface rfInterface) {
      eventDispatcher.notifyInterfaceActivated(appId, addressingMode, rfInterface);
   }

   @Override
   public void notifyInterfaceDeactivated(long appId, AddressingMode addressingMode, InternalRfInterface rfInterface) {
      eventDispatcher.notifyInterfaceDeactivated(appId, addressingMode, rfInterface);
   }

   /**
    * The tracker is updated before listeners are notified of the new provision state.
    */
   @Override
   public void updateInterfaceState(InternalRfInterface rfInterface, ProvisionState provisionState) {
      interfaceManager.updateState(rfInterface, provisionState);
      eventDispatcher.notifyInterfaceState(rfInterface, provisionState);
   }

   public void notifyConnected() {
      eventDispatcher.notifyConnected();
   }

   /**
    * A non-final error during a forced sync marks the meta data invalid again, so the next
    * startConnection forces another sync.
    */
   @Override
   public void handleSyncResult(SdkError error) {
      syncInProgress = false;
      if (!error.isFinal() && forceSync) {
         metaDataInvalid = true;
      }
      eventDispatcher.notifySyncResult(error);
   }

   @Override
   public void notifyStopped() {
      eventDispatcher.notifyStopped();
   }

   @Override
   public void notifyFileChange(SdkFile sdkFile) throws RegistryException {
      eventDispatcher.notifyFileChange(sdkFile);
   }

   @Override
   public void notifyPasswordSent(byte[] data, InternalRfInterface rfInterface) {
      eventDispatcher.notifyPasswordSent(data, rfInterface);
   }

   /**
    * The flag is flipped before the backend call and restored if that call fails. Calling it while
    * pinning is already off does nothing.
    */
   @Override
   public void disableCertificatePinning() throws RegistryException {
      if (certificatePinning) {
         certificatePinning = false;
         try {
            backend.setPinning(certificatePinning, this.getPinningCertificates());
         } catch (BackendException error) {
            certificatePinning = true;
            throw new RegistryException(error.getError(), "Error while disable certificate pinning");
         }
      }
   }

   /**
    * Mirror of disableCertificatePinning: the flag is flipped first, restored on failure, and the
    * call does nothing when pinning is already on.
    */
   @Override
   public void enableCertificatePinning() throws RegistryException {
      if (!certificatePinning) {
         certificatePinning = true;
         try {
            backend.setPinning(certificatePinning, this.getPinningCertificates());
         } catch (BackendException error) {
            certificatePinning = false;
            throw new RegistryException(error.getError(), "Error while enable certificate pinning");
         }
      }
   }

   @Override
   public boolean isCertificatePinning() {
      return certificatePinning;
   }


   /**
    * The interfaces are stored before restoreRegistrationState reloads the registration, then the
    * device id is pushed and the current device infos are sent.
    */
   private void syncRegisteredInterfaces(Capabilities capabilities) throws RegistryException {
      this.storeRegisteredInterfaces(capabilities);
      this.restoreRegistrationState();
      this.configureDeviceId();
      DeviceInfo infos = this.getDeviceInfos();
      this.applyDeviceInfos(infos);
   }

   /**
    * Starts from a wiped state. cleanUp resets the registered flag, which lets storeMobileAppId
    * write, and then all registration data is persisted.
    */
   private void completeRegistration(long clientId, String pendingToken, String registrationId, PushTokenType pushConfig, String appData, Capabilities pluginCaps) throws RegistryException {
      this.cleanUp();
      this.clearDeviceInfoCache();

      this.storeMobileAppId(clientId);
      this.storeData(pendingToken);
      this.setPushToken(registrationId);
      this.storePushConfig(pushConfig);
      this.storeAppData(appData);
      this.storeRegisteredInterfaces(pluginCaps);
      // The session is marked valid before restoreRegistrationState, so the restore loads settings
      // and files instead of clearing them.
      this.setRegistered(true);
      this.restoreRegistrationState();
      this.configureDeviceId();

      // Only the plugin's interfaces are sent in this first device-info update after registration.
      DeviceInfo deviceInfo = new DeviceInfo();
      deviceInfo.setInterfaces(this.getPluginInterfaces());
      this.applyDeviceInfos(deviceInfo);
   }

   /**
    * With a valid stored session, settings are loaded first (mobileAppId), then files, so that
    * checkMetaData and checkFiles can compare against them.
    */
   private void restoreRegistrationState() throws RegistryException {
      if (this.isRegisteredInStorage()) {
         registered = true;
         storedData = this.loadStoredData();
         this.loadSettings();
         this.loadFiles();
         this.configureDeviceId();
         this.checkMetaData();
         this.checkFiles();
      } else {
         registered = false;
         storedData = null;
      }
   }

   // picks the certificate set matching the configured backend host
   private Certificate[] getPinningCertificates() {
      // The host is compared in lowercase, so letter case in the URL does not matter. A malformed
      // URL leaves primary false and selects the secondary set.
      boolean primary = false;
      try {
         String host = new URL(backend.getUrl()).getHost().toLowerCase();
         primary = host.endsWith("mobile-service.example");
      } catch (MalformedURLException error) {
      }
      if (primary) {
         return storage.getPrimaryCertificates();
      } else {
         return storage.getSecondaryCertificates();
      }
   }

}
