package com.selvinex.guardian

/**
 * Where the backend is. The JVM system properties `selvinex.supabase.url` and
 * `selvinex.supabase.anonKey` set it, read once; the default is the local Supabase port on this
 * machine.
 */
object Config {
    val SUPABASE_URL: String = System.getProperty("selvinex.supabase.url") ?: "http://127.0.0.1:54321"
    val SUPABASE_ANON_KEY: String = System.getProperty("selvinex.supabase.anonKey") ?: "local-anon-key"
}
