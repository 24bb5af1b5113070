/*
 * Keeps SDK state in an encrypted table database with one table per group of settings, and copies
 * data over once from an older wallet database. Six ValueCipher instances each guard their own
 * records. Their key material is random bytes created once, kept in table JDRJK, and combined with
 * fixed masks every time the store is opened. open() builds the database, keys the ciphers, checks
 * or creates every table through ensureDatabase and verifyStorage, rewrites the default
 * certificates, then opens helix.db and sets opened from that database's flags. refreshSession
 * then copies BLE settings, session values and applications across and records whether the copy
 * worked. Most accessors read a record, decrypt it with the cipher that wrote it, and then
 * deserialize it, so both sides of a record must name the same cipher.
 */
package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.idconnect.params.WalletApplication;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.internal.RegistryException;
import com.telmerex.mobile.sdk.core.crypto.CipherException;
import com.telmerex.mobile.sdk.core.crypto.ValueCipher;
import com.telmerex.mobile.sdk.b.device.DeviceInfo;
import com.telmerex.mobile.sdk.b.device.file.FileException;
import com.telmerex.mobile.sdk.internal.device.file.PowerLevel;
import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.core.plugin.SdkException;
import com.telmerex.mobile.sdk.wallet.db.DatabaseException;
import com.telmerex.mobile.sdk.wallet.db.TableDatabase;
import com.telmerex.mobile.sdk.wallet.store.WalletStore;
import com.telmerex.mobile.sdk.core.storage.store.WalletStoreException;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every accessor uses secureStore, which only open() assigns, so an instance must be opened before
 * any getter, setter or reset is called.
 */
public class StorageManager {
    
    /**
     * Guards the TOLYM marker and the CDVHX counter. It is keyed from the JDRJK records VZZGG and
     * FNCXI.
     */
    private ValueCipher primaryCipher;
    /**
     * Guards the NJRLJ marker, the WSMMZ counter and every record in table LHTEG. It is keyed from
     * GBDEJ and LDDAB.
     */
    private ValueCipher secondaryCipher;
    /**
     * Guards the VVZMW marker, the TSRIU counter and each pending entry in table TPBYN. It is
     * keyed from GNMUQ and HLZGL.
     */
    private ValueCipher tertiaryCipher;
    /**
     * Guards the YMKXY marker, the YONUT counter and table HVGAO. It is keyed from YBHEY and
     * SSCVY.
     */
    private ValueCipher quaternaryCipher;
    /**
     * Guards the QTJQP marker, the ZNWRW counter and table RUNWC. It is keyed from OMXXQ and
     * EATIO.
     */
    private ValueCipher quinaryCipher;
    
    /**
     * Guards the TYVEI marker and the certificate strings in table JPXBG. It is keyed from XLMUM
     * and FILCM.
     */
    private ValueCipher senaryCipher;
    /**
     * Nothing in the class assigns this after its initializer, so every cipher branch below runs.
     */
    private boolean encrypted = true;
    /**
     * Set to true only when helix.db needs no setup and its conversion flag reads 0.
     * refreshSession does nothing while this is false.
     */
    private boolean opened;
    private TableDatabase secureStore;
    private DeviceRegistry bleController;
    /**
     * Source database for the one-time copy. It is created in open(), and refreshSession drops its
     * tables once the copy succeeds.
     */
    private WalletStore helixDatabase;
    
    private Context context;

    /**
     * Only builds the ciphers and does not initialise them. Keys and tables exist only after
     * open().
     */
    public StorageManager(Context context, DeviceRegistry bleController) {
        this.context = context;
        this.primaryCipher = new ValueCipher(this.context);
        this.secondaryCipher = new ValueCipher(this.context);
        this.tertiaryCipher = new ValueCipher(this.context);
        this.quaternaryCipher = new ValueCipher(this.context);
        this.quinaryCipher = new ValueCipher(this.context);
        this.senaryCipher = new ValueCipher(this.context);
        this.bleController = bleController;
        this.opened = false;
    }

    /**
     * The order matters. The ciphers must be initialised before ensureDatabase, because
     * verifyStorage encrypts and decrypts through them. verifyCertificates must come after
     * ensureDatabase, because it needs table JPXBG. A cipher failure or an unusable secure store
     * is thrown as StorageException. A failure anywhere in the helix.db part only leaves opened
     * false.
     */
    public void open() throws StorageException {
        this.secureStore =
                new TableDatabase(this.context, "ARFAD", 1);
        try {
            this.primaryCipher.initialize();
            this.secondaryCipher.initialize();
            this.tertiaryCipher.initialize();
            this.quaternaryCipher.initialize();
            this.quinaryCipher.initialize();
            this.senaryCipher.initialize();
        } catch (CipherException e) {
            throw new StorageException(e.getError());
        }
        // May drop and rebuild every secure table once before it gives up with GENERAL_ERROR.
        ensureDatabase();
        verifyCertificates();
        try {
            // Every exception from here down is caught at the end, so a missing or damaged
            // helix.db does not make open() fail.
            this.helixDatabase = new WalletStore(this.context, "helix.db", 1);
            this.helixDatabase.open();
            if (this.helixDatabase.isSetupNeeded()) {
                this.opened = false;
            } else {
                // A flag of 0 enables refreshSession. 2, and any other value, leaves it off. For
                // example, a database that returns 1 is treated the same as 2.
                switch (this.helixDatabase.readStorageConvertedFlag()) {
                    case 0:
                        opened = true;
                        break;
                    case 2:
                        this.opened = false;
                        break;
                    default:
                        this.opened = false;
                        break;
                }
               
            }
        } catch (Exception e) {
            this.opened = false;
        }

    }

    public boolean isOpened() {
        return this.opened;
    }

    /**
     * If verifyStorage fails, all secure tables are dropped. The second verifyStorage then finds
     * JDRJK missing, creates fresh keys and sets every table back to its defaults. Example: a
     * marker that no longer decrypts makes the first check fail, and the rebuild loses all stored
     * values. Only a second failure is thrown.
     */
    public void ensureDatabase() throws StorageException {
        if (!verifyStorage()) {
            resetSecureStore();
            if (!verifyStorage()) {
                SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to init database");
                throw new StorageException(error);
            }
        }
    }

