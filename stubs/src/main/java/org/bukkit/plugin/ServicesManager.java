// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: hands out the provider registered for a service class
// (the host registers Vault's Economy).
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager
{
	private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new HashMap<>();

	public <T> void register(Class<T> service, T provider)
	{
		registrations.put(service, new RegisteredServiceProvider<>(provider));
	}

	/** Null if no provider is registered. */
	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service)
	{
		return (RegisteredServiceProvider<T>) registrations.get(service);
	}
}
