package app.basic.runtime;

import android.util.SparseArray;

import com.velritix.basiccore.Run;

import util.text.WordUtils;

import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Stack;

/**
 * Owns the interpreter's variable state: variable name/ID interning,
 * global values and the stack of scope frames.
 */
public class VariableStore {
	/**
	 * The default code of -4 matches the "none" value that popCall and the peek methods return.
	 */
	public class CallRecord {
		public CallRecord() { code = -4; line = 0; ownsFrame = false; }
		public int code = -4;
		public int line = 0;
		public boolean ownsFrame = false;
	}

	public int varCount = 0;
	public HashMap<String, Integer> nameToId;
	public SparseArray<String> idToName;
	public Stack<CallFrame> frameStack;
	public Stack<CallRecord> callStack;
	public CallFrame currentFrame;
	public SparseArray<Value> valueById;
	public Value[] globalValues;

	/** Creates an empty variable store with no interned names and no global value array. */
	public VariableStore() {
		try {
			nameToId = new HashMap<>();
			idToName = new SparseArray<>();
			valueById = new SparseArray<>();
			globalValues = null;
			// This frame is sized with varCount as it is at construction time, which is 0;
			// CallFrame.set grows it for later variables.
			currentFrame = new CallFrame(null, varCount);
			frameStack = new Stack<>();
			callStack = new Stack<>();
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
		}
	}

	/** Enter a SUB call: push the current frame and set (or create) the new active frame. */
	public void enterSub(CallFrame oFrame, int nReturnLine, int nKind) {
		// The pushes onto frameStack and callStack must stay paired, because popCall pops one of
		// each.
		frameStack.push(currentFrame);
		if (oFrame != null) {
			currentFrame = oFrame;
		} else {
			try {
				currentFrame = new CallFrame(null, varCount);
			} catch (OutOfMemoryError e) {
				Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
			}
		}
		try {
			CallRecord r = new CallRecord();
			r.code = nReturnLine;
			r.line = nKind;
			// ownsFrame marks that popCall must release this frame; a scope frame created by
			// enterScope is not released.
			r.ownsFrame = true;
			callStack.push(r);
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
		}
	}

	/**
	 * Return the Value for the given slot, or null if it has none.
	 * Checks the global values first, then the current frame.
	 */
	public Value resolve(int slot) {
		Value oFound = getGlobal(slot); // null if the slot has no global value
		if (oFound == null && currentFrame != null) {
			// Slot IDs start at 1000; a slot must be below both 1000 + varCount and the frame's
			// own size, since the frame may predate later interned names.
			if (slot >= 1000 && slot < 1000 + varCount) {
				Value[] aValues = currentFrame.values;
				if (aValues != null && slot >= 1000 && slot < 1000 + currentFrame.size) {
					try {
						oFound = aValues[slot - 1000];
					} catch (Exception e) {
						oFound = null;
					}
				}
			}
		}
		return oFound;
	}

	/** Push the current frame onto the frame stack and open a fresh child scope frame. */
	public void enterScope(int nNextLine) {
		frameStack.push(currentFrame);
		try {
			currentFrame = new CallFrame(currentFrame, varCount);
			CallRecord r = new CallRecord();
			r.code = nNextLine;
			r.ownsFrame = false;
			callStack.push(r);
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
		}
	}

	/**
	 * Remove the innermost entry from the current frame, if there is one.
	 */
	public void popEntry() {
		if (currentFrame != null && !currentFrame.isEmpty()) {
			currentFrame.entries.pop();
		}
	}

	/**
	 * Return the code of the innermost entry of the current frame without removing it.
	 * Returns -4 if the frame is empty or null.
	 */
	public int peekTypeCode() {
		if (currentFrame == null) return -4;
		return !currentFrame.isEmpty() ? currentFrame.entries.peek().code : -4;
	}

	/**
	 * Return the argument of the innermost entry of the current frame without removing it.
	 * Returns -4 if the frame is empty or null.
	 */
	public int peekArg() {
		if (currentFrame == null) return -4;
		return !currentFrame.isEmpty() ? currentFrame.entries.peek().arg : -4;
	}

