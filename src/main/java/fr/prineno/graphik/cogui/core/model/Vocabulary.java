/*
 * Keeps an ontology's concept, relation and nesting type hierarchies together with their
 * per-language labels, descriptions, display positions, relation signatures and modules, plus a
 * set of individuals labelled only in the "def" language. Each add/remove/rename method updates
 * the hierarchy and its parallel maps together, so these structures must stay keyed by the same
 * ids. An optional second Vocabulary, held in `undefined`, collects types and individuals that are
 * not part of the ontology; removed concept and relation types are copied into it, and
 * resolveUndefTypes later maps its entries back to defined types by matching labels in every
 * language. Changes to individuals are pushed to registered IndividualListener objects.
 */
package fr.prineno.graphik.cogui.core.model;

import fr.prineno.graphik.cogui.core.util.Hierarchy;
import fr.prineno.graphik.cogui.core.util.Translator;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

/**
 * A vocabulary contains an ontology (concepts and conceptual relations type hierarchies) and a set of individuals.
 * It is multilingual, which means every individuals, concepts and relations types have translations.
 * Note: there is no default translations.
 */
public class Vocabulary extends CgObject {

	/**
	 * Codes 1 to 3 select the hierarchy or translator in getHierarchy, getTranslator and
	 * getDescriptionTranslator; any other value makes those switches return null.
	 */
	public static final int CONCEPT_TYPE=1;
	public static final int RELATION_TYPE=2;
	public static final int NESTING_TYPE=3;
	public static final int CONCEPT=4;
	public static final int RELATION=5;
	public static final int NESTEDGRAPH=6;

	/**
	 * When it is multilingual, names of concept types, relation types, nesting types and individuals could be in other
	 * languages than the default language which is called "def".
	 */
	protected boolean multilingual = true;

	/**
	 * setName assigns only this field, while the constructor passes its name to the superclass
	 * instead.
	 */
	protected String name;

	/**
	 * Hierarchy vertices are type ids; the label translators below are keyed by the same ids.
	 */
	protected Hierarchy conceptTypeHierarchy = new Hierarchy("ct");
	protected Hierarchy relationTypeHierarchy = new Hierarchy("rt");
	protected Hierarchy nestingTypeHierarchy = new Hierarchy("nt");

	protected Translator conceptTypeLabels = new Translator();
	protected Translator relationTypeLabels = new Translator();
	protected Translator nestingTypeLabels = new Translator();
	protected Translator individualLabels = new Translator();
	/**
	 * Maps an individual id to its privileged type id.
	 */
	protected HashMap<String, String> individualTypes = new HashMap<String,String>();

	protected Translator moduleLabels = new Translator();

	/**
	 * Descriptions are kept in translators built with a false flag, separate from the label
	 * translators, and are looked up by the same type id and language.
	 */
	protected Translator conceptTypeDescriptions = new Translator(false);
	protected Translator relationTypeDescriptions = new Translator(false);
	protected Translator nestingTypeDescriptions = new Translator(false);

	/**
	 * Display positions per type id; a negative x or y means no position, which the add methods
	 * skip and the position getters turn into null.
	 */
	protected HashMap<String, Point> conceptTypeCoordinates = new HashMap<String,Point>();
	protected HashMap<String, Point> relationTypeCoordinates = new HashMap<String,Point>();
	protected HashMap<String, Point> nestingTypeCoordinates = new HashMap<String,Point>();

	/**
	 * Relation type id to its signature: one entry per argument, each entry a conjunction of
	 * concept type ids, so the list size is the arity.
	 */
	protected HashMap<String, List<String[]>> csignatures = new HashMap<String,List<String[]>>();

	/** for each nesting type, the nested graph's name in module */
	protected HashMap<String, String> dimension= new HashMap<String, String>();


	protected HashMap<String,Module> modules = new HashMap<String, Module>();

	/**
	 * Static, so every Vocabulary shares one set of data types.
	 */
	protected static DataTypes dataTypes=new DataTypes();

	protected BannedTypes bannedTypes;

	protected Vocabulary undefined=null; // an eventual vocabulary of undefined types (for locally ignored types)

	/**
	 * Holds listener class and instance in pairs, as read by fireIndividualChanged.
	 */
	protected EventListenerList individualListenerList = new EventListenerList();

	/**
	 * The undefined vocabulary is built with false, so it never has an undefined vocabulary of its
	 * own.
	 */
	public Vocabulary(String name,boolean acceptUndefinedTypes){
		super(name);
		this.bannedTypes=new BannedTypes(this);
		if (acceptUndefinedTypes) {
			this.undefined = new Vocabulary("undefined_"+name, false);
		}
	}


	public static boolean isDataType(String type){
		return dataTypes.isDataType(type);
	}