    /**
     * Drops the pending-entry table and the session table. Each drop failure is ignored on its
     * own, so a failure on the first drop does not stop the second. The next verifyStorage
     * recreates both tables and reseeds LHTEG through initializeLegacy.
     */
    public void clearSecureKeys() {
        try {
            this.secureStore.dropTable("TPBYN");
        } catch (DatabaseException e) {}
        try {
            this.secureStore.dropTable("LHTEG");
        } catch (DatabaseException e) {}
    }

    /**
     * Drops all six tables that verifyStorage creates, ignoring each failure on its own. JDRJK
     * goes too, so the next verifyStorage generates new key material rather than reusing the old
     * keys.
     */
    public void resetSecureStore() {
        try {
            this.secureStore.dropTable("JDRJK");
        } catch (DatabaseException e) {}
        try {
            this.secureStore.dropTable("LHTEG");
        } catch (DatabaseException e) {}
        try {
            this.secureStore.dropTable("TPBYN");
        } catch (DatabaseException e) {}
        try {
            this.secureStore.dropTable("HVGAO");
        } catch (DatabaseException e) {}
        try {
            this.secureStore.dropTable("RUNWC");
        } catch (DatabaseException e) {}
        try {
            this.secureStore.dropTable("JPXBG");
        } catch (DatabaseException e) {}
    }

    /**
     * Removes the four source tables of helix.db after a copy succeeds. A table that cannot be
     * dropped is skipped without error.
     */
    private void clearHelixTables() {
        try {
            this.helixDatabase.dropTable("TABLE_CONFIG");
        } catch (WalletStoreException e) {}
        try {
            this.helixDatabase.dropTable("TABLE_BLE");
        } catch (WalletStoreException e) {}
        try {
            this.helixDatabase.dropTable("TABLE_CARDS");
        } catch (WalletStoreException e) {}
        try {
            this.helixDatabase.dropTable("TABLE_ACTIVE");
        } catch (WalletStoreException e) {}
    }
    
    /**
     * Runs the one-time copy out of helix.db. It applies BLE settings, copies the session values,
     * stores starttime as the timestamp and adds each top-level application as a pending entry. A
     * failed addEntry skips only that entry. A failure in any other step marks the whole copy as
     * failed.
     */
    public void refreshSession(long starttime) {
        if (!this.opened) {
            return;
        }
        // Starts as true, so that an exception thrown before the end of the try block counts as a
        // failed copy.
        boolean scan = true;
        try {
            applyBleSettings();
            initializeEntries();
            setTimestamp(starttime);
            List<WalletApplication> applications = this.helixDatabase.loadApplications();
            for (SdkFile entry : filterApplications(applications)) {
                try {
                    addEntry(entry);
                } catch (StorageException e) {}
            }
            // Reached only after every step above has succeeded.
            scan = false;
        } catch (Exception e) {
            scan = true;
        }
        try {
            // On success, the source is marked converted and its tables are dropped. On failure,
            // the session is marked invalid and the source is marked not converted. Exceptions in
            // this bookkeeping are ignored, and the opened field itself is never changed here.
            if (!scan) {
                this.helixDatabase.setStorageConverted(true);
                clearHelixTables();
            } else {
                setSessionValid(false);
                this.helixDatabase.setStorageConverted(false);
            }
        } catch (Exception e) {}
    }

    /**
     * Makes the four JPXBG certificate records match the defaults in StorageDefaults, and rewrites
     * only the ones that differ. Write failures are swallowed, so open() continues even if the
     * certificates could not be stored.
     */
    private void verifyCertificates() {
        String certificate1Primary = "";
        String certificate2Primary = "";
        String certificate1Secondary = "";
        String certificate2Secondary = "";
        try {
            certificate1Primary = getStoredString("UZWEW");
            certificate2Primary = getStoredString("FCMCZ");
            certificate1Secondary = getStoredString("FIYJZ");
            certificate2Secondary = getStoredString("KMQUI");
        } catch (StorageException e) {
            certificate1Primary = "";
            certificate2Primary = "";
            certificate1Secondary = "";
            certificate2Secondary = "";
        }
        try {
            if (!StorageDefaults.primaryCertificate1.equals(certificate1Primary)) {
                setStoredString("UZWEW", StorageDefaults.primaryCertificate1);
            }
            if (!StorageDefaults.primaryCertificate2.equals(certificate2Primary)) {
                setStoredString("FCMCZ", StorageDefaults.primaryCertificate2);
            }
            if (!StorageDefaults.secondaryCertificate1.equals(certificate1Secondary)) {
                setStoredString("FIYJZ", StorageDefaults.secondaryCertificate1);
            }
            if (!StorageDefaults.secondaryCertificate2.equals(certificate2Secondary)) {
                setStoredString("KMQUI", StorageDefaults.secondaryCertificate2);
            }
        } catch (StorageException e) {}
    }

    /**
     * Raw 16 random bytes stored without encryption. restoreKeys passes them as the key argument
     * when it keys primaryCipher.
     */
    private byte[] getSeedKey() throws StorageException {
        return readSecureBytes("JDRJK", "VZZGG");
    }

