/*
 * Base holding primary and secondary frame rates, zero until a subclass assigns them.
 */
package memc;

public abstract class FpsSource {
    protected int primaryFps = 0;
    protected int secondaryFps = 0;

    public int getPrimaryFps(){
        return primaryFps;
    }

    public int getSecondaryFps(){
        return secondaryFps;
    }

}
