/*
 * Checks PageObject in four steps: setup values parsed from "Key ={value}" lines and from a setup
 * file, page files gathered from a directory tree, locators built from page steps, and element
 * descriptions looked up by "Page.name". Each test clears or overwrites the state it checks,
 * because a new PageObject already holds the example pages.
 */
package common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.testng.Assert;
import org.testng.annotations.Test;

public class PageObjectTest {
	
	@Test
	public void setupKeysAndTheDefaultSetup() throws Exception {
		PageObject page=new PageObject();
		// Tags are split at commas into a list, and empty Parallel braces are expected to give 2.
		page.storeSetupValues(new String[] {"PageDir ={a/Pages}", "TestCaseDir ={a/Cases}", "Tags ={smoke,fast}", "Parallel ={}"});
		Assert.assertEquals(page.PageDir, "a/Pages");
		Assert.assertEquals(page.TestCaseDir, "a/Cases");
		Assert.assertEquals(page.tags, List.of("smoke", "fast"));
		Assert.assertEquals(page.parallelCount, 2);
		page.storeSetupValues(new String[] {"Parallel ={4}"});
		Assert.assertEquals(page.parallelCount, 4);
		
		// The temporary directory is new, so the file doesn't exist yet; the asserts below expect
		// readSetupFile to create it and to load the default values.
		File setup=Files.createTempDirectory("setup").resolve("setup.kmdv").toFile();
		page.readSetupFile(setup.getPath());
		Assert.assertTrue(setup.isFile());
		Assert.assertEquals(page.PageDir, "src/test/resources/Pages");
		Assert.assertEquals(page.TestCaseDir, "src/test/resources/TestCases");
		// Default tags are one empty string, not an empty list.
		Assert.assertEquals(page.tags, List.of(""));
		Assert.assertEquals(page.parallelCount, 2);
	}
	
	@Test
	public void pageFilesAreCollectedRecursively() throws Exception {
		Path dir=Files.createTempDirectory("pages");
		Files.createDirectories(dir.resolve("sub/hooks"));
		Files.writeString(dir.resolve("sub/Kept.kmdv"), "|Find--> ${a} :{id} #{a}");
		Files.writeString(dir.resolve("sub/hooks/Hook.kmdv"), "|Find--> ${a} :{id} #{a}");
		Files.writeString(dir.resolve("NoStep.kmdv"), "${a} :{id} #{a}");
		Files.writeString(dir.resolve("Other.txt"), "|Find--> ${a} :{id} #{a}");
		PageObject page=new PageObject();
		// Clearing leaves only the temporary files to compare.
		page.pagesMap.clear();
		page.storePageFiles(dir.toFile());
		// Keys are full paths. Only Kept.kmdv qualifies: NoStep has no "|" step, Other.txt has the
		// wrong extension, and Hook.kmdv sits in a hooks folder.
		Assert.assertEquals(page.pagesMap.keySet(), Set.of(dir.resolve("sub/Kept.kmdv").toString()));
	}
	
	@Test
	public void locatorTypes() {
		PageObject page=new PageObject();
		page.pagesMap.clear();
		// Locator types are matched without regard to case (Name, TAGNAME). Keys join the file
		// name without its extension to the ${} name, so "/x/Login.kmdv" with ${d} gives
		// "Login.d".
		page.pagesMap.put("/x/Login.kmdv", String.join("\n", "|Find--> ${a} :{id} #{v}", "|Find--> ${b} :{Name} #{v}",
				"|Find--> ${c} :{className} #{v}", "|Find--> ${d} :{xpath} #{//v}", "|Find--> ${e} :{css} #{.v}",
				"|FindAll--> ${f} :{linkText} #{v}", "|Find--> ${g} :{partialLinkText} #{v}", "|Find--> ${h} :{TAGNAME} #{v}",
				"|Find--> ${i} :{label} #{v}"));
		String printed=TestObjectTest.output(page::storePageElements);
		By[] expected= {By.id("v"), By.name("v"), By.className("v"), By.xpath("//v"), By.cssSelector(".v"), By.linkText("v"),
				By.partialLinkText("v"), By.tagName("v")};
		// i runs from 0 to 7, so 'a'+i pairs names a..h with the array; for example i=3 gives
		// "Login.d" and By.xpath.
		for(int i=0;i<expected.length;i++) {
			Assert.assertEquals(page.locators.get("Login."+(char)('a'+i)), expected[i]);
		}
		// An unknown type such as label adds no locator and only prints a message.
		Assert.assertFalse(page.locators.containsKey("Login.i"));
		Assert.assertTrue(printed.contains("label is not Valid Locator"));
	}
	
	@Test
	public void getElementOfTheExamplePage() {
		PageObject page=new PageObject();
		Assert.assertEquals(page.getElement("Home.go"), "Find:By.id: go");
		Assert.assertEquals(page.getElement("Home.buttons"), "FindAll:By.tagName: button");
		Assert.assertTrue(page.getElement("Home.url").startsWith("data:text/html,<title>Home</title>"));
		// An unknown name gives "null:null" rather than an exception.
		Assert.assertEquals(page.getElement("Home.missing"), "null:null");
	}
}
