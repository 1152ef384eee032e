/*
 * Batch driver that runs one stored BeanShell script per spreadsheet row and then scores every
 * row. main loads a knowledge base from a URL and picks the script labelled X_COMPLET. It then
 * walks the first sheet of the workbook from row index 3, and for each notice runs execute with
 * the notice's input path, result path and a shared query cache. Scoring through
 * AutoriteFinderTest.compare only starts after every script has run. After that, the cache is
 * serialized back to the cache directory and the annotated workbook is saved in the test directory
 * under the prefix "new_".
 */
package fr.prineno.graphik.cogui.autoritefinder;

import bsh.Interpreter;

import fr.prineno.graphik.cogui.core.io.CogxmlReader;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoriteFinderTester {
	private KnowledgeBase knowledgeBase;

	AutoriteFinderTester(KnowledgeBase kb) {
		knowledgeBase = kb;
	}

	/**
	 * 
	 * @param args : project_url, persee_directory, test_directory, xsl_file, cache_directory
	 */
	public static void main(String[] args) {
		try {
			// The five arguments are the project URL, the persee directory, the test directory,
			// the workbook file and the cache directory. Each path is checked before any work
			// starts.
			if (args.length < 5) throw new Exception("Syntaxe: AutoriteFinderTester <project_url> <persee_directory> <test_directory> <xsl_file> <cache_directory>");
			URL url = new URL(args[0]);
			Document doc = CogxmlReader.read(url);
			KnowledgeBase kb = load(doc);
			AutoriteFinderTester tester = new AutoriteFinderTester(kb);

			Script script = kb.searchScriptByLabel("CACHED_BATCH","X_COMPLET");
			
			File perseeDir = new File(args[1]);
			if (!(perseeDir.exists() && perseeDir.isDirectory())) throw new Exception("répertoire persee introuvable");
			File testDir = new File(args[2]);
			if (!(testDir.exists() && testDir.isDirectory())) throw new Exception("répertoire de test introuvable");
			File xslFile = new File(args[3]);
			if (!(xslFile.exists() && xslFile.isFile())) throw new Exception("fichier excel introuvable");
			File cacheDir = new File(args[4]);
			if (!(cacheDir.exists() && cacheDir.isDirectory())) throw new Exception("répertoire de cache introuvable");

			@SuppressWarnings("unchecked")
			HashMap<String,String> cache = (HashMap<String, String>)AutoriteFinderTester.readObject(cacheDir + "/mapCache.ser");
			// si le fichier de cache des résultats de requêtes n'existe pas (ie erreur de fichier)
			if (cache == null) {
				cache = new HashMap<String, String>();
			}

			// lecture de la première feuille du fichier xsl
			InputStream inp = new FileInputStream(xslFile.getAbsolutePath());
			HSSFWorkbook wb = new HSSFWorkbook(inp);
			HSSFSheet sheet = wb.getSheetAt(0);
			
			ArrayList<AutoriteFinderTest> perseeTests = new ArrayList<AutoriteFinderTest>();
			// on commence à la ligne 4 (numéro 3)
			for (int i=3; i <= sheet.getLastRowNum(); i++) {
				// Rows start at index 3 and stop at the first row without column 0, a blank row
				// included.
				HSSFCell cell = sheet.getRow(i) == null ? null : sheet.getRow(i).getCell(0);
				if (cell == null)
					break; // s'il n'y a rien sur la ligne on arrête ...
				// The file name is built from the trimmed text of column 0 plus a fixed suffix,
				// joined with a backslash separator. Column 0 must hold text, because
				// getStringCellValue is called on it.
				File resultFile = new File(testDir.getAbsolutePath()+"\\"+cell.getStringCellValue().trim()+"_frbroo.rdf.rdfs.result.xml");
				if (!resultFile.exists()) {
					System.out.println(cell.getStringCellValue() + " est en construction");
				}
				try {
					// force is true when no result file exists yet. A failure here is printed and
					// the row is still scored, so compare reports the missing file in column K.
					tester.execute(script,perseeDir.getAbsolutePath()+"\\"+cell.getStringCellValue().trim()+"_frbroo.rdf.rdfs", resultFile.getAbsolutePath(), cacheDir.getAbsolutePath(), cache,!resultFile.exists());
				} catch (Exception e) {
					e.printStackTrace();
				}
				AutoriteFinderTest afTest = new AutoriteFinderTest(wb, sheet, sheet.getRow(i), resultFile);
				perseeTests.add(afTest);
			}
			// comparaison, une fois tous les tests exécutés
			for (AutoriteFinderTest afTest : perseeTests) {
				afTest.compare();
			}
			// sauvegarde du cache des résultats de requêtes
			AutoriteFinderTester.writeObject(cache,cacheDir + "/mapCache.ser");
			// on crée un autre fichier qui contient le résultat des tests
			FileOutputStream fos = new FileOutputStream(testDir.getAbsolutePath()+"\\new_" + xslFile.getName());  
			wb.write(fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// create the header line
	protected static void createHeader(HSSFSheet sheet, int col, String title, CellStyle style) {
		// Writes into sheet row index 2, the row just above the first data row. That row must
		// already exist, since getRow(2) is dereferenced directly.
		HSSFCell outcell = sheet.getRow(2).getCell(col);
		if (outcell == null) {
			outcell = sheet.getRow(2).createCell(col);
		}
		outcell.setCellValue(title); 
		outcell.setCellStyle(style);
	}

	protected static KnowledgeBase load(Document doc) throws Exception {
		// The first "support" element supplies the vocabulary, which is built for French before
		// the knowledge base is built from the document root.
		NodeList supportList = doc.getElementsByTagName("support");
		if (supportList.getLength() == 0) {
			throw new Exception("vocabulary is not define in document");
		}
		Element support_elem = (Element) supportList.item(0);
		Vocabulary vocabulary = CogxmlReader.buildVocabulary(support_elem,true,"fr");
		Element rootElement = CogxmlReader.getRootElement(doc);
		return CogxmlReader.buildKB(rootElement, vocabulary,"fr",true);
	}

	public void execute(Script script, String perseeFileName, String outFileName, String cacheDirName, HashMap<String,String>cache, boolean force) throws Exception {
		// A new interpreter is created for each call, so only the variables set here carry over
		// between rows. Null arguments are simply not bound. kb and force are always bound.
		Interpreter interpreter = new Interpreter();
		interpreter.set("kb", knowledgeBase);
		if ( outFileName != null)
			interpreter.set("outFileName", outFileName); 
		if ( perseeFileName != null)
			interpreter.set("perseeFileName", perseeFileName);
		if ( cacheDirName != null)
			interpreter.set("cacheDirName", cacheDirName);
		if ( cache != null)
			interpreter.set("mapCache", cache);
		interpreter.set("force", force);
		new ScriptContext(knowledgeBase,interpreter,null);
		interpreter.eval(script.getText());
	}

	static void writeObject(Object o, String filePath) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			try {
				// The finally blocks close the object stream first and then the file stream. An
				// IOException is printed, not rethrown, so a failed cache save does not stop main.
				oos.writeObject(o);
				oos.flush();
			} finally {
				try {
					oos.close();
				} finally {
					fos.close();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	static Object readObject(String filePath) {
		Object o;
		FileInputStream fis;
		try {
			fis = new FileInputStream(filePath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			try {
				o = ois.readObject();
			} finally {
				try {
					ois.close();
				} finally {
					fis.close();
				}
			}
			return o;
		} catch (Exception ioe) {
			return null;
		}
	}
}
