/*
 * Base holder for one extraction setting: a reg string, an attribute name and a separator, each
 * read and written through plain accessors.
 */
package com.up72.crawler.bean;

import com.up72.crawler.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * @desc 采集规则属性基类
 */
public class Regulation{

	private String reg;
	private String attr;
	private String separate;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	/**
	 * A null or empty separator is returned as "", so callers can join values without a null
	 * check.
	 */
	public String getSeparate() {
		if(ObjectUtils.isEmpty(separate))
			return "";
		return separate;
	}

	public void setSeparate(String separate) {
		this.separate = separate;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	
}
