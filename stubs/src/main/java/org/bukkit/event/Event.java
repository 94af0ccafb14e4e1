// Stand-in for Bukkit's org.bukkit.event.Event: the base of everything the plugin manager hands to listeners.
package org.bukkit.event;

public abstract class Event
{
}
