/*
 * GPU parser for unrecognised platforms: it always reports unavailable, its update hooks do
 * nothing, and constructing it logs the fallback.
 */
package app.gpu2;

import app.util.LogUtils;

public final class DefaultGpuParser extends GpuLoadParser {
    public DefaultGpuParser() {
        LogUtils.logWtf("GpuParserFactory", "Unknown platform，return default");
    }

    @Override
    public boolean isUnavailable() { return true; }

    @Override
    protected void updateFreq() { }
    @Override
    protected void updateFreqLevels() { }
    @Override
    protected void updateLoad() { }
}
