// Stands in for the host designer's file driver: the filters of a file or record, with its child records.
package com.stambia.jdbc.driver.file.fileMetadata;

import com.stambia.jdbc.driver.file.fileManagment.IReadContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record belongs to a set when every filter of the set accepts it; a set without filters (the
 * file's own) takes every record.
 */
public class MetadataFilterSet {

	private final IReadContext context;
	private String name;
	private int ancestorLevel;
	private int occurenceNumber = -1;
	private int occurenceSize = -1;
	private int occurenceStart = -1;
	private MetadataFilterSet parent;
	private final Map<String, MetadataFilterSet> children = new LinkedHashMap<>();
	private final List<MetadataFilter> filters = new ArrayList<>();

	public MetadataFilterSet(IReadContext context) {
		this.context = context;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAncestorLevel(int ancestorLevel) {
		this.ancestorLevel = ancestorLevel;
	}

	public void setOccurenceNumber(int occurenceNumber) {
		this.occurenceNumber = occurenceNumber;
	}

	public void setOccurenceSize(int occurenceSize) {
		this.occurenceSize = occurenceSize;
	}

	public void setOccurenceStart(int occurenceStart) {
		this.occurenceStart = occurenceStart;
	}

	public void setParent(MetadataFilterSet parent) {
		this.parent = parent;
	}

	public void addChildren(String childName, MetadataFilterSet child) {
		children.put(childName, child);
	}

	public void addFilter(List<MetadataFilter> list) {
		filters.addAll(list);
	}

	/** This set or the first set of that name among its descendants, else null. */
	public MetadataFilterSet find(String setName) {
		if (setName != null && setName.equals(name)) {
			return this;
		}
		for (MetadataFilterSet child : children.values()) {
			MetadataFilterSet found = child.find(setName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public boolean accept(String record) {
		for (MetadataFilter filter : filters) {
			if (!filter.accept(record)) {
				return false;
			}
		}
		return true;
	}
}
