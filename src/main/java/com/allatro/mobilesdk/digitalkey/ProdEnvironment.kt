package com.allatro.mobilesdk.digitalkey

/** Production backend. */
object ProdEnvironment : ApiEnvironment("https://api.green.sample-host.example", "https://account.green.sample-host.example")
