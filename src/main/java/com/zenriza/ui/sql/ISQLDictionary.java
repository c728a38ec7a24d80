package com.zenriza.ui.sql;

import java.util.List;

/** The names the SQL editor offers to complete (schemas, tables...), as a tree of items. */
public interface ISQLDictionary {

	interface Item {
		String getLabel();

		List<Item> getChildren();

		Object getData();
	}

	void addItem(Item item);

	List<Item> getItems();
}
