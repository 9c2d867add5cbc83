/*
 * Keeps ints in a growable array, with lookup by value, removal by index, an in-place sort and
 * duplicate removal, plus a parser that builds a list from separated numbers and ranges. Calling
 * sort and then removeEqual leaves each distinct value once, in ascending order. Only the first
 * size slots of the array count as elements.
 */
package bof.complexreport.base.core.list;

import java.util.Arrays;

/**
 * Growable list of primitive ints.
 */
public class IntList {

    private int[] data;
    private int size = 0;

    public IntList() {
        this(8);
    }

    public IntList(int capacity) {
        // At least 1, so doubling in add always grows the array.
        data = new int[Math.max(1, capacity)];
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[size++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public boolean contain(int value) {
        return indexOf(value) >= 0;
    }

    /** First index of the value, -1 when absent. */
    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Removes the element at the index. */
    public void remove(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        // Shifts the elements after index one slot left; removing the last element copies nothing.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    /** Sorts ascending. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    /** Removes consecutive duplicates (all duplicates once sorted). */
    public void removeEqual() {
        if (size < 2) {
            return;
        }
        // w is the next write slot, and a value is kept only if it differs from the last kept one,
        // so [1,1,2,2,2,3] compacts to [1,2,3] with size 3.
        int w = 1;
        for (int r = 1; r < size; r++) {
            if (data[r] != data[w - 1]) {
                data[w++] = data[r];
            }
        }
        size = w;
    }

    /**
     * Parses a separated list of decimal ints, e.g. "1,3,5" or with ranges "2-4" (expanded);
     * blanks and unparsable parts are skipped.
     */
    public static IntList toIntListDecimal(String text, char separator) {
        IntList list = new IntList();
        if (text == null) {
            return list;
        }
        int start = 0;
        int len = text.length();
        // The <= bound also reads the part after a trailing separator, and an empty text yields
        // one empty part; empty parts are skipped below.
        while (start <= len) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = len;
            }
            String part = text.substring(start, end).trim();
            if (part.length() > 0) {
                // The search starts at 1, so a leading minus is a sign rather than a range: "-3"
                // is one value, while "3--1" splits at index 1 and expands to 3, 2, 1, 0, -1.
                int dash = part.indexOf('-', 1);
                try {
                    if (dash > 0) {
                        int from = Integer.parseInt(part.substring(0, dash).trim());
                        int to = Integer.parseInt(part.substring(dash + 1).trim());
                        // step lets the range run in either direction, and the loop stops one step
                        // past to, so to itself is included.
                        int step = from <= to ? 1 : -1;
                        for (int v = from; v != to + step; v += step) {
                            list.add(v);
                        }
                    } else {
                        list.add(Integer.parseInt(part));
                    }
                } catch (NumberFormatException exp) {
                    // skip the invalid part
                }
            }
            start = end + 1;
        }
        return list;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(data[i]);
        }
        return buf.append(']').toString();
    }
}
