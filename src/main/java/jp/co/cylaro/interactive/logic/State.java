/*
 * The load states of an identity: IN_PROGRESS while loading, STAND_BY when ready.
 */
package jp.co.cylaro.interactive.logic;

enum State {
    IN_PROGRESS("IN_PROGRESS"),
    STAND_BY("STAND_BY");

    private String value;

    private State(String value) {
        this.value = value;
    }
}
