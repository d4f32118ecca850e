/*
 * Chooses the logic implementation from the config's opt flag, ActiveLogic when it is set and
 * DisabledLogic otherwise; the private constructor leaves only the static method.
 */
package jp.co.cylaro.interactive.logic;

import jp.co.cylaro.interactive.InteractiveConfig;

class LogicFactory {
    static InteractiveLogic create(InteractiveConfig config) {
        if (config.isOptFlag()) {
            return new ActiveLogic(config);
        } else {
            return new DisabledLogic(config);
        }
    }

    private LogicFactory() {
    }
}
