package com.dalbelix.datastructure;

/**
 * The Levenshtein (edit) distance between two strings: the least number of
 * single-character insertions, deletions and substitutions that turn one
 * string into the other.
 */
public final class LevenshteinDistance implements Metric<String> {
  public static final LevenshteinDistance INSTANCE = new LevenshteinDistance();

  private LevenshteinDistance() {}

  public int distance(String a, String b) {
    assert a != null;
    assert b != null;

    // prev[j] is the distance between the first i-1 characters of a and the
    // first j characters of b; cur is the row for the first i characters.
    int[] prev = new int[b.length() + 1];
    int[] cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); ++j)
      prev[j] = j;

    for (int i = 1; i <= a.length(); ++i) {
      cur[0] = i;
      for (int j = 1; j <= b.length(); ++j) {
        int subst = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
        cur[j] = Math.min(subst, Math.min(prev[j] + 1, cur[j - 1] + 1));
      }
      int[] tmp = prev;
      prev = cur;
      cur = tmp;
    }
    return prev[b.length()];
  }
}
