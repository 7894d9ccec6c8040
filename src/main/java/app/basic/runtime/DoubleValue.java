/*
 * Holds a double as a runtime value tagged 1003. It saves into a tab-separated buffer as the tag
 * followed by the number, and loads the same layout back.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class DoubleValue extends Value {
    public double value;

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append('\t');
        }
        SaveBuffer.appendInt(sb, 1003);
        sb.append('\t');
        SaveBuffer.appendDouble(sb, this.value);
        return sb;
    }

    @Override
    public void accept(SaveBuffer saveBuffer) {
        double parsed = 0.0d;
        // A wrong tag sets the load error and leaves the current value unchanged.
        if (saveBuffer.readInt() != 1003) {
            Run.setError(ErrorCode.ERR_LOADCODEERROR_FLT, null);
            return;
        }
        try {
            parsed = Double.parseDouble(saveBuffer.readToken());
        } catch (Exception e) {
            // text that is no number loads as 0
        }
        this.value = parsed;
    }

    @Override
    public Value resolve() {
        // Returns a new instance with the same enabled flag and number, not this one.
        return new DoubleValue(this.enabled, this.value);
    }

    public DoubleValue(boolean enabled, double value) {
        super(1003, enabled);
        this.value = value;
    }
}
