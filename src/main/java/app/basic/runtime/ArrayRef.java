package app.basic.runtime;

/**
 * Reference to a sub of the program: the line it starts at and its typed parameters (type code
 * in row, slot in col). current is non-null while the sub runs as an event handler.
 */
public class ArrayRef extends Value {
	public int line;
	public LinkedCell params;
	public Object current;

	public ArrayRef() {
		super(1008, true);
	}

	/** The payload of a saved sub reference line, as VariableStore.parseValue reads it. */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		sb.append(line).append(',');
		for (LinkedCell cell = params; cell != null; cell = cell.next) {
			sb.append((char) cell.row).append((char) cell.col);
		}
		return sb.toString();
	}
}
