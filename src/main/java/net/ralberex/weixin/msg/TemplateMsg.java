/*
 * Plain data holder for a template message with seven TemplateMsgValue slots: an opening line,
 * five numbered keywords and a closing remark. The constructor fills all seven at once, and each
 * slot can be read or replaced later through its own getter and setter. Nothing is validated or
 * copied, so any slot may hold null and callers share the objects they pass in.
 */
package net.ralberex.weixin.msg;

public class TemplateMsg {
	
	/**
	 * Opening slot; keyword1 to keyword5 follow in order, and remark closes the message.
	 */
	private TemplateMsgValue first;
	
	private TemplateMsgValue keyword1;
	
	private TemplateMsgValue keyword2;
	
	private TemplateMsgValue keyword3;
	
	private TemplateMsgValue keyword4;
	
	private TemplateMsgValue keyword5;
	
	private TemplateMsgValue remark;

	/**
	 * Arguments map to slots by position: first, keyword1 through keyword5, then remark, so
	 * swapping two arguments of the same type compiles but fills the wrong slots.
	 */
	public TemplateMsg(TemplateMsgValue first, TemplateMsgValue keyword1, TemplateMsgValue keyword2,
			TemplateMsgValue keyword3, TemplateMsgValue keyword4, TemplateMsgValue keyword5, TemplateMsgValue remark) {
		super();
		this.first = first;
		this.keyword1 = keyword1;
		this.keyword2 = keyword2;
		this.keyword3 = keyword3;
		this.keyword4 = keyword4;
		this.keyword5 = keyword5;
		this.remark = remark;
	}

	public TemplateMsgValue getFirst() {
		return first;
	}

	public void setFirst(TemplateMsgValue first) {
		this.first = first;
	}

	public TemplateMsgValue getKeyword1() {
		return keyword1;
	}

	public void setKeyword1(TemplateMsgValue keyword1) {
		this.keyword1 = keyword1;
	}

	public TemplateMsgValue getKeyword2() {
		return keyword2;
	}

	public void setKeyword2(TemplateMsgValue keyword2) {
		this.keyword2 = keyword2;
	}

	public TemplateMsgValue getKeyword3() {
		return keyword3;
	}

	public void setKeyword3(TemplateMsgValue keyword3) {
		this.keyword3 = keyword3;
	}

	public TemplateMsgValue getKeyword4() {
		return keyword4;
	}

	public void setKeyword4(TemplateMsgValue keyword4) {
		this.keyword4 = keyword4;
	}

	public TemplateMsgValue getKeyword5() {
		return keyword5;
	}

	public void setKeyword5(TemplateMsgValue keyword5) {
		this.keyword5 = keyword5;
	}

	public TemplateMsgValue getRemark() {
		return remark;
	}

	public void setRemark(TemplateMsgValue remark) {
		this.remark = remark;
	}
}
