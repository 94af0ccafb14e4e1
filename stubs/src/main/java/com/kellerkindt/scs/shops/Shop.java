// Stand-in for ShowCaseStandalone's com.kellerkindt.scs.shops.Shop: a shop with an owner at a location.
package com.kellerkindt.scs.shops;

import org.bukkit.Location;
import org.bukkit.World;

public class Shop
{
	private final String owner;
	private final Location location;

	public Shop(String owner, Location location)
	{
		this.owner = owner;
		this.location = location;
	}

	public String getOwner()
	{
		return owner;
	}

	public World getWorld()
	{
		return location.getWorld();
	}

	public Location getLocation()
	{
		return location;
	}
}
