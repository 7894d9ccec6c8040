/*
 * Integer view identifier constants, one per name, numbered consecutively in name order starting
 * at the value of llProgress.
 */
package app.basic.runtime;

public final class ViewIds {
	public static final int llProgress=0x7f040000;
	public static final int llVideo=0x7f040001;
	public static final int llWait=0x7f040002;
	public static final int pbProgress=0x7f040003;
	/**
	 * pbWait0 to pbWait9 are ten consecutive values, so pbWait0 + n equals pbWaitn for n from 0 to
	 * 9; for example, pbWait0 + 3 is pbWait3.
	 */
	public static final int pbWait0=0x7f040004;
	public static final int pbWait1=0x7f040005;
	public static final int pbWait2=0x7f040006;
	public static final int pbWait3=0x7f040007;
	public static final int pbWait4=0x7f040008;
	public static final int pbWait5=0x7f040009;
	public static final int pbWait6=0x7f04000a;
	public static final int pbWait7=0x7f04000b;
	public static final int pbWait8=0x7f04000c;
	public static final int pbWait9=0x7f04000d;
	public static final int surface_camera=0x7f04000e;
	public static final int svScreenNoWrap=0x7f04000f;
	public static final int svScreenWrap=0x7f040010;
	public static final int tvFileName=0x7f040011;
	public static final int tvListText=0x7f040012;
	public static final int tvScreenNoWrap=0x7f040013;
	public static final int tvScreenWrap=0x7f040014;
	public static final int vvVideo=0x7f040015;
}