	public static String[] getDataTypes(){
		return dataTypes.getDataTypes();
	}

	public void setName(String newName) {
		this.name=newName;
	}


	/**
	 * The given hierarchy, banned types and position map are stored by reference, so later changes
	 * through the caller's objects show up here.
	 */
	public void updateConceptTypes(Hierarchy newCTHierarchy, BannedTypes newBannedTypes, HashMap<String, Point> positions) {
		this.conceptTypeHierarchy=newCTHierarchy;
		this.bannedTypes=newBannedTypes;
		this.conceptTypeCoordinates=positions;
		// The translator returned by clean is merged into the undefined vocabulary, if there is
		// one, and each of its ids becomes a vertex of the undefined hierarchy.
		Translator newUndefinedTranslator = this.conceptTypeLabels.clean(newCTHierarchy);
		if (undefined != null) {
			undefined.getConceptTypeTranslator().add(newUndefinedTranslator);
			for (String id : newUndefinedTranslator.getIds()) {
				undefined.getConceptTypeHierarchy().addVertex(id);
			}
		}
		// Descriptions are cleaned against the new hierarchy too, but what clean returns for them
		// is dropped.
		this.conceptTypeDescriptions.clean(newCTHierarchy);
	}

	public void updateRelationTypes(Hierarchy newRTHierarchy, HashMap<String, Point> positions) {
		this.relationTypeHierarchy=newRTHierarchy;
		this.relationTypeCoordinates=positions;
		Translator newUndefinedTranslator = this.relationTypeLabels.clean(newRTHierarchy);
		if (undefined != null) {
			undefined.getRelationTypeTranslator().add(newUndefinedTranslator);
			for (String id : newUndefinedTranslator.getIds()) {
				undefined.getRelationTypeHierarchy().addVertex(id);
			}
		}
		this.relationTypeDescriptions.clean(newRTHierarchy);
	}


	/**
	 * Unlike concept and relation types, nesting types drop whatever clean removes and copy
	 * nothing to the undefined vocabulary.
	 */
	public void updateNestingTypes(Hierarchy newNTHierarchy, HashMap<String, Point> positions) {
		this.nestingTypeHierarchy=newNTHierarchy;
		this.nestingTypeCoordinates=positions;
		this.nestingTypeLabels.clean(newNTHierarchy);
		this.nestingTypeDescriptions.clean(newNTHierarchy);
	}

	/**
	 * The id becomes a hierarchy vertex before the label check, so the vertex is present even when
	 * false is returned. A label is accepted only if nobody uses it in that language or the same
	 * id already owns it: if "ct2" owns "Person" in "en", adding "ct3" with "Person" in "en"
	 * returns false and stores no description or position.
	 */
	public boolean addConceptType(String id, String label, String descr, String lang, int x, int y){
		if (!this.conceptTypeHierarchy.containsVertex(id)) {
			this.conceptTypeHierarchy.addVertex(id);
		}
		String oldLabelId = this.conceptTypeLabels.getId(label, lang);
		if (oldLabelId==null || oldLabelId.equals(id) ) {
			if (descr!=null && descr.length() > 0) {
				this.conceptTypeDescriptions.addLabel(id, descr, lang);
			}
			// The shorter overload passes -1,-1, which lands here as no position.
			if (x>=0 && y>=0) {
				this.conceptTypeCoordinates.put(id, new Point(x,y));
			}
			return this.conceptTypeLabels.addLabel(id, label, lang);
		}
		return false;
	}
	public boolean addConceptType(String id, String label, String descr, String lang){
		return addConceptType(id, label, descr, lang, -1, -1);
	}
	/**
	 * Existence is judged by the label translator, not the hierarchy.
	 */
	public boolean removeConceptType(String id) {
		if (this.conceptTypeIdExist(id) == false) { // easy
			System.out.println("id not found");
			return false;
		}
		// Copying every language's label into the undefined vocabulary lets graphs that still use
		// this id keep a readable label; if the undefined vocabulary already has the id, nothing
		// is copied.
		if (undefined != null && undefined.conceptTypeIdExist(id) == false) { // move id in undefined vocabulary
			undefined.conceptTypeHierarchy.addVertex(id);
			for (String lang: conceptTypeLabels.getLanguages(id)) {
				undefined.conceptTypeLabels.addLabel(id, this.conceptTypeLabels.getLabel(id, lang), lang);
			}
		}
		// All four structures keyed by the id are cleared together; signatures and banned types
		// are left as they are.
		this.conceptTypeHierarchy.removeVertex(id);
		this.conceptTypeLabels.remove(id);
		this.conceptTypeCoordinates.remove(id);
		this.conceptTypeDescriptions.remove(id);
		return true;
	}

