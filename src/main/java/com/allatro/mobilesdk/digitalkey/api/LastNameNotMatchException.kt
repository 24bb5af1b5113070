/*
 * Unchecked exception whose message embeds the given confirmation number and last name verbatim.
 */
package com.allatro.mobilesdk.digitalkey.api

class LastNameNotMatchException(
    confirmationNumber: String,
    lastName: String,
) : RuntimeException(
        "Last name doesn't match: confirmation number '$confirmationNumber' and last name '$lastName'",
    )
