/*
 * Keeps elements in an ArrayList in case-insensitive text order and tells Swing listeners about
 * each insertion or removal with its index range.
 */
package com.lanvebex.licensing.adminui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model whose elements are kept sorted by their text (case-insensitive), without
 * duplicates.
 */
@SuppressWarnings("serial")
public class SortedListModel extends AbstractListModel<Object> {

	private final List<Object> elements = new ArrayList<>();

	/**
	 * Uses String.valueOf, so a null element sorts as the text "null", and "b" against "B" gives
	 * 0.
	 */
	private static int compare(Object a, Object b) {
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}

	@Override
	public int getSize() {
		return elements.size();
	}

	@Override
	public Object getElementAt(int index) {
		return elements.get(index);
	}

	public void add(Object element) {
		// Duplicates are found with equals, not with the comparator, so two distinct elements with
		// the same text can both be in the list.
		if (contains(element)) {
			return;
		}
		// When the element is not found, binarySearch returns -(insertion point) - 1, so -3
		// becomes index 2.
		int index = Collections.binarySearch(elements, element, SortedListModel::compare);
		if (index < 0) {
			index = -index - 1;
		}
		elements.add(index, element);
		fireIntervalAdded(this, index, index);
	}

	public boolean contains(Object element) {
		return elements.contains(element);
	}

	public boolean removeElement(Object element) {
		int index = elements.indexOf(element);
		if (index < 0) {
			return false;
		}
		elements.remove(index);
		fireIntervalRemoved(this, index, index);
		return true;
	}

	public void clear() {
		int size = elements.size();
		if (size > 0) {
			elements.clear();
			// Sends the old range 0..size-1 after clearing, so listeners drop every row.
			fireIntervalRemoved(this, 0, size - 1);
		}
	}
}
