/*
 * Holds six constant int arrays of 17 entries each, reachable from any class that refers to or
 * implements LookupTables.
 */
package com.zaltavan.zaltavan;

public interface LookupTables {
    /**
     * final fixes only the array references, so code that reaches these arrays can still change
     * their entries.
     */
    public static final int[] tableA = new int[] {1, 3, -20, 16, -1, -3, -3, 7, 1, 3, -3, -23, -3, 10, 1, 3, 14};
    public static final int[] tableB = new int[] {0, 1, 3, -20, 16, -1, 0, -3, -3, 7, 1, 3, 0, -3, -22, 9, 1};
    public static final int[] tableC = new int[] {-31, -29, -5, 0, -16, -27, -17, -22, -29, 0, -16, -35, -18, -15, -31, -17, 0};
    public static final int[] tableD = new int[] {0, 1, 0, 3, -20, 16, -1, -3, -3, 7, 1, 3, 10, 0, -27, 2, 11};
    public static final int[] tableE = new int[] {0, 0, 5, 0, 15, 10, 3, 0, 16, -3, 0, 14, 17, 0, 1, 15, 0};
    public static final int[] tableF = new int[] {0, 11, 16, 0, 0, 0, 0, 21, -34, 1, 0, 16, 14, -35, -3, 14, 21};
    }
