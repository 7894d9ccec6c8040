package app.basic.runtime;

/**
 * One node of a singly linked list of grid positions; next is null at the tail.
 */
public class LinkedCell
{
	public int row = 0;
	public int col = 0;
	public LinkedCell next = null;
}
