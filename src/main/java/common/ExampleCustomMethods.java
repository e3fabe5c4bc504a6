package common;

/**
 * Example custom keywords: the step "|ShowElement--> .{Home.go}" calls showElement("Home.go").
 */
public class ExampleCustomMethods extends PageObject {
	
	public void sayHello() {
		System.out.println("Hello from a custom keyword");
	}
	
	public void showElement(String elementName) {
		System.out.println(getElement(elementName));
	}
}
