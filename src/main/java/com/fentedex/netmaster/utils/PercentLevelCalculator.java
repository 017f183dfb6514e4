/*
 * Maps a percentage in 5..95 to a level that falls as percent rises, clamped to 2..30, and maps
 * anything else to 0.
 */
package com.fentedex.netmaster.utils;

public final class PercentLevelCalculator {
  public static int percentLevelImprove(int percent) {
    if (percent < 5 || percent > 95) {
      return 0;
    }
    int level = (int) ((95 - percent) / 3.0f);
    if (level < 2) {
      return 2;
    }
    return level > 30 ? 30 : level;
  }
}
