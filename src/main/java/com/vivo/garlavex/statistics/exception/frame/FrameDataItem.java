/*
 * Carries one frame record: the package, a date-time string, and CPU and GPU details stored as the
 * string form of JSONObjects. It can be emitted as a string map with the keys package, date_time,
 * gpu_info and cpu_info, or as multi-line text.
 */
package com.vivo.garlavex.statistics.exception.frame;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

@Keep
public class FrameDataItem {
    private String pkg;
    private String dateTime;
    private String cpuInfo;
    private String gpuInfo;

    public String getCpuInfo() {
        return cpuInfo;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getGpuInfo() {
        return gpuInfo;
    }

    public String getPackage() {
        return pkg;
    }

    /**
     * Counts the characters of the toString text, labels included, so it measures the rendered
     * record rather than any one field.
     */
    public int length() {
        return toString().length();
    }

    /**
     * Null keeps the earlier value; otherwise the JSON is turned into text now, so later changes
     * to the passed object are not seen.
     */
    public void setCpuInfo(JSONObject cpuInfo) {
        if (cpuInfo != null)
            this.cpuInfo = cpuInfo.toString();
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setGpuInfo(JSONObject gpuInfo) {
        if (gpuInfo != null)
            this.gpuInfo = gpuInfo.toString();
    }

    public void setPackage(String pkg) {
        this.pkg = pkg;
    }

    public HashMap<String, String> toHashMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("package", pkg);
        map.put("date_time", dateTime);
        map.put("gpu_info", gpuInfo);
        map.put("cpu_info", cpuInfo);
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                " package: " + pkg +
                ",\n\tdate_time: " + dateTime +
                ",\n\tgpu_info: " + gpuInfo +
                ",\n\tcpu_info: " + cpuInfo + " }";
    }
}
