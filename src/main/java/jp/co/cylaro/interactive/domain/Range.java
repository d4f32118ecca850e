/*
 * Closed interval test: contains is true when lower ≤ t ≤ upper by compareTo, so Range(1, 5)
 * contains 1 and 5 but not 6.
 */
package jp.co.cylaro.interactive.domain;

public class Range<T extends Comparable>{
    private T lower;
    private T upper;

    public boolean contains(T t) {
        return lower.compareTo(t) <= 0 && t.compareTo(upper) <= 0;
    }

    public Range(T l , T u) {
        lower = l;
        upper = u;
    }
    @Override
    public String toString() {
        return "lesserEqual[" + lower + "],"
                + "greaterEqual[" + upper + "]";
    }

}
