/*
 * Stores doubles in a backing array that doubles in length when full, and sums the whole list, a
 * clamped index range, or a plain array; only the first size slots are elements.
 */
package bof.complexreport.base.core.list;

import java.util.Arrays;

/**
 * Growable list of primitive doubles with sums.
 */
public class DoubleList {

    private double[] data;
    private int size = 0;

    public DoubleList() {
        this(8);
    }

    public DoubleList(int capacity) {
        // Capacity is at least 1, so doubling in add always makes room, even when 0 or a negative
        // number is passed.
        data = new double[Math.max(1, capacity)];
    }

    public void add(double value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[size++] = value;
    }

    public double get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public double toSum() {
        return toRangeSum(0, size);
    }

    /** Sum of the elements in [from, to), clamped to the list. */
    public double toRangeSum(int from, int to) {
        // Out-of-range bounds shrink the range: on a list of 3, (-2, 100) sums all three, and from
        // >= to gives 0.
        int start = Math.max(0, from);
        int end = Math.min(size, to);
        double sum = 0;
        for (int i = start; i < end; i++) {
            sum += data[i];
        }
        return sum;
    }

    public static double sumDoubleArray(double[] values) {
        if (values == null) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return sum;
    }
}