    /**
     * A null value is refused with GENERAL_ERROR before anything is written. The other
     * key-material setters below follow the same rule.
     */
    private void setSeedKey(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "VZZGG", bytes);
    }

    /**
     * Encrypted with primaryCipher, so generateKeys calls it only after restoreKeys has keyed that
     * cipher.
     */
    private void setPrimaryCounter(int number) throws StorageException {
        byte[] bytes = serializeInt(number);
        if (this.encrypted) {
            try {
                bytes = this.primaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "CDVHX", bytes);
    }

    /**
     * XORed with StorageDefaults.primaryKeyMask in restoreKeys to form the second setKey argument
     * for primaryCipher.
     */
    private byte[] getSeedNonce() throws StorageException {
        return readSecureBytes("JDRJK", "FNCXI");
    }

    private void setSeedNonce(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "FNCXI", bytes);
    }
    
    /**
     * verifyStorage expects this to decrypt to a fixed marker. Any other result shows that
     * primaryCipher is keyed differently from when the marker was written.
     */
    private String getSerialNumber() throws StorageException {
        byte[] bytes = readSecureBytes("JDRJK", "TOLYM");
        if (this.encrypted) {
            try {
                bytes = this.primaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setSerialNumber(String serialNumber) throws StorageException {
        byte[] bytes = serializeString(serialNumber);
        if (this.encrypted) {
            try {
                bytes = this.primaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "TOLYM", bytes);
    }
    
    /**
     * Stored as plain int bytes with no cipher, unlike the encrypted counters, so it can be
     * written before restoreKeys in generateKeys.
     */
    private void setSecondaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        writeSecureBytes("JDRJK", "FSKSV", bag);
    }

    /**
     * Key bytes for secondaryCipher, stored without encryption.
     */
    private byte[] getDeviceKey() throws StorageException {
        return readSecureBytes("JDRJK", "GBDEJ");
    }

    private void setDeviceKey(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "GBDEJ", bytes);
    }

    private void setTertiaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "WSMMZ", bag);
    }

    /**
     * XORed with StorageDefaults.secondaryKeyMask in restoreKeys for secondaryCipher.
     */
    private byte[] getFingerprint() throws StorageException {
        return readSecureBytes("JDRJK", "LDDAB");
    }

    private void setFingerprint(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "LDDAB", bytes);
    }
    
    /**
     * Marker read back through secondaryCipher in verifyStorage.
     */
    private String getFirmwareVersion() throws StorageException {
        byte[] bytes = readSecureBytes("JDRJK", "NJRLJ");
        if (this.encrypted) {
            try {
                bytes = this.secondaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setFirmwareVersion(String version) throws StorageException {
        byte[] bytes = serializeString(version);
        if (this.encrypted) {
            try {
                bytes = this.secondaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "NJRLJ", bytes);
    }

    private void setQuaternaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        writeSecureBytes("JDRJK", "FFHBZ", bag);
    }

    /**
     * Key bytes for tertiaryCipher, stored without encryption.
     */
    private byte[] getCalibrationData() throws StorageException {
        return readSecureBytes("JDRJK", "GNMUQ");
    }

    private void setCalibrationData(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "GNMUQ", bytes);
    }

    private void setQuinaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        if (this.encrypted) {
            try {
                bag = this.tertiaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "TSRIU", bag);
    }

    /**
     * XORed with StorageDefaults.tertiaryKeyMask in restoreKeys for tertiaryCipher.
     */
    private byte[] getHashValue() throws StorageException {
        return readSecureBytes("JDRJK", "HLZGL");
    }

    private void setHashValue(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "HLZGL", bytes);
    }
    
    /**
     * Marker read back through tertiaryCipher in verifyStorage.
     */
    private String getModelName() throws StorageException {
        byte[] bytes = readSecureBytes("JDRJK", "VVZMW");
        if (this.encrypted) {
            try {
                bytes = this.tertiaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setModelName(String value) throws StorageException {
        byte[] bytes = serializeString(value);
        if (this.encrypted) {
            try {
                bytes = this.tertiaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "VVZMW", bytes);
    }

    private void setSenaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        writeSecureBytes("JDRJK", "OYRDM", bag);
    }

    /**
     * Key bytes for quaternaryCipher, stored without encryption.
     */
    private byte[] getCertificateSeed() throws StorageException {
        return readSecureBytes("JDRJK", "YBHEY");
    }

    private void setCertificateSeed(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "YBHEY", bytes);
    }

    private void setSeptenaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        if (this.encrypted) {
            try {
                bag = this.quaternaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "YONUT", bag);
    }

    /**
     * XORed with StorageDefaults.quaternaryKeyMask in restoreKeys for quaternaryCipher.
     */
    private byte[] getSessionKey() throws StorageException {
        return readSecureBytes("JDRJK", "SSCVY");
    }

    private void setSessionKey(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "SSCVY", bytes);
    }
    
    /**
     * Marker read back through quaternaryCipher in verifyStorage.
     */
    private String getRegion() throws StorageException {
        byte[] bytes = readSecureBytes("JDRJK", "YMKXY");
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setRegion(String value) throws StorageException {
        byte[] bytes = serializeString(value);
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "YMKXY", bytes);
    }

    private void setOctonaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        writeSecureBytes("JDRJK", "DBIYD", bag);
    }

    /**
     * Key bytes for quinaryCipher, stored without encryption.
     */
    private byte[] getNonceB() throws StorageException {
        return readSecureBytes("JDRJK", "OMXXQ");
    }

    private void setNonceB(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "OMXXQ", bytes);
    }

    private void setNonaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "ZNWRW", bag);
    }

    /**
     * XORed with StorageDefaults.quinaryKeyMask in restoreKeys for quinaryCipher.
     */
    private byte[] getTokenKey() throws StorageException {
        return readSecureBytes("JDRJK", "EATIO");
    }

    private void setTokenKey(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "EATIO", bytes);
    }
    
    /**
     * Marker read back through quinaryCipher in verifyStorage.
     */
    private String getUserId() throws StorageException {
        byte[] bytes = readSecureBytes("JDRJK", "QTJQP");
        if (this.encrypted) {
            try {
                bytes = this.quinaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setUserId(String value) throws StorageException {
        byte[] bytes = serializeString(value);
        if (this.encrypted) {
            try {
                bytes = this.quinaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "QTJQP", bytes);
    }

    private void setDenaryCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        writeSecureBytes("JDRJK", "YZIRQ", bag);
    }

    /**
     * initializeLegacy seeds this as false and the copy sets it from helix.db. A decrypted first
     * byte of 1 gives true, and any other byte gives false.
     */
    public boolean isSessionValid() throws StorageException {
        byte[] bag = readSecureBytes("LHTEG", "FBOAO");
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeBoolean(bag);
    }

    /**
     * refreshSession also writes false here when the copy fails.
     */
    public void setSessionValid(boolean state) throws StorageException {
        byte[] bag = serializeBoolean(state);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("LHTEG", "FBOAO", bag);
    }

    /**
     * Holds the text "NOT SET" until a successful copy stores the wallet instance id from
     * helix.db.
     */
    public String getActiveToken() throws StorageException {
        byte[] bag = readSecureBytes("LHTEG", "UWXTR");
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bag);
    }

    public void setActiveToken(String token) throws StorageException {
        byte[] bag = serializeString(token);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("LHTEG", "UWXTR", bag);
    }

    /**
     * Holds -1 from initializeLegacy until refreshSession stores its starttime argument. Any
     * reader must treat -1 as never set.
     */
    public long getTimestamp() throws StorageException {
        byte[] bag = readSecureBytes("LHTEG", "TXXGD");
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeLong(bag);
    }

    public void setTimestamp(long timestamp) throws StorageException {
        byte[] bag = serializeLong(timestamp);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("LHTEG", "TXXGD", bag);
    }

    /**
     * Seeded with a fixed Base64 text. The copy replaces it with the Base64 encoding of the
     * helix.db device id.
     */
    public String getLabel() throws StorageException {
        byte[] bag = readSecureBytes("LHTEG", "RZCGT");
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bag);
    }

    public void setLabel(String label) throws StorageException {
        byte[] bag = serializeString(label);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("LHTEG", "RZCGT", bag);
    }

    /**
     * One Capabilities value is kept as two single-byte boolean records. Each is decrypted with
     * secondaryCipher, and a failure on either record throws.
     */
    public Capabilities getSensorState() throws StorageException {
        byte[] bag = readSecureBytes("LHTEG", "HLSJL");
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        boolean primaryEnabled = deserializeBoolean(bag);
        bag = readSecureBytes("LHTEG", "IKOZH");
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        boolean secondaryEnabled = deserializeBoolean(bag);
        return new Capabilities(primaryEnabled, secondaryEnabled);
    }

    /**
     * The two records are written one after the other and not as one unit. If the second write
     * fails, the first keeps its new value.
     */
    public void setSensorState(Capabilities states) throws StorageException {
        boolean primaryEnabled = states.isPrimaryEnabled();
        boolean secondaryEnabled = states.isSecondaryEnabled();
        byte[] bag = serializeBoolean(primaryEnabled);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("LHTEG", "HLSJL", bag);
        bag = serializeBoolean(secondaryEnabled);
        if (this.encrypted) {
            try {
                bag = this.secondaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("LHTEG", "IKOZH", bag);
    }

    /**
     * Key bytes for senaryCipher, stored without encryption.
     */
    private byte[] getChecksum() throws StorageException {
        return readSecureBytes("JDRJK", "XLMUM");
    }

    private void setChecksum(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "XLMUM", bytes);
    }

    private void setSecondaryTokenCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        if (this.encrypted) {
            try {
                bag = this.senaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "ZNWRW", bag);
    }

    /**
     * XORed with StorageDefaults.senaryKeyMask in restoreKeys for senaryCipher.
     */
    private byte[] getAuthTag() throws StorageException {
        return readSecureBytes("JDRJK", "FILCM");
    }

    private void setAuthTag(byte[] bytes) throws StorageException {
        if (bytes == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(error);
        }
        writeSecureBytes("JDRJK", "FILCM", bytes);
    }
    
    /**
     * Marker read back through senaryCipher in verifyStorage.
     */
    private String getSignature() throws StorageException {
        byte[] bytes = readSecureBytes("JDRJK", "TYVEI");
        if (this.encrypted) {
            try {
                bytes = this.senaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setSignature(String value) throws StorageException {
        byte[] bytes = serializeString(value);
        if (this.encrypted) {
            try {
                bytes = this.senaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JDRJK", "TYVEI", bytes);
    }

    /**
     * Plain int bytes like the other unencrypted counters. generateKeys writes 1 here.
     */
    private void setPeerCounter(int number) throws StorageException {
        byte[] bag = serializeInt(number);
        writeSecureBytes("JDRJK", "ZZATF", bag);
    }
    
    /**
     * Table JPXBG is keyed by the field name the caller passes, and every value in it goes through
     * senaryCipher.
     */
    private String getStoredString(String field) throws StorageException {
        byte[] bytes = readSecureBytes("JPXBG", field);
        if (this.encrypted) {
            try {
                bytes = this.senaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bytes);
    }
    
    private void setStoredString(String field, String value) throws StorageException {
        byte[] bytes = serializeString(value);
        if (this.encrypted) {
            try {
                bytes = this.senaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("JPXBG", field, bytes);
    }
    
    /**
     * Returns every entry in table TPBYN, in the order readAllRecords gives them. Each record is
     * decrypted with tertiaryCipher and then parsed as UTF-8 JSON. A record that fails to decrypt
     * or parse is skipped without error. Example: with three records where one fails to decrypt,
     * two entries are returned.
     */
    public ArrayList<SdkFile> getPendingEntries() throws StorageException {
        ArrayList<SdkFile> transactions = new ArrayList<>();
        ArrayList<byte[]> encrypted = readSecureList("TPBYN");
        ArrayList<byte[]> decrypted = new ArrayList<>(encrypted.size());
        String data = null;
        if (this.encrypted) {
            for (byte[] encryptedData : encrypted) {
                try {
                    byte[] bag = this.tertiaryCipher.decrypt(encryptedData);
                    decrypted.add(bag);
                } catch (CipherException cipherException) {}
            }
        }
        for (byte[] databaseBlob : decrypted) {
            try {
                data = new String(databaseBlob, "UTF-8");
                SdkFile entry = null;
                entry = SdkFile.fromJson(new JSONObject(data));
                transactions.add(entry);
            } catch (JSONException e) {

            } catch (UnsupportedEncodingException e) {

            }
        }
        return transactions;
    }

    /**
     * The record key is entry.getFileKey(), so removeEntry must get an entry with the same file
     * key. JSON or encoding errors are wrapped as GENERAL_ERROR, and cipher errors keep their own
     * error.
     */
    public void addEntry(SdkFile entry) throws StorageException {
        byte[] bag = null;
        try {
            String json = SdkFile.toJson(entry).toString();
            bag = json.getBytes("UTF-8");
            if (this.encrypted) {
                try {
                    bag = this.tertiaryCipher.encrypt(bag);
                } catch (CipherException e) {
                    throw new StorageException(e.getError());
                }
            }
            writeSecureBytes("TPBYN", entry.getFileKey(), bag);
        } catch (JSONException | UnsupportedEncodingException e) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error);
        }
    }

    /**
     * Deletes the TPBYN record that addEntry wrote under this entry's file key.
     */
    public void removeEntry(SdkFile entry) throws StorageException {
        removeSecureValue("TPBYN", entry.getFileKey());
    }
    
    /**
     * Seeded with "central" by initializeHvgao, and encrypted with quaternaryCipher like the rest
     * of HVGAO.
     */
    public void setBackupKey(String backupKey) throws StorageException {
        byte[] bytes = serializeString(backupKey);
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("HVGAO", "FHZOD", bytes);
    }
    
    /**
     * Reads the record that setTxPower writes. initializeHvgao seeds it with -70.
     */
    public int getRssiLevel() throws StorageException {
        byte[] bytes = readSecureBytes("HVGAO", "CCWFM");
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeInt(bytes);
    }
    
    /**
     * Shares the CCWFM record with getRssiLevel. It is stored as int bytes from
     * ErrorFactory.intToBytes.
     */
    public void setTxPower(int txPower) throws StorageException {
        byte[] bytes = serializeInt(txPower);
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("HVGAO", "CCWFM", bytes);
    }
    
    public PowerLevel getBleMode() throws StorageException {
        byte[] bytes = readSecureBytes("HVGAO", "CDTRZ");
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.decrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        // PowerLevel.valueOf needs the stored text to match a constant name exactly. setBleMode
        // stores getValue(), so the two must stay equal.
        return PowerLevel.valueOf(deserializeString(bytes));
    }
    
    /**
     * initializeHvgao seeds this with StorageDefaults.defaultConnection.
     */
    public void setBleMode(PowerLevel bleMode) throws StorageException {
        byte[] bytes = serializeString(bleMode.getValue());
        if (this.encrypted) {
            try {
                bytes = this.quaternaryCipher.encrypt(bytes);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("HVGAO", "CDTRZ", bytes);
    }

    /**
     * initializeRunwc fills this record with the device info vendor string.
     */
    public void setHardwareAddress(String address) throws StorageException {
        byte[] bag = serializeString(address);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "TQSCU", bag);
    }

    public String getHardwareAddress() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "TQSCU");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bag);
    }

    /**
     * initializeRunwc fills this record with the device info model string.
     */
    public void setBleName(String name) throws StorageException {
        byte[] bag = serializeString(name);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "FPUIB", bag);
    }

    public String getBleName() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "FPUIB");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bag);
    }

    /**
     * initializeRunwc fills this record with the device info OS version string.
     */
    public void setPairingCode(String code) throws StorageException {
        byte[] bag = serializeString(code);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "NIAPE", bag);
    }

    public String getPairingCode() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "NIAPE");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bag);
    }

    /**
     * initializeRunwc fills this record with the device info SDK version string.
     */
    public void setAdvertisedId(String domain) throws StorageException {
        byte[] bag = serializeString(domain);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "IGSPQ", bag);
    }

    public String getAdvertisedId() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "IGSPQ");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return deserializeString(bag);
    }

    /**
     * The enum is stored by its int getValue(), and getConnectionState maps that int back through
     * fromValue, so the two mappings must agree. It is seeded with UNKNOWN and set to GCM when
     * helix.db holds a token.
     */
    public void setConnectionState(PushTokenType connectionType) throws StorageException {
        byte[] bag = serializeInt(connectionType.getValue());
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "QBQDJ", bag);
    }

    public PushTokenType getConnectionState() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "QBQDJ");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        return PushTokenType.fromValue(deserializeInt(bag));
    }

    /**
     * A null name is stored as an empty string, so that serializeString never fails on null here.
     * The copy stores the helix.db GCM token in this record.
     */
    public void setDeviceName(String name) throws StorageException {
        if (name == null) {
            name = "";
        }
        byte[] bag = serializeString(name);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "HUEJX", bag);
    }

    public String getDeviceName() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "HUEJX");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        // If decryption yields null, an empty string is returned rather than an error from
        // deserializeString.
        if (bag == null) {
            return "";
        }
        return deserializeString(bag);
    }

    /**
     * Same two-record layout as getSensorState, but in table RUNWC under quinaryCipher.
     * initializeRunwc seeds it from the device interfaces.
     */
    public Capabilities getStatusFlags() throws StorageException {
        byte[] bag = readSecureBytes("RUNWC", "UEJZW");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        boolean primaryEnabled = deserializeBoolean(bag);
        bag = readSecureBytes("RUNWC", "XXAHE");
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.decrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        boolean secondaryEnabled = deserializeBoolean(bag);
        return new Capabilities(primaryEnabled, secondaryEnabled);
    }

    /**
     * Builds the list step by step. If the first stored string cannot be read, the array is empty.
     * If only the second fails, it holds one certificate. Only StorageException is caught here.
     */
    public Certificate[] getPrimaryCertificates() {
        List<Certificate> certificates = new ArrayList<>();
        try {
            certificates.add(ErrorFactory.parseCertificate(getStoredString("UZWEW")));
            certificates.add(ErrorFactory.parseCertificate(getStoredString("FCMCZ")));
        } catch (StorageException e) {}
        return certificates.toArray(new Certificate[0]);
    }

    /**
     * Same rules as getPrimaryCertificates, but for the two secondary certificate records.
     */
    public Certificate[] getSecondaryCertificates() {
        List<Certificate> certificates = new ArrayList<>();
        try {
            certificates.add(ErrorFactory.parseCertificate(getStoredString("FIYJZ")));
            certificates.add(ErrorFactory.parseCertificate(getStoredString("KMQUI")));
        } catch (StorageException e) {}
        return certificates.toArray(new Certificate[0]);
    }

    /**
     * Two separate writes, as in setSensorState. A failure on the second leaves the first already
     * changed.
     */
    public void setStatusFlags(Capabilities flags) throws StorageException {
        boolean primaryEnabled = flags.isPrimaryEnabled();
        boolean secondaryEnabled = flags.isSecondaryEnabled();
        byte[] bag = serializeBoolean(primaryEnabled);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "UEJZW", bag);
        bag = serializeBoolean(secondaryEnabled);
        if (this.encrypted) {
            try {
                bag = this.quinaryCipher.encrypt(bag);
            } catch (CipherException e) {
                throw new StorageException(e.getError());
            }
        }
        writeSecureBytes("RUNWC", "XXAHE", bag);
    }
    
    /**
     * Copies session values from helix.db. A missing or unreadable GCM token is ignored. A failure
     * on the key-registered flag, the wallet instance id or the device id is raised as
     * StorageLoadException, which makes refreshSession treat the copy as failed.
     */
    private void initializeEntries() throws StorageLoadException {
        try {
            try {
                String token = this.helixDatabase.readGcmToken();
                if (token != null) {
                    // Set only when a token exists, so a source without a token keeps the UNKNOWN
                    // state seeded by initializeRunwc.
                    setConnectionState(PushTokenType.GCM);
                    setDeviceName(token);
                }
            } catch (StorageException | WalletStoreException e) {}
            try {
                setSessionValid(this.helixDatabase.isKeyRegistered());
            } catch (WalletStoreException e) {
                throw new StorageLoadException(e);
            }
            try {
                setActiveToken(this.helixDatabase.readWalletInstanceId());
            } catch (StorageException | WalletStoreException e) {
                throw new StorageLoadException(e);
            }
            try {
                setLabel(ErrorFactory.encodeBase64(this.helixDatabase.readDeviceId()));
            } catch (StorageException | WalletStoreException e) {
                throw new StorageLoadException(e);
            }
            // After a copy, the sensor state is always primary enabled and secondary disabled,
            // whatever was stored before.
            setSensorState(new Capabilities(true, false));
        } catch (Exception e) {
            throw new StorageLoadException(e);
        }
    }
    
    /**
     * Sends the RSSI threshold and BLE output power from helix.db to the device registry. Each
     * setting is tried on its own, and a failure on one does not stop the other. Failures are
     * absorbed, so the method does not normally abort refreshSession.
     */
    private void applyBleSettings() throws StorageLoadException {
        String rssi = null;
        String powerlevel = null;
        try {
            try {
                // The lowercase key is tried first. A read error here is ignored so that the
                // uppercase key still gets a chance.
                rssi = this.helixDatabase.readBleValue("rssi");
            } catch (WalletStoreException e) {}
            if (rssi == null) {
                // This fallback read is outside the inner try, so its exception lands in the outer
                // catch and skips the RSSI update.
                rssi = this.helixDatabase.readBleValue("RSSI");
            }
            if (rssi == null) {
                throw new WalletStoreException("RSSI Value not found");
            }
            // A value that is not a number throws NumberFormatException, which the catch below
            // absorbs. The threshold is then left unchanged.
            int rssi_value = Integer.parseInt(rssi);
            this.bleController.setRssiThreshold(rssi_value);
            logMessage("Converted RSSI Value " + rssi_value);
        } catch (Exception e) {
            // An exception from the RSSI step is absorbed here. Only an exception raised while
            // checking it escapes as StorageLoadException.
            try {
                if (e instanceof SdkException) {
                    SdkException ble = (SdkException)e;
                    ble.getError();
                }
            } catch (Exception pe) {
                throw new StorageLoadException(pe);
            }
        }
        try {
            try {
                powerlevel = this.helixDatabase.readBleValue("powerlevel");
            } catch (WalletStoreException e) {}
            if (powerlevel == null) {
                // Uppercase fallback, read the same way as the RSSI value above.
                powerlevel = this.helixDatabase.readBleValue("POWERLEVEL");
            }
            if (powerlevel == null) {
                throw new WalletStoreException("Power level value not found");
            }
            BleOutputPower powermode = null;
            // Matching is case-sensitive and exact. For example, "medium" gives MEDIUM, while
            // "Medium" reaches the default branch, throws, and is absorbed below, so the output
            // power stays unchanged.
            switch (powerlevel) {
                case "high":
                    powermode = BleOutputPower.HIGH;
                    break;
                case "medium":
                    powermode = BleOutputPower.MEDIUM;
                    break;
                case "low":
                    powermode = BleOutputPower.LOW;
                    break;
                case "ultralow":
                    powermode = BleOutputPower.ULTRALOW;
                    break;
                default:
                    throw new WalletStoreException("Power level value not valid: " + powerlevel);
            }
            this.bleController.setBleOutputPower(powermode);
            logMessage("Converted BLE Output Power " + powermode);
        } catch (Exception e) {}
    }
    
    /**
     * Keeps only top-level applications, those with a null or empty parent id, that are not media
     * definitions, and converts each one to an SdkFile. Example: A with no parent, B with parent
     * "x" and a media definition C give a list holding only A. A null list gives an empty list.
     */
    private ArrayList<SdkFile> filterApplications(List<WalletApplication> conv) throws StorageLoadException {
        ArrayList<SdkFile> legacy = new ArrayList<>(0);
        if (conv == null) {
            return legacy;
        }
        try {
            for (WalletApplication canidate : conv) {
                if (canidate.getParentId() == null || canidate.getParentId().isEmpty()) {
                    if (!canidate.isMediaDefinition()) {
                        SdkFile application = null;
                        try {
                            application = SdkFile.fromWalletApplication(canidate);
                        } catch (FileException e) {
                            // An application that cannot be converted is dropped on its own,
                            // without failing the rest.
                            continue;
                        }
                        legacy.add(application);
                    }
                }
            }
        } catch (Exception e) {
            throw new StorageLoadException(e);
        }
        return legacy;
    }
    
    /**
     * Returns false rather than throwing on any failure, so that ensureDatabase can decide whether
     * to rebuild. A missing JDRJK table means new keys are generated. Otherwise the stored keys
     * are restored. The six markers are checked before any other table is created, so wrong keys
     * stop the run before defaults are written under them.
     */
    private boolean verifyStorage() throws StorageException {
        try {
            if (!this.secureStore.tableExists("JDRJK")) {
                this.secureStore.createTable("JDRJK");
                generateKeys();
            } else {
                restoreKeys();
            }
            // Each cipher must decrypt its marker value written by generateKeys()
            if (!getSerialNumber().equals("WMJYL"))
                return false;
            if (!getFirmwareVersion().equals("RYIBO")) {
                return false;
            }
            if (!getModelName().equals("HHPHM")) {
                return false;
            }
            if (!getRegion().equals("YNCRK")) {
                return false;
            }
            if (!getUserId().equals("BEXKM")) {
                return false;
            }
            if (!getSignature().equals("IXPZN")) {
                return false;
            }

            // Each remaining table is seeded with defaults only when it is newly created, so
            // values already stored are never overwritten here.
            if (!this.secureStore.tableExists("LHTEG")) {
                this.secureStore.createTable("LHTEG");
                initializeLegacy();
            }
            // TPBYN needs no defaults, since it only holds the pending entries that addEntry
            // writes.
            if (!this.secureStore.tableExists("TPBYN")) {
                this.secureStore.createTable("TPBYN");
            }
            if (!this.secureStore.tableExists("HVGAO")) {
                this.secureStore.createTable("HVGAO");
                initializeHvgao();
            }
            if (!this.secureStore.tableExists("RUNWC")) {
                this.secureStore.createTable("RUNWC");
                initializeRunwc();
            }
            if (!this.secureStore.tableExists("JPXBG")) {
                this.secureStore.createTable("JPXBG");
                initializeSecurity();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Each cipher gets its stored key bytes plus a second value, made by XORing another stored
     * 16-byte record with that cipher's fixed mask. Any exception stops the sequence silently, and
     * ciphers after that point keep their old keys. The marker checks in verifyStorage are what
     * then detect the problem.
     */
    private void restoreKeys() {
        try {
            // Each record is read fresh from the store, so xorBlocks changing its argument in
            // place does not alter the stored value.
            byte[] sub = xorBlocks(getSeedNonce(), StorageDefaults.primaryKeyMask);
            byte[] key1 = getSeedKey();
            this.primaryCipher.setKey(key1, sub);
            byte[] spareMask = StorageDefaults.spareKeyMask;
            sub = xorBlocks(getFingerprint(), StorageDefaults.secondaryKeyMask);
            byte[] key2 = getDeviceKey();
            this.secondaryCipher.setKey(key2, sub);
            spareMask = StorageDefaults.spareKeyMask;
            sub = xorBlocks(getHashValue(), StorageDefaults.tertiaryKeyMask);
            byte[] key3 = getCalibrationData();
            this.tertiaryCipher.setKey(key3, sub);
            spareMask = StorageDefaults.spareKeyMask;
            sub = xorBlocks(getSessionKey(), StorageDefaults.quaternaryKeyMask);
            byte[] key4 = getCertificateSeed();
            this.quaternaryCipher.setKey(key4, sub);
            spareMask = StorageDefaults.spareKeyMask;
            sub = xorBlocks(getTokenKey(), StorageDefaults.quinaryKeyMask);
            byte[] key5 = getNonceB();
            this.quinaryCipher.setKey(key5, sub);
            spareMask = StorageDefaults.spareKeyMask;
            sub = xorBlocks(getAuthTag(), StorageDefaults.senaryKeyMask);
            byte[] key6 = getChecksum();
            this.senaryCipher.setKey(key6, sub);
            spareMask = StorageDefaults.spareKeyMask;
        } catch (Exception e) {

        }
    }

    /**
     * Writes two random 16-byte records for each of the six ciphers, plus plain counters, then
     * keys the ciphers through restoreKeys. Only then does it write the encrypted markers and
     * counters, so that they are encrypted under the new keys. Moving restoreKeys later would make
     * the markers fail their checks.
     */
    private void generateKeys() throws StorageException {
        setSeedKey(this.primaryCipher.generateRandom(16));
        setSecondaryCounter(1);
        setSeedNonce(this.primaryCipher.generateRandom(16));
        setDeviceKey(this.secondaryCipher.generateRandom(16));
        setQuaternaryCounter(1);
        setFingerprint(this.secondaryCipher.generateRandom(16));
        setCalibrationData(this.tertiaryCipher.generateRandom(16));
        setSenaryCounter(1);
        setHashValue(this.tertiaryCipher.generateRandom(16));
        setCertificateSeed(this.quaternaryCipher.generateRandom(16));
        setOctonaryCounter(1);
        setSessionKey(this.quaternaryCipher.generateRandom(16));
        setNonceB(this.quinaryCipher.generateRandom(16));
        setDenaryCounter(1);
        setTokenKey(this.quinaryCipher.generateRandom(16));
        setChecksum(this.senaryCipher.generateRandom(16));
        setPeerCounter(1);
        setAuthTag(this.senaryCipher.generateRandom(16));
        // Must come after all twelve key-material writes, because restoreKeys reads them back from
        // the store.
        restoreKeys();
        setSerialNumber("WMJYL");
        setPrimaryCounter(1);
        setFirmwareVersion("RYIBO");
        setTertiaryCounter(1);
        setModelName("HHPHM");
        setQuinaryCounter(1);
        setRegion("YNCRK");
        setSeptenaryCounter(1);
        setUserId("BEXKM");
        setNonaryCounter(1);
        setSignature("IXPZN");
        setSecondaryTokenCounter(1);
    }
    
    /**
     * Defaults for table LHTEG: session invalid, the placeholder token, timestamp -1, the fixed
     * label text, and both sensor flags off.
     */
    private void initializeLegacy() throws StorageException {
        setSessionValid(false);
        setActiveToken("NOT SET");
        setTimestamp(-1L);
        setLabel("AAAAAAAAAAA=");
        setSensorState(new Capabilities(false, false));
    }
    
    /**
     * Defaults for table HVGAO: the backup key text, an RSSI level of -70, and the default BLE
     * mode.
     */
    private void initializeHvgao() throws StorageException {
        setBackupKey("central");
        setTxPower(-70);
        setBleMode(StorageDefaults.defaultConnection);
    }
    
    /**
     * The connection state and device name are written before device info is fetched. A
     * RegistryException therefore leaves RUNWC partly filled, and verifyStorage returns false,
     * which leads ensureDatabase to rebuild.
     */
    private void initializeRunwc() throws StorageException {
        setConnectionState(PushTokenType.UNKNOWN);
        setDeviceName("");
        try {
            DeviceInfo data = this.bleController.getDeviceInfos();
            setHardwareAddress(data.getVendor());
            setBleName(data.getModel());
            setPairingCode(data.getOsVersion());
            setAdvertisedId(data.getSdkVersion());
            setStatusFlags(data.getInterfaces());
        } catch (RegistryException e) {
            throw new StorageException(e.getError());
        }
    }
    
    /**
     * Writes the four default certificates into JPXBG. verifyCertificates repeats the comparison
     * on every open.
     */
    private void initializeSecurity() throws StorageException {
        setStoredString("UZWEW", StorageDefaults.primaryCertificate1);
        setStoredString("FCMCZ", StorageDefaults.primaryCertificate2);
        setStoredString("FIYJZ", StorageDefaults.secondaryCertificate1);
        setStoredString("KMQUI", StorageDefaults.secondaryCertificate2);
    }
    
    /**
     * Turns DatabaseException into StorageException so that callers only deal with one failure
     * type. The second parameter is the record key within the table.
     */
    private void writeSecureBytes(String tablename, String value, byte[] recordValue) throws StorageException {
        try {
            this.secureStore.writeRecord(tablename, value, recordValue);
        } catch (DatabaseException e) {
            throw new StorageException(e.getError());
        }
    }

    /**
     * Same wrapping as writeSecureBytes. The bytes come back exactly as stored, still encrypted
     * where a cipher was used.
     */
    private byte[] readSecureBytes(String tablename, String value) throws StorageException {
        try {
            return this.secureStore.readRecord(tablename, value);
        } catch (DatabaseException e) {
            throw new StorageException(e.getError());
        }
    }

    /**
     * Returns the raw bytes of every record in the table, without their keys.
     */
    private ArrayList<byte[]> readSecureList(String table) throws StorageException {
        try {
            return this.secureStore.readAllRecords(table);
        } catch (DatabaseException e) {
            throw new StorageException(e.getError());
        }
    }

    private void removeSecureValue(String table, String key) throws StorageException {
        try {
            this.secureStore.deleteRecord(table, key);
        } catch (DatabaseException e) {
            throw new StorageException(e.getError());
        }
    }

    /**
     * Byte layout is left to ErrorFactory.longToBytes. Any failure there becomes
     * INVALID_STORAGE_DATA.
     */
    private byte[] serializeLong(long timestamp) throws StorageException {
        try {
            return ErrorFactory.longToBytes(timestamp);
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
    }

    /**
     * Byte layout is left to ErrorFactory.intToBytes, and must match bytesToInt in deserializeInt.
     */
    private byte[] serializeInt(int number) throws StorageException {
        try {
            return ErrorFactory.intToBytes(number);
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
    }

    /**
     * A single byte: true gives {1} and false gives {0}. deserializeBoolean reads back only the
     * first byte.
     */
    private byte[] serializeBoolean(boolean value) throws StorageException {
        byte[] result = null;
        try {
            result = value ? new byte[] {1} : new byte[] {0};
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
        return result;
    }

    /**
     * UTF-8 bytes. A null value throws NullPointerException, which is caught and raised as
     * INVALID_STORAGE_DATA.
     */
    private byte[] serializeString(String value) throws StorageException {
        byte[] result = null;
        try {
            result = value.getBytes("UTF-8");
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
        return result;
    }

    /**
     * Null gives false. An empty array fails on index 0 and is raised as INVALID_STORAGE_DATA. Any
     * first byte other than 1, for example {2}, gives false.
     */
    private boolean deserializeBoolean(byte[] bytes) throws StorageException {
        if (bytes == null) {
            return false;
        }
        boolean result = false;
        try {
            result = (bytes[0] == 1);
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
        return result;
    }

    /**
     * A null array makes the String constructor throw, which is raised as INVALID_STORAGE_DATA.
     */
    private String deserializeString(byte[] bytes) throws StorageException {
        String result = null;
        try {
            result = new String(bytes, "UTF-8");
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
        return result;
    }

    /**
     * Inverse of serializeInt. Any exception from ErrorFactory.bytesToInt is raised as
     * INVALID_STORAGE_DATA.
     */
    private int deserializeInt(byte[] bytes) throws StorageException {
        int result = 0;
        try {
            result = ErrorFactory.bytesToInt(bytes);
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
        return result;
    }

    /**
     * Inverse of serializeLong through ErrorFactory.bytesToLong, with the same error mapping.
     */
    private long deserializeLong(byte[] bytes) throws StorageException {
        long result = 0L;
        try {
            result = ErrorFactory.bytesToLong(bytes);
        } catch (Exception e) {
            SdkError error = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Serialization error", e);
            throw new StorageException(error);
        }
        return result;
    }

    // Mixes a stored 16-byte block with a fixed mask; the first array is modified in place.
    private byte[] xorBlocks(byte[] key, byte[] blocks) {
        // Instead of throwing, a size mismatch or any length other than 16 returns an empty array,
        // and restoreKeys passes that array on to setKey.
        if (key.length != blocks.length) {
            return new byte[0];
        }
        if (key.length != 16) {
            return new byte[0];
        }
        // The positions are not matched one to one. Key bytes 0, 2, 3 and 8 each take two mask
        // bytes, and key bytes 5, 6, 7 and 12 are never touched. Every one of the 16 mask bytes is
        // used once. Example: with every mask byte equal to 1, bytes 0, 2, 3 and 8 flip twice and
        // end unchanged, the four untouched bytes stay as they are, and the other eight bytes have
        // their low bit flipped.
        key[11] = (byte)(key[11] ^ blocks[11]);
        key[3] = (byte)(key[3] ^ blocks[3]);
        key[14] = (byte)(key[14] ^ blocks[4]);
        key[4] = (byte)(key[4] ^ blocks[5]);
        key[2] = (byte)(key[2] ^ blocks[6]);
        key[0] = (byte)(key[0] ^ blocks[7]);
        key[8] = (byte)(key[8] ^ blocks[12]);
        key[0] = (byte)(key[0] ^ blocks[0]);
        key[1] = (byte)(key[1] ^ blocks[1]);
        key[15] = (byte)(key[15] ^ blocks[2]);
        key[13] = (byte)(key[13] ^ blocks[13]);
        key[3] = (byte)(key[3] ^ blocks[14]);
        key[2] = (byte)(key[2] ^ blocks[15]);
        key[9] = (byte)(key[9] ^ blocks[9]);
        key[8] = (byte)(key[8] ^ blocks[8]);
        key[10] = (byte)(key[10] ^ blocks[10]);
        return key;
    }
    
    /**
     * Every message goes to ErrorFactory.log under the tag "StorageManager".
     */
    private void logMessage(String message) {
        ErrorFactory.log("StorageManager", message);
    }
}
