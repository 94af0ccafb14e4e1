// Stand-in for WorldEdit's com.sk89q.worldedit.InvalidItemException: an item that exists but cannot be used there
// (for example no block); getID() is the item as written.
package com.sk89q.worldedit;

public class InvalidItemException extends WorldEditException
{
	private final String id;

	public InvalidItemException(String id, String message)
	{
		super(message);
		this.id = id;
	}

	public String getID()
	{
		return id;
	}
}
