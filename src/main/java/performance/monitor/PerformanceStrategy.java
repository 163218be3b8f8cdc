/*
 * Marker interface with no methods, implemented by DefaultStrategy.
 */
package performance.monitor;

interface PerformanceStrategy {
}
