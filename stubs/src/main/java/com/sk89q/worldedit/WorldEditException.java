// Stand-in for WorldEdit's com.sk89q.worldedit.WorldEditException: the base of WorldEdit's checked exceptions.
package com.sk89q.worldedit;

public abstract class WorldEditException extends Exception
{
	protected WorldEditException(String message)
	{
		super(message);
	}
}
