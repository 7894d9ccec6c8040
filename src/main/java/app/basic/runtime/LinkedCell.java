package app.basic.runtime;

/**
 * One parameter of a sub reference: row is its type code (1003...), col its slot (1000...);
 * next is null at the tail.
 */
public class LinkedCell
{
	public int row = 0;
	public int col = 0;
	public LinkedCell next = null;
}
