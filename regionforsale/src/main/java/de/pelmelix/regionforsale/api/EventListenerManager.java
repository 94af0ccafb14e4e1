/*
 * Each fire overload calls its matching listener method on every registered listener in
 * registration order, on the caller's thread, so a listener that throws stops delivery to those
 * after it.
 */
package de.pelmelix.regionforsale.api;

import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;

import java.util.ArrayList;

/**
 * Keeps the registered {@link RegionForSaleListener}s and passes every event to all of them.
 */
public class EventListenerManager
{

	private ArrayList<RegionForSaleListener> listeners = new ArrayList<RegionForSaleListener>();


	public void add(RegionForSaleListener listener)
	{
		// No duplicate check: a listener added twice receives every event twice.
		listeners.add(listener);
	}

	/**
	 * @return true if the listener was registered.
	 */
	public boolean remove(RegionForSaleListener listener)
	{
		// Removes only the first occurrence of a listener added more than once.
		return listeners.remove(listener);
	}

	public void fire(RegionOwnerChangeEvent e)
	{
		for (RegionForSaleListener listener : listeners)
			listener.onRegionOwnerChange(e);
	}

	public void fire(RegionAddRemoveEvent e)
	{
		for (RegionForSaleListener listener : listeners)
			listener.onRegionAddRemove(e);
	}

	public void fire(RegionMemberAddRemoveEvent e)
	{
		for (RegionForSaleListener listener : listeners)
			listener.onRegionMemberAddRemove(e);
	}
}
