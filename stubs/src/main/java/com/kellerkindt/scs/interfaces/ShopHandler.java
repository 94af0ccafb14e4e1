// Stand-in for ShowCaseStandalone's com.kellerkindt.scs.interfaces.ShopHandler: all shops.
package com.kellerkindt.scs.interfaces;

import com.kellerkindt.scs.shops.Shop;

public interface ShopHandler extends Iterable<Shop>
{
	void addShop(Shop shop);

	void removeShop(Shop shop);
}
