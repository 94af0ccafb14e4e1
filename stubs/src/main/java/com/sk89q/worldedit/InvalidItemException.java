// Stand-in for WorldEdit's com.sk89q.worldedit.InvalidItemException: an item that exists but cannot be used there
// (for example no block). The plug-in only declares and catches it; nothing here throws it.
package com.sk89q.worldedit;

public abstract class InvalidItemException extends Exception
{
	/** The item as written. */
	public abstract String getID();
}
