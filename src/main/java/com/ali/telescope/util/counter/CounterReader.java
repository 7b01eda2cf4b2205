package com.ali.telescope.util.counter;

import com.ali.telescope.internal.plugins.counter.CounterSnapshot;

import java.io.BufferedReader;
import java.io.FileReader;

public class CounterReader {

    /**
     * Reads the minor and major page fault counts of this process from /proc/self/stat; null when
     * that file cannot be read.
     */
    public static CounterSnapshot readCounters() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            // Fields after the command name, which is in parentheses and may hold spaces: state is
            // field 3, minflt field 10, majflt field 12.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            CounterSnapshot snapshot = new CounterSnapshot();
            snapshot.baseTime = System.currentTimeMillis();
            // fields[0] is field 3, so minflt (field 10) is index 7 and majflt (field 12) is index
            // 9.
            snapshot.minorCount = Long.parseLong(fields[7]);
            snapshot.majorCount = Long.parseLong(fields[9]);
            return snapshot;
        } catch (Exception e) {
            // Any failure to read or parse, including a line that is too short, gives null rather
            // than a partial snapshot.
            return null;
        }
    }
}
