/*
 * Reads /sys/rsc/ktop and builds one fastjson JSONObject from it. collect passes the lines one by
 * one to parseKtopLine, which puts labelled values into the shared object, until a line holding an
 * ID token marks the start of a thread table. At most nine following lines are then gathered, and
 * parseOccupation turns each one into an occupation entry. Because every line writes into the same
 * object, a label seen on several lines keeps its last value, and per-CPU parsing can use a clust
 * value from an earlier line.
 */
package com.vivo.garlavex.statistics.exception.resource.cpu;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.file.FileUtils;
import app.statlog.StatLog;

public class KtopUtils {
    /**
     * A row must split into exactly 12 tab-separated fields; other rows are logged and skipped,
     * but the key still uses the row's position, so skipping row 1 leaves occupation0 and
     * occupation2 with no occupation1.
     */
    private static void parseOccupation(JSONObject object, ArrayList<String> table) {
        for (int i = 0; i < table.size(); i++) {
            String line = table.get(i);
            String[] parts = line.split("\t");
            HashMap<String, String> map = new HashMap<>();
            if (parts.length != 12) {
                StatLog.logInfoFormatted("KtopUtils", "line number is error,skip!!");
                continue;
            }

            map.put("ID", parts[0]);
            map.put("usg", parts[1]);
            map.put("Thread", parts[2]);
            map.put("Time", parts[3]);
            map.put("UTIME", parts[4]);
            map.put("STIME", parts[5]);
            map.put("PID", parts[6]);
            map.put("TGID", parts[7]);
            map.put("TGTASK", parts[8]);
            map.put("PPID", parts[9]);
            map.put("UID", parts[10]);
            map.put("bigcoreusg", parts[11]);

            try {
                object.put("occupation" + i, map);
            } catch (Exception e) {
                StatLog.logError("KtopUtils", e);
            }
        }
    }

    private static void parsePerCpuUsage(JSONObject object, String[] parts, int start, int clust) {
        // Values start just after the label token. For example, with clust 2 and the tokens
        // 1,2,3,4,5,6,7:8 following, the result is clust_freq [1,2], perfd_freq [3,4],
        // thermal_freq [5,6] and cpu0_usage [7,8]. A bad number drops its whole group, and the
        // rest of that group's values are then read as the next group.
        int index = start + 1;
        // three groups of up to clust values each: clust_freq, perfd_freq, thermal_freq
        for (int group = 1; group <= 3; group++) {
            ArrayList<Integer> array = new ArrayList<Integer>();
            try {
                for (int count = 0; count < clust && index < parts.length; count++) {
                    array.add(Integer.parseInt(parts[index++].trim()));
                }
                if (group == 1) {
                    object.put("clust_freq", array);
                } else if (group == 2) {
                    object.put("perfd_freq", array);
                } else {
                    object.put("thermal_freq", array);
                }
            } catch (Exception e) {
                StatLog.logInfoFormatted("KtopUtils", e.toString());
            }
        }
        // Up to eight remaining tokens, each split on colons, are stored as cpu0_usage to
        // cpu7_usage; a token that fails to parse drops only its own entry.
        for (int k = 0; k < 8 && index < parts.length; index++, k++) {
            String[] cores = parts[index].split(":");
            ArrayList<Integer> cpu = new ArrayList<>();
            try {
                for (String core : cores)
                    cpu.add(Integer.parseInt(core));
                object.put("cpu" + k + "_usage", cpu);
            } catch (Exception e) {
                StatLog.logInfoFormatted("KtopUtils", e.toString());
            }
        }
    }

