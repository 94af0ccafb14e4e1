// Stand-in for WorldGuard's com.sk89q.worldguard.domains.DefaultDomain: the owners or members of a region, as player
// names (kept lower-cased) and as player UUIDs; contains(String) looks at the names. The getters return live,
// unmodifiable views.
package com.sk89q.worldguard.domains;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class DefaultDomain
{
	private final Set<String> players = new LinkedHashSet<>();
	private final Set<UUID> uniqueIds = new LinkedHashSet<>();

	public void addPlayer(String name)
	{
		players.add(name.toLowerCase());
	}

	public void addPlayer(UUID id)
	{
		uniqueIds.add(id);
	}

	public void removePlayer(String name)
	{
		players.remove(name.toLowerCase());
	}

	public void removePlayer(UUID id)
	{
		uniqueIds.remove(id);
	}

	public boolean contains(String name)
	{
		return players.contains(name.toLowerCase());
	}

	public Set<String> getPlayers()
	{
		return Collections.unmodifiableSet(players);
	}

	public Set<UUID> getUniqueIds()
	{
		return Collections.unmodifiableSet(uniqueIds);
	}
}
