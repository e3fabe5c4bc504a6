/*
 * Reads a key-value setup file, then loads the page description files under PageDir and parses
 * their lines into two maps, both keyed "PageName.element". variables holds step keywords or
 * literal values, and locators holds Selenium By objects. The constructor fixes the call order:
 * setup first, then the file walk, then parsing. Subclasses read these protected maps and settings
 * directly.
 */
package common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

public class PageObject {
	
	protected String SetupFileLoc="src/test/resources/setup.kmdv";
	protected int parallelCount=2;
	protected String PageDir ,TestCaseDir;
	/**
	 * The default is a single empty string, which callers treat as "no tag filter".
	 */
	protected List<String> tags=Arrays.asList("");
	
	/**
	 * Keyed by absolute file path, holding the whole file text; TreeMap keeps pages in path order.
	 */
	protected TreeMap<String, String> pagesMap=new TreeMap<String, String>();
	protected TreeMap<String, String> variables=new TreeMap<String, String>();
	protected TreeMap<String, By> locators=new TreeMap<String, By>();
	
	/**
	 * Order matters: PageDir is only known after the setup file is read, and page files must be
	 * collected before storePageElements parses them.
	 */
	public PageObject() {
		readSetupFile(SetupFileLoc);
		File folder = new File(PageDir+"/");
		storePageFiles(folder);
		storePageElements();
	}
	
	public void readSetupFile(String SetupFileLoc) {
	
			try {
			File setupFile=new File(SetupFileLoc);
			// Splitting on "\n" alone leaves a trailing "\r" on Windows line endings; values are
			// still found because they are read between "={" and "}".
			String[] lines = Files.readString(Path.of(setupFile.getAbsolutePath())).split("\n");
			storeSetupValues(lines);
	
		  } catch (IOException e) {
			// When the setup file can't be read, a default one is written to the same location and
			// then parsed, so PageDir and TestCaseDir are still set.
			try {
				FileWriter write=new FileWriter(SetupFileLoc);
				write.write("PageDir ={src/test/resources/Pages}");
				write.write("\n");
				write.write("TestCaseDir ={src/test/resources/TestCases}");
				write.write("\n");
				write.write("Parallel ={2}");
				write.write("\n");
				write.write("Tags ={}");
				
				write.close();
				File setupFile=new File(SetupFileLoc);
				String[] lines = Files.readString(Path.of(setupFile.getAbsolutePath())).split("\n");
				storeSetupValues(lines);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
	}
	
	public void storeSetupValues(String[] lines) {

		for (String line : lines) {
			// Keys are matched as lowercase substrings anywhere in the line, and the first match
			// wins in the order page, testcase, tag, parallel.
			if (line.toLowerCase().contains("page")) {
				PageDir=giveBetween(line,"={", "}");
			}else if (line.toLowerCase().contains("testcase")) {
				TestCaseDir=giveBetween(line,"={", "}");
			}else if (line.toLowerCase().contains("tag")) {
				// "Tags ={}", like no Tags line, gives a one-element list holding an empty string,
				// which later means no tag filter. Spaces are dropped, as in a test's @Tags.
				tags =  Arrays.asList(giveBetween(line,"={", "}").replace(" ", "").split(","));
			}else if (line.toLowerCase().contains("parallel")) {
				// An empty "Parallel ={}" keeps the default of 2; a non-numeric value throws
				// NumberFormatException.
				if(StringUtils.isNotEmpty(giveBetween(line,"={", "}"))) {
					parallelCount=Integer.parseInt(giveBetween(line,"={", "}"));
				}
			}
		}
		
	}
	
	public  void storePageFiles(File pageFolder) {
		File[] listOfFiles = pageFolder.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				// Only .kmdv files whose path has no "hooks" in it are read, and a file is kept
				// only if it holds at least one "|keyword-->" step.
				if (file.getAbsolutePath().contains(".kmdv") && !file.getAbsolutePath().toLowerCase().contains("hooks")) {
					try {
						String filePath=file.getAbsolutePath();
						String fileAsString = Files.readString(Path.of(file.getAbsolutePath()));
						if(giveBetween(fileAsString,"|","-->") != null) {
							pagesMap.put(filePath,fileAsString);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (file.isDirectory()) {
				storePageFiles(file);
			}
		}
		
	}
	
	public  void storePageElements() {
		for (String pageLoc : pagesMap.keySet()) {
			String[] pageLocsplits = pageLoc.replace("\\", "/").split("/");
			// The page name is the file name up to its first dot, so ".../Pages/Login.kmdv" gives
			// "Login".
			String pageName = pageLocsplits[pageLocsplits.length-1].split("\\.")[0];
			String[] pageObjLines = pagesMap.get(pageLoc).split("\n");
		
			for (String line : pageObjLines) {
				// A Find line needs all four markers, e.g. "|Find--> ${user} :{id} #{username}"
				// stores variables "Login.user" = "Find" and locators "Login.user" =
				// By.id("username").
				if(( line.contains("|Find-->") || line.contains("|FindAll-->")) && line.contains("${") && line.contains(":{") && line.contains("#{") ) {
					variables.put(pageName+"."+giveBetween(line,"${", "}"), giveBetween(line,"|", "-->"));
					
					// The locator type is matched ignoring case. An unknown type is only printed,
					// and its variables entry stays stored.
					switch(giveBetween(line,":{", "}").toLowerCase()) {
					case "id":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.id(giveBetween(line,"#{", "}")));
						break;
					case "name":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.name(giveBetween(line,"#{", "}")));
						break;
					case "classname":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.className(giveBetween(line,"#{", "}")));
						break;
					case "xpath":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.xpath(giveBetween(line,"#{", "}")));
						break;
					case "css":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.cssSelector(giveBetween(line,"#{", "}")));
						break;
					case "linktext":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.linkText(giveBetween(line,"#{", "}")));
						break;
					case "partiallinktext":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.partialLinkText(giveBetween(line,"#{", "}")));
						break;
					case "tagname":
						locators.put(pageName+"."+giveBetween(line,"${", "}"), By.tagName(giveBetween(line,"#{", "}")));
						break;
						
					default:
						System.out.println(giveBetween(line,":{", "}") + " is not Valid Locator");
						break;
					}
					
				}
				
				// A Variable line such as "|Variable--> ${wait} #{5}" stores "Login.wait" = "5". A
				// later line with the same key overwrites the earlier one.
				if(line.contains("|Variable-->") && line.contains("${") && line.contains("#{")) {
					variables.put(pageName+"."+giveBetween(line,"${", "}"), giveBetween(line,"#{", "}"));
				}
				
			}
			
		}
		
	}
	
	/**
	 * substringBetween uses the first occurrence of each marker and returns null when either is
	 * missing; callers rely on that null as "no match".
	 */
	public String giveBetween(String line, String before, String after) {
		return StringUtils.substringBetween(line, before, after);
	}
	
	/**
	 * Returns every match in order, or null when there is none.
	 */
	public String[] giveAllBetween(String line, String before, String after) {
		return StringUtils.substringsBetween(line, before, after);
	}
	
	/**
	 * A missing entry shows up as the text "null" in the joined result.
	 */
	public String getElement(String elementName) {
		return variables.get(elementName)+ ":" + locators.get(elementName);
	}
}
