/*
 * Declares the plugin operations the controller calls: wiring to a DeviceRegistry and init,
 * queries for inventory, file state, configuration values and supported interfaces, and activation
 * and deactivation of interfaces addressed by handle, AddressingMode and InternalRfInterface. It
 * also covers file activation, sending LC messages and service-tag passwords, and a raw text
 * exchange. Every method except setDeviceRegistry can fail with SdkException.
 */
package com.telmerex.mobile.sdk.core.plugin;

import com.telmerex.mobile.sdk.b.device.AddressingMode;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.core.plugin.model.ConfigKey;
import com.telmerex.mobile.sdk.core.plugin.model.InventoryItem;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.shared.plugin.state.FileStateInfo;
import java.util.ArrayList;

/** The plugin as the controller uses it (implemented by PluginBridge). */
public interface SdkPlugin {
    void setDeviceRegistry(DeviceRegistry registry);

    void init() throws SdkException;

    ArrayList<InventoryItem> getInventory() throws SdkException;

    FileStateInfo getFileState(FileId fileId) throws SdkException;

    /**
     * An interface is addressed by the handle together with the AddressingMode and radio;
     * deactivateInterface takes the same three values.
     */
    void activateInterface(long handle, AddressingMode mode, InternalRfInterface rfInterface) throws SdkException;

    void deactivateInterface(long handle, AddressingMode mode, InternalRfInterface rfInterface) throws SdkException;

    void activateFile(SdkFile file) throws SdkException;

    void setConfigParam(ConfigKey key, String value) throws SdkException;

    String getConfigParam(ConfigKey key) throws SdkException;

    void afterRegistration() throws SdkException;

    void sendMessage(byte[] message, MessageMode mode, InternalRfInterface rfInterface) throws SdkException;

    void sendServiceTagPassword(byte[] password, InternalRfInterface rfInterface, long handle) throws SdkException;

    Capabilities getSupportedInterfaces() throws SdkException;

    String exchangePluginData(String data) throws SdkException;
}
