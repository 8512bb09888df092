package com.jalsaria.yc.provider;

import com.jalsaria.yc.chat.data.SubscriptionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a clicked subscription item to the registered parsers in order; the first one that takes
 * it gives the fragment to show and its bundle.
 */
public class ClickActionRouter {
	private List<ClickActionParser> parsers = new ArrayList<ClickActionParser>();

	public void addParser(ClickActionParser parser) {
		parsers.add(parser);
	}

	public ClickActionParser route(SubscriptionItem item) {
		SubscriptionItem.ClickAction action = item == null ? null : item.getClickAction();
		for (ClickActionParser parser : parsers) {
			if (parser.parse(item, action)) {
				return parser;
			}
		}
		return null;
	}
}