	/**
	 * Same label rule as addConceptType: an unused label or one owned by the same id; the vertex
	 * is added either way.
	 */
	public boolean addRelationType(String id, String label, String descr, String lang, int x, int y){
		if (!this.relationTypeHierarchy.containsVertex(id)) {
			this.relationTypeHierarchy.addVertex(id);
		}
		String oldLabelId = this.relationTypeLabels.getId(label, lang);
		if (oldLabelId==null || oldLabelId.equals(id) ) {
			if (descr!=null && descr.length() > 0) {
				this.relationTypeDescriptions.addLabel(id, descr, lang);
			}
			if (x>=0 && y>=0) {
				this.relationTypeCoordinates.put(id, new Point(x,y));
			}
			return this.relationTypeLabels.addLabel(id, label, lang);
		}
		return false;
	}

	public boolean addRelationType(String id, String label, String descr, String lang){
		return addRelationType(id, label, descr, lang, -1,-1);
	}

	/**
	 * Mirrors removeConceptType, including the copy of labels into the undefined vocabulary, but
	 * prints nothing when the id is missing.
	 */
	public boolean removeRelationType(String id) {
		if (this.relationTypeIdExist(id) == false) { // easy
			return false;
		}
		if (undefined != null && undefined.relationTypeIdExist(id) == false) { // move id in undefined vocabulary
			undefined.relationTypeHierarchy.addVertex(id);
			for (String lang: relationTypeLabels.getLanguages(id)) {
				undefined.relationTypeLabels.addLabel(id, this.relationTypeLabels.getLabel(id, lang), lang);
			}
		}
		this.relationTypeHierarchy.removeVertex(id);
		this.relationTypeLabels.remove(id);
		this.relationTypeCoordinates.remove(id);
		this.relationTypeDescriptions.remove(id);
		return true;
	}

	/**
	 * Same label rule as addConceptType, applied to the nesting type structures.
	 */
	public boolean addNestingType(String id, String label, String descr, String lang, int x, int y){
		if (!this.nestingTypeHierarchy.containsVertex(id)) {
			this.nestingTypeHierarchy.addVertex(id);
		}
		String oldLabelId = this.nestingTypeLabels.getId(label, lang);
		if (oldLabelId==null || oldLabelId.equals(id) ) {
			if (descr!=null && descr.length() > 0) {
				this.nestingTypeDescriptions.addLabel(id, descr, lang);
			}
			if (x>=0 && y>=0) {
				this.nestingTypeCoordinates.put(id, new Point(x,y));
			}
			return this.nestingTypeLabels.addLabel(id, label, lang);
		}
		return false;
	}

	public boolean addNestingType(String id, String label, String descr, String lang){
		return addNestingType(id, label, descr, lang,-1,-1);
	}

	/**
	 * Nesting types are dropped outright; nothing is copied to the undefined vocabulary and the
	 * dimension entry stays.
	 */
	public boolean removeNestingType(String id) {
		if (this.nestingTypeIdExist(id) == false) { // easy
			return false;
		}
		this.nestingTypeHierarchy.removeVertex(id);
		this.nestingTypeLabels.remove(id);
		this.nestingTypeCoordinates.remove(id);
		this.nestingTypeDescriptions.remove(id);
		return true;
	}

	/**
	 * With a null language the label is looked up in the first language that has it, in the order
	 * the translator reports; with no such language the result is null.
	 */
	public String getConceptTypeId(String label, String lang){
		if (lang==null) {
			String[] langs=this.conceptTypeLabels.getLanguagesForLabel(label);
			if (langs.length==0) {
				return null;
			}
			return this.conceptTypeLabels.getId(label, langs[0]);
		}
		return this.conceptTypeLabels.getId(label, lang);
	}

	/**
	 * Unlike getConceptTypeId, a null language is handed straight to the translator.
	 */
	public String getRelationTypeId(String label, String lang){
		return this.relationTypeLabels.getId(label, lang);
	}

	public String getNestingTypeId(String label, String lang){
		return this.nestingTypeLabels.getId(label, lang);
	}

	public String getConceptTypeLabel(String id, String lang){
		return this.conceptTypeLabels.getLabel(id, lang);
	}

	public String getRelationTypeLabel(String id, String lang){
		return this.relationTypeLabels.getLabel(id, lang);
	}

	/**
	 * The three description getters return an empty string instead of null when no description
	 * exists for that id and language.
	 */
	public String getNestingTypeDescription(String id, String lang){
		String descr=this.nestingTypeDescriptions.getLabel(id, lang);
		return (descr == null) ? "" : descr;
	}

	public String getConceptTypeDescription(String id, String lang){
		String descr=this.conceptTypeDescriptions.getLabel(id, lang);
		return (descr == null) ? "" : descr;
	}

