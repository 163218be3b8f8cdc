/* Stand-in for the native library garlavex. */
