/*
 * Models one billed amount on a date, read from JSON by Gson through its SerializedName keys.
 */
package com.allatro.mobilesdk.digitalkey.api

import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDate

/**
 * The JSON key description fills itemDescription; the three String fields accept null.
 */
data class BillItem(
        @SerializedName("amount")
        val amount: MoneyAmount,
        @SerializedName("date")
        val date: LocalDate,
        @SerializedName("description")
        val itemDescription: String?,
        @SerializedName("transactionCode")
        val transactionCode: String?,
        @SerializedName("originalRoom")
        val originalRoom: String?
)
