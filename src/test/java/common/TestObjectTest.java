/*
 * Exercises TestObject and its helpers: a whole TestNG suite run, dispatch of custom keywords by
 * name, failing keywords, opening a real Chrome window, sleeping, and selecting test cases by
 * tags. The output helper captures anything printed to standard output, so tests can check
 * messages that the code only prints.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.WebDriver;
import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

public class TestObjectTest {
	
	/**
	 * Runs code and returns what it printed.
	 */
	static String output(Runnable code) {
		// The original stream is kept so that the finally block can restore it even if the code
		// throws; autoflush makes sure every print reaches the buffer.
		PrintStream out=System.out;
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			code.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
	
	@Test
	public void startRunsEveryExampleCase() {
		TestNG testng=new TestNG();
		testng.setTestSuites(List.of("testng.xml"));
		// Default listeners are switched off, so only the adapter collects results; the example
		// cases in testng.xml are expected to give two passes.
		testng.setUseDefaultListeners(false);
		TestListenerAdapter results=new TestListenerAdapter();
		testng.addListener(results);
		testng.run();
		Assert.assertEquals(results.getPassedTests().size(), 2);
		Assert.assertTrue(results.getFailedTests().isEmpty() && results.getSkippedTests().isEmpty());
	}
	
	@Test
	public void customKeywordsReachTheCustomMethods() {
		// A lowercase keyword still reaches showElement, and the string array supplies its element
		// name.
		Assert.assertTrue(output(() -> TestObject.customMethod("showelement", new String[] {"Home.go"})).contains("Find:By.id: go"));
		Assert.assertTrue(output(() -> TestObject.customMethod("sayhello")).contains("Hello from a custom keyword"));
	}
	
	/**
	 * Custom keywords that fail: one throws, the other can't take a String.
	 */
	public static class FailingCustomMethods {
		/**
		 * Throwing here is expected to surface as a RuntimeException from searchCustomMethods.
		 */
		public void fail() {
			throw new IllegalStateException("failed");
		}
		
		/**
		 * An int parameter cannot take the String "x", which is also expected to give a
		 * RuntimeException.
		 */
		public void fail(int number) {
		}
	}
	
	@Test
	public void aFailingCustomKeywordFailsItsStep() throws Exception {
		Path java=Files.createTempDirectory("custom").resolve("java");
		Files.createDirectories(java.resolve("common"));
		// The file is empty. Its name and its common folder name the nested class that
		// searchCustomMethods is expected to find.
		Files.createFile(java.resolve("common/TestObjectTest$FailingCustomMethods.java"));
		Assert.assertThrows(RuntimeException.class, () -> TestObject.searchCustomMethods(java.toFile(), "fail"));
		Assert.assertThrows(RuntimeException.class, () -> TestObject.searchCustomMethods(java.toFile(), "fail", new String[] {"x"}));
	}
	
	@Test
	public void handleMethodsRunsTheMethodWithoutArguments() {
		// The capitalised keyword reaches sayHello.
		Assert.assertTrue(output(() -> new HandleMethods().run("SayHello")).contains("Hello from a custom keyword"));
	}
	
	@Test
	public void openKeepsTheUrlAndClickReachesThePage() {
		TestObject test=new TestObject();
		// The case is stored under its name and then run by that name; ${Home.url} resolves to the
		// example page's data URL.
		test.testCaseMap.put("OpenAndClick", "|Open--> :{Chrome} ${Home.url}\n|Click--> ${Home.go}\n");
		test.readTestCases("OpenAndClick");
		// quit in the finally block closes the browser even if the title check fails.
		WebDriver driver=test.driver.get();
		try {
			// The page's button sets the title to 'Clicked', capitals kept.
			Assert.assertEquals(driver.getTitle(), "Clicked");
		} finally {
			driver.quit();
		}
	}
	
	@Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "safari.*")
	public void unknownBrowserIsRefused() {
		new BrowserObject("safari", "about:blank");
	}
	
	@Test
	public void sleepTakesTheValueOrAVariable() {
		TestObject test=new TestObject();
		// The value is in seconds, so "1" must take at least 1000 ms in either form.
		test.variables.put("Home.wait", "1");
		for(String line : new String[] {"|Sleep--> #{1}", "|Sleep--> ${Home.wait}"}) {
			long start=System.currentTimeMillis();
			test.processSleep(line);
			// The line is passed as the assertion message to show which form failed.
			Assert.assertTrue(System.currentTimeMillis()-start >= 1000, line);
		}
	}
	
	@Test
	public void testCaseFilesAndTags() {
		TestObject test=new TestObject();
		String path=new File("src/test/resources/TestCases/login/Plain.kmdv").getAbsolutePath();
		test.testCaseMap.clear();
		// With no tags set, an untagged file is kept under its file name, an underscore, and its
		// folder name.
		test.checkTestCases(path, "|Sleep--> #{1}\n");
		Assert.assertEquals(test.testCaseMap.keySet(), Set.of("Plain_login"));
		
		test.storeSetupValues(new String[] {"Tags ={other, smoke}"});
		test.testCaseMap.clear();
		// "smoke" matches a setup tag, so Plain_login is kept, while the untagged file below is
		// dropped once tags are set.
		test.checkTestCases(path, "@Tags={smoke}\n|Sleep--> #{1}\n");
		test.checkTestCases(new File("src/test/resources/TestCases/Untagged.kmdv").getAbsolutePath(), "|Sleep--> #{1}\n");
		// In a multi-case file each name is prefixed: A carries matching tags, but B has none and
		// is dropped.
		test.checkTestCases(path, "-TestCase::A-\n@Tags={other, smoke}\n|Sleep--> #{1}\n-TestEnd-\n-TestCase::B-\n|Sleep--> #{1}\n-TestEnd-\n");
		Assert.assertEquals(test.testCaseMap.keySet(), Set.of("Plain_login", "A_Plain_login"));
	}
}
