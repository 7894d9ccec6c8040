package app.sprite;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Class used to store vertices describing
//the four corners of a quad for rendering in
//OpenGL using vertex arrays.
public class QuadBuffer
{
	public ByteBuffer buffer;

	//Create a new quad buffer
	public QuadBuffer(int left, int top, int right, int bottom)
	{
		// Eight floats of 4 bytes, the four corners as x,y pairs.
		buffer = ByteBuffer.allocateDirect(4 * 4 * 2);
		// Native byte order is needed for GL to read the floats correctly.
		buffer.order(ByteOrder.nativeOrder());
		((Buffer) buffer).position(0);
		buffer.putFloat(left);
		buffer.putFloat(top);
		buffer.putFloat(right);
		buffer.putFloat(top);
		buffer.putFloat(left);
		buffer.putFloat(bottom);
		buffer.putFloat(right);
		buffer.putFloat(bottom);
		((Buffer) buffer).position(0);
	}
}
