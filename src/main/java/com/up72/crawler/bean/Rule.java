/*
 * Rule holds the extraction settings for one field, exposed only through getters, and prints all
 * of its fields through reflection.
 */
package com.up72.crawler.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * @desc 单个字段的采集规则
 */
public class Rule {

	private String field;// 字段名
	private Regulation regulation;// 选择器
	private String defaultValue;// 默认值
	/**
	 * When true, the field can hold more than one value.
	 */
	private boolean multiValue;// 是否多值
	private boolean html;// 是否取html
	private boolean notNull;// 是否必填
	private String keepTag;// 保留标签
	private String imgAttr;// 图片属性
	private String cutOut;// 截取
	private String replace;// 替换
	/**
	 * Boxed, so a null means no maximum length has been set.
	 */
	private Integer length;// 最大长度

	public String getField() {
		return field;
	}

	public Regulation getRegulation() {
		return regulation;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isMultiValue() {
		return multiValue;
	}

	/**
	 * Returns the primitive field boxed, so the result is never null.
	 */
	public Boolean isHtml() {
		return html;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public String getKeepTag() {
		return keepTag;
	}

	public String getImgAttr() {
		return imgAttr;
	}

	public String getCutOut() {
		return cutOut;
	}

	public String getReplace() {
		return replace;
	}

	public Integer getLength() {
		return length;
	}

	@Override
	public String toString() {
		// Reflection prints every field one per line, nested Regulation included, through its own
		// toString.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
