package com.zenriza.ui.sql;

import java.util.ArrayList;
import java.util.List;

/** Items in the order they were added. */
public class SQLDictionary implements ISQLDictionary {

	private final List<Item> items = new ArrayList<>();

	@Override
	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public List<Item> getItems() {
		return items;
	}
}
