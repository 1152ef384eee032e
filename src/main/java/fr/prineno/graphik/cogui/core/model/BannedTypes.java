/*
 * Keeps each banned combination as a sorted set of type ids and renames ids across all sets.
 */
package fr.prineno.graphik.cogui.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Sets of concept types that may not be conjoined in one concept.
 */
public class BannedTypes {

	protected Vocabulary vocabulary;

	protected ArrayList<TreeSet<String>> bannedTypes = new ArrayList<TreeSet<String>>();

	public BannedTypes(Vocabulary vocabulary) {
		this.vocabulary = vocabulary;
	}

	public void addBannedType(Collection<String> types) {
		// The types are copied into a TreeSet, so duplicates collapse and the ids are sorted.
		bannedTypes.add(new TreeSet<String>(types));
	}

	public int bannedTypeSize() {
		return bannedTypes.size();
	}

	public Iterator<TreeSet<String>> getBannedTypesIterator() {
		return bannedTypes.iterator();
	}

	/**
	 * Renames in every set holding oldId; a set that already holds newId just loses oldId.
	 */
	public void updateId(String oldId, String newId) {
		for (TreeSet<String> set : bannedTypes)
			if (set.remove(oldId))
				set.add(newId);
	}
}
