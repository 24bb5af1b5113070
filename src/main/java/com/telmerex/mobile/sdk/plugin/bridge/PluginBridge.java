/*
 * Translates SdkPlugin calls into JSON requests for the Plugin that init creates, then turns each
 * answer into a return value or an SdkException. init must run before any call that reaches the
 * plugin, and setDeviceRegistry must run before init for the registry to reach the plugin's
 * callbacks. Most methods follow one path: build the request, send it, reject a null answer, read
 * "sdkStatus" into an SdkError, and on success read one payload field. JSON faults become
 * GENERAL_ERROR errors, while exceptions raised on the plugin side are rethrown with the SdkError
 * they already carry.
 */
package com.telmerex.mobile.sdk.plugin.bridge;

import android.content.Context;

import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.b.device.AddressingMode;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.core.plugin.SdkException;
import com.telmerex.mobile.sdk.core.plugin.SdkPlugin;
import com.telmerex.mobile.sdk.core.plugin.bridge.callback.PluginCallbacks;
import com.telmerex.mobile.sdk.core.plugin.model.ConfigKey;
import com.telmerex.mobile.sdk.core.plugin.model.InventoryItem;
import com.telmerex.mobile.sdk.shared.plugin.api.Plugin;
import com.telmerex.mobile.sdk.shared.plugin.state.FileStateInfo;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.plugin.TelmerexPlugin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts the SdkPlugin calls onto one TelmerexPlugin by sending JSON requests. Every request carries
 * "operation", "caller" = "SDK" and "apiVersion" = 2, and every answer must hold an "sdkStatus"
 * object that decides between returning a result and throwing.
 */
public class PluginBridge implements SdkPlugin {
    /**
     * Stays null until init runs, and every request method dereferences it, so calling one of them
     * before init fails with a NullPointerException instead of an SdkException.
     */
    private Plugin plugin;
    /**
     * Read only inside init, where its current value is handed to PluginCallbacks; assigning a new
     * registry after init does not change the callbacks already built.
     */
    private DeviceRegistry listener;
    /**
     * Kept only so that init can construct the TelmerexPlugin.
     */
    private Context context;

    public PluginBridge(Context pContext) {
        context = pContext;
    }

    @Override
    public void setDeviceRegistry(DeviceRegistry pCallback) {
        listener = pCallback;
    }

    @Override
    public void init() throws SdkException {
        // The callbacks capture whatever registry is set at this moment, which may be null if
        // setDeviceRegistry was never called.
        PluginCallbacks mCallback = new PluginCallbacks(listener);
        // Construction sits outside the try, so an exception from the constructor escapes
        // unwrapped rather than as an SdkException. Each call to init replaces the previous plugin
        // with a fresh instance.
        plugin = new TelmerexPlugin(context, mCallback);
        try {
            plugin.initialize();
        } catch (Exception e){
            // Any failure from initialize, checked or runtime, is reported as GENERAL_ERROR with
            // the original exception attached as the cause.
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while init plugin", e);
            throw new SdkException(sdkError);
        }
    }

