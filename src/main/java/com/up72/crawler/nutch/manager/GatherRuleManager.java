/*
 * Loads URL filters and their rule files through the Hadoop configuration's resource lookup, not a
 * fixed directory, and keeps one manager per configuration in Nutch's ObjectCache. The filter file
 * name comes from the UP72_CRAWL_RULE setting. init parses that file into UlrFilter objects and
 * eagerly parses each referenced rule file into a GatherRule keyed by its file name. getGatherRule
 * returns the cached rule of the first filter that matches a URL and never reads files after
 * construction. getCollectionManager returns the cached instance for a configuration, or builds
 * and stores one.
 */
package com.up72.crawler.nutch.manager;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.nutch.util.LogUtil;
import org.apache.nutch.util.NutchConfiguration;
import org.apache.nutch.util.ObjectCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 采集规则目录管理器
 * 
 * @project crawler
 * @description <p>
 *              采集规则目录管理器， 该类功能有1，从配置文件中读出Url过滤器列表 , 2，通过url匹配器获得采集规则Bean,
 *              3， 采集规则Bean反序列化xml组装采集规则Bean
 *              </p>
 */
public class GatherRuleManager extends Configured {

  static final Logger LOG = LoggerFactory
      .getLogger(GatherRuleManager.class);

  List<UlrFilter> ulrFilterList = null;
  private Map<String, GatherRule> gatherRuleMap = new HashMap<String, GatherRule>();

  /**
   * Builds a manager from a new Nutch configuration and prints the rule for one sample URL, which
   * is null when no filter matches.
   */
  public static void main(String[] args) {
    String url = "http://zhidao.baidu.com/question/343108398.html?seed=0";
    GatherRuleManager ga = new GatherRuleManager();
    System.out.println(ga.getGatherRule(url));
  }

  public GatherRule getGatherRule(String url) {
    String ruleFilePath = getRuleFilePath(url);
    if (ruleFilePath == null) {
      return null;
    }
    // Only cached rules are returned. A matching filter whose rule file failed to parse gives null
    // here, the same as no match.
    return gatherRuleMap.get(ruleFilePath);
  }

  /**
   * The name is resolved as a configuration resource, not as a file path. An IOException while
   * reading is logged and gives "", which getGatherRuleByXML then rejects.
   */
  private String getFileString(String filePath) {
    StringWriter writer = new StringWriter();
    try (InputStream in = getConf().getConfResourceAsInputStream(filePath)) {
      IOUtils.copy(in, writer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace(LogUtil.getWarnStream(LOG));
      return "";
    }
    return writer.toString();
  }

  /**
   * All loading happens in init during construction, so a bad filter file still yields an
   * instance, with a null filter list.
   */
  public GatherRuleManager(Configuration conf) {
    super(conf);
    init();
  }

  protected GatherRuleManager() {
    super(NutchConfiguration.create());
    init();

  }

  @SuppressWarnings("unchecked")
  protected void init() {
    try {
      if (LOG.isInfoEnabled()) {
        LOG.info("initializing CollectionManager");
      }

      // A resource name read from the configuration, not a path under CONF_DIR.
      String crawl_file = getConf().get(CrawlerConstants.UP72_CRAWL_RULE);
      XStream str = new XStream(new DomDriver());
      str.alias("siteConf", List.class);
      str.alias("ulrFilter", UlrFilter.class);

      String xml = getFileString(crawl_file);
      ulrFilterList = (List<UlrFilter>) str.fromXML(xml);

      // Rule file paths are used both as resource names and as map keys, matching getRuleFilePath.
      // A failing rule file is logged and leaves only its own filter without a rule; a missing
      // list leaves ulrFilterList null.
      for (UlrFilter filter : ulrFilterList) {
        String filePath = filter.getFile();
        try {
          String ruleXML = getFileString(filePath);
          GatherRule gatherRule = getGatherRuleByXML(ruleXML);
          gatherRuleMap.put(filePath, gatherRule);
        } catch (Exception e) {
          LOG.warn("Error occured:" + filePath + ", " + e);
        }
      }

    } catch (Exception e) {
      // Failures are reported only when warn logging is enabled and are silent otherwise. Either
      // way the instance is still created.
      if (LOG.isWarnEnabled()) {
        e.printStackTrace();
        LOG.warn("Error occured:" + e);
        e.printStackTrace(LogUtil.getWarnStream(LOG));
      }
    }
  }

  /**
   * Empty XML is rejected with a plain Exception, which init catches per file, so only that filter
   * loses its rule. The aliases map the rule file's element names to the bean classes.
   */
  private GatherRule getGatherRuleByXML(String ruleXML) throws Exception {
    if (ObjectUtils.isEmpty(ruleXML)) {
      throw new Exception("采集文件不存在");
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
   * Filters are tried in list order and the first match wins. A null list after a failed init, or
   * an invalid pattern, ends in the catch and returns null.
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
      e.printStackTrace(LogUtil.getWarnStream(LOG));
      return null;
    }
  }

  /**
   * Empties this instance and then stores a newly built manager under the same cache key. This
   * instance stays empty, so callers must fetch the new one with getCollectionManager.
   */
  public void reload() {
    ulrFilterList = null;
    gatherRuleMap.clear();
    getCollectionManager(getConf(), true);
  }

  public static GatherRuleManager getCollectionManager(Configuration conf) {
    return getCollectionManager(conf, false);
  }

  private static GatherRuleManager getCollectionManager(Configuration conf,
      boolean isCreate) {
    // With one fixed key, each configuration's ObjectCache holds at most one manager.
    String key = "collectionManagerConf";
    ObjectCache objectCache = ObjectCache.get(conf);
    GatherRuleManager impl = (GatherRuleManager) objectCache.getObject(key);

    // isCreate forces a rebuild even when an instance is cached; reload relies on this to replace
    // the stored manager.
    if (impl == null || isCreate) {
      try {
        if (LOG.isInfoEnabled()) {
          LOG.info("Instantiating CollectionManager");
        }
        impl = new GatherRuleManager(conf);
        objectCache.setObject(key, impl);
      } catch (Exception e) {
        // Any exception during construction is rethrown unchecked with its cause attached.
        throw new RuntimeException("Couldn't create CollectionManager", e);
      }
    }
    return impl;
  }

}
