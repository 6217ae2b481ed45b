/*
 * Stand-in for PatternLocker (com.github.ihsg.patternlocker), which no registry here serves. Told
 * when a pattern is started, each time it gains a cell, when it is finished and when it is cleared.
 * Cells are numbered 0-8, row by row.
 */
package com.github.ihsg.patternlocker;

import java.util.List;

public interface OnPatternChangeListener {
    void onStart(PatternLockerView view);

    void onChange(PatternLockerView view, List<Integer> hitIndexList);

    void onComplete(PatternLockerView view, List<Integer> hitIndexList);

    void onClear(PatternLockerView view);
}
