// Stand-in for ShowCaseStandalone's com.kellerkindt.scs.ShowCaseStandalone: the shop plug-in (the server loads it as
// "ShowCaseStandalone"); its shops live in memory only.
package com.kellerkindt.scs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import com.kellerkindt.scs.interfaces.ShopHandler;
import com.kellerkindt.scs.shops.Shop;

public class ShowCaseStandalone extends JavaPlugin
{
	private final ShopHandler shopHandler = new ShopHandler()
	{
		private final List<Shop> shops = new ArrayList<>();

		@Override
		public Iterator<Shop> iterator()
		{
			return shops.iterator();
		}

		@Override
		public void addShop(Shop shop)
		{
			shops.add(shop);
		}

		@Override
		public void removeShop(Shop shop)
		{
			shops.remove(shop);
		}
	};

	public ShopHandler getShopHandler()
	{
		return shopHandler;
	}
}
