/*
 * Tests the authority-link evaluation tool at two levels: a full batch run through
 * AutoriteFinderTester.main, and the per-row scoring done by AutoriteFinderTest.compare and
 * evalueLiageAutomatique. Every input is built inside a JUnit temporary folder. result writes the
 * XML result files, row fills spreadsheet rows, and the batch test also writes a cogxml project
 * with CogxmlWriter. The batch test then reads back the new workbook and the serialized cache map
 * to check what the run wrote, while the other two tests read scores straight from the rows they
 * built.
 */
package fr.prineno.graphik.cogui.autoritefinder;

import static fr.prineno.graphik.cogui.autoritefinder.AutoriteFinderTest.EvalLiageAutomatique.*;
import static org.junit.Assert.assertEquals;

import fr.prineno.graphik.cogui.autoritefinder.AutoriteFinderTest.EvalLiageAutomatique;
import fr.prineno.graphik.cogui.core.io.CogxmlWriter;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutoriteFinderTesterTest {
	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards, so files written by one test
	 * are never seen by the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the batch script copies the row's persee file as its result and notes its variables in the cache
	static final String SCRIPT = "import java.nio.file.*;\n"
			+ "Files.copy(new File(perseeFileName).toPath(), new File(outFileName).toPath(), new CopyOption[0]);\n"
			+ "mapCache.put(perseeFileName, force + \" \" + (voc == kb.getVocabulary()) + \" \" + cacheDirName);\n";

	/** A result file: one author block holding candidates given as "ppn,link name,appellation". */
	static String result(String id, String... candidates) {
		// A decoy author block with id x comes first; only the second block carries the requested
		// id and holds the candidates.
		StringBuilder s = new StringBuilder("<r><auteur_persee id_auteur_persee=\"x\"/><auteur_persee id_auteur_persee=\"" + id + "\">");
		for (String c : candidates) {
			// Each candidate splits on commas into ppn, link name and appellation, so none of the
			// three may contain a comma; for example 1111111,Liage Fort,same gives ppn 1111111.
			String[] f = c.split(",");
			s.append("<autorite_sudoc ppn=\"" + f[0] + "\" nom_liage=\"" + f[1] + "\" appellation=\"" + f[2] + "\"/>");
		}
		return s.append("</auteur_persee></r>").toString();
	}

	static void write(File f, String text) throws Exception {
		// Files.write creates the file or truncates it, so an earlier content is replaced rather
		// than appended to.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * A null value leaves its cell absent, which is not the same as an empty string cell; the
	 * tests use this to check missing cells.
	 */
	static HSSFRow row(HSSFSheet sheet, int i, String... cells) {
		HSSFRow r = sheet.createRow(i);
		for (int c = 0; c < cells.length; c++)
			if (cells[c] != null) r.createCell(c).setCellValue(cells[c]);
		return r;
	}

	@Test
	public void mainRunsTheBatchScriptOnEachRowThenSavesScoresAndCache() throws Exception {
		File root = tmp.getRoot();
		// The three sibling folders are passed to main as the result-file input, the output folder
		// and the cache folder.
		File persee = tmp.newFolder("persee"), tests = tmp.newFolder("tests"), cache = tmp.newFolder("cache");
		KnowledgeBase kb = new KnowledgeBase(new Vocabulary("v", true));
		// The decoy in set OTHER throws, so the assertions below hold only if the run picks its
		// script by set CACHED_BATCH as well as by label.
		kb.getScripts().add(new Script("s0", "X_COMPLET", "OTHER", "throw new Exception(\"wrong script\");"));
		kb.getScripts().add(new Script("s1", "X_COMPLET", "CACHED_BATCH", SCRIPT));
		File project = new File(root, "p.cogxml");
		CogxmlWriter.write(project, kb, "fr");
		// paths are joined with a backslash: on Linux these files sit in the folders' parent
		write(new File(root, "persee\\N1_frbroo.rdf.rdfs"), result("a1", "1111111,Liage Fort,same",
				"2222222,Liage impossible,dissimilar", "3333333,probablement pas de liage,distant"));
		write(new File(root, "persee\\N3_frbroo.rdf.rdfs"), result("a3", "3333333,Liage faible,same", "4444444,Liage faible,close"));
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		// Rows 0 to 2 are headers and the data starts at row 3, which is why the assertions read
		// rows 3 to 5.
		for (int i = 0; i < 3; i++) row(sheet, i, "en-tête");
		// Columns 4 to 7 hold the manual link, its ppn, the doubt flag and the other ppns; here
		// the link is oui, its ppn cell reads "ppn 1111111", and there is no doubt.
		row(sheet, 3, "N1", "Dupont", "a1", "", "oui", "ppn 1111111", "non");
		row(sheet, 4, "N2", "Durand", "a2", "", "non", "", "non"); // no persee file: its run fails
		// Row N3 has no manual link but a doubt, with 3333333 in brackets among the other ppns.
		row(sheet, 5, "N3", "Martin", "a3", "", "non", "", "oui", "(3333333)");
		row(sheet, 7, "N4"); // row 6 is blank: the rows stop there
		File xls = new File(root, "t.xls");
		try (FileOutputStream out = new FileOutputStream(xls)) { wb.write(out); }

		// Arguments, in order: project URL, result folder, output folder, spreadsheet and cache
		// folder.
		AutoriteFinderTester.main(new String[] { project.toURI().toURL().toString(), persee.getPath(),
				tests.getPath(), xls.getPath(), cache.getPath() });

		HSSFSheet s;
		// The output workbook takes the input name with a new_ prefix and sits in the tests
		// folder's parent, just like the result files.
		try (FileInputStream in = new FileInputStream(new File(root, "tests\\new_t.xls"))) {
			s = new HSSFWorkbook(in).getSheetAt(0);
		}
		HSSFRow r = s.getRow(3);
		// Candidate ppns land from index 10 onward: 1111111 at index 10 and 2222222 at index 14.
		assertEquals("1111111", r.getCell(10).getStringCellValue());
		assertEquals("2222222", r.getCell(14).getStringCellValue());
		// T U V W X Y Z AA AB AC
		double[] scores = { 1, 1, 1, 0.5, 1, 1, 1, 1, 1, 1 / 3.0 };
		for (int c = 0; c < scores.length; c++)
			assertEquals("column " + (19 + c), scores[c], r.getCell(19 + c).getNumericCellValue(), 1e-9);
		// Row N2 has no result file, so the cell where its first ppn would go holds an error
		// message instead.
		assertEquals("Le fichier contenant la requête SUDOC est absent", s.getRow(4).getCell(10).getStringCellValue());
		assertEquals(1.0, s.getRow(5).getCell(19).getNumericCellValue(), 0);
		assertEquals(0.0, s.getRow(5).getCell(20).getNumericCellValue(), 0);
		// The script calls Files.copy before mapCache.put, so N2, whose copy fails, never reaches
		// the cache; each entry reads force, whether voc was the project's vocabulary, and the
		// cache folder.
		Map<String, String> expected = new HashMap<String, String>();
		for (String n : new String[] { "N1", "N3" })
			expected.put(persee.getAbsolutePath() + "\\" + n + "_frbroo.rdf.rdfs", "true true " + cache.getAbsolutePath());
		// mapCache.ser is the cache map serialized into the cache folder at the end of the run.
		assertEquals(expected, AutoriteFinderTester.readObject(cache.getPath() + "/mapCache.ser"));
	}

	/**
	 * Scores seven hand-made rows one at a time: each row gets its own result file, compare writes
	 * T and U, and then the automatic link is classified.
	 */
	@Test
	public void compareScoresTAndUAndAutomaticLinkIsEvaluated() throws Exception {
		// columns 4..7 (manual link, its ppn, doubt, other ppns), J (automatic link), candidates
		String[][] rows = {
				{ "oui", "ppn 1111111", "non", "", "oui", "1111111,Liage Fort,same" },
				{ "oui", "1111111", "oui", "2222222", "oui", "2222222,Liage Fort,same;1111111,Liage faible,close" },
				{ "oui", "1111111", "non", "", "non", "3333333,Liage Fort,same" },
				{ "oui", "1111111", "non", "", null, "3333333,Liage Fort,close;4444444,Liage Fort,close" },
				// doubt only: a unique exact name among the alternatives scores 0 (slip 4), like T
				{ "non", "", "oui", "2222222", "non", "2222222,Liage Fort,same" },
				{ "non", "", "oui", "2222222", "oui", "5555555,Liage Fort,same;2222222,Liage faible,close" },
				{ "non", "", "non", "", "Oui", "5555555,Liage faible,close;6666666,Liage faible,close" } };
		// Each pair is T then U for the row with the same index; the two are equal in every row
		// here, ranging over -1, 0, 0.5 and 1.
		double[][] tu = { { 1, 1 }, { 0.5, 0.5 }, { -1, -1 }, { 0, 0 }, { 0, 0 }, { -1, -1 }, { 1, 1 } };
		// Row 3 leaves column J absent and row 6 spells it Oui; both rows expect AUTO_ERROR.
		EvalLiageAutomatique[] eval = { AUTO_BON, AUTO_MAUVAIS, AUTO_NEUTRE, AUTO_ERROR, AUTO_BON, AUTO_MAUVAIS, AUTO_ERROR };
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		for (int i = 0; i < rows.length; i++) {
			String[] c = rows[i];
			// Index 9 is column J, the automatic-link flag, and index 8 stays an empty string.
			HSSFRow r = row(sheet, i, "N", "nom", "a", "", c[0], c[1], c[2], c[3], "", c[4]);
			File f = tmp.newFile();
			// Several candidates are separated by semicolons, and result then splits each one on
			// commas.
			write(f, result("a", c[5].split(";")));
			// The tester writes into the row it is given, so the scores are read back from r
			// itself.
			AutoriteFinderTest t = new AutoriteFinderTest(wb, sheet, r, f);
			t.compare();
			assertEquals("T row " + i, tu[i][0], r.getCell(19).getNumericCellValue(), 0);
			assertEquals("U row " + i, tu[i][1], r.getCell(20).getNumericCellValue(), 0);
			assertEquals("row " + i, eval[i], t.evalueLiageAutomatique());
		}
	}

	/**
	 * Checks cells typed as numbers and cells left absent: the id 12 and the ppn 1111111 are
	 * numeric, and later rows drop columns 4 to 7 or hold text without a ppn.
	 */
	@Test
	public void numericIdsAndPpnsAndMissingFlagsAreRead() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		File f = tmp.newFile();
		write(f, result("12", "1111111,Liage Fort,same"));
		// Cells 2 and 5 start absent and are then created as numeric cells, so the id and the
		// manual ppn reach the tester as numbers rather than text.
		HSSFRow r = row(sheet, 0, "N", "nom", null, "", "oui", null, "non", "", "", "oui", "1111111");
		r.createCell(2).setCellValue(12);
		r.createCell(5).setCellValue(1111111);
		AutoriteFinderTest t = new AutoriteFinderTest(wb, sheet, r, f);
		// Evaluated before compare, so this classification does not rely on the scores that
		// compare writes.
		assertEquals(AUTO_BON, t.evalueLiageAutomatique());
		t.compare();
		assertEquals(1.0, r.getCell(19).getNumericCellValue(), 0);
		// columns 4..7 missing, then manual link and doubt without any ppn
		assertEquals(AUTO_MAUVAIS, new AutoriteFinderTest(wb, sheet, row(sheet, 1, "N", "nom", "12", "", null, null, null, null, "", "oui"), f).evalueLiageAutomatique());
		// Here the ppn cell holds the word aucun instead of a number.
		assertEquals(AUTO_MAUVAIS, new AutoriteFinderTest(wb, sheet, row(sheet, 2, "N", "nom", "12", "", "oui", "aucun", "oui", null, "", "oui"), f).evalueLiageAutomatique());
		assertEquals(AUTO_MAUVAIS, new AutoriteFinderTest(wb, sheet, row(sheet, 3, "N", "nom", "12", "", "oui", null, "oui", null, "", "oui"), f).evalueLiageAutomatique());
	}
}
