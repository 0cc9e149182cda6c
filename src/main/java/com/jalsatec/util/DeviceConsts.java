/*
 * Fixed rates and transform chunk sizes for each mode, plus the correction table that
 * Common.actualizeCorrections replaces.
 */
package com.jalsatec.util;

public class DeviceConsts {
    public static final int MAX_CHANNELS_PWR = 2;
    
    public static final int WORK_RATE_RTA = 44100;
    public static final int FOURIE_CHUNK_RTA = 16384;
    /**
     * Worked out in float: 44100 / 16384 ≈ 2.6917. The SPL ratio below is exactly 1.
     */
    public static final float WORK_RATE_DIV_CHUNK_RTA = (float)WORK_RATE_RTA / FOURIE_CHUNK_RTA;
    
    public static final int WORK_RATE_PWR = 30000;
    public static final int FOURIE_CHUNK_PWR = 16384;    
    
    public static final int WORK_RATE_SPL = 512;
    public static final int FOURIE_CHUNK_SPL = 512;
    public static final float WORK_RATE_DIV_CHUNK_SPL = (float)WORK_RATE_SPL / FOURIE_CHUNK_SPL;
    
    
    
    /**
     * Holds a single zero until a correction file has been parsed.
     */
    public static float[] AMP_CORRECTORS_BY_FREQ = {0};
}
