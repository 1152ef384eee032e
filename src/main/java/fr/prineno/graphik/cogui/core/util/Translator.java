/*
 * Keeps a label per id and language and looks them up in both directions. The constructor fixes
 * one of two modes. With unique labels, each language holds a bidirectional map, so a label can be
 * resolved back to its id and a label already held by another id is refused. Otherwise each
 * language holds a plain id-to-label map, where ids may share labels and there is no reverse
 * lookup. Every method branches on that mode and touches only the map the constructor created.
 */
package fr.prineno.graphik.cogui.core.util;

import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class Translator {
	
	
	/**
	 * Only one of maps and maps2 is created, according to labelUnique; the other stays null.
	 */
	protected HashMap<String, HashBiMap<String, String>> maps = null;
	protected HashMap<String, HashMap<String, String>> maps2 = null;
	
	protected boolean labelUnique = true;
	
	public Translator() {
		this(true);
	}

	public Translator(boolean labelUnique) {
		this.labelUnique = labelUnique;
		if(labelUnique)
			maps = new HashMap<String, HashBiMap<String,String>>();
		else
			maps2 = new HashMap<String, HashMap<String,String>>();
	}

	// //////////////////////////////////////////////////////////////////////
	// main funcs
	// //////////////////////////////////////////////////////////////////////

	public boolean labelUnique() {
		return labelUnique;
	}
	
	/**
	 * Returns false only for a mode mismatch; labels that addLabel refuses are skipped silently.
	 */
	public boolean add(Translator t) {
		if(t.labelUnique != labelUnique)
			return false;
		for (String id : t.getIds()) {
			for (String lang : t.getLanguages(id)) {
				addLabel(id, t.getLabel(id, lang), lang);
			}
		}
		return true;
	}
	
	public boolean addLabel(String id, String label, String lang) {
		if(labelUnique) { //the same label will be not associated with two different id
			HashBiMap<String,String> map = maps.get(lang);
			if(map == null) {
				map = HashBiMap.create();
				maps.put(lang, map);
			}
			// HashBiMap.put throws IllegalArgumentException when the label is already bound to
			// another id; the map is then left unchanged and false is returned. An id's earlier
			// label in that language is simply replaced.
			try{
				map.put(id, label);
				return true;
			} catch(IllegalArgumentException e) {
				return false;
			}
		}
		else { // the same label can be associated with two different ids
			HashMap<String,String> map = maps2.get(lang);
			if(map == null) {
				map = new HashMap<String,String>();
				maps2.put(lang, map);
			}
			map.put(id, label);
			return true;
		}
	}

	public void remove(String id) {
		if(labelUnique) {
			for(HashBiMap<String, String> map : maps.values()) {
				map.remove(id);
			}
		}
		else {
			for(HashMap<String, String> map : maps2.values()) {
				map.remove(id);
			}
		}
	}
	
	/**
	 * In shared-label mode there is no inverse map, so the result is always null.
	 */
	public String getId(String label, String lang) {
		if(labelUnique) {
			HashBiMap<String,String> map = maps.get(lang);
			if(map != null) {
				return map.inverse().get(label);
			}
		}
		return null;
		
	}

	/**
	 * Each label is written with separator in front, and the first separator is cut off: ids {a,
	 * b}, separator ", ", a labelled X and b unlabelled give ", X, ???" and then "X, ???".
	 */
	public String getLabel(String[] ids, String separator, String lang) {
		if (ids.length < 1)
			return "";
		StringBuffer txt = new StringBuffer();

		for (String id : ids) {
			String label = getLabel(id, lang);
			if (label != null)
				txt.append(separator + label);
			else
				txt.append(separator + "???");
		}
		if (txt.length() > 0)
			return txt.substring(separator.length());
		else
			return txt.toString();
	}	
	
	public String getLabel(String id, String lang) {
		if(labelUnique) {
			HashBiMap<String,String> map = maps.get(lang);
			if(map != null)
				return map.get(id);
		}
		else {
			HashMap<String,String> map = maps2.get(lang);
			if(map != null)
				return map.get(id);
		}
		return null;
	}
	
	public boolean labelExist(String label) {
		if(labelUnique) {
			for(HashBiMap<String, String> map : maps.values()) {
				if(map.containsValue(label))
					return true;
			}
		}
		else {
			for(HashMap<String, String> map : maps2.values()) {
				if(map.containsValue(label))
					return true;
			}
		}
		return false;
	}
	
	public Set<String> getLanguages() {
		// The live key set is returned, not a copy, so changing it changes this translator.
		return (labelUnique)?maps.keySet():maps2.keySet();
	}
	
	/**
	 * In unique mode a language counts only when the label is non-null; in shared mode it counts
	 * whenever the id is a key. The TreeSet sorts the result and removes duplicates.
	 */
	public String [] getLanguages(String id) {
		TreeSet<String> langs = new TreeSet<String>();
		if(labelUnique) {
			for(String lang : maps.keySet()) {
				HashBiMap<String,String> map = maps.get(lang);
				String label = map.get(id);
				if(label != null)
					langs.add(lang);
			}
		}
		else {
			for(String lang : maps2.keySet()) {
				HashMap<String,String> map = maps2.get(lang);
				if(map.containsKey(id))
					langs.add(lang);
			}
		}
		return langs.toArray(new String[langs.size()]);
	}

	
	/**
	 * Because the languages come back sorted, the default is the label in the alphabetically first
	 * language: with en and fr labels, en wins.
	 */
	public String getDefaultLabel(String id) {
		String langs[] = getLanguages(id);
		if(langs.length == 0)
			return null;
		return getLabel(id, langs[0]);
	}
	
	public String [] getLanguagesForLabel(String label) {
		ArrayList<String> langs = new ArrayList<String>();
		if(labelUnique) {
			for(String lang : maps.keySet()) {
				HashBiMap<String,String> map = maps.get(lang);
				if(map.containsValue(label))
					langs.add(lang);
			}
		}
		else {
			for(String lang : maps2.keySet()) {
				HashMap<String,String> map = maps2.get(lang);
				if(map.containsValue(label))
					langs.add(lang);
			}
		}
		return langs.toArray(new String[langs.size()]);
	}
	
	public boolean idExist(String id) {
		if(labelUnique) {
			for(HashBiMap<String, String> map : maps.values()) {
				if(map.containsKey(id))
					return true;
			}
		}
		else {
			for(HashMap<String, String> map : maps2.values()) {
				if(map.containsKey(id))
					return true;
			}
		}
		return false;
	}

	public void updateId(String oldId, String newId) {
		if(labelUnique) {
			for(HashBiMap<String, String> map : maps.values()) {
				if(map.containsKey(oldId)) {
					// Removing oldId first frees its label, so the put that follows cannot be
					// refused as a clash; any label newId already had in that language is
					// overwritten.
					String label = map.remove(oldId);
					map.put(newId, label);
				}
			}
		}
		else {
			for(HashMap<String, String> map : maps2.values()) {
				if(map.containsKey(oldId)) {
					String label = map.remove(oldId);
					map.put(newId, label);
				}
			}
		}
	}

	public Set<String> getLabels(String lang) {
		if(labelUnique) {
			HashBiMap<String,String> h = maps.get(lang);
			if(h == null)
				return new HashSet<String>();
			// Unique mode returns the bimap's live value view; shared mode copies the values into
			// a new set, merging labels shared by several ids.
			return h.values();
		}
		else {
			HashMap<String,String> h = maps2.get(lang);
			if(h == null)
				return new HashSet<String>();
			return new HashSet<String>(h.values());
		}
	}
	

	public Set<String> getIds() {		
		Set<String> ids = new TreeSet<String>();
		if(labelUnique) {
			for(HashBiMap<String, String> map : maps.values()) {
				for(String id : map.keySet()) {
					if(id != null)
						ids.add(id);
				}
			}
		}
		else {
			for(HashMap<String, String> map : maps2.values()) {
				for(String id : map.keySet()) {
					ids.add(id);
				}
			}
		}
		return ids;
	}


	/**
	 * Moves the entries whose id is not a vertex of h into a new translator of the same mode,
	 * removes them here, and returns the new translator.
	 */
	public Translator clean(Hierarchy h) {
		Translator t = new Translator(labelUnique);
		for(String lang : this.getLanguages()) {
			// Ids are collected first because removing from a map while iterating its key set
			// throws ConcurrentModificationException.
			ArrayList<String> to_remove = new ArrayList<String>();	
			if(labelUnique) {
				HashBiMap<String,String> map = maps.get(lang);
				for(String s : map.keySet()) {
					if(h.containsVertex(s) == false) {
						to_remove.add(s);
					}
				}
				for(String s : to_remove) {
					t.addLabel(s, map.get(s), lang);
					map.remove(s);
				}
			}
			else {
				HashMap<String,String> map = maps2.get(lang);
				for(String s : map.keySet()) {
					if(h.containsVertex(s) == false) {
						to_remove.add(s);
					}
				}
				for(String s : to_remove) {
					t.addLabel(s, map.get(s), lang);
					map.remove(s);
				}
			}
		}
		return t;
	}

}
