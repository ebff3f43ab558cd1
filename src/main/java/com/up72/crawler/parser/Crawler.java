/*
 * Holds one GatherRule and hands page parsing to ParseHelper. The rule can be preset with
 * setGatherRule; otherwise it is loaded on the first parse, from a rule file path when one is
 * given and by URL otherwise. Once set, the rule stays for later calls on the same instance, so
 * reusing one Crawler for other URLs keeps the first rule. Each parse refreshes pageBar from the
 * rule. parserTest bypasses the gather rule and runs one XML-defined Rule.
 */
package com.up72.crawler.parser;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.bean.PageBar;
import com.up72.crawler.bean.Rule;
import com.up72.crawler.manager.GatherRuleManager;
import com.up72.crawler.util.ObjectUtils;

import java.io.IOException;
import java.util.Map;

public class Crawler {
    private PageBar pageBar;
    private GatherRule gatherRule;

    public Map<String, String> parser(String url) throws IOException {
        return parser(url, null, null);
    }

    public Map<String, String> parserByHTML(String url, String html) throws IOException {
        return parser(url, null, html);
    }

    public Map<String, String> parser(String url, String ruleFilePath, String html) throws IOException {
        // Lookup happens only when no rule is set yet. A failure is rethrown as IOException
        // carrying just the original message.
        if (ObjectUtils.isEmpty(gatherRule)) {
            try {
                if (ObjectUtils.isNotEmpty(ruleFilePath)) {
                    gatherRule = GatherRuleManager.getInstance().getGatherRuleByRuleFilePath(ruleFilePath);
                } else {
                    gatherRule = GatherRuleManager.getInstance().getGatherRule(url);
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
        this.pageBar = gatherRule.getPageBar();

        // A null html makes ParseHelper fetch the URL itself.
        return ParseHelper.parser(gatherRule, url, html);
    }

    public Map<String, String> parserTest(String url, String xml, boolean isDownloadImage) throws IOException {
        // The XML root element "rule" is mapped to Rule. No GatherRule is involved, so ParseHelper
        // uses its defaults: images are not downloaded and links are made absolute.
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("rule", Rule.class);
        Rule rule = (Rule) xstream.fromXML(xml);
        return ParseHelper.parserTest(rule, url, isDownloadImage);
    }


    public PageBar getPageBar() {
        return pageBar;
    }

    public GatherRule getGatherRule() {
        return gatherRule;
    }

    public void setGatherRule(GatherRule gatherRule) {
        this.gatherRule = gatherRule;
    }
}
