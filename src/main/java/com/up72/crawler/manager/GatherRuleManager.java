/*
 * Loads URL filters from the filter file under CONF_DIR and parses each filter's rule file into a
 * GatherRule cached by its file name, all during construction through init. getGatherRule picks
 * the first filter whose pattern matches a URL and returns that filter's cached rule, or reads and
 * parses the file again when nothing was cached. getFileString turns any read failure into an
 * empty string, which getGatherRuleByXML then rejects with an IOException. The filter list and the
 * cache are per instance and are filled only when an instance is constructed.
 */
package com.up72.crawler.manager;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.bean.PageBar;
import com.up72.crawler.bean.Regulation;
import com.up72.crawler.bean.Rule;
import com.up72.crawler.bean.SubInfo;
import com.up72.crawler.filter.UlrFilter;
import com.up72.crawler.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 采集规则目录管理器
 * 
 * @project crawler
 * @description <p>
 *              采集规则目录管理器， 该类功能有1，从配置文件中读出Url过滤器列表 , 2，通过url匹配器获得采集规则Bean,
 *              3， 采集规则Bean反序列化xml组装采集规则Bean
 *              </p>
 */
public class GatherRuleManager {

	static final Log LOG = LogFactory.getLog(GatherRuleManager.class);

	private List<UlrFilter> ulrFilterList = null;
	private Map<String, GatherRule> gatherRuleMap = new HashMap<String, GatherRule>();

	/**
	 * Created when the class loads, so init and all file reading run at that moment.
	 */
	private static GatherRuleManager gatherRuleManager = new GatherRuleManager();

	public static GatherRuleManager getInstance() {
		if (gatherRuleManager == null) {
			gatherRuleManager = new GatherRuleManager();
		}
		return gatherRuleManager;
	}

	/**
	 * Empties this instance's list and cache, then stores a freshly loaded instance as the
	 * singleton. A caller still holding this instance finds no filters afterwards, because
	 * iterating the null list throws and getRuleFilePath returns null.
	 */
	public void reload() {
		ulrFilterList = null;
		gatherRuleMap.clear();
		gatherRuleManager = new GatherRuleManager();
	}

	/**
	 * A null path, when no filter matches, returns null. A path that is not cached is read from
	 * CONF_DIR and parsed again on each call, and is not stored.
	 */
	public GatherRule getGatherRule(String url) throws Exception {
		String ruleFilePath = getRuleFilePath(url);
		if (ObjectUtils.isNotEmpty(ruleFilePath)
				&& gatherRuleMap.containsKey(ruleFilePath)) {
			return gatherRuleMap.get(ruleFilePath);
		} else {
			return ObjectUtils.isEmpty(ruleFilePath) ? null
					: getGatherRuleByRuleFilePath(CrawlerConstants.CONF_DIR + ruleFilePath);
		}
	}

	/**
	 * A path that is a cache key returns the cached rule. Otherwise the file is read and parsed
	 * each time. A null or empty path gives null, and an unreadable file ends in the IOException
	 * from getGatherRuleByXML.
	 */
	public GatherRule getGatherRuleByRuleFilePath(String ruleFilePath)
			throws IOException {
		if (ObjectUtils.isNotEmpty(ruleFilePath)) {
			if (gatherRuleMap.containsKey(ruleFilePath)) {
				return gatherRuleMap.get(ruleFilePath);
			}
			String ruleXML = getFileString(ruleFilePath);
			return getGatherRuleByXML(ruleXML);
		}
		return null;
	}

	/**
	 * Logs every failure and returns "", so a missing file shows up only later, as the IOException
	 * from getGatherRuleByXML.
	 */
	private static String getFileString(String filePath) {
		try {
			return FileUtils.readFileToString(new File(filePath), "UTF-8");
		} catch (Exception e) {
			LOG.warn("Error getFileString:" + e);
			return "";
		}
	}

	/**
	 * The constructor is private, so instances come only from the static field, getInstance and
	 * reload.
	 */
	private GatherRuleManager() {
		init();
	}

	@SuppressWarnings("unchecked")
	protected void init() {
		try {
			if (LOG.isInfoEnabled()) {
				LOG.info("initializing CollectionManager");
			}

			System.out.println("initializing CollectionManager confDir: "
					+ CrawlerConstants.CONF_DIR);

			String crawl_file = CrawlerConstants.CONF_DIR
					+ CrawlerConstants.CRAWLER_URL_FILTER_FILE;
			// The siteConf root becomes a List and each ulrFilter child a UlrFilter, whose regular
			// and file fields XStream fills from child elements of the same names.
			XStream str = new XStream(new DomDriver());
			str.alias("siteConf", List.class);
			str.alias("ulrFilter", UlrFilter.class);

			String xml = getFileString(crawl_file);
			// If reading or parsing fails, the outer catch only logs, leaving ulrFilterList null
			// and the cache empty.
			ulrFilterList = (List<UlrFilter>) str.fromXML(xml);

			// Map keys are the file values as written in site-ulrfilter.xml, without CONF_DIR,
			// matching what getRuleFilePath returns. A failing rule file is logged and leaves only
			// its own filter without a cached rule.
			for (UlrFilter filter : ulrFilterList) {
				String filePath = filter.getFile();
				try {
					String ruleXML = getFileString(CrawlerConstants.CONF_DIR
							+ filePath);
					GatherRule gatherRule = getGatherRuleByXML(ruleXML);
					gatherRuleMap.put(filePath, gatherRule);
				} catch (Exception e) {
					LOG.warn("Error occured:" + filePath + ", " + e.getMessage());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			if (LOG.isWarnEnabled()) {
				LOG.warn("Error occured:" + e.getMessage());
			}
		}
	}

	/**
	 * Empty XML, which is what getFileString returns on failure, is rejected before parsing. The
	 * aliases map gatherRule, rule, regulation, subInfo and PageBar elements to their bean
	 * classes.
	 */
	private GatherRule getGatherRuleByXML(String ruleXML) throws IOException {
		if (ObjectUtils.isEmpty(ruleXML)) {
			throw new IOException("采集文件不存在");
		}
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("gatherRule", GatherRule.class);
		xstream.alias("rule", Rule.class);
		xstream.alias("regulation", Regulation.class);
		xstream.alias("subInfo", SubInfo.class);
		xstream.alias("PageBar", PageBar.class);
		return (GatherRule) xstream.fromXML(ruleXML);
	}

	/**
	 * Filters are tried in list order and the first match wins, so broader patterns placed earlier
	 * shadow later ones. Any exception, such as a null list or an invalid pattern, gives null, the
	 * same as no match.
	 */
	private String getRuleFilePath(String url) {
		try {
			for (UlrFilter filter : ulrFilterList) {
				if (filter.accept(url)) {
					return filter.getFile();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public List<UlrFilter> getUlrFilterList() {
		return ulrFilterList;
	}

	/**
	 * Replacing the list leaves the cache as it is, so rules for new file names are read from disk
	 * on every getGatherRule call.
	 */
	public void setUlrFilterList(List<UlrFilter> ulrFilterList) {
		this.ulrFilterList = ulrFilterList;
	}
}
