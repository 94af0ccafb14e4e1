// Stand-in for WorldGuard's com.sk89q.worldguard.protection.managers.storage.StorageException: regions could not be
// read or written.
package com.sk89q.worldguard.protection.managers.storage;

public class StorageException extends Exception
{
	public StorageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