	public String getRelationTypeDescription(String id, String lang){
		String descr=this.relationTypeDescriptions.getLabel(id, lang);
		return (descr == null) ? "" : descr;
	}

	public String getNestingTypeLabel(String id, String lang){
		return this.nestingTypeLabels.getLabel(id, lang);
	}

	/**
	 * Individuals are labelled only under "def", so the lookups here ignore any language.
	 */
	public String getIndividualLabel(String id){
		return this.individualLabels.getLabel(id,"def");
	}

	public String getIndividualType(String id){
		return this.individualTypes.get(id);
	}


	public String getIndividualId(String label, String lang){
		return this.individualLabels.getId(label,"def");
	}

	public boolean individualExist(String id){
		return this.individualLabels.idExist(id);
	}

	/**
	 * Labels are unique among individuals. If the label is already taken, nothing changes and the
	 * result says whether the same id owns it. The type is stored and an "added" event is sent
	 * only when the id was new before addLabel succeeded.
	 */
	public boolean addIndividual(String id,String label,String privilegedType, String lang){
		String oldLabelId = this.individualLabels.getId(label, "def");
		if (oldLabelId != null) {
			return oldLabelId.equals(id);
		}
		boolean newI = !individualExist(id);
		if (individualLabels.addLabel(id, label, "def")) {
			if (newI) { // si une nouvelle entite a bien pu etre ajoutee
				this.individualTypes.put(id, privilegedType);
				fireIndividualChanged(new String[]{id}, new String[0], new String[0]);
			}
			return true;
		}
		return false;
	}


	/**
	 * The privileged type entry is kept; only the label goes and listeners get the id in the
	 * removed array.
	 */
	public boolean removeIndividual(String id) {
		if (this.individualExist(id)) {
			individualLabels.remove(id);
			fireIndividualChanged(new String[0], new String[]{id}, new String[0]);
			return true;
		}
		return false;
	}

	/**
	 * Reported to listeners in the renamed slot, as is a type change.
	 */
	public boolean renameIndividual(String id, String newName) {
		if (this.individualExist(id) && individualLabels.addLabel(id, newName, "def")) {
			fireIndividualChanged(new String[0], new String[0], new String[]{id});
			return true;
		}
		return false;
	}

	/**
	 * put runs only for an existing id; true and an event come only when a non-null previous type
	 * was replaced, so a first type for an id is stored but returns false.
	 */
	public boolean setIndividualType(String id, String privilegedType) {
		if (this.individualExist(id) && this.individualTypes.put(id, privilegedType)!=null) {
			fireIndividualChanged(new String[0], new String[0], new String[]{id});
			return true;
		}
		return false;
	}


	public String[] getConceptTypeTranslations(String id){
		return this.conceptTypeLabels.getLanguages(id);
	}

	public String[] getRelationTypeTranslations(String id){
		return this.relationTypeLabels.getLanguages(id);
	}

	public String[] getNestingTypeTranslations(String id){
		return this.nestingTypeLabels.getLanguages(id);
	}

	public boolean conceptTypeLabelExist(String label){
		return this.conceptTypeLabels.labelExist(label);
	}

	public boolean conceptTypeIdExist(String id){
		return this.conceptTypeLabels.idExist(id);
	}

	public boolean relationTypeLabelExist(String label){
		return this.relationTypeLabels.labelExist(label);
	}


	public boolean nestingTypeLabelExist(String label){
		return this.nestingTypeLabels.labelExist(label);
	}

	public boolean relationTypeIdExist(String id){
		return this.relationTypeLabels.idExist(id);
	}

	public boolean nestingTypeIdExist(String id){
		return this.nestingTypeLabels.idExist(id);
	}

	public Hierarchy getConceptTypeHierarchy() {
		return conceptTypeHierarchy;
	}

	public Hierarchy getRelationTypeHierarchy() {
		return relationTypeHierarchy;
	}

	public Hierarchy getNestingTypeHierarchy() {
		return nestingTypeHierarchy;
	}

	/** @param type_hierarchy is CONCEPT_TYPE=1, RELATION_TYPE=2, NESTING_TYPE=3 */
	public Hierarchy getHierarchy(int type_hierarchy) {
		switch (type_hierarchy) {
		case CONCEPT_TYPE: return conceptTypeHierarchy;
		case RELATION_TYPE: return relationTypeHierarchy;
		case NESTING_TYPE: return nestingTypeHierarchy;
		default: return null;
		}
	}

	public Iterator<String> iteratorConceptTypes() {
		return conceptTypeHierarchy.iteratorVertex();
	}

	public Iterator<String> iteratorRelationTypes() {
		return relationTypeHierarchy.iteratorVertex();
	}

	public Iterator<String> iteratorNestingTypes() {
		return nestingTypeHierarchy.iteratorVertex();
	}

