package app.basic.runtime;

import com.velritix.basiccore.Run;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Text value whose saved form is the type tag 1002 followed by the URL-encoded UTF-8 text, with
 * fields separated by tabs.
 */
public class StringValue extends Value {
    public String value;

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // Only a value after the first gets a leading tab, so several values chain into one
        // tab-separated line.
        if (sb.length() > 0) {
            sb.append('\t');
        }
        SaveBuffer.appendInt(sb, 1002);
        sb.append('\t');
        try {
            // URL encoding keeps tabs inside the text from splitting it into tokens.
            sb.append(URLEncoder.encode(this.value, "UTF-8"));
        } catch (Exception e) {
            // On failure the tag and its tab are already written. Only the first error since
            // launch is kept.
            Run.setError(ErrorCode.ERR_SAVECODEFORMATERROR, e.getMessage());
        }
        return sb;
    }

    @Override
    public void accept(SaveBuffer saveBuffer) {
        // A tag other than 1002 reports a load error and leaves the current text unchanged.
        if (saveBuffer.readInt() != 1002) {
            Run.setError(ErrorCode.ERR_LOADCODEERROR_OBJ, null);
            return;
        }
        try {
            // Decoding undoes URLEncoder's form, so '+' turns back into a space.
            this.value = URLDecoder.decode(saveBuffer.readToken(), "UTF-8");
        } catch (Exception e) {
            Run.setError(ErrorCode.ERR_LOADCODEERROR_DIMSTR_DECODE, e.getMessage());
        }
    }

    @Override
    public Value resolve() {
        // A new StringValue with the same text and enabled flag; assigning to one leaves the
        // other's field as it was.
        return new StringValue(this.enabled, this.value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public StringBuilder getText() {
        // A new builder on each call, so editing it leaves value unchanged.
        return new StringBuilder(value);
    }

    public StringValue(boolean enabled, String value) {
        super(1002, enabled);
        this.value = value;
    }

    public StringValue(boolean enabled, StringBuilder value) {
        this(enabled, value.toString());
    }
}
