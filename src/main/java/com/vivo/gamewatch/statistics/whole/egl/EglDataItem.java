/*
 * Holds GL rendering statistics that are parsed from a JSON string and combined across items. Draw
 * calls, triangles and points each have an average, a maximum and a histogram array, and there is
 * also a surface width and height. The flags bitmask fixed at construction selects which of these
 * four groups inflate reads and merge combines, so items meant to be merged should share the same
 * flags. Groups whose bit is clear stay at zero or null.
 */
package com.vivo.gamewatch.statistics.whole.egl;

import android.support.annotation.Keep;

import com.vivo.gamewatch.statistics.whole.base.DataItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
class EglDataItem extends DataItem {
    /**
     * Bit 1 selects draw calls, 2 triangles, 4 points and 8 surface size; flags 5, for example,
     * covers draw calls and points only.
     */
    private final int mFlags ;

    private int mMaxDrawCall ;
    private int mAvgDrawCall ;
    private int[] mHgDrawCall ;

    private int mMaxTriangle ;
    private int mAvgTriangle ;
    private int[] mHgTriangle ;

    private int mMaxPoint ;
    private int mAvgPoint ;
    private int[] mHgPoint ;

    private int mSurfaceWidth ;
    private int mSurfaceHeight ;



    public EglDataItem(int flags) {
        super("egl");
        mFlags = flags ;
    }

    /**
     * Returns false if data is not JSON or any key of a selected group is missing or of the wrong
     * type; groups handled before the failure keep their new values. Keys of unselected groups are
     * never required.
     */
    public boolean inflate(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data) ;
            if ((mFlags & 1)!=0) {
                mAvgDrawCall = jsonObject.getInt("avgDrawCall") ;
                mMaxDrawCall = jsonObject.getInt("maxDrawCall") ;
                JSONArray jsonArray = jsonObject.getJSONArray("hgDrawCall") ;
                // Each histogram takes its length from the JSON array, and merge later loops over
                // that length.
                mHgDrawCall = new int[jsonArray.length()] ;
                for (int i=0; i<jsonArray.length(); i++) {
                    mHgDrawCall[i] = jsonArray.getInt(i) ;
                }
            }

            if ((mFlags & 2) != 0) {
                mAvgTriangle = jsonObject.getInt("avgTriangle") ;
                mMaxTriangle = jsonObject.getInt("maxTriangle") ;
                JSONArray jsonArray = jsonObject.getJSONArray("hgTriangle") ;
                mHgTriangle = new int[jsonArray.length()] ;
                for (int i=0; i<jsonArray.length(); i++) {
                    mHgTriangle[i] = jsonArray.getInt(i) ;
                }
            }

            if ((mFlags & 4) != 0) {
                mAvgPoint = jsonObject.getInt("avgPoint") ;
                mMaxPoint = jsonObject.getInt("maxPoint") ;
                JSONArray jsonArray = jsonObject.getJSONArray("hgPoint") ;
                mHgPoint = new int[jsonArray.length()] ;
                for (int i=0; i<jsonArray.length(); i++) {
                    mHgPoint[i] = jsonArray.getInt(i) ;
                }
            }

            if ((mFlags & 8) != 0) {
                mSurfaceWidth = jsonObject.getInt("surfaceWidth") ;
                mSurfaceHeight = jsonObject.getInt("surfaceHeight") ;
            }
        } catch (JSONException e) {
            return false ;
        }

        return true ;
    }

    /**
     * Ignores items of other types. Averages combine by halving their integer sum, so 30 merged
     * with 45 gives 37, and merging 60 after that gives 48; maxima take the larger value and
     * histograms add bucket by bucket.
     */
    @Override
    protected void merge(DataItem otherItem) {
        if (otherItem instanceof EglDataItem) {
            EglDataItem otherEglItem = (EglDataItem) otherItem ;

            if ((mFlags & 1) != 0) {
                mAvgDrawCall = (mAvgDrawCall + otherEglItem.mAvgDrawCall)/2 ;
                mMaxDrawCall = Math.max(mMaxDrawCall, otherEglItem.mMaxDrawCall) ;
                // Loops over this item's buckets, so the other item must have the same bit set and
                // a histogram at least as long, or the indexing throws.
                for (int i=0; i<mHgDrawCall.length; i++) {
                    mHgDrawCall[i]+=otherEglItem.mHgDrawCall[i] ;
                }
            }

            if ((mFlags & 2) != 0) {
                mAvgTriangle = (mAvgTriangle + otherEglItem.mAvgTriangle)/2 ;
                mMaxTriangle = Math.max(mMaxTriangle, otherEglItem.mMaxTriangle) ;
                for (int i=0; i<mHgTriangle.length; i++) {
                    mHgTriangle[i]+=otherEglItem.mHgTriangle[i] ;
                }
            }

            if ((mFlags & 4) != 0) {
                mAvgPoint = (mAvgPoint + otherEglItem.mAvgPoint)/2 ;
                mMaxPoint = Math.max(mMaxPoint, otherEglItem.mMaxPoint) ;
                for (int i=0; i<mHgPoint.length; i++) {
                    mHgPoint[i]+=otherEglItem.mHgPoint[i] ;
                }
            }

            if ((mFlags & 8) != 0) {
                // Keeps the size of the wider surface, taking height along with width; equal
                // widths keep the current pair.
                if (mSurfaceWidth < otherEglItem.mSurfaceWidth) {
                    mSurfaceWidth = otherEglItem.mSurfaceWidth ;
                    mSurfaceHeight =  otherEglItem.mSurfaceHeight;
                }
            }
        }
    }

    public int getFlags() {
        return mFlags;
    }

    public int getMaxDrawCall() {
        return mMaxDrawCall;
    }

    public int getAvgDrawCall() {
        return mAvgDrawCall;
    }

    /**
     * Returns the internal array itself, so a caller's changes alter this item; it is null until
     * inflate reads the draw-call group.
     */
    public int[] getHgDrawCall() {
        return mHgDrawCall;
    }

    public int getMaxTriangle() {
        return mMaxTriangle;
    }

    public int getAvgTriangle() {
        return mAvgTriangle;
    }

    public int[] getHgTriangle() {
        return mHgTriangle;
    }

    public int getMaxPoint() {
        return mMaxPoint;
    }

    public int getAvgPoint() {
        return mAvgPoint;
    }

    public int[] getHgPoint() {
        return mHgPoint;
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }
}