	/**
	 * Serialise all stored variable slots to {@code oSaveStream}, one line per slot.
	 * Format per line: type-char + slot-char + flag-char [+ encoded value].
	 *
	 *   - flag = '1': the variable holds a value, written after the first three chars
	 *   - flag = '0': the variable holds no value
	 *   - slots without a stored value are omitted from output entirely
	 *
	 * Strings are written URL-encoded as UTF-8, numbers via {@code Double.toString}.
	 *
	 * @param oSaveStream The open file output stream to write to.
	 * @return true on success, false on any error.
	 */
	public boolean saveVariables(FileOutputStream oSaveStream) {
		try {
			// A slot is written as one char, so IDs above 0xFFFF would be truncated. Output is
			// only as complete as valueById, which is filled through putSlot.
			for (int nSlot = 1000; nSlot < 1000 + varCount; nSlot++) {
				String sLine = "";
				Value oValue = valueById.get(nSlot);
				if (oValue != null) {
					sLine += (char) oValue.type;
					sLine += (char) nSlot;
					if (oValue.enabled) {
						sLine += '1';
						switch (oValue.type) {
						case 1008:
							sLine += ((ArrayRef) oValue).encode();
							break;
						case 1003:
							sLine += Double.toString(((DoubleValue) oValue).value);
							break;
						case 1002:
							String sTxt = ((StringValue) oValue).getText().toString();
							// URL encoding keeps CR and LF out of the text, so the CRLF line
							// separator stays unambiguous.
							sLine += URLEncoder.encode(sTxt, "UTF-8");
							break;
						}
					} else {
						sLine += '0'; // no value in the cell
					}
				}
				if (sLine.length() > 0) {
					oSaveStream.write(sLine.getBytes());
					oSaveStream.write("\r\n".getBytes());
				}
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Deserialise one saved variable line from {@code sData} and store the reconstructed value.
	 *
	 * Expected line format (produced by {@link #saveVariables}):
	 *   char  0   : type
	 *   char  1   : variable slot
	 *   char  2   : flag  ('1' = has value, '0' = empty)
	 *   chars 3+  : encoded value payload
	 *
	 * Strings are URL-decoded if {@code bDecodeStrings} is true,
	 * otherwise converted via {@code Run.decodeChars}.
	 *
	 * Returns {@code true} on successful parse + store; false on malformed data or an unknown type.
	 */
	public boolean parseValue(String sData, boolean bDecodeStrings) {
		// Lines shorter than three chars lack a type, slot or flag and are rejected.
		if (sData.length() < 3) {
			return false;
		}
		char nType, nSlot, nFlag;
		Value oVal = null;
		nType = sData.charAt(0);
		nSlot = sData.charAt(1);
		nFlag = sData.charAt(2);

		switch (nType) {
		// These char constants are the type codes written by saveVariables: 1008 array reference,
		// 1003 number, 1004 number array, 1002 string and 1005 string array.
		case '\u03f0':
			oVal = new ArrayRef();
			String sRem = sData.substring(3);
			try {
				((ArrayRef) oVal).line = Integer.parseInt(WordUtils.getWord(sRem, 0, ','));
			} catch (Exception e) {
				return false; // The value is in INVALID FORMAT.
			}
			sRem = WordUtils.getWord(sRem, 1, ',');
			((ArrayRef) oVal).params = null;
			if (sRem.length() > 1) {
				((ArrayRef) oVal).params = new LinkedCell();
				LinkedCell oPrevious = ((ArrayRef) oVal).params;
				int iChar = 0;
				// The parameters are stored as char pairs of type and slot; an odd-length
				// remainder throws StringIndexOutOfBoundsException from charAt.
				while (iChar < sRem.length()) {
					char nParamType = sRem.charAt(iChar++);
					char nParamSlot = sRem.charAt(iChar++);
					oPrevious.row = nParamType;
					oPrevious.col = nParamSlot;
					// A parameter lives in the sub's frame, which resolve reads below 1000 + varCount.
					if (nParamSlot >= 1000 + varCount) varCount = nParamSlot - 999;
					if (iChar < sRem.length()) {
						oPrevious.next = new LinkedCell();
						oPrevious = oPrevious.next;
					}
				}
			}
			break;
		case '\u03eb':
			try {
				if (nFlag == '1') {
					String sChars = sData.substring(3);
					double dVal = Double.parseDouble(sChars);
					oVal = new DoubleValue(true, dVal);
				} else {
					oVal = new DoubleValue(false, 0.0);
				}
			} catch (Exception e) {
				return false; // The value is in INVALID FORMAT.
			}
			break;
		case '\u03ec':
			try {
				oVal = (nFlag == '1') ? new DoubleArrayValue(true, false)
						: new DoubleArrayValue(false, false);
			} catch (Exception e) {
				return false;
			}
			break;
		case '\u03ea':
			try {
				if (nFlag == '1') {
					if (bDecodeStrings) {
						String sTxt = URLDecoder.decode(sData.substring(3), "UTF-8");
						oVal = new StringValue(true, sTxt);
					} else {
						String sSource = sData.substring(3);
						StringBuilder sStringBuilder = Run.decodeChars(new StringBuilder(sSource));
						oVal = new StringValue(true, sStringBuilder);
					}
				} else {
					oVal = new StringValue(false, "");
				}
			} catch (Exception e) {
				return false; // The value is in INVALID FORMAT.
			}
			break;
		case '\u03ed':
			try {
				oVal = (nFlag == '1') ? new StringArrayValue(true, false)
						: new StringArrayValue(false, false);
			} catch (Exception e) {
				return false;
			}
			break;
		case '\u03f1':
		case '\u03f2':
			// saveVariables writes objects and object arrays without their content: they load empty
			oVal = Value.create(nType);
			break;
		default:
			break;
		}
		if (oVal == null) {
			return false;
		}
		putSlot(nSlot, oVal);
		return true;
	}

    /**
     * Allocate a fresh {@code CallFrame} sized to the current variable count.
     * Returns {@code null} when memory runs out.
     */
    public CallFrame newFrame() {
        try {
            return new CallFrame(null, varCount);
        } catch (OutOfMemoryError ooe) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return null;
        }
    }


    /**
     * Intern a variable name, creating a new slot if it does not already exist.
     * Increments {@code varCount} for newly created entries.
     * @param sName the variable name (case-sensitive)
     * @return an int &gt;= 1000 identifying the variable slot
     */
    public int internName(final String sName) {
        Integer nId = nameToId.get(sName);
        if (nId != null) return nId.intValue();
        // IDs are assigned in order from 1000, so id - 1000 indexes the frame arrays (valueById
        // is keyed by the id itself); the same name always gets the same ID.
        nId = Integer.valueOf(1000 + varCount);
        ++varCount;
        nameToId.put(sName, nId);
        idToName.put(nId.intValue(), sName);
        return nId.intValue();
    }
    /**
     * Retrieve the global value of a variable slot, or {@code null} if unset / out of range.
     * @param nSlot a variable slot obtained from {@link #internName(String)}
     * @return the stored {@code Value}, or {@code null} if the slot doesn't exist
     */
    public Value getGlobal(int nSlot) {
        Value oValue = null;
        if (nSlot >= 1000 && nSlot < 1000 + varCount) { // Variable exists? Return the Variable!
            try {
                oValue = valueById.get(nSlot);
            } catch (Exception e) {
                oValue = null;
            }
        }
        return oValue;
    }
    /**
     * Build a diagnostic string "&lt;name&gt; &lt;message&gt; &lt;n&gt;" for error messages.
     * @param nVariable the variable slot number
     * @param nForLine  the line number for the diagnostic
     * @return human-readable diagnostic string
     */
    public String describeVariable(int nVariable, int nForLine) {
        String sName = Run.getErrorText(ErrorCode.ERR_VARIABLEATLINE) + " "
                + Integer.toString(nForLine);
        if (idToName == null)
            ;
        else {
            String sTmpName = idToName.get(nVariable);
            if (sTmpName == null)
                ;
            else
                sName = sTmpName + " " + sName;
        }
        return sName;
    }
    /**
     * Store a {@code Value} into the slot map indexed directly by slotId.
     * No range check is made.
     * @param slotId    slot id
     * @param oVariable value to store
     */
    public void putSlot(final int slotId, final Value oVariable) {
        // Nothing is stored if the constructor ran out of memory before creating the map.
        if (valueById == null) return;
        valueById.put(slotId, oVariable);
        // A loaded slot counts as a variable, so resolve and saveVariables reach it.
        if (slotId >= 1000 + varCount) varCount = slotId - 999;
    }
    /** EXIT SUB - pop the call record and return its saved line code, or -4 if the stack is empty. */
    public int popCall() {
        CallRecord oReturnCall =
                (callStack.empty() == false ? callStack.pop() : null);
        int nReturnCode;
        if (oReturnCall == null) {
            nReturnCode = -4;
        } else {
            nReturnCode = oReturnCall.code;
            if (oReturnCall.ownsFrame) {
                if (currentFrame != null) {
                    currentFrame.release();
                    currentFrame = null;
                }
            }
            // The caller's frame is restored whether or not the popped frame was released; the
            // call and frame stacks are expected to stay the same depth.
            if (frameStack.empty() == false) currentFrame = frameStack.pop();
        }
        return nReturnCode;
    }
    /**
     * Store {@code oVariable} as the global value for slot {@code nSlot}
     * and clear the slot in the current frame.
     * Only valid for slots in the declared range [1000, 1000+varCount).
     * @param nSlot     global slot id
     * @param oVariable value to store
     */
    public void setGlobal(int nSlot, Value oVariable) {
        if (nSlot >= 1000 && nSlot < 1000 + varCount) {
            try {
                // Once a global value is stored, the frame copy is cleared so that resolve, which
                // checks globals first, has a single source of truth.
                valueById.put(nSlot, oVariable);
                if (
                        currentFrame != null) currentFrame.set(nSlot, null);
            } catch (Exception e) {
            }
        }
    }
    /** Assign a Value to a variable slot - as global value if the slot has one, otherwise in the current frame. */
    public void assignVariable(int nVariable, Value oVariable) {
        if (nVariable >= 1000 && nVariable < 1000 + varCount) {
            // A slot that already has a global value keeps being written as a global; otherwise
            // the value goes into the current frame only.
            if (getGlobal(nVariable) != null) { setGlobal(nVariable, oVariable); }
            else { if (currentFrame != null) { currentFrame.set(nVariable, oVariable); } }
        } // Assign the Value to variable.
    }
    /** Returns true if there is no current frame, otherwise asks the current frame. */
    public boolean canPopScope() {
        if (currentFrame == null)
        	return true;
        return currentFrame.canPop();
    }

    /** Returns true if there is no current frame or the current frame is empty. */
    public boolean isFrameEmpty() {
        return currentFrame == null ? true : currentFrame.isEmpty();
    }
}