	/**
	 * Reduces each argument's conjunction to its first concept type id.
	 */
	@Deprecated
	public String[] getSignature(String id) {
		List<String[]> sign = this.csignatures.get(id);
		if (sign==null) {
			return new String[0];
		}
		String[] result = new String[sign.size()];
		for (int i=0; i<sign.size(); i++) {
			if (sign.get(i).length==0) {
				System.out.println("no signature for rel id="+id);
			}
			result[i] = sign.get(i)[0];
		}
		return result;
	}

	/**
	 * Each type becomes a single-element conjunction; unlike setConjunctiveSignature, the types
	 * are not normalized.
	 */
	public void setSignature(String id, String[] signature) {
	    ArrayList<String[]> list = new ArrayList<String[]>();
		for (String s : signature) {
			list.add(new String[] {s});
		}
		this.csignatures.put(id, list);
	}

	/**
	 * When a signature exists, the stored list itself is returned, so changing it changes the
	 * vocabulary; a null or unknown id gives a new empty list.
	 */
	public List<String[]> getConjunctiveSignature(String id) {
		List<String[]> sign=(id==null) ? null : this.csignatures.get(id);
		if (sign==null) {
			sign = new ArrayList<String[]>();
		}
		return sign;
	}

	public HashMap<String, List<String[]>> getSignatures() {
		return this.csignatures;
	}

	/**
	 * An empty list only prints a stack trace and is still stored as arity 0.
	 */
	public void setConjunctiveSignature(String id, List<String[]> signature) {
		if (signature.size()<1) {
			new Exception().printStackTrace();
		}
		for (String[] cs : signature) {
			// Checked before anything is built, so one empty argument leaves any earlier signature
			// for this id in place.
			if (cs.length==0) { // an empty argument: the signature is not stored
				new Exception().printStackTrace();
				return;
			}
		}
		ArrayList<String[]> new_sign = new ArrayList<String[]>();
		for (String[] types : signature) {
			// Each argument's conjunction is passed through the concept type hierarchy's normalize
			// before storing.
			new_sign.add(this.getConceptTypeHierarchy().normalize(types));
		}
		this.csignatures.put(id, new_sign);
	}

	
	/**
	 * -1 separates a relation with no signature from one with arity 0.
	 */
	public int getArity(String relationId) {
		List<String[]> sign=this.csignatures.get(relationId);
		return (sign==null)? -1 : sign.size();
	}


	public String getDimension(String nestingType) {
		return this.dimension.get(nestingType);
	}

	public void addDimension(String nestingType, String module) {
		this.dimension.put(nestingType, module);
	}

	public void removeDimension(String nestingType) {
		this.dimension.remove(nestingType);
	}


	public int getConceptTypeCount() {
		return this.conceptTypeHierarchy.getVertexCount();
	}

	public int getRelationTypeCount() {
		return this.relationTypeHierarchy.getVertexCount();
	}

	public int getNestingTypeCount() {
		return this.nestingTypeHierarchy.getVertexCount();
	}

	/**
	 * The language argument is ignored here and in getModuleId; module labels are read under
	 * "def".
	 */
	public String getModuleLabel(String id, String lang){
		return this.moduleLabels.getLabel(id, "def");
	}

	public Translator getModuleTranslator() {
		return moduleLabels;
	}

	public String getModuleId(String label, String lang){
		return moduleLabels.getId(label, "def");
	}

	public Module getModule(String id) {
		return this.modules.get(id);
	}

	/**
	 * add a module
	 * @return return null when the label already used.
	 */
	public Module addModule(String id, String label, String lang, String[] conceptIds, String[] relationIds, String[] nestingIds) {
		if (!this.moduleLabels.addLabel(id, label, lang)) {
			return null;
		}
		Module module = new Module(id, conceptIds, relationIds, nestingIds);
		module.setName(label);
		this.modules.put(id, module);
		return module;
	}

	/**
	 * Picks the first free id "_mod1", "_mod2", ...; with _mod1 and _mod2 taken, the pre-increment
	 * in the test stops at num 3, giving "_mod3". The label is stored under "def" whatever
	 * language is given.
	 */
	public Module addModule(String label, String lang){
		String id;
		int num=0;
		while (this.modules.containsKey("_mod"+(++num))) {
		}
		id="_mod"+num;
		return addModule(id, label, "def",new String[0],new String[0],new String[0]);
	}

	public BannedTypes getBannedTypes() {
		return bannedTypes;
	}



	/**
	 * Blank or null labels are refused only for undefined concept types; the relation and nesting
	 * variants pass any label on.
	 */
	public boolean addUndefinedConceptType(String id, String label, String lang){
		if (undefined != null && label != null && label.trim().length() != 0) {
			return undefined.addConceptType(id, label, null, lang);
		}
		return false;
	}

