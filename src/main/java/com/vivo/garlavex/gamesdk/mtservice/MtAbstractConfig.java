/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.vivo.garlavex.gamesdk.mtservice;

public abstract class MtAbstractConfig {
}
