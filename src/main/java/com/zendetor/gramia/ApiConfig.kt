package com.zendetor.gramia

/** Base URL of the public web/API origin used by native callers. */
object ApiConfig {
    /**
     * Declared const so the value is inlined at every use site when compiled.
     */
    const val BASE_URL = "https://www.api.example/public"
}
