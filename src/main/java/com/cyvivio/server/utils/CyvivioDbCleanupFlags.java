/*
 * Stores a set of database cleanup options as the bits of a long, where each Flag's ordinal is its
 * bit index. The constructor unpacks a long into a BitSet, callers test, set and clear flags, and
 * toLong packs the bits back into a long.
 */
package com.cyvivio.server.utils;

import java.util.BitSet;

public class CyvivioDbCleanupFlags {
    /**
     * initFlagValues fills this BitSet in place and returns the same object.
     */
    private BitSet flags = new BitSet(64);
    
    public static enum Flag {
        
        ALREADY_CLEANED,                      // 0000
        DELETE_ALL_MEDIA_INFOS,               // 0001
        DELETE_ALL_TITLES,                    // 0002
        DELETE_ALL_RUNDOWNS,                  // 0003
        WIPE_ALL_CREDENTIALS,                 // 0004
        DELETE_ALL_SOCIAL_ACCOUNT,            // 0005
        RESET_ALL_MTA_AFFINITIES,             // 0006
        DELETE_ALL_JOBS_FROM_BROKER_JOBS,     // 0007
        DELETE_ALL_TASKS_FOR_HEAVY_TASK_SERVER,//0008
        DELETE_ALL_BPM_DATA,                  // 0009
        SET_ALL_MEDIA_INFOS_OFFLINE           // 0010
    }

    public CyvivioDbCleanupFlags(long value) {
        flags = initFlagValues(value);
    }
    
    /**
     * Negative values work too: the remainder of an odd negative number is -1, not 0, and the
     * arithmetic shift keeps the sign, so -1 sets all 64 flags.
     */
    private BitSet initFlagValues(long values) {
        for (int i = 0 ; i < 64 ; i++) {
            // each set bit of the value turns on the flag with the same index, e.g. 65 sets bit 0 and bit 6
            if (values % 2 != 0) {
                flags.set(i);
            }
            values = values >> 1;
        }        
        return flags;
    }
    
    public boolean getValue(Flag flag) {
        return flags.get(flag.ordinal());
    }

    public void setValue(Flag flag) {
        flags.set(flag.ordinal());
    }
    
    /**
     * Returns this so calls can be chained, unlike setValue.
     */
    public CyvivioDbCleanupFlags clearValue(Flag flag) {
        flags.clear(flag.ordinal());
        return this;     
    }
    
    public long toLong() {
        long value = 0;
         // The loop stops at length(), which is the highest set bit plus one. For example, bits 0
         // and 6 give 1 + 64 = 65. If bit 63 is set, 1L << 63 is Long.MIN_VALUE, and the result is
         // the same negative value the constructor read.
         for (int i = 0; i< flags.length(); i++) {
            value += (flags.get(i) ? (1L << i) : 0L);
        }        
        return value;
    }
}
