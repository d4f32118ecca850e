/*
 * Validates an integer against two rules and records each violation in both the log and the
 * ValidationReport: the value must lie in the 1 to 20 range and outside the reserved 10 to 13
 * range. For example, 12 fails only the reserved check and 25 fails only the range check; no value
 * can fail both.
 */
package jp.co.cylaro.interactive.logic;

import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.domain.Range;
import jp.co.cylaro.interactive.domain.model.ValidationReport;
import jp.co.cylaro.interactive.domain.model.Validator;

public class RangeCheckedModel extends Validator {
    private int value;

    public RangeCheckedModel(int value, ValidationReport report) {
        super(report);
        this.value = value;
    }

    @Override
    public void validate() {
        checkRange();
        checkReserved();
    }

    protected void checkRange() {
        if (!new Range<Integer>(1, 20).contains(value)) {
            Logger.warn("Not in the range 1 through 20");
            getReport().addError("Not in the range 1 through 20");
        }
    }

    protected void checkReserved() {
        if (new Range<Integer>(10, 13).contains(value)) {
            Logger.warn("The range 10 through 13 is reserved");
            getReport().addError("The range 10 through 13 is reserved");
        }
    }
}