	public boolean addUndefinedRelationType(String id, String label, String lang){
		if (undefined==null) {
			return false;
		}
		return undefined.addRelationType(id, label, null, lang);
	}

	public boolean addUndefinedNestingType(String id, String label, String lang){
		if (undefined==null) {
			return false;
		}
		return undefined.addNestingType(id, label, null, lang);
	}

	/**
	 * These undefined* queries return false when there is no undefined vocabulary rather than
	 * failing.
	 */
	public boolean undefinedConceptTypeIdExist(String id) {
		if (undefined==null) {
			return false;
		}
		return undefined.conceptTypeIdExist(id);
	}

	public boolean undefinedRelationTypeIdExist(String id) {
		if (undefined==null) {
			return false;
		}
		return undefined.relationTypeIdExist(id);
	}

	public boolean undefinedNestingTypeIdExist(String id) {
		if (undefined==null) {
			return false;
		}
		return undefined.nestingTypeIdExist(id);
	}

	public boolean undefinedConceptTypeLabelExist(String label) {
		if (undefined==null) {
			return false;
		}
		return undefined.conceptTypeLabelExist(label);
	}

	public boolean undefinedRelationTypeLabelExist(String label) {
		if (undefined==null) {
			return false;
		}
		return undefined.relationTypeLabelExist(label);
	}

	public boolean undefinedNestingTypeLabelExist(String label) {
		if (undefined==null) {
			return false;
		}
		return undefined.nestingTypeLabelExist(label);
	}

	public boolean undefinedIndividualIdExist(String id) {
		if (undefined==null) {
			return false;
		}
		return undefined.individualExist(id);
	}

	public Vocabulary getUndefined() {
		return undefined;
	}

	public void setUndefined(Vocabulary undefVoc) {
		this.undefined=undefVoc;
	}

	public Translator getConceptTypeTranslator() {
		return conceptTypeLabels;
	}

	public Translator getConceptTypeDescriptionTranslator() {
		return conceptTypeDescriptions;
	}


	public Translator getRelationTypeTranslator() {
		return relationTypeLabels;
	}

	public Translator getRelationTypeDescriptionTranslator() {
		return relationTypeDescriptions;
	}


	public Translator getNestingTypeTranslator() {
		return nestingTypeLabels;
	}

	public Translator getNestingTypeDescriptionTranslator() {
		return nestingTypeDescriptions;
	}

	public Translator getIndividualTranslator() {
		return individualLabels;
	}

	/** @param type_hierarchy is CONCEPT_TYPE=1, RELATION_TYPE=2, NESTING_TYPE=3 */
	public Translator getTranslator(int type_hierarchy) {
		switch (type_hierarchy) {
		case CONCEPT_TYPE: return conceptTypeLabels;
		case RELATION_TYPE: return relationTypeLabels;
		case NESTING_TYPE: return nestingTypeLabels;
		default: return null;
		}
	}

	/** @param type_hierarchy is CONCEPT_TYPE=1, RELATION_TYPE=2, NESTING_TYPE=3 */
	public Translator getDescriptionTranslator(int type_hierarchy) {
		switch (type_hierarchy) {
		case CONCEPT_TYPE: return conceptTypeDescriptions;
		case RELATION_TYPE: return relationTypeDescriptions;
		case NESTING_TYPE: return nestingTypeDescriptions;
		default: return null;
		}
	}

	public boolean isMultilingual() {
		return multilingual;
	}
	public void setMultilingual(boolean multilingual) {
		this.multilingual = multilingual;
	}

	/**
	 * The three position getters return null both for an unknown id and for a stored point with a
	 * negative coordinate.
	 */
	public Point getConceptTypePosition(String id) {
		Point p=this.conceptTypeCoordinates.get(id);
		return (p!=null && p.x>=0 && p.y>=0) ? p : null;
	}

	public Point getRelationTypePosition(String id) {
		Point p=this.relationTypeCoordinates.get(id);
		return (p!=null && p.x>=0 && p.y>=0) ? p : null;
	}

	public Point getNestingTypePosition(String id) {
		Point p=this.nestingTypeCoordinates.get(id);
		return (p!=null && p.x>=0 && p.y>=0) ? p : null;
	}


	/**
	 * Returns the live map view, so removals through it reach the module map but leave module
	 * labels behind.
	 */
	public Collection<Module> getModules() {
		return this.modules.values();
	}

	public Iterator<Module> iteratorModules() {
		return this.modules.values().iterator();
	}

	/**
	 * Both the module and its label are dropped so the label can be reused by addModule.
	 */
	public void removeModule(String modId) {
		this.modules.remove(modId);
		this.moduleLabels.remove(modId);
	}

