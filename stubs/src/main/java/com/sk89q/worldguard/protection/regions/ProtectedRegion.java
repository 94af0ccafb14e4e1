// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.ProtectedRegion: a region with a lower-cased id,
// a priority, owners, members and flags (the "teleport" flag holds an org.bukkit.Location, other flags text).
package com.sk89q.worldguard.protection.regions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldguard.domains.DefaultDomain;

public abstract class ProtectedRegion
{
	private final String id;
	private int priority;
	private DefaultDomain owners = new DefaultDomain();
	private DefaultDomain members = new DefaultDomain();
	private final Map<String, Object> flags = new LinkedHashMap<>();

	protected ProtectedRegion(String id)
	{
		this.id = id.toLowerCase();
	}

	public String getId()
	{
		return id;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public DefaultDomain getOwners()
	{
		return owners;
	}

	public void setOwners(DefaultDomain owners)
	{
		this.owners = owners;
	}

	public DefaultDomain getMembers()
	{
		return members;
	}

	public void setMembers(DefaultDomain members)
	{
		this.members = members;
	}

	/** Flag name to value; changed in place. */
	public Map<String, Object> getFlags()
	{
		return flags;
	}

	public abstract BlockVector getMinimumPoint();

	public abstract BlockVector getMaximumPoint();

	public abstract boolean contains(int x, int y, int z);
}
