/*
 * Holds one spreadsheet row that names a notice and an author, and scores a candidate XML result
 * file against the manual link verdicts typed into that row. The constructor reads the row once
 * into fields: a single manual ppn and a list of doubtful alternatives. compare() must run after
 * the result file has been produced. It parses the file, sorts the candidate ppns of the matching
 * author by link strength and by name similarity, and writes scores and ppn lists back into the
 * same row. Each writeCell overload ends in a write by zero-based column index that reuses the
 * existing cell or creates it. evalueLiageAutomatique separately judges columns 9 and 10 against
 * the manual verdict.
 */
package fr.prineno.graphik.cogui.autoritefinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoriteFinderTest {
	String noticeName;
	String auteurId;
	String auteurAppellation;
	boolean shadowOfADoubt;
	boolean liage_manuel;

	public enum EvalLiageAutomatique {AUTO_BON, AUTO_NEUTRE, AUTO_MAUVAIS, AUTO_ERROR};

	/**
	 * Manual ppn taken from column 5 when column 4 says "oui". It stays null if no token
	 * qualifies, and compare and evalueLiageAutomatique both rely on it.
	 */
	String ppn = null;
	/**
	 * Candidate ppns from column 7, filled only when column 6 says "oui". compare adds them to the
	 * manual ppn to form the set of accepted answers.
	 */
	ArrayList<String> autresPpn = new ArrayList<String>();
	File resultFile;
	/**
	 * Row that is both read by the constructor and written by every writeCell call, so all output
	 * lands beside the input.
	 */
	HSSFRow row;
	HSSFSheet sheet;
	HSSFWorkbook wb;

	public AutoriteFinderTest(HSSFWorkbook wb, HSSFSheet sheet, HSSFRow row, File resultFile) {
		this.sheet = sheet;
		this.wb = wb;
		this.row = row;
		this.resultFile = resultFile;
		// Columns read: 0 notice, 1 author name, 2 author id, 4/5 manual link and its ppn, 6/7
		// doubt flag and the other candidate ppns. getCellStringValue returns null on a missing
		// cell, which reads as "non" in column 4 or 6 and as no ppn in column 5 or 7.
		noticeName = getCellStringValue(0);
		auteurAppellation = getCellStringValue(1);
		auteurId = getCellStringValue(2);
		liage_manuel = "oui".equalsIgnoreCase(getCellStringValue(4));
		// A token counts as a ppn only if it is longer than 6 characters and starts with a digit.
		// If several qualify, the last one wins. For example, "1234567 (voir 7654321)" leaves ppn
		// = "7654321".
		if (liage_manuel && getCellStringValue(5) != null) {
			StringTokenizer tkn = new StringTokenizer(getCellStringValue(5),", \t\n();");
			while (tkn.hasMoreElements()) {
				String word = tkn.nextToken();
				if (word.length() > 6 && Character.isDigit(word.charAt(0))) {
					ppn = word;
				}
			}
		}
		shadowOfADoubt = "oui".equalsIgnoreCase(getCellStringValue(6));
		// Unlike column 5, every qualifying token in column 7 is kept, in order, and duplicates
		// are kept too.
		if (shadowOfADoubt && getCellStringValue(7) != null) {
			StringTokenizer tkn = new StringTokenizer(getCellStringValue(7),", \t\n();");
			while (tkn.hasMoreElements()) {
				String word = tkn.nextToken();
				if (word.length() > 6 && Character.isDigit(word.charAt(0))) {
					autresPpn.add(word);
				}
			}
		}
	}

	public ArrayList<String> getAutresPpn() {
		return autresPpn;
	}

	public boolean isDoubt() {
		return shadowOfADoubt;
	}

	public boolean isLiageManuel() {
		return liage_manuel;
	}

	public String getAuteurAppellation() {
		return auteurAppellation;
	}

	public void setAuteurAppellation(String auteurAppellation) {
		this.auteurAppellation = auteurAppellation;
	}

	public String getAuteurId() {
		return auteurId;
	}

	public void setAuteurId(String auteurId) {
		this.auteurId = auteurId;
	}

	public String getNoticeName() {
		return noticeName;
	}

	public void setNoticeName(String noticeName) {
		this.noticeName = noticeName;
	}

	/**
	 * donne le numéro de la colonne
	 */
	private int numCol(char letter) {
		// Maps 'A' to 0, 'B' to 1 and so on. Only uppercase letters give the intended index.
		return letter - 'A';
	}

	public void writeCell(String cellName, String msg, boolean error) {
		// Names of one letter go through the char overload. Two-letter names follow spreadsheet
		// numbering: "AA" gives (0+1)*26+0 = 26, and "AC" gives 28. Names of any other length
		// write nothing.
		if (cellName.length() == 1) writeCell(cellName.charAt(0), msg, error);
		if (cellName.length() == 2) {
			int col = (numCol(cellName.charAt(0))+1)*26;
			col += numCol(cellName.charAt(1));
			writeCell(col,msg,error);
		}
	}

	public void writeCell(String cellName, double msg, boolean error) {
		// Same column arithmetic as the String overload above. Here the cell receives a number.
		if (cellName.length() == 1) writeCell(cellName.charAt(0), msg, error);
		if (cellName.length() == 2) {
			int col = (numCol(cellName.charAt(0))+1)*26;
			col += numCol(cellName.charAt(1));
			writeCell(col,msg,error);
		}
	}

	public void writeCell(char letter, String msg, boolean error) {
		int col = letter - 'A';
		writeCell(col, msg, error);
	}

	public void writeCell(char letter, double msg, boolean error) {
		int col = letter - 'A';
		writeCell(col, msg, error);
	}

	/**
	 * Reuses the cell if the row already has it, so an existing value is replaced. When error is
	 * true, the cell gets a new style whose font is red. Otherwise its style is left as it was.
	 */
	public void writeCell(int col, double msg, boolean error) {
		HSSFCell outcell = row.getCell(col);
		if (outcell == null) {
			outcell = row.createCell(col);
		}
		outcell.setCellValue(msg);
		if (error) {
			CellStyle style = wb.createCellStyle();
			HSSFFont font =  wb.createFont();
			font.setColor(HSSFFont.COLOR_RED);
			style.setFont(font);
			outcell.setCellStyle(style);
		}
	}

	public void writeCell(int col, String msg, boolean error) {
		HSSFCell outcell = row.getCell(col);
		if (outcell == null) {
			outcell = row.createCell(col);
		}
		outcell.setCellValue(msg);
		if (error) {
			CellStyle style = wb.createCellStyle();
			HSSFFont font =  wb.createFont();
			font.setColor(HSSFFont.COLOR_RED);
			style.setFont(font);
			outcell.setCellStyle(style);
		}
	}

	/**
	 * Writes a number without touching the cell style, unlike the three-argument overloads.
	 */
	public void writeCell(char letter, double valeur) {
		int col = letter - 'A';
		HSSFCell outcell = row.getCell(col);
		if (outcell == null) {
			outcell = row.createCell(col);
		}
		outcell.setCellValue(valeur);
	}

	/**
	 * lieM is the set of accepted answers: the manual ppn plus every doubtful alternative. Scores
	 * are written only for result elements whose id_auteur_persee equals auteurId. If no element
	 * matches, the row gets no scores. If several match, the later ones overwrite the same cells.
	 */
	public void compare() {
		HashSet<String> lieM = new HashSet<String>();
		if (isLiageManuel()) {
			lieM.add(ppn);
		}
		if (isDoubt()) {
			lieM.addAll(autresPpn);
		}
		if (!resultFile.exists()) {
			// A missing result file is reported in red in column K, and no score column is
			// touched.
			writeCell('K',"Le fichier contenant la requête SUDOC est absent",true);
		}
		else
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				// pas de résolution des entités externes
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = factory.newDocumentBuilder().parse(resultFile);
				NodeList elementsAuteurPersee = doc.getElementsByTagName("auteur_persee");
				if (elementsAuteurPersee.getLength() == 0) {
					// An empty file is flagged, but the loop below still runs zero times, so the
					// row gets no scores.
					writeCell('K',"Aucun auteur n'est référencé dans cette notice",true);
				}
				for (int i=0; i < elementsAuteurPersee.getLength();i++) {
					Element elmAuteurPersee = (Element)elementsAuteurPersee.item(i);
					if (elmAuteurPersee.getAttribute("id_auteur_persee").equals(auteurId)) {
						ArrayList<String> LF = new ArrayList<String>();
						ArrayList<String> Lf = new ArrayList<String>();
						ArrayList<String> Le = new ArrayList<String>();
						ArrayList<String> ppl = new ArrayList<String>();
						ArrayList<String> LI = new ArrayList<String>();
						ArrayList<String> sameAppellation = new ArrayList<String>();
						ArrayList<String> closeAppellation = new ArrayList<String>();
						ArrayList<String> distantAppellation = new ArrayList<String>();
						ArrayList<String> dissimilarAppellation = new ArrayList<String>();
						ArrayList<String> allCandidates = new ArrayList<String>();
						NodeList elementsAuteurSudoc = elmAuteurPersee.getElementsByTagName("autorite_sudoc");
						for (int j=0; j < elementsAuteurSudoc.getLength();j++) {
							Element elmAuteurSudoc = (Element)elementsAuteurSudoc.item(j);
							// Every candidate is counted in allCandidates. It is also put in at
							// most one appellation list and at most one link list. A link label
							// that matches none of the five known labels is only logged, so that
							// candidate stays in allCandidates and in no link list.
							allCandidates.add(elmAuteurSudoc.getAttribute("ppn"));
							if (elmAuteurSudoc.getAttribute("appellation").equals("same")) sameAppellation.add(elmAuteurSudoc.getAttribute("ppn"));
							if (elmAuteurSudoc.getAttribute("appellation").equals("close")) closeAppellation.add(elmAuteurSudoc.getAttribute("ppn"));
							if (elmAuteurSudoc.getAttribute("appellation").equals("distant")) distantAppellation.add(elmAuteurSudoc.getAttribute("ppn"));
							if (elmAuteurSudoc.getAttribute("appellation").equals("dissimilar")) dissimilarAppellation.add(elmAuteurSudoc.getAttribute("ppn"));
							String l = elmAuteurSudoc.getAttribute("nom_liage");
							if (l.equalsIgnoreCase("Liage Fort")) LF.add(elmAuteurSudoc.getAttribute("ppn"));
							else
								if (l.equalsIgnoreCase("Liage faible")) Lf.add(elmAuteurSudoc.getAttribute("ppn"));
								else
									if (l.equalsIgnoreCase("Liage Eloigné")) Le.add(elmAuteurSudoc.getAttribute("ppn"));
									else
										if (l.equalsIgnoreCase("probablement pas de liage")) ppl.add(elmAuteurSudoc.getAttribute("ppn"));
										else
											if (l.equalsIgnoreCase("Liage impossible")) LI.add(elmAuteurSudoc.getAttribute("ppn"));
											else
												System.err.println("nom liage inconnu: " + l);
						}

						// calcul des taux de rappel et de précision.
						Set<String> retenusAuto = new HashSet<String> ();
						// The automatic choice is every "Liage Fort" candidate, or, if there are
						// none, every "Liage faible" candidate. Weaker links are never retained.
						if (LF.size() > 0) {
							retenusAuto.addAll(LF);
						}
						else if (Lf.size() > 0) {
							retenusAuto.addAll(Lf);
						}
						if (isLiageManuel()) {
							// With a manual link, T scores the retained choice only when it is a
							// single ppn: 1 if it equals the manual ppn, 0.5 if it is only a
							// doubtful alternative, and -1 otherwise. No choice or several give 0.
							if (retenusAuto.size() == 1) {
								if(retenusAuto.iterator().next().equals(ppn)) writeCell('T',1.0,false);
								else if (lieM.contains(retenusAuto.iterator().next())) writeCell('T',0.5,false);
								else writeCell('T',-1.0,false);
							}
							else
								writeCell('T',0.0,false);
						}
						else {
							// Without a manual link, leaving the choice empty or ambiguous is
							// right (1). A single choice scores 0 if it is among the doubtful
							// alternatives and -1 otherwise.
							if (retenusAuto.size() != 1) writeCell('T',1.0,false);
							else if (lieM.contains(retenusAuto.iterator().next())) writeCell('T',0.0,false);
							else writeCell('T',-1.0,false);
						}
						if (isLiageManuel()) {
							// U uses T's manual-link scale, applied to the exact-name matches
							// instead of the retained link choice.
							if (sameAppellation.size() == 1) {
								if(sameAppellation.get(0).equals(ppn)) writeCell('U',1.0,false);
								else if (lieM.contains(sameAppellation.get(0))) writeCell('U',0.5,false);
								else writeCell('U',-1.0,false);
							}
							else
								writeCell('U',0.0,false);
						}
						else {
							// U applies T's scale to a unique exact-name match: 0 if it is among
							// the doubtful alternatives, -1 otherwise.
							if (sameAppellation.size() != 1) writeCell('U',1.0,false);
							else if (lieM.contains(sameAppellation.get(0))) writeCell('U',0.0,false);
							else writeCell('U',-1.0,false);
						}
						Set<String> possibleCandidates;
						// V and W score recall and precision over every candidate not marked
						// "Liage impossible". Example: lieM {a}, candidates {a,b,c}, with c
						// impossible, gives possible {a,b}, recall 1/1 = 1 and precision 1/2 =
						// 0.5.
						possibleCandidates = moins(allCandidates, LI);
						if (lieM.size() > 0) {
							double rappel = (double)intersection(lieM, possibleCandidates).size() / lieM.size();
							writeCell('V',rappel,false);
						}
						if (possibleCandidates.size() > 0) {
							double precision = (double)intersection(lieM, possibleCandidates).size() / possibleCandidates.size();
							writeCell('W',precision,false);
						}
						// calcul de la pertinence
						if (intersection(lieM, allCandidates).size() > 0) {
							// For each accepted ppn, nb counts the candidates a reader must go
							// through in order of strength before reaching it: all of LF, then Lf
							// if it was not in LF, and so on. An accepted ppn that was excluded
							// costs every possible candidate. The largest nb is kept. Example: LF
							// {x}, Lf {a,b}, lieM {a} gives nb = 1+2 = 3 and X = 1/3.
							int nbPPnAExaminer=0;
							// The loop variable shadows the field ppn inside this loop.
							for (String ppn : lieM) {
								int nb=0;
								if (possibleCandidates.contains(ppn))  {
									nb += LF.size();
									if (!LF.contains(ppn)) {
										nb += Lf.size();
										if (!Lf.contains(ppn)) {
											nb += Le.size();
											if (!Le.contains(ppn)) {
												nb += ppl.size();
											}
										}
									}
								}
								else {
									nb = possibleCandidates.size();
								}
								if (nb > nbPPnAExaminer) nbPPnAExaminer = nb;
							}
							// The guard stops a division by zero when every count is 0, for
							// instance when all the accepted ppns are in an empty strength list.
							if (nbPPnAExaminer > 0) {
								double pertinence = (double)lieM.size() / nbPPnAExaminer;
								writeCell('X',pertinence,false);
							}
						}
						// Y, Z and AA repeat the same measures after also dropping the
						// "probablement pas de liage" candidates. The depth count below therefore
						// stops at Le instead of adding ppl.
						possibleCandidates = moins(allCandidates, union(LI,ppl));
						if (lieM.size() > 0) {
							double rappel = (double)intersection(lieM, possibleCandidates).size() / lieM.size();
							writeCell('Y',rappel,false);
						}
						if (possibleCandidates.size() > 0) {
							double precision = (double)intersection(lieM, possibleCandidates).size() / possibleCandidates.size();
							writeCell('Z',precision,false);
						}
						// calcul de la pertinence
						if (intersection(lieM, allCandidates).size() > 0) {
							int nbPPnAExaminer=0;
							for (String ppn : lieM) {
								int nb=0;
								if (possibleCandidates.contains(ppn))  {
									nb += LF.size();
									if (!LF.contains(ppn)) {
										nb += Lf.size();
										if (!Lf.contains(ppn)) {
											nb += Le.size();
										}
									}
								}
								else {
									nb = possibleCandidates.size();
								}
								if (nb > nbPPnAExaminer) nbPPnAExaminer = nb;
							}
							if (nbPPnAExaminer > 0) {
								double pertinence = (double)lieM.size() / nbPPnAExaminer;
								writeCell("AA",pertinence,false);
							}
						}
						if (lieM.size() > 0) {
							// AB and AC measure recall and precision against all candidates, with
							// nothing excluded.
							double rappel = (double)intersection(lieM, allCandidates).size() / lieM.size();
							writeCell("AB",rappel,false);
						}
						if (allCandidates.size() > 0) {
							double precision = (double)intersection(lieM, allCandidates).size() / allCandidates.size();
							writeCell("AC",precision,false);
						}
						// liste des notices selon le critère de liage
						writeCell('K',buildList(LF), false);
						writeCell('L',buildList(Lf), false);
						writeCell('M',buildList(Le), false);
						writeCell('N',buildList(ppl), false);
						writeCell('O',buildList(LI), false);
						// liste des notices selon le critère d'appellation
						writeCell('P',buildList(sameAppellation), false);
						writeCell('Q',buildList(closeAppellation), false);
						writeCell('R',buildList(distantAppellation), false);
						writeCell('S',buildList(dissimilarAppellation), false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	protected Set<String> intersection(Collection<String> s1, Collection<String> s2) {
		// The result contains the elements of s1 also found in s2, with duplicates collapsed.
		// Callers take its size as the number of accepted ppns found.
		HashSet<String> s = new HashSet<String>();
		for (String ss1 : s1) {
			if (s2.contains(ss1))
				s.add(ss1);
		}
		return s;
	}

	protected Set<String> moins(Collection<String> base, Collection<String> to_remove) {
		// The result contains the elements of base not in to_remove, with duplicates collapsed. A
		// ppn listed twice in the XML counts once in the precision denominators.
		HashSet<String> res = new HashSet<String>();
		for (String s2 : base) {
			if (!to_remove.contains(s2))
				res.add(s2);
		}
		return res;
	}

	protected Set<String> union(Collection<String> set1, Collection<String> set2) {
		HashSet<String> res = new HashSet<String>();
		res.addAll(set1);
		res.addAll(set2);
		return res;
	}

	/**
	 * Fewer than 16 items are separated by line breaks. Longer lists break after items at index 0,
	 * 4, 8… and use ", " otherwise. Once index 25 has been written and more items follow, the text
	 * ends with " etc... en tout N ppn". So a 30-item list shows 26 ppns.
	 */
	protected String buildList(ArrayList<String> list) {
		String s = "";
		for (int i=0;i<list.size();i++) {
			s += list.get(i);
			if (i < list.size()-1) {
				if (list.size() < 16) s += "\n";
				else if ( i % 4 == 0)
					s += "\n";
				else s += ", ";
				// au delà d'un certain nombre de ppn, on arrête !
				if (i > 24) {
					s += " etc... en tout " + list.size() + " ppn";
					return s;
				}
			}
		}
		return s;
	}

	/**
	 * Returns null for a missing cell or an unknown type. A blank cell gives "", text is trimmed,
	 * and a boolean cell becomes "oui" or "non", so it can be used as a yes/no column.
	 */
	protected String getCellStringValue(int col) {
		HSSFCell cell = row.getCell(col);
		if (cell == null) return null;
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_NUMERIC:
			// Numeric cells come back without a trailing ".0", e.g. "12", so a numeric ppn or id
			// equals the same one typed as text.
			return java.math.BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case HSSFCell.CELL_TYPE_STRING:
			return cell.getStringCellValue().trim();
		case HSSFCell.CELL_TYPE_BLANK:
			return "";
		case HSSFCell.CELL_TYPE_BOOLEAN:
			return (cell.getBooleanCellValue() ? "oui" : "non");
		default:
			System.err.println("Type de cellule non reconnu");
			return null;
		}
	}

	public EvalLiageAutomatique evalueLiageAutomatique() {
		String cell9 = getCellStringValue(9);
		if (cell9 == null) return EvalLiageAutomatique.AUTO_ERROR;
		// Column 9 must be exactly "oui" or "non", case included, unlike the case-insensitive
		// checks on columns 4 and 6. Anything else, and an empty cell, is an error.
		if (!(cell9.equals("oui") || cell9.equals("non"))) return EvalLiageAutomatique.AUTO_ERROR;
		boolean liage_auto = cell9.equals("oui");
		// Outcome table. Automatic and manual: BON only if column 10 equals the manual ppn,
		// otherwise MAUVAIS. Neither: BON. Automatic only: MAUVAIS. Manual only: NEUTRE.
		if (liage_auto && this.liage_manuel) {
				String ppnTrouve = getCellStringValue(10);
				// ppn stays null if no token qualified in column 5, which never matches.
				if (ppn != null && ppn.equals(ppnTrouve)) {
					return EvalLiageAutomatique.AUTO_BON;
				}
				return EvalLiageAutomatique.AUTO_MAUVAIS;
		}
		if (!liage_auto && !this.liage_manuel)
			return EvalLiageAutomatique.AUTO_BON;
		if (liage_auto && !this.liage_manuel)
			return EvalLiageAutomatique.AUTO_MAUVAIS;
		return EvalLiageAutomatique.AUTO_NEUTRE;
	}
}
