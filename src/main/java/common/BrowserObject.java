package common;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;

/**
 * Starts the driver that the lowercased browser name names and opens url in it.
 */
public class BrowserObject {
	
	private WebDriver driver;
	
	public BrowserObject(String browserName, String url) {
		switch(browserName) {
		case "chrome":
			driver=new ChromeDriver();
			break;
		case "firefox":
			driver=new FirefoxDriver();
			break;
		case "edge":
			driver=new EdgeDriver();
			break;
		default:
			throw new IllegalArgumentException(browserName + " is not a supported browser");
		}
		driver.get(url);
	}
	
	public WebDriver getDriver() {
		return driver;
	}
}
