/*
 * Stores string values encrypted on disk, one file per key under the app's no-backup directory,
 * each named by the SHA-1 hex of its key. Construction runs initKeystore, which loads an AES key
 * into aesKey: either a GCM key held inside the Android keystore, or a software AES key wrapped by
 * a keystore RSA pair and saved to a file. put and get retry initialization while the inited flag
 * is false and throw only if it still fails; other crypto and I/O errors are logged and swallowed.
 * clear drops the keystore entry and every file and resets inited, so the next put or get
 * generates fresh keys.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.core.content.ContextCompat
import com.allatro.android.logger.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.security.auth.x500.X500Principal
import okio.ByteString

internal class KeystoreImpl(private val context: Context,
                            private val logger: Logger) : Keystore {

    private val KEYSTORE_PROVIDER = "AndroidKeyStore"
    /**
     * The package name is the one alias used by both key paths, and it is also the RSA certificate
     * subject.
     */
    private var KEY_ALIAS = context.packageName
    private val RSA_MODE = "RSA/ECB/PKCS1Padding"
    private val AES_MODE = "AES/GCM/NoPadding"
    private lateinit var keyStore: KeyStore
    private val KEYSTORE_DIR_NAME = ".mobile_sdk_keystore_files"
    private var pathToKeystoreDir: String? = null
    private var aesKey: SecretKey? = null
    private var publicKey: PublicKey? = null
    private var privateKey: PrivateKey? = null
    private val IV = byteArrayOf(0x40, 0x1, 0x2, 0x17, 0x20, 0x15, 0x10, 0x8, 0xc, 0xd, 0x56, 0x2d)
    private val AES_KEY_FILE_NAME = "aes_key"
    /**
     * Only initKeystore sets this to true, and clear resets it, which makes put and get rebuild
     * the keys before use.
     */
    private var inited: Boolean = false


    init {
        initKeystore()
    }


    private fun initKeystore() {
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
            keyStore.load(null)

            // The RSA path is taken below API 23, and also on newer releases when the alias
            // already holds an RSA private key entry from an earlier setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !keyStore.entryInstanceOf(KEY_ALIAS, KeyStore.PrivateKeyEntry::class.java)) {
                initApi23()

                // If the alias holds an entry of another kind, this cast throws, the catch below
                // logs it and inited stays false.
                val keyStoreEntry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
                aesKey = keyStoreEntry.secretKey
            } else {
                initApi19()

                val keyStoreEntry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
                privateKey = keyStoreEntry.privateKey
                val cert = keyStoreEntry.certificate
                publicKey = cert.publicKey

                // The AES key comes from the wrapped key file and is null if that file cannot be
                // read or unwrapped.
                aesKey = loadAesKey()
            }

            pathToKeystoreDir = context.filesDir.toString()
            inited = true
        } catch (t: Throwable) {
            inited = false
            logger.error("Failed to init Keystore", t)
        }

    }


    override fun put(key: String, value: String) {

        // A first failed attempt is retried once here, so a keystore that was not ready at
        // construction can still succeed now.
        if (!inited) initKeystore()
        if (!inited) throw IllegalStateException("Keystore is not inited!")

        var fos: FileOutputStream? = null
        var cipherOutputStream: CipherOutputStream? = null

        try {
            // The hash keeps arbitrary keys usable as file names; for example, any key maps to a
            // fixed 40-character hex name.
            val hexKey = getSha1HexString(key)
            fos = openKeystoreFileOutputStream(hexKey)
            val cipher = Cipher.getInstance(AES_MODE)

            // get picks the parameter spec by the same SDK test, so both sides of a value agree on
            // how the IV is supplied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, IV))
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(IV))
            }

            cipherOutputStream = CipherOutputStream(fos, cipher)

            val data: ByteArray = value.toByteArray(Charsets.UTF_8)
            // FileOutputStream truncates the file, so a second put for the same key replaces the
            // earlier value.
            cipherOutputStream.write(data)
            cipherOutputStream.flush()
        } catch (t: Throwable) {
            logger.error("Cannot store value to Keystore", t)
        } finally {
            try {
                // Closing the cipher stream first finalizes the cipher and writes the last block
                // and GCM tag before the file closes.
                cipherOutputStream?.close()
                fos?.close()
            } catch (t: Throwable) {
                logger.error("Keystore, Fail to close: ", t)
            }
        }
    }


    override fun get(key: String): String? {
        var result: String? = null

        if (!inited) initKeystore()
        if (!inited) throw IllegalStateException("Keystore is not inited")

        var fileInputStream: FileInputStream? = null
        var cipherInputStream: CipherInputStream? = null

        // A key that was never stored, or was removed, yields null without touching the cipher.
        if (!isKeyFileExists(key)) {
            return null
        }

        try {
            val hexKey = getSha1HexString(key)
            fileInputStream = openKeystoreFileInputStream(hexKey)
            val cipher = Cipher.getInstance(AES_MODE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, IV))
            } else {
                cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(IV))
            }

            cipherInputStream = CipherInputStream(fileInputStream, cipher)
            val buffer = cipherInputStream.readBytes()
            result = String(buffer, Charsets.UTF_8)
        } catch (t: Throwable) {
            logger.error("Cannot read value from Keystore!", t)
        } finally {
            cipherInputStream?.close()
            fileInputStream?.close()
        }

        return result
    }


    /**
     * No initialization is needed here, because the path depends only on the hashed key, and a
     * missing file is simply left as is.
     */
    override fun remove(key: String) {
        val hexKey = getSha1HexString(key)
        val file = File(getKeystoreDirPath() + File.separator + hexKey)
        file.delete()
    }


    override fun clear() {
        // Reset first, so that even if a later step throws, the next put or get regenerates the
        // keys.
        inited = false

        // Remove the key entry from Android Keystore:
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)

        // Clear AES key file:
        val aesKeyFile = File(getKeystoreDirPath() + File.separator + AES_KEY_FILE_NAME)
        if (aesKeyFile.exists() && aesKeyFile.canWrite()) aesKeyFile.delete()

        // Clear all stored files:
        val dir = File(getKeystoreDirPath())
        if (dir.exists() && dir.isDirectory && dir.canWrite()) {
            // The directory also holds the wrapped AES key file, so this removes every stored
            // value along with it.
            dir.deleteRecursively()
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun initApi23() {
        // The key is generated only when the alias is absent, so existing data stays readable
        // across restarts.
        if (!keyStore.containsAlias(KEY_ALIAS)) {

            val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE_PROVIDER)

            val keyGeneratorParameterSpec =
                    KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(false)
                            .build()

            keyGenerator.init(keyGeneratorParameterSpec)

            keyGenerator.generateKey()
        }
    }


    private fun initApi19() {
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            // The self-signed certificate is valid for one year from the time of generation.
            end.add(Calendar.YEAR, 1)

            val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setKeyType("RSA")
                    .setKeySize(2048)
                    .setSubject(X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()

            val generator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER)
            generator.initialize(spec)

            generator.generateKeyPair()

            // The AES key is created in software and exists on disk only in wrapped form.
            val specAes = KeyGenerator.getInstance("AES")
            specAes.init(128)
            val aesKey = specAes.generateKey()

            saveAesKey(aesKey)
        }
    }


    private fun isKeyFileExists(key: String): Boolean {
        val hexKey = getSha1HexString(key)
        val file = File(getKeystoreDirPath() + File.separator + hexKey)
        return file.exists()
    }


    private fun saveAesKey(aesKey: SecretKey) {
        // The certificate's public key wraps the AES key, and loadAesKey later unwraps it with the
        // matching private key.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val cipher = Cipher.getInstance(RSA_MODE)
        cipher.init(Cipher.WRAP_MODE, entry.certificate.publicKey)
        val wrappedKey = cipher.wrap(aesKey)

        var fos: FileOutputStream? = null
        try {
            fos = openKeystoreFileOutputStream(AES_KEY_FILE_NAME)
            fos?.write(wrappedKey)
            fos?.flush()
        } catch (t: Throwable) {
            logger.error("Failed to save AES key", t)
        } finally {
            fos?.close()
        }
    }

    private fun loadAesKey(): SecretKey? {
        val cipher = Cipher.getInstance(RSA_MODE)
        // This requires privateKey, which initKeystore sets just before calling this method.
        cipher.init(Cipher.UNWRAP_MODE, privateKey)

        var result: SecretKey? = null
        var fis: FileInputStream? = null
        try {
            fis = openKeystoreFileInputStream(AES_KEY_FILE_NAME)
            val buffer = fis?.readBytes()
            result = cipher.unwrap(buffer, "AES", Cipher.SECRET_KEY) as SecretKey
        } catch (t: Throwable) {
            logger.error("Failed to load AES key: ", t)
        } finally {
            fis?.close()
        }

        return result
    }


    private fun openKeystoreFileInputStream(fileName: String): FileInputStream {
        val file = File(getKeystoreDirPath() + File.separator + fileName)
        return FileInputStream(file)
    }


    private fun openKeystoreFileOutputStream(fileName: String): FileOutputStream {
        val file = File(getKeystoreDirPath() + File.separator + fileName)
        return FileOutputStream(file)
    }


    private fun getKeystoreDirPath(): String {
        val noBackupDir = ContextCompat.getNoBackupFilesDir(context)
        // The no-backup directory keeps these files out of device backups, where the wrapped data
        // would be useless without the device-bound keys.
        val dirPathStr = noBackupDir!!.absolutePath + File.separator + KEYSTORE_DIR_NAME
        val dir = File(dirPathStr)

        // Only the last path level is created, and the parent no-backup directory is expected to
        // exist.
        if (!dir.exists()) dir.mkdir()

        return dir.absolutePath
    }


    private fun getSha1HexString(key: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val data = key.toByteArray()
        val digest = md.digest(data)
        val hex = ByteString.of(*digest).hex()
        return hex
    }

}
