package com.allatro.mobilesdk.digitalkey

/** Staging backend. */
object StagingEnvironment : ApiEnvironment("https://api.staging.sample-host.example", "https://account.staging.sample-host.example")
