/*
 * Long count starting at 0, with every method synchronized on the instance; increment and
 * decrement return the value after the change, e.g. 1 after the first increment.
 */
package jp.co.cylaro.interactive.domain;

public class Counter {
    private long count;
    public synchronized long increment(){
        return ++count;
    }

    public synchronized long decrement(){
        return --count;
    }

    public synchronized long getCount(){
        return count;
    }
}
