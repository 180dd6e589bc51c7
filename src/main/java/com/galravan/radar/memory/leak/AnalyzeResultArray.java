/*
 * Serializable wrapper that carries the results of one analysis run through a result file, which
 * LeakUtil writes and reads back.
 */
package com.galravan.radar.memory.leak;

import java.io.Serializable;

public class AnalyzeResultArray implements Serializable {
    private LeakAnalyzeResult[] mLeakAnalyzeResults;

    public AnalyzeResultArray(LeakAnalyzeResult[] leakAnalyzeResults){
        mLeakAnalyzeResults = leakAnalyzeResults;
    }

    public LeakAnalyzeResult[] getLeakAnalyzeResults(){
        return mLeakAnalyzeResults;
    }
}
