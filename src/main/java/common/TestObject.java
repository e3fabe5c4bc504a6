/*
 * A TestNG test class built on the page data. Its constructor runs after PageObject's, so
 * TestCaseDir is known, and it collects tag-filtered test cases into testCaseMap. The "path" data
 * provider hands each test name to readTestCases, possibly in parallel. readTestCases walks the
 * steps: open creates a browser held in a thread-local driver, click and sleep are built in, and
 * any other keyword is looked up by reflection in classes named "custommethods". Each result
 * status is recorded per test name and counted after the suite.
 */
package common;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;
import org.testng.ITest;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TestObject extends PageObject implements ITest  {
	/**
	 * Maps test name to its step text; it is filled once in the constructor and only read
	 * afterwards.
	 */
	TreeMap<String, String> testCaseMap=new TreeMap<String, String>();
	/**
	 * Synchronized because AfterMethod writes to it from the data provider's parallel threads.
	 */
	SortedMap<String, Integer> testResultMap=Collections.synchronizedSortedMap(new TreeMap<String, Integer>());
	/**
	 * Static and shared by all instances and threads; every search appends each method name it sees,
	 * so names repeat.
	 */
	protected static List<String> methodNames=Collections.synchronizedList(new ArrayList<String>());
	
	public TestObject() {
		File testFolder = new File(TestCaseDir+"/");
		storeTestCases(testFolder);
		
	}
	
	/**
	 * Matches a custom method by name ignoring case and by a parameter count equal to args.length.
	 * methodAvailable ends the loop over this folder once a method has run.
	 */
	public static void searchCustomMethods(File pageFolder,String methodName, String[] args) {
		File[] listOfFiles = pageFolder.listFiles();
		
		for (File file : listOfFiles) {
			boolean methodAvailable=false;
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".java")) {
					try {
						String className=file.getAbsolutePath().replace("\\", "/").split("/java/")[1].split(".java")[0].replace("/",".");
						Class<?> clazz = Class.forName(className);
						if(clazz.getName().toLowerCase().contains("custommethods")){
							Method[] methods=clazz.getDeclaredMethods();
							for(Method m : methods) {
								// Every declared method name seen during a search is appended in
								// lowercase.
								methodNames.add(m.getName().toLowerCase());
								if(m.getName().equalsIgnoreCase(methodName) && m.getParameterCount() == args.length && !(args==null)) {
									methodAvailable=runCustomMethods(m,clazz.newInstance(),args);
									break;
								}
							}
							
						}					 
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}else if (file.isDirectory()) {
				searchCustomMethods(file,methodName,args);
			}
			if(methodAvailable) {
				break;
			}
		}
		
	}
	
	public static void searchCustomMethods(File pageFolder,String methodName) {
		File[] listOfFiles = pageFolder.listFiles();
		for (File file : listOfFiles) {
			boolean methodAvailable=false;
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".java")) {
					try {
						String className=file.getAbsolutePath().replace("\\", "/").split("/java/")[1].split(".java")[0].replace("/",".");
						Class<?> clazz = Class.forName(className);
						if(clazz.getName().toLowerCase().contains("custommethods")){
							Method[] methods=clazz.getDeclaredMethods();
							for(Method m : methods) {
								methodNames.add(m.getName().toLowerCase());
								if(m.getName().equalsIgnoreCase(methodName) && m.getParameterCount() == 0) {
									methodAvailable=runCustomMethods(m,clazz.newInstance());
									break;
								}
							}
							
						}					 
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}else if (file.isDirectory()) {
				searchCustomMethods(file,methodName);
			}
			if(methodAvailable) {
				break;
			}
		}
		
	}
	
	public static boolean runCustomMethods(Method mth,Object instance) {
		try {
			mth.invoke(instance);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// A custom step that fails fails its test case.
			throw new RuntimeException(e);
		} 
		return true;
	}
	
	/**
	 * Arguments are passed as strings in order. Only 1 to 5 are spread out; any other count
	 * invokes with none.
	 */
	public static boolean runCustomMethods(Method mth,Object instance,String[] args) {
		try {
			switch (args.length) {
			case 1:
				mth.invoke(instance,args[0]);
				break;
			case 2:
				mth.invoke(instance,args[0],args[1]);
				break;
			case 3:
				mth.invoke(instance,args[0],args[1],args[2]);
				break;
			case 4:
				mth.invoke(instance,args[0],args[1],args[2],args[3]);
				break;
			case 5:
				mth.invoke(instance,args[0],args[1],args[2],args[3],args[4]);
				break;
			default:
				mth.invoke(instance);
				break;
			}
			
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		} 
		return true;
	}
	
	/**
	 * The search root is relative to the working directory, so tests must run from the project
	 * root.
	 */
	public static void customMethod(String methodName,String[] args)  {   				
		File folder = new File("src/main/java/");
		searchCustomMethods(folder,methodName,args);
	}
	
	public static void customMethod(String methodName)  {   				
		File folder = new File("src/main/java/");
		searchCustomMethods(folder,methodName);
	}
	
	/**
	 * Uses the same .kmdv and "hooks" filter as storePageFiles; every file read is handed to
	 * checkTestCases.
	 */
	public void storeTestCases(File testFolder) {
		File[] listOfFiles = testFolder.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".kmdv") && !file.getAbsolutePath().toLowerCase().contains("hooks")) {
					try {
						String filePath=file.getAbsolutePath();
						String fileAsString = Files.readString(Path.of(file.getAbsolutePath()));
						checkTestCases(filePath, fileAsString);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (file.isDirectory()) {
				storeTestCases(file);
			}
		}
		
	}
	
	public void checkTestCases(String filePath,String content) {
		if(content.contains("-TestCase::") && content.contains("-TestEnd-")) {
			// Names run from "-TestCase::" to the next "-", so a name can't contain "-". For
			// example, "-TestCase::Login-...-TestEnd-" in TestCases/auth/Smoke.kmdv is stored as
			// "Login_Smoke_auth".
			String[] testCaseNames = StringUtils.substringsBetween(content, "-TestCase::", "-");
			
			for(String testCaseName : testCaseNames) {
				// If a name is repeated in a file, every block with that name is found, but they
				// share one key, so the last block is kept.
				String[] testCaseBodies = StringUtils.substringsBetween(content, "-TestCase::"+testCaseName+"-", "-TestEnd-");
				for(String testCaseBody : testCaseBodies) {
					if(giveBetween(testCaseBody, "|", "-->") != null) {
						// The tag filter is active only when the first configured tag is
						// non-empty.
						if(!tags.get(0).isEmpty()) {
							if(hasTag(testCaseBody)) {
								testCaseMap.put(testCaseName+"_"+modifyTestName(filePath), testCaseBody);
							}
						}else {
							testCaseMap.put(testCaseName+"_"+modifyTestName(filePath), testCaseBody);
						}
					}
				}
			}
		}else if(giveBetween(content, "|", "-->") != null) {
				if(!tags.get(0).isEmpty()) {
					if(hasTag(content)) {
						testCaseMap.put(modifyTestName(filePath), content);
					}
				}else {
					testCaseMap.put(modifyTestName(filePath), content);
				}
		}
	}
	
	public boolean hasTag(String content) {
		if(content.contains("@Tags={")) {
			for(String tag : giveBetween(content,"@Tags={", "}").replace(" ", "").split(",")) {
				if(tags.contains(tag)) {
					return true;
				}
			}
		}else {
			return false;
		}
		return false;
	}
	
	@BeforeSuite()
	public void setupSuite(ITestContext context) {
		// The data provider's thread count comes from the Parallel setting.
		context.getCurrentXmlTest().getSuite().setDataProviderThreadCount(parallelCount);
		context.getCurrentXmlTest().getSuite().setPreserveOrder(false);
	}
	
	@DataProvider(name = "path", parallel = true)
	public Object[] pathLocations() {
		// Each key becomes the single parameter of one readTestCases invocation.
		return testCaseMap.keySet().toArray();
	}
	
	/**
	 * Per-thread because parallel invocations each need their own name and browser.
	 */
	private ThreadLocal<String> testName =new ThreadLocal<String>();
	ThreadLocal<WebDriver> driver =new ThreadLocal<WebDriver>();
	
	@BeforeMethod(alwaysRun = true)
	public void BeforeMethod(Object[] testData) {
		// testData[0] is the test case name from the data provider.
		testName.set(testData[0].toString());
	}
	
	public String modifyTestName(String filePath) {
		// The path is cut after TestCaseDir, the extension is dropped and the folder parts are
		// reversed: "auth/Smoke.kmdv" becomes "auth_Smoke", then "Smoke_auth".
		String[] splits = filePath.replace("\\", "/").split(TestCaseDir+"/");
		String relativeName =splits[1].split("\\.")[0].replace("/", "_");
		String[] nameParts = relativeName.split("_");
		String name=nameParts[nameParts.length - 1];
		for(int i=nameParts.length - 2;i >= 0 ;i--) {
			name=name+"_"+ nameParts[i];
		}
	return name;
	}
	
	@AfterMethod(alwaysRun = true)
	public void AfterMethod(ITestResult result) {
		// Keyed by test name, so two results under one name keep only the last.
		testResultMap.put(getTestName(), result.getStatus());
		// A step that threw left its browser open.
		if(driver.get() != null && !result.isSuccess()) {
			driver.get().quit();
			driver.remove();
		}
	}
	
	@AfterSuite(alwaysRun = true)
	public void AfterSuite() {
		Collection<Integer> values=testResultMap.values();
		// Distinct statuses in ascending order; each is printed with its count from the full
		// collection.
		TreeSet<Integer> copy = new TreeSet<Integer>();
		copy.addAll(values);
		for(int status : copy) {
			switch (status) {
			case ITestResult.SUCCESS:
				System.out.println("SUCCESS = "+Collections.frequency(values, status));
				break;
			case ITestResult.FAILURE:
				System.out.println("FAILURE  = "+Collections.frequency(values, status));
				break;
			case ITestResult.SKIP:
				System.out.println("SKIP  = "+Collections.frequency(values, status));
				break;
			default:
				break;
			}
		}
	}

	
	public String getTestName() {		
			return testName.get();
	}
	
	@Test(dataProvider = "path")
	public void readTestCases(String testCaseName) {
			// Lines without a "|keyword-->" marker, such as test case names or tag lines, are
			// skipped. close expects an earlier open on the same thread.
			String[] testObjLines =  testCaseMap.get(testCaseName).split("\n");
			for (String line : testObjLines) {
				if(giveBetween(line, "|", "-->") != null ) {
					if(giveBetween(line, "|", "-->").equalsIgnoreCase("open")) {
						driver.set(processOpen(line));
					}else if(giveBetween(line, "|", "-->").equalsIgnoreCase("close")){
						driver.get().quit();
						driver.remove();
						System.out.println("Closing Browser Instance - # " + getTestName() + " #");
					}else {
						stepProcess(line);
					}
				}
			}
		}
	
	public void stepProcess(String line) {
		// Keywords other than click and sleep go to the custom method search by their lowercased
		// name, with every ".{...}" value passed as a string argument.
		switch(giveBetween(line, "|", "-->").toLowerCase()) {
			case "click":
				processClick(line);
				break;
			case "sleep":
				processSleep(line);
				break;
			default:
				if(giveAllBetween(line,".{", "}") != null) {
					customMethod(giveBetween(line,"|", "-->").toLowerCase(),giveAllBetween(line,".{", "}"));
				}else {
					customMethod(giveBetween(line,"|", "-->").toLowerCase());
				}
				break;
		}
	}
	
	
	public WebDriver processOpen(String line) {
		// An open line without ${...} returns null, which leaves the thread without a browser.
		if(line.contains("${")) {
			System.out.println("Opening # "+ giveBetween(line, ":{", "}") + " # "+ variables.get(giveBetween(line,"${", "}")));
			// ":{...}" names the browser, lowercased, and ${...} is a variables key such as "Login.url".
			return new BrowserObject(giveBetween(line,":{", "}").toLowerCase(), variables.get(giveBetween(line,"${", "}"))).getDriver();
		}
		return null;
	}
	
	public void processClick(String line) {
		if(line.contains("${")) {
			System.out.println("Clicking "+ locators.get(giveBetween(line,"${", "}")));
			// The locator key is "Page.element", as built by storePageElements, and the browser is
			// the one opened on this thread.
			driver.get().findElement(locators.get(giveBetween(line,"${", "}"))).click();
		}
	}
	
	public void processSleep(String line) {
		if(line.contains("${")) {
			try {
				// The value is in seconds, e.g. "3" sleeps 3000 ms; ${...} reads it from the
				// variables map, #{...} is the value itself.
				Thread.sleep(Integer.parseInt(variables.get(giveBetween(line,"${", "}")))*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else if (line.contains("#{")) {
			try {
				Thread.sleep(Integer.parseInt(giveBetween(line,"#{", "}"))*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
