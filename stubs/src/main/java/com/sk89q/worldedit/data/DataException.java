// Stand-in for WorldEdit's com.sk89q.worldedit.data.DataException: stored block data (a schematic) is not valid.
package com.sk89q.worldedit.data;

public class DataException extends Exception
{
	public DataException(String message)
	{
		super(message);
	}
}
