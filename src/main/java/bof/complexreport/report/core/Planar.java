package bof.complexreport.report.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bof.complexreport.base.ColumnRow;

/**
 * Result grid of one execution: for each template cell position the FCellElements expanded from it
 * (in order), and the FCellElement at every executed position.
 */
public class Planar {

	private final Map<ColumnRow, List<FCellElement>> byTemplate = new LinkedHashMap<ColumnRow, List<FCellElement>>();
	private final Map<ColumnRow, FCellElement> byPosition = new HashMap<ColumnRow, FCellElement>();
	/** Per template: copies by "expanding cell@record index" (built on demand). */
	private Map<ColumnRow, Map<String, List<FCellElement>>> pathIndex;

	public Planar() {
	}

	/**
	 * Adds an executed cell under its template position ({@code fce.template}) and its executed
	 * position ({@code fce.ce}).
	 */
	public synchronized void add(FCellElement fce) {
		pathIndex = null;
		List<FCellElement> list = byTemplate.get(fce.template);
		if (list == null) {
			list = new ArrayList<FCellElement>();
			byTemplate.put(fce.template, list);
		}
		list.add(fce);
		if (fce.ce != null) {
			byPosition.put(new ColumnRow(fce.ce.getColumn(), fce.ce.getRow()), fce);
		}
	}

	/**
	 * All cells expanded from the template cell at that position, in order; empty when none.
	 */
	public synchronized FCellElement[] getFceArray(ColumnRow template) {
		List<FCellElement> list = template == null ? null : byTemplate.get(template);
		if (list == null) {
			return new FCellElement[0];
		}
		return list.toArray(new FCellElement[list.size()]);
	}

	/**
	 * The cells expanded from the template cell that belong to the same records as current (see
	 * FCellElement.isRelated); all of them when current is null.
	 */
	public synchronized FCellElement[] getRelatedFceArray(ColumnRow template, FCellElement current) {
		List<FCellElement> list = template == null ? null : byTemplate.get(template);
		if (list == null) {
			return new FCellElement[0];
		}
		List<FCellElement> candidates = list;
		if (current != null && current.path.length > 0 && list.size() > 1) {
			if (pathIndex == null) {
				pathIndex = new HashMap<ColumnRow, Map<String, List<FCellElement>>>();
			}
			Map<String, List<FCellElement>> index = pathIndex.get(template);
			if (index == null) {
				index = new HashMap<String, List<FCellElement>>();
				for (FCellElement f : list) {
					for (int i = 0; i < f.path.length; i++) {
						String cellKey = f.pathCells[i].toString();
						if (!index.containsKey(cellKey)) {
							index.put(cellKey, new ArrayList<FCellElement>());
						}
						String key = cellKey + "@" + f.path[i];
						List<FCellElement> l = index.get(key);
						if (l == null) {
							l = new ArrayList<FCellElement>();
							index.put(key, l);
						}
						l.add(f);
					}
				}
				pathIndex.put(template, index);
			}
			for (int i = current.path.length - 1; i >= 0; i--) {
				String cellKey = current.pathCells[i].toString();
				if (index.containsKey(cellKey)) {
					List<FCellElement> l = index.get(cellKey + "@" + current.path[i]);
					candidates = l == null ? new ArrayList<FCellElement>() : l;
					break;
				}
			}
		}
		List<FCellElement> related = new ArrayList<FCellElement>(candidates.size());
		for (FCellElement f : candidates) {
			if (current == null || f.isRelated(current)) {
				related.add(f);
			}
		}
		return related.toArray(new FCellElement[related.size()]);
	}

	/**
	 * The executed cell at an executed position, null when none.
	 */
	public synchronized FCellElement getFceAt(int column, int row) {
		return byPosition.get(new ColumnRow(column, row));
	}

	/**
	 * Every executed cell, template by template.
	 */
	public synchronized List<FCellElement> getAllFce() {
		List<FCellElement> all = new ArrayList<FCellElement>();
		for (List<FCellElement> list : byTemplate.values()) {
			all.addAll(list);
		}
		return Collections.unmodifiableList(all);
	}

	/**
	 * Re-reads the executed positions (after cells were moved).
	 */
	public synchronized void reindexPositions() {
		byPosition.clear();
		for (List<FCellElement> list : byTemplate.values()) {
			for (FCellElement fce : list) {
				if (fce.ce != null) {
					byPosition.put(new ColumnRow(fce.ce.getColumn(), fce.ce.getRow()), fce);
				}
			}
		}
	}

	/**
	 * Replaces the content with the content of another planar.
	 */
	public synchronized void copyFrom(Planar other) {
		if (other == this) {
			return;
		}
		byTemplate.clear();
		byPosition.clear();
		pathIndex = null;
		if (other != null) {
			for (FCellElement fce : other.getAllFce()) {
				add(fce);
			}
		}
	}

	public synchronized boolean isEmpty() {
		return byTemplate.isEmpty();
	}
}