    private static boolean parseKtopLine(JSONObject object, String line) {
        boolean ifOccu = false;
        try {
            KtopData data = new KtopData();
            String[] parts = line.split("\t");
            // Labels are found by substring test and the first matching branch wins, so a token
            // containing two labels takes the earlier one. Any exception, including a missing
            // value after a label, ends the whole line and returns false, while keeping the values
            // already put.
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].contains("cpu_usage")) {
                    // Up to clust, each label is its own token, and ++i takes the value from the
                    // next token so the scan skips it.
                    data.setcpu_usage(Integer.parseInt(parts[++i].trim()));
                    object.put("cpu_usage", data.getcpu_usage());
                } else if (parts[i].contains("total")) {
                    data.settotal(Integer.parseInt(parts[++i].trim()));
                    object.put("total", data.gettotal());
                } else if (parts[i].contains("user")) {
                    data.setuser(Integer.parseInt(parts[++i].trim()));
                    object.put("user", data.getuser());
                } else if (parts[i].contains("sys")) {
                    data.setsys(Integer.parseInt(parts[++i].trim()));
                    object.put("sys", data.getsys());
                } else if (parts[i].contains("hirq")) {
                    data.sethirq(Integer.parseInt(parts[++i].trim()));
                    object.put("hirq", data.gethirq());
                } else if (parts[i].contains("sirq")) {
                    data.setsirq(Integer.parseInt(parts[++i].trim()));
                    object.put("sirq", data.getsirq());
                } else if (parts[i].contains("period")) {
                    data.setperiod(Integer.parseInt(parts[++i].trim()));
                    object.put("period", data.getperiod());
                } else if (parts[i].contains("from")) {
                    data.setfrom(parts[++i]);
                    object.put("from", data.getfrom());
                } else if (parts[i].contains("HZ")) {
                    data.setHZ(Integer.parseInt(parts[++i].trim()));
                    object.put("hz", data.getHZ());
                } else if (parts[i].contains("clust")) {
                    data.setclust(Integer.parseInt(parts[++i].trim()));
                    object.put("clust", data.getclust());
                } else if (parts[i].contains("cpucap")) {
                    // From here on the label and value share one token, and each offset is the
                    // label length plus one separator; for example, offline has 7 letters, so its
                    // value starts at index 8.
                    data.setcpucap(Integer.parseInt(parts[i].substring(7).trim()));
                    object.put("cpucap", data.getcpucap());
                } else if (parts[i].contains("percpu usage")) {
                    // Needs clust already in the object from an earlier token or line; without it
                    // the lookup throws and ends this line. The scan index is not moved past the
                    // tokens parsePerCpuUsage used, so those tokens are scanned again, and bare
                    // numbers match no label.
                    int clust = Integer.parseInt(object.getString("clust").trim());
                    parsePerCpuUsage(object, parts, i, clust);
                } else if (parts[i].contains("offline")) {
                    data.setOffline(parts[i].substring(8).trim());
                    object.put("offline", data.getOffline());
                } else if (parts[i].contains("thermal")) {
                    data.setthermal(parts[i].substring(8).trim());
                    object.put("thermal", data.getthermal());
                } else if (parts[i].contains("iso")) {
                    data.setiso(parts[i].substring(4).trim());
                    object.put("iso", data.getiso());
                } else if (parts[i].contains("sched_boost")) {
                    data.setsched_boost(Integer.parseInt(parts[i].substring(12).trim()));
                    object.put("sched_boost", data.getsched_boost());
                } else if (parts[i].contains("cpuupfail")) {
                    data.setcpuupfail(parts[i].substring(10).trim());
                    object.put("cpuupfail", data.getcpuupfail());
                } else if (parts[i].contains("appfix")) {
                    ArrayList<Integer> appfix = parseIntList(parts[i].substring(7).trim());
                    // An empty list throws here, which ends the line.
                    data.setAppfix(appfix.get(0));
                    object.put("appfix", data.getAppfix());
                } else if (parts[i].contains("cpuupfix")) {
                    ArrayList<Integer> cpuupfix = parseIntList(parts[i].substring(9).trim());
                    object.put("cpuupfix", cpuupfix);
                } else if (parts[i].contains("killer")) {
                    object.put("killer", parts[i].substring(7).trim());
                } else if (parts[i].contains("ID")) {
                    ifOccu = true;
                    break;
                }
            }
        } catch (Exception e) {
            StatLog.logError("KtopUtils", e);
        }
        return ifOccu;
    }

    public static JSONObject collect() {
        List<String> lines = FileUtils.readLines("/sys/rsc/ktop");
        // An unreadable file gives null, and an empty file gives an empty object.
        if (null == lines) {
            return null;
        }

        JSONObject object = new JSONObject();
        boolean ifOccu = false;
        // count starts at 1 and the loop stops when it reaches 10, so at most nine table lines are
        // kept after the header line.
        int count = 1;
        ArrayList<String> table = new ArrayList<>();
        for (String line : lines) {
            if (!ifOccu) {
                ifOccu = parseKtopLine(object, line);
            } else {
                table.add(line);
                count++;
                if (count >= 10)
                    break;
            }
        }

        parseOccupation(object, table);

        return object;
    }

    /**
     * Splits on runs of whitespace and drops, with a log entry, any piece that is not an int, so
     * an empty string gives an empty list.
     */
    private static ArrayList<Integer> parseIntList(String s) {
        ArrayList<Integer> arr = new ArrayList<>();
        for (String part : s.split("\\s+")) {
            try {
                arr.add(Integer.parseInt(part));
            } catch (Exception e) {
                StatLog.logError("KtopUtils", e);
            }
        }
        return arr;
    }
}
