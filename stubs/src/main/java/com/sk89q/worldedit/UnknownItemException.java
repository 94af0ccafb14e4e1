// Stand-in for WorldEdit's com.sk89q.worldedit.UnknownItemException: no item of that name or id. The plug-in only
// declares and catches it; nothing here throws it.
package com.sk89q.worldedit;

public abstract class UnknownItemException extends Exception
{
	/** The item as written. */
	public abstract String getID();
}
