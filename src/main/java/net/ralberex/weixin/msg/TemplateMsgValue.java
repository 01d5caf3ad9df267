package net.ralberex.weixin.msg;

/**
 * One slot of a template message's data: its text and the colour it is shown in.
 */
public class TemplateMsgValue {

	private String value;

	private String color;

	public TemplateMsgValue(String value, String color) {
		super();
		this.value = value;
		this.color = color;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