	public Iterator<String> iteratorIndividuals(){
		return individualLabels.getIds().iterator();
	}


	/** @return an array containing all the languages used by concepts, relation and nesting types */
	public String[] getUsedLanguages() {
		TreeSet<String> langs = new TreeSet<String>();
		langs.addAll(conceptTypeLabels.getLanguages());
		langs.addAll(relationTypeLabels.getLanguages());
		langs.addAll(nestingTypeLabels.getLanguages());
		return langs.toArray(new String[langs.size()]);
	}

	/**
	 * A new list, so callers may change it freely.
	 */
	public ArrayList<String> getOntoIndividuals() {
		return new ArrayList<String>(this.individualLabels.getIds());
	}

	/**
	 * Locale individuals are those held by the undefined vocabulary.
	 */
	public ArrayList<String> getLocaleIndividuals() {
		if(this.undefined==null){
			return new ArrayList<String>();
		}
		return this.undefined.getOntoIndividuals();
	}

	/** @return list of onto and locale individual's id. */
	public ArrayList<String> getIndividuals(){
		// Ontology individuals come first, then locale ones; an id present in both appears twice.
		ArrayList<String> all=this.getOntoIndividuals();
		all.addAll(this.getLocaleIndividuals());
		return all;
	}



	/***** Static sub Class & listeners *****/


	public static interface IndividualListener extends EventListener {
		public void individualChanged(Vocabulary vocabulary, String[] added, String[] removed, String[] renamed);
	}

	public void addIndividualListener(IndividualListener l) {
		this.individualListenerList.add(IndividualListener.class, l);
	}

	public void removeIndividualListener(IndividualListener l) {
		this.individualListenerList.remove(IndividualListener.class, l);
	}

	public IndividualListener[] getIndividualListeners() {
		return this.individualListenerList.getListeners(IndividualListener.class);
	}

