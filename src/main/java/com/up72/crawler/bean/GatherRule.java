/*
 * Holds one site's crawl configuration: target table, unique key, image directories, example URL,
 * field rules, pagination, sub-page settings and two string flags. Plain accessors expose each
 * field. The Is* helpers turn the string flags and directory settings into boolean decisions. The
 * defaults differ between helpers, so an unset flag does not always mean false.
 */
package com.up72.crawler.bean;

import com.up72.crawler.manager.GatherRuleManager;
import com.up72.crawler.util.ObjectUtils;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * @desc 整个网站采集
 */
public class GatherRule {

	private String version;// 版本
	private String majorKey;// 唯一主键
	private String tableName;// 数据库表名
	private String imageDir;// 本地图片存放地址
	private String diskImageDir;// 远程上传地址
	private String demoUrl;// 示例地址
	private List<Rule> rules;// 采集规则
	private PageBar pageBar;// 分页规划
	private SubInfo subInfo;// 子页面采集
	private String isAbsoluteURL;
	private String isCoveredImage;// 是否需要覆盖旧的图片(true代表覆盖图片)

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Never returns null: an unset key reads as "", so callers can compare or concatenate without
	 * a null check.
	 */
	public String getMajorKey() {
		if (majorKey == null)
			return "";
		return majorKey;
	}

	public void setMajorKey(String majorKey) {
		this.majorKey = majorKey;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDemoUrl() {
		return demoUrl;
	}

	public void setDemoUrl(String demoUrl) {
		this.demoUrl = demoUrl;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	public String getImageDir() {
		return imageDir;
	}

	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}

	public String getDiskImageDir() {
		return diskImageDir;
	}

	public void setDiskImageDir(String diskImageDir) {
		this.diskImageDir = diskImageDir;
	}

	public SubInfo getSubInfo() {
		return subInfo;
	}

	public void setSubInfo(SubInfo subInfo) {
		this.subInfo = subInfo;
	}

	public PageBar getPageBar() {
		return pageBar;
	}

	public void setPageBar(PageBar pageBar) {
		this.pageBar = pageBar;
	}

	public String getIsAbsoluteURL() {
		return isAbsoluteURL;
	}

	public void setIsAbsoluteURL(String isAbsoluteURL) {
		this.isAbsoluteURL = isAbsoluteURL;
	}

	/**
	 * Defaults to true: null or empty gives true, and the value is trimmed before a
	 * case-insensitive compare, so " TRUE " gives true while "false" or "no" gives false.
	 */
	public boolean IsAbsoluteURL() {
		if (ObjectUtils.isEmpty(isAbsoluteURL) || isAbsoluteURL.trim().equalsIgnoreCase("true"))
			return true;
		return false;
	}

	public String getIsCoveredImage() {
		return isCoveredImage;
	}

	public void setIsCoveredImage(String isCoveredImage) {
		this.isCoveredImage = isCoveredImage;
	}

	/**
	 * Defaults to false, and unlike IsAbsoluteURL the value is not trimmed, so " true" with a
	 * leading space gives false.
	 */
	public boolean IsCoveredImage() {
		if (ObjectUtils.isNotEmpty(isCoveredImage) && isCoveredImage.equalsIgnoreCase("true"))
			return true;
		return false;
	}

	/**
	 * Images count as needed when either the local or the remote directory is set; both empty
	 * gives false.
	 */
	public boolean IsDownloadImage() {
		if (ObjectUtils.isNotEmpty(diskImageDir) || ObjectUtils.isNotEmpty(imageDir))
			return true;
		return false;
	}

	@Override
	public String toString() {
		// Lists every field reflectively, one per line.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * Looks up the rule matched to a hard-coded URL through GatherRuleManager and prints it.
	 */
	public static void main(String[] args) throws Exception {
		GatherRuleManager g = GatherRuleManager.getInstance();
		GatherRule ga = g.getGatherRule("https://market.android.com/details?id=com.tencent.mm&feature=more_from_developer#?t=W251bGwsMSwxLDEwMiwiY29tLnRlbmNlbnQubW0iXQ");
		System.out.println(ga);
	}

}
