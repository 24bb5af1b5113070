/*
 * Pairs a list of bill items with the current balance, both mapped from JSON keys.
 */
package com.allatro.mobilesdk.digitalkey.api

import com.google.gson.annotations.SerializedName

data class Folio(
        @SerializedName("billItems")
        val billItems: List<BillItem>,
        @SerializedName("currentBalance")
        val currentBalance: MoneyAmount
)
