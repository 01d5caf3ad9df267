/*
 * Checks that a TemplateMsg serialises to a JSON object holding only the slots that were set.
 */
package net.ralberex.weixin;

import static org.junit.Assert.assertEquals;

import net.ralberex.weixin.msg.TemplateMsg;
import net.ralberex.weixin.msg.TemplateMsgValue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

public class TemplateMsgTest {

	@Test
	public void serialisesTheSetSlotsAsTheDataObject() {
		TemplateMsg msg = new TemplateMsg(new TemplateMsgValue("您好", "#173177"),
				new TemplateMsgValue("ORDER-1", "#173177"), null, null, null, null,
				new TemplateMsgValue("谢谢", "#000000"));
		// fastjson writes fields in name order (color before value) and skips nulls, so keyword2
		// to keyword4 and the null slots do not appear.
		assertEquals("{\"first\":{\"color\":\"#173177\",\"value\":\"您好\"},"
				+ "\"keyword1\":{\"color\":\"#173177\",\"value\":\"ORDER-1\"},"
				+ "\"remark\":{\"color\":\"#000000\",\"value\":\"谢谢\"}}", JSON.toJSONString(msg));
	}
}