	/**
	 * Walks the pair array from the end, so the most recently added listener is called first.
	 */
	protected void fireIndividualChanged(String[] added, String[] removed, String[] renamed) {
		Object[] listeners = this.individualListenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i=listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==Vocabulary.IndividualListener.class) {
				((IndividualListener)listeners[i+1]).individualChanged(this, added, removed, renamed);
			}
		}
	}



	/**
	 * Resolves an undefined concept type by looking up its label in each of its languages among
	 * defined types. Example: undefined "u1" labelled "activity" in en and "activite" in fr; if
	 * both labels lead to "ct5", the result is "ct5". If any language has no match or two
	 * languages lead to different ids, the result is null; with no undefined vocabulary or no
	 * languages it is also null.
	 */
	private String resolveUndefinedCT(String type) {
		String[] langs=(this.undefined!=null) ? this.undefined.getConceptTypeTranslations(type) : new String[0];
		String foundType=null;
		for (String lang : langs) {
			String undefTranslation = this.undefined.getConceptTypeLabel(type, lang);
			String definedType=this.getConceptTypeId(undefTranslation, lang);
			if (definedType==null) { // a type for one language is not found
				return null;
			}
			if (foundType!=null) {
				if (!foundType.equals(definedType)) { // not same type for each language
					return null;
				}
			}
			foundType=definedType;
		}
		return foundType;
	}


	/**
	 * Same per-language agreement rule as resolveUndefinedCT, applied to relation types.
	 */
	private String resolveUndefinedRT(String type) {
		String[] langs = (this.undefined!=null) ? this.undefined.getRelationTypeTranslations(type) : new String[0];
		String foundType=null;
		for (String lang : langs) {
			String undefTranslation = this.undefined.getRelationTypeLabel(type, lang);
			String definedType=this.getRelationTypeId(undefTranslation, lang);
			if (definedType==null) {// a type for one language is not found
				return null;
			}
			if (foundType!=null) {
				if (!foundType.equals(definedType)) {// not same type for each language
					return null;
				}
			}
			foundType=definedType;
		}
		return foundType;
	}


	public void resolveUndefTypes(CGraph graph) {
		this.resolveUndefTypes(graph, null, null);
	}

	/**
	 * replace undefined concept's and relation's types by defined types, using corresponding translations
	 * (e.g. "activity" in english is interpreted as "activite" in french)
	 * A type translation is replaced only if all of its translation exist in the ontology.
	 * (not totally replaced)
	 */
	public void resolveUndefTypes(CGraph graph, HashMap<String,String> resolutionsCT, HashMap<String,String> resolutionsRT) {
		if (resolutionsCT==null) {
			resolutionsCT=new HashMap<String,String>();
		}
		if (resolutionsRT==null) {
			resolutionsRT=new HashMap<String,String>();
		}
		// Each concept is first scanned to see whether any of its undefined type ids resolves;
		// only then is its type array rewritten.
		for (Concept c : graph.getAllConcepts()) {
			boolean modif=false;
			for (String typeId : c.getType()) {
				if (!this.conceptTypeIdExist(typeId)) {
					// A null stored result is computed again on the next lookup, since get cannot
					// tell it from a missing entry.
					if (resolutionsCT.get(typeId)==null) {
						resolutionsCT.put(typeId, this.resolveUndefinedCT(typeId));
					}
					if (!modif) {
						modif=(resolutionsCT.get(typeId)!=null);
					}
				}
			}
			if (modif) {
				String[] types=c.getType();
				// Ids with no resolution, including already defined ones, stay as they are in the
				// array.
				for (int j=0; j<types.length; j++) {
					String newType=resolutionsCT.get(types[j]);
					if (newType!=null) {
						types[j]=newType;
					}
				}
				c.setType(types);
			}
		}
		for (Relation r : graph.getAllRelations()) {
			boolean modif=false;
			for (String typeId : r.getType()) {
				if (!this.relationTypeIdExist(typeId)) {
					if (resolutionsRT.get(typeId)==null) {
						resolutionsRT.put(typeId, this.resolveUndefinedRT(typeId));
					}
					if (!modif) {
						modif=(resolutionsRT.get(typeId)!=null);
					}
				}
			}
			if (modif) {
				String[] types=r.getType();
				for (int j=0; j<types.length; j++) {
					String newType=resolutionsRT.get(types[j]);
					if (newType!=null) {
						types[j]=newType;
					}
				}
				r.setType(types);
			}
		}
	}




	/**
	 * Moves the "def" label and the privileged type to the new id; no listener is notified.
	 */
	public void updateIndividualId(String oldId, String newId) {
		if (oldId==null || newId==null || oldId.equals(newId)) {
			return;
		}
		String label=this.individualLabels.getLabel(oldId, "def");
		this.individualLabels.remove(oldId);
		this.individualLabels.addLabel(newId, label, "def");

		// keep same privileged type:
		String privilegedType=this.individualTypes.remove(oldId);
		this.individualTypes.put(newId, privilegedType);
	}

	/**
	 * Renames the id in every structure keyed by concept type: hierarchy, labels, descriptions,
	 * position, banned types and every relation signature argument.
	 */
	public void updateConceptTypeId(String oldId, String newId) {
		if (oldId==null || newId==null || oldId.equals(newId)) {
			return;
		}
		this.conceptTypeHierarchy.updateId(oldId, newId);
		this.conceptTypeLabels.updateId(oldId, newId);
		this.conceptTypeDescriptions.updateId(oldId, newId);
		Point position=this.conceptTypeCoordinates.remove(oldId);
		if (position!=null) {
			this.conceptTypeCoordinates.put(newId, position);
		}
		// Concept type ids also appear inside relation signatures, so each conjunction is scanned
		// and rewritten in place.
		for (List<String[]> signature : this.csignatures.values()) {
			for (String[] types : signature) {
				for (int i=0; i<types.length; i++) {
					if (types[i].equals(oldId)) {
						types[i]=newId;
					}
				}
			}
		}
		if (this.bannedTypes!=null) {
			this.bannedTypes.updateId(oldId, newId);
		}
	}


	/**
	 * Relation ids key the signature map, so the signature is moved to the new key instead of
	 * being edited.
	 */
	public void updateRelationTypeId(String oldId, String newId) {
		if (oldId==null || newId==null || oldId.equals(newId)) {
			return;
		}
		this.relationTypeHierarchy.updateId(oldId, newId);
		this.relationTypeLabels.updateId(oldId, newId);
		this.relationTypeDescriptions.updateId(oldId, newId);
		Point position=this.relationTypeCoordinates.remove(oldId);
		if (position!=null) {
			this.relationTypeCoordinates.put(newId, position);
		}
		List<String[]> signature=this.csignatures.remove(oldId);
		if (signature!=null) {
			this.csignatures.put(newId, signature);
		}
	}

	public void updateNestingTypeId(String oldId, String newId) {
		if (oldId==null || newId==null || oldId.equals(newId)) {
			return;
		}
		this.nestingTypeHierarchy.updateId(oldId, newId);
		this.nestingTypeLabels.updateId(oldId, newId);
		this.nestingTypeDescriptions.updateId(oldId, newId);
		Point position=this.nestingTypeCoordinates.remove(oldId);
		if (position!=null) {
			this.nestingTypeCoordinates.put(newId, position);
		}
		// The nesting type's module entry in `dimension` moves with the id so getDimension keeps
		// working after the rename.
		String module=this.dimension.remove(oldId);
		if (module!=null) {
			this.dimension.put(newId, module);
		}
	}


}
