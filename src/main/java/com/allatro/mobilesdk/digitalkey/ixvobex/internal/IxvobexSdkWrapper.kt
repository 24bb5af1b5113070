/*
 * Supplies the two vendor-specific steps the inherited wrapper declares: turning stored key
 * material into the vendor key object, and checking downloaded material. Both parse the material
 * with Gson as IxvobexKeyInfo.
 */
package com.allatro.mobilesdk.digitalkey.ixvobex.internal

import android.util.Base64
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletLockOpener
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.ixvobex.internal.models.IxvobexKeyInfo
import com.google.gson.Gson
import com.ixvobex.smartphone_key.net.model.IxvobexKey
import java.util.Date

/**
 * Ixvobex key material is the JSON of [IxvobexKeyInfo]: the base64 key, the room and its common doors.
 */
internal class IxvobexSdkWrapper(
    lockOpener: NoWalletLockOpener<IxvobexKey>,
    keystore: Keystore,
    keyDownloader: KeyMaterialDownloader,
    logger: Logger
) : NoWalletSdkWrapperImpl<IxvobexKey>(lockOpener, keystore, keyDownloader, logger) {
    private val gson = Gson()

    override fun mapKeyInfoToVendorKey(keyMaterial: String): IxvobexKey {
        val info = gson.fromJson(keyMaterial, IxvobexKeyInfo::class.java)
        // Common doors are joined with commas, so the list 12 and 14 becomes the string 12,14; the
        // date is the moment of mapping.
        return IxvobexKey(0, info.roomNumber, info.key, info.commonDoors.joinToString(","), 0, Date())
    }

    override fun validateKeyMaterial(keyMaterial: String) {
        val info = gson.fromJson(keyMaterial, IxvobexKeyInfo::class.java)
        // Fails with IllegalArgumentException when the room number is empty or the key decodes to
        // no bytes; malformed base64 also makes decode throw, and malformed JSON already fails in
        // Gson.
        require(info.roomNumber.isNotEmpty() && Base64.decode(info.key, Base64.DEFAULT).isNotEmpty()) {
            "Key material is not an Ixvobex key"
        }
    }
}
