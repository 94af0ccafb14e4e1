// Stand-in for WorldEdit's com.sk89q.worldedit.UnknownItemException: no item of that name or id; getID() is the item
// as written.
package com.sk89q.worldedit;

public class UnknownItemException extends WorldEditException
{
	private final String id;

	public UnknownItemException(String id)
	{
		super("Unknown item: " + id);
		this.id = id;
	}

	public String getID()
	{
		return id;
	}
}
