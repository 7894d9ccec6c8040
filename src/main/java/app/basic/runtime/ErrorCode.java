/*
 * Each constant is a string resource id that Run.setError records (only the first error before a
 * reset is kept) and Run.getErrorText turns into text through the activity's resources, or into
 * the id's hex digits when no Run is live. The ids run consecutively from the first constant to
 * the last.
 */
package app.basic.runtime;

/**
 * Fixed string ids in the 0x7f07 range, one per runtime message; each names its text in the
 * string resources.
 */
public final class ErrorCode {
	/**
	 * Ids of the ERR_ group are what the runtime passes to Run.setError; Run.showError adds the
	 * detail text and the line to the looked-up message.
	 */
	public static final int ERR_ARRAYDIMENSIONS=0x7f070000;
	public static final int ERR_CONSTANTVARIABLE=0x7f070001;
	public static final int ERR_CREATEVARIABLE=0x7f070002;
	public static final int ERR_ILLEGALARRAYINDEX=0x7f070003;
	public static final int ERR_LOADCODEERROR_DIMFLT=0x7f070004;
	public static final int ERR_LOADCODEERROR_DIMOBJ=0x7f070005;
	public static final int ERR_LOADCODEERROR_DIMSTR=0x7f070006;
	public static final int ERR_LOADCODEERROR_DIMSTR_DECODE=0x7f070007;
	public static final int ERR_LOADCODEERROR_FLT=0x7f070008;
	public static final int ERR_LOADCODEERROR_HASH_KEY=0x7f070009;
	public static final int ERR_LOADCODEERROR_OBJ=0x7f07000a;
	public static final int ERR_OUTOFMEMORY=0x7f07000b;
	public static final int ERR_SAVECODEFORMATERROR=0x7f07000c;
	public static final int ERR_SAVECODEOBJECT=0x7f07000d;
	public static final int ERR_SUBARRAY_HASNBRDIMS=0x7f07000e;
	public static final int ERR_TYPEMISMATCH=0x7f07000f;
	public static final int ERR_TYPEMISMATCHARRAYTYPES=0x7f070010;
	public static final int ERR_TYPEMISMATCHOBJECTNOMATCH=0x7f070011;
	public static final int ERR_TYPEMISMATCHOBJECTTYPES=0x7f070012;
	public static final int ERR_VARIABLEATLINE=0x7f070013;
	/**
	 * These ids continue the same consecutive sequence, and Run.getErrorText resolves them the
	 * same way as the error ids.
	 */
	public static final int bad_camera_parameters=0x7f070014;
	public static final int could_not_open_camera=0x7f070015;
	public static final int error_camera_preview=0x7f070016;
	public static final int error_saving_photo=0x7f070017;
	public static final int photo_saved=0x7f070018;
	public static final int taking_photo=0x7f070019;
}
