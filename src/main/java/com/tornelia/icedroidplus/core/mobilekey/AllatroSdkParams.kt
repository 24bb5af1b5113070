package com.tornelia.icedroidplus.core.mobilekey

/**
 * The mobile-key SDK's parameters from the property's remote settings. All empty when the
 * property has no mobile keys.
 */
data class AllatroSdkParams(
    val oAuthRedirectUrl: String,
    val kcsBaseUrl: String,
    val kcsAccountBaseUrl: String,
    val oAuthClientId: String,
    val oAuthClientSecret: String
) {
    /**
     * True when any one field is non-empty, so a partly filled mobileKey object counts as present.
     */
    fun isNotEmpty(): Boolean = listOf(oAuthRedirectUrl, kcsBaseUrl, kcsAccountBaseUrl, oAuthClientId, oAuthClientSecret)
        .any { it.isNotEmpty() }
}
