/*
 * The read side of the identity state store, with StateRegistry as its map-backed implementation
 * that also accepts writes.
 */
package jp.co.cylaro.interactive.logic;

import java.util.HashMap;
import java.util.Map;

interface StateQuery {
    boolean isStandBy(String identity);

    class StateRegistry implements StateQuery {

        private Map<String, State> states = new HashMap<String, State>();
        private String key;
        private State state;

        @Override
        public boolean isStandBy(String identity) {
            // Only an explicit STAND_BY counts as ready; for an identity never set, the map
            // returns null, so the answer is false.
            return State.STAND_BY.equals(states.get(identity));
        }

        public void setState(String identity, State state) {
            states.put(identity, state);
        }
    }
}