    @Override
    public ArrayList<InventoryItem> getInventory() throws SdkException {

        JSONObject jInventory = new JSONObject();
        try {
            jInventory.put("operation", "SDK_INVENTORY");
            jInventory.put("caller", "SDK");
            jInventory.put("apiVersion", 2);
            // sendRequest either returns an answer, which may be null, or throws PluginException;
            // both outcomes are handled below.
            JSONObject jInventoryAnswer = plugin.sendRequest(jInventory);

            if(jInventoryAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                // getJSONObject throws JSONException when "sdkStatus" is missing or is not an
                // object, so a malformed answer ends in the GENERAL_ERROR branch of the JSON catch
                // below.
                JSONObject jErrorString = jInventoryAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);

                // The plugin's own status decides the outcome; the payload fields are read only
                // after a success.
                if(sdkError.isSuccess()) {
                    JSONArray jInventoryItemArray = jInventoryAnswer.getJSONArray("files");
                    // The list is presized to the array length. An empty "files" array yields an
                    // empty list, while a missing "files" key throws JSONException.
                    ArrayList<InventoryItem> mInventory = new ArrayList<>(jInventoryItemArray.length());
                    for (int i = 0; i < jInventoryItemArray.length(); i++){
                        JSONObject jInventoryItem = jInventoryItemArray.getJSONObject(i);
                        // Items keep the order of the answer array: three entries give a list of
                        // three, with entry 0 first.
                        InventoryItem inventoryItem = InventoryItem.fromJson(jInventoryItem);
                        mInventory.add(inventoryItem);
                    }
                    return mInventory;
                } else {
                    // An SdkException thrown inside the try matches neither catch below, so the
                    // plugin's own error reaches the caller unchanged.
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            // Covers both failures to build the request and answers missing the expected fields or
            // types.
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch (com.telmerex.mobile.sdk.common.plugin.exception.PluginException e) {
            // The plugin-side exception already carries an SdkError, so it is rewrapped without
            // being translated.
            throw new SdkException(e.getError());
        }
    }

    @Override
    public FileStateInfo getFileState(FileId pSdkFileId) throws SdkException {
        JSONObject jGetFileState = new JSONObject();
        try {
            jGetFileState.put("operation", "SDK_GET_FILE_STATE");
            jGetFileState.put("caller", "SDK");
            jGetFileState.put("apiVersion", 2);
            // FileId.toJson may throw FileIdException, which the catch below treats like a JSON
            // fault and reports as GENERAL_ERROR.
            jGetFileState.put("fileName", FileId.toJson(pSdkFileId));
            JSONObject jGetFileStateAnswer = plugin.sendRequest(jGetFileState);

            if(jGetFileStateAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jGetFileStateAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if(sdkError.isSuccess()) {
                    // The state is read from "fileStateInfo", which must be present whenever the
                    // status reports success.
                    JSONObject jFileStateInfo = jGetFileStateAnswer.getJSONObject("fileStateInfo");
                    FileStateInfo mFileStateInfo = FileStateInfo.fromJson(jFileStateInfo);

                    return mFileStateInfo;
                } else throw new SdkException(sdkError);
            }
        } catch (FileIdException | JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch (com.telmerex.mobile.sdk.common.plugin.exception.PluginException e) {
            throw new SdkException(e.getError());
        }
    }

    @Override
    public void activateInterface(long pHandle, AddressingMode pAddressingMode, InternalRfInterface pRfInterface) throws SdkException {
        JSONObject jActivateInterface = new JSONObject();
        try {
            jActivateInterface.put("operation", "SDK_ACTIVATE_INTERFACE");
            jActivateInterface.put("caller", "SDK");
            jActivateInterface.put("apiVersion", 2);
            // The handle is sent under "identifier"; sendServiceTagPassword sends its handle under
            // "handle" instead.
            jActivateInterface.put("identifier", pHandle);

            // BLE and HCE map to lowercase names. UNKNOWN is rejected here, before anything is
            // sent, so the plugin never sees the request. A null argument makes the switch itself
            // throw NullPointerException.
            switch (pRfInterface){
                case BLE:
                    jActivateInterface.put("rfInterface", "ble");
                    break;
                case HCE:
                    jActivateInterface.put("rfInterface", "hce");
                    break;
                case UNKNOWN:
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface to activate.");
                    throw new SdkException(sdkError);
            }

            // Addressing modes travel as numbers: ProjectIdMode becomes 0 and MobileAppIdMode
            // becomes 1, while Unknown is rejected before sending.
            switch (pAddressingMode){
                case ProjectIdMode:
                    jActivateInterface.put("addressingMode", 0);
                    break;
                case MobileAppIdMode:
                    jActivateInterface.put("addressingMode", 1);
                    break;
                case Unknown:
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new SdkException(sdkError);
            }

            // This point is reached only after both the interface and the addressing mode have
            // been accepted.
            JSONObject jActivateInterfaceAnswer = plugin.sendRequest(jActivateInterface);
            if(jActivateInterfaceAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jActivateInterfaceAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                // There is no payload to read, so a successful status just lets the method return.
                if(!sdkError.isSuccess()) {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }

    @Override
    public void deactivateInterface(long pHandle, AddressingMode pAddressingMode, InternalRfInterface pRfInterface) throws SdkException {
        // Mirrors activateInterface field for field, differing only in the operation name and the
        // error text; the variable names are reused from that method.
        JSONObject jActivateInterface = new JSONObject();
        try {
            jActivateInterface.put("operation", "SDK_DEACTIVATE_INTERFACE");
            jActivateInterface.put("caller", "SDK");
            jActivateInterface.put("apiVersion", 2);
            jActivateInterface.put("identifier", pHandle);

            switch (pRfInterface){
                case BLE:
                    jActivateInterface.put("rfInterface", "ble");
                    break;
                case HCE:
                    jActivateInterface.put("rfInterface", "hce");
                    break;
                case UNKNOWN:
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface to deactivate.");
                    throw new SdkException(sdkError);
            }

            switch (pAddressingMode){
                case ProjectIdMode:
                    jActivateInterface.put("addressingMode", 0);
                    break;
                case MobileAppIdMode:
                    jActivateInterface.put("addressingMode", 1);
                    break;
                case Unknown:
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new SdkException(sdkError);
            }

            JSONObject jActivateInterfaceAnswer = plugin.sendRequest(jActivateInterface);
            if(jActivateInterfaceAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jActivateInterfaceAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if(!sdkError.isSuccess()) {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }

    @Override
    public void activateFile(SdkFile pFile) throws SdkException {
        try {
            // A new FileId is built from the identifier's type and id. A FileIdException here gets
            // the filename message, whereas one thrown inside setFileState is reported with the
            // plain "Error" text.
            FileId mGeneratedFileName = new FileId(pFile.getIdentifier().getType(), pFile.getIdentifier().getId());
            // The three flags are forwarded in the order active, default, project default, which
            // matches the parameter order of setFileState.
            setFileState(mGeneratedFileName, pFile.isActive(), pFile.isDefault(), pFile.isProjectDefault());
        } catch (FileIdException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while generate filename", e);
            throw new SdkException(sdkError);
        }
    }

    @Override
    public void setConfigParam(ConfigKey pKey, String pValue) throws SdkException {
        JSONObject jSetConfigParam = new JSONObject();
        try {
            jSetConfigParam.put("operation", "SDK_SET_CONFIG_PARAM");
            jSetConfigParam.put("caller", "SDK");
            jSetConfigParam.put("apiVersion", 2);
            // the config key itself is used as the request field name
            jSetConfigParam.put(pKey.getKey(), pValue);
            // When pValue is null, JSONObject.put removes the key instead of storing it, so the
            // request is sent without that field.
            JSONObject jSetConfigParamAnswer = plugin.sendRequest(jSetConfigParam);


            if(jSetConfigParamAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jSetConfigParamAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if (!sdkError.isSuccess()){
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }

    @Override
    public String getConfigParam(ConfigKey pKey) throws SdkException {
        JSONObject jGetConfigParam = new JSONObject();
        try {
            jGetConfigParam.put("operation", "SDK_GET_CONFIG_PARAM");
            jGetConfigParam.put("caller", "SDK");
            jGetConfigParam.put("apiVersion", 2);
            // Unlike setConfigParam, the key name is sent as the value of a fixed "key" field.
            jGetConfigParam.put("key", pKey.getKey());
            JSONObject jGetConfigParamAnswer = plugin.sendRequest(jGetConfigParam);
            if(jGetConfigParamAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jGetConfigParamAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);

                if(sdkError.isSuccess()) {
                    // getString coerces non-string values, so a numeric value such as 5 comes back
                    // as "5"; a missing "value" key throws JSONException.
                    return jGetConfigParamAnswer.getString("value");
                } else {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }

    @Override
    public void afterRegistration() throws SdkException {
        JSONObject jAfterRegistration = new JSONObject();
        try {
            // The request carries no data beyond the common fields; only the returned status
            // matters.
            jAfterRegistration.put("operation", "SDK_AFTER_REGISTRATION");
            jAfterRegistration.put("caller", "SDK");
            jAfterRegistration.put("apiVersion", 2);
            JSONObject jAfterRegistrationAnswer = plugin.sendRequest(jAfterRegistration);
            if(jAfterRegistrationAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jAfterRegistrationAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if (!sdkError.isSuccess()) {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }

    @Override
    public void sendMessage(byte[] pMessage, MessageMode pMessageMode, InternalRfInterface pRfInterface) throws SdkException {
        JSONObject jSendMessage = new JSONObject();
        try {
            jSendMessage.put("operation", "SDK_LC_MESSAGE");
            jSendMessage.put("caller", "SDK");
            jSendMessage.put("apiVersion", 2);

            // Only two modes are accepted, PLAIN as 0 and ENCRYPTED_MACED_FILE_KEYS as 1; the
            // default branch rejects every other value before anything is sent.
            switch (pMessageMode){
                case PLAIN: {
                    jSendMessage.put("mode", 0);
                    break;
                }
                case ENCRYPTED_MACED_FILE_KEYS:{
                    jSendMessage.put("mode", 1);
                    break;
                }
                default: {
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported message mode");
                    throw new SdkException(sdkError);
                }
            }

            switch (pRfInterface){
                case BLE:
                    jSendMessage.put("rfInterface", "ble");
                    break;
                case HCE:
                    jSendMessage.put("rfInterface", "hce");
                    break;
                case UNKNOWN:
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface for message.");
                    throw new SdkException(sdkError);
            }
            // The bytes are encoded into a string under "data". Encoding happens only after both
            // switches have accepted their arguments, so a rejected mode or interface never
            // reaches this step.
            jSendMessage.put("data", ErrorFactory.encodeBytes(pMessage));
            JSONObject jSendMessageAnswer = plugin.sendRequest(jSendMessage);
            if(jSendMessageAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jSendMessageAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if (!sdkError.isSuccess()) {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch (CoreException | com.telmerex.mobile.sdk.common.plugin.exception.PluginException e) {
            throw new SdkException(e.getError());
        }
    }

    @Override
    public void sendServiceTagPassword(byte[] pPassword, InternalRfInterface pRfInterface, long pHandle) throws SdkException {
        JSONObject jSendServiceTagPassword = new JSONObject();
        try {
            jSendServiceTagPassword.put("operation", "SDK_LC_SERVICE_TAG_PW");
            jSendServiceTagPassword.put("caller", "SDK");
            jSendServiceTagPassword.put("apiVersion", 2);
            // The handle goes under "handle" here, not under "identifier" as in the interface
            // calls.
            jSendServiceTagPassword.put("handle", pHandle);

            switch (pRfInterface){
                case BLE:
                    jSendServiceTagPassword.put("rfInterface", "ble");
                    break;
                case HCE:
                    jSendServiceTagPassword.put("rfInterface", "hce");
                    break;
                case UNKNOWN:
                    SdkError sdkError = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface for password.");
                    throw new SdkException(sdkError);
            }

            // The password bytes are encoded the same way as message data and sent after the
            // interface has been checked.
            jSendServiceTagPassword.put("data", ErrorFactory.encodeBytes(pPassword));
            JSONObject jSendServiceTagPasswordAnswer = plugin.sendRequest(jSendServiceTagPassword);
            if(jSendServiceTagPasswordAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jSendServiceTagPasswordAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if (!sdkError.isSuccess())
                {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch (CoreException | com.telmerex.mobile.sdk.common.plugin.exception.PluginException e) {
            throw new SdkException(e.getError());
        }

    }

    @Override
    public Capabilities getSupportedInterfaces() throws SdkException {

        JSONObject jSupportedInterfaces = new JSONObject();
        try{
            // The request carries only the common fields; the answer lists which interfaces are
            // available.
            jSupportedInterfaces.put("operation", "SDK_INTERFACE_SUPPORTED");
            jSupportedInterfaces.put("caller", "SDK");
            jSupportedInterfaces.put("apiVersion", 2);
            JSONObject jSupportedInterfacesAnswer = plugin.sendRequest(jSupportedInterfaces);
            if(jSupportedInterfacesAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else {
                JSONObject jErrorString = jSupportedInterfacesAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);

                if(sdkError.isSuccess()) {
                    // Capabilities are parsed from "rfInterfaces", which must be an object
                    // whenever the status reports success.
                    JSONObject jRfInterfaces = jSupportedInterfacesAnswer.getJSONObject("rfInterfaces");
                    Capabilities mInterface = Capabilities.fromJson(jRfInterfaces);
                    return mInterface;
                } else {
                    throw new SdkException(sdkError);
                }
            }
        } catch (JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }

    @Override
    public String exchangePluginData(String pData) throws SdkException {
        try {
            // Bypasses the JSON request path: no envelope is built and no "sdkStatus" is checked,
            // so the plugin's string is returned exactly as received, including null.
            return plugin.exchangeData(pData);
        } catch (Exception e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while exchange data with plugin", e);
            throw new SdkException(sdkError);
        }
    }

    /**
     * Called only from activateFile. It sends the three flags as JSON booleans next to the
     * serialised FileId and returns normally only when the plugin reports success.
     */
    private void setFileState(FileId pSdkFileId, boolean pIsActive, boolean pIsDefault, boolean pIsProjectDefault) throws SdkException {
        JSONObject jSetFileState = new JSONObject();
        try {
            jSetFileState.put("operation", "SDK_SET_FILE_STATE");
            jSetFileState.put("caller", "SDK");
            jSetFileState.put("apiVersion", 2);
            jSetFileState.put("fileName", FileId.toJson(pSdkFileId));
            jSetFileState.put("fileIsActive", pIsActive);
            jSetFileState.put("fileIsDefault", pIsDefault);
            jSetFileState.put("fileIsProjectDefault", pIsProjectDefault);
            JSONObject jSetFileStateAnswer = plugin.sendRequest(jSetFileState);
            if(jSetFileStateAnswer == null){
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new SdkException(sdkError);
            } else  {
                JSONObject jErrorString = jSetFileStateAnswer.getJSONObject("sdkStatus");
                SdkError sdkError = SdkError.fromJson(jErrorString);
                if (!sdkError.isSuccess()) {
                    throw new SdkException(sdkError);
                }
            }
        } catch (FileIdException | JSONException e) {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkException(sdkError);
        } catch(com.telmerex.mobile.sdk.common.plugin.exception.PluginException e){
            throw new SdkException(e.getError());
        }
    }
}
