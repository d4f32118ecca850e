/*
 * A process-wide singleton, reached through INSTANCE, that keeps each identity's load state in one
 * StateRegistry shared by every ActiveLogic.
 */
package jp.co.cylaro.interactive.logic;

public class StateHolder {
    private StateQuery.StateRegistry registry;

    public boolean isStandBy(String identity) {
        return registry.isStandBy(identity);
    }

    public void setState(String identity, State state) {
        registry.setState(identity, state);
    }

    private StateHolder() {
        this.registry = new StateQuery.StateRegistry();
    }

    public static final StateHolder INSTANCE = new StateHolder();

}
