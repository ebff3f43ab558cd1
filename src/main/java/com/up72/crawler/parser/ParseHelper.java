/*
 * Extracts fields from HTML pages with Jsoup, driven by a GatherRule. parser takes the given HTML
 * or fetches the page through HttpProxyHelper, and resolves a base URL from the HTML or falls back
 * to the page URL. It then applies the parent rules and, when they succeed, the sub-info rules,
 * and returns both as JSON together with the page HTML. getFields applies each Rule: selector
 * alternatives are tried in order, multi-value rules produce indexed entries, and an empty
 * required field discards the whole record. repairValue and getValue post-process each value by
 * absolutizing links or images, stripping tags, cutting, replacing, compacting, truncating and
 * applying defaults. getParentData and getSubClassData turn the stored JSON back into DataParser
 * rows.
 */
package com.up72.crawler.parser;

import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.CrawlerConstants.CrawlFeild;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.bean.Regulation;
import com.up72.crawler.bean.Rule;
import com.up72.crawler.bean.SubInfo;
import com.up72.crawler.json.JsonUtil;
import com.up72.crawler.util.HttpProxyHelper;
import com.up72.crawler.util.ImageHelper;
import com.up72.crawler.util.ObjectUtils;
import com.up72.crawler.util.StringHelper;
import com.up72.crawler.util.URLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseHelper {

    public static TreeMap<String, String> parser(GatherRule gatherRule, String url, String html) throws IOException {
        TreeMap<String, String> fieldMap = new TreeMap<String, String>();
        Document doc = null;
        String baseUrl = null;
        // With no HTML the page is fetched. Either way, a base URL declared in the HTML wins over
        // the page URL and is used to resolve relative links.
        if (ObjectUtils.isEmpty(html)) {
            doc = HttpProxyHelper.get(url);
            html = doc.html();
            baseUrl = URLHelper.getBaseUrlByHTML(html);
            baseUrl = ObjectUtils.isEmpty(baseUrl) ? url : baseUrl;
        } else {
            baseUrl = URLHelper.getBaseUrlByHTML(html);
            baseUrl = ObjectUtils.isEmpty(baseUrl) ? url : baseUrl;
            doc = parse(html, baseUrl);
        }

        TreeMap<String, String> parentMap = null;
        TreeMap<String, String> subMap = null;
        String parentJson = null;
        String subInfoJson = null;
        List<Rule> ruleList = gatherRule.getRules();
        List<Rule> subInfoRuleList = null;
        parentMap = getFields(gatherRule, doc, baseUrl, ruleList);

        SubInfo subInfo = gatherRule.getSubInfo();
        // Sub-info rules run only when the parent record survived, that is, no required parent
        // field was empty. Otherwise both JSON entries stay null, which CrawlerParser flags as
        // "-1".
        if (parentMap != null) {
            parentJson = JsonUtil.object2Json(parentMap);
            if (subInfo != null) {
                subInfoRuleList = subInfo.getRules();
                subMap = getFields(gatherRule, doc, baseUrl, subInfoRuleList);
                subInfoJson = JsonUtil.object2Json(subMap);
            }
        }
        fieldMap.put(CrawlFeild.CRAWL_PARENT_JSON, parentJson);
        fieldMap.put(CrawlFeild.CRAWL_SUBCLASS_JSON, subInfoJson);
        // The whole page HTML is returned alongside the extracted JSON.
        fieldMap.put(CrawlerConstants.CRAWL_PAGE_HTML, doc.html());
        return fieldMap;
    }

    public static TreeMap<String, String> parser(GatherRule gatherRule, String url) throws IOException {
        return parser(gatherRule, url, null);
    }

    private static TreeMap<String, String> getFields(GatherRule gatherRule, Document doc, String baseUrl, List<Rule> ruleList) {
        TreeMap<String, String> fieldMap = new TreeMap<String, String>();
        // gatherRule is null when called from parserTest. The defaults are then: images are not
        // downloaded and URLs are made absolute.
        boolean isDownloadImage = gatherRule != null ? gatherRule.IsDownloadImage() : false;
        boolean isAbsoluteURL = gatherRule != null ? gatherRule.IsAbsoluteURL() : true;
        StringBuffer multiValueKeys = new StringBuffer();
        for (Rule rule : ruleList) {
            String content = null;
            Regulation regulation = rule.getRegulation();
            // A rule without a selector stores its default value unprocessed and is never listed
            // as multi-value.
            if (ObjectUtils.isEmpty(regulation) || ObjectUtils.isEmpty(regulation.getReg())) {
                content = rule.getDefaultValue();
                fieldMap.put(rule.getField(), content);
                continue;
            }
            // Selector alternatives are split at each "|" or backslash character, and the first
            // one matching non-empty HTML is used.
            Elements elements = parserByRegulation(doc, StringUtils.split(regulation.getReg(), "\\|"));
            if (rule.isMultiValue()) {
                // Example: field "img" matching 3 elements stores img__0, img__1 and img__2 and
                // appends "img|" to the key list. Multi-value rules skip the required-field check.
                multiValueKeys.append(rule.getField());
                multiValueKeys.append("|");
                String value = null;
                for (int i = 0, j = elements.size(); i < j; i++) {
                    value = rule.isHtml() ? elements.get(i).html() : elements.get(i).text();
                    value = repairValue(gatherRule, rule, value, baseUrl);
                    value = getValue(rule, value, baseUrl, isDownloadImage, isAbsoluteURL);
                    fieldMap.put(rule.getField() + "__" + i, value);
                }
            } else {
                content = rule.isHtml() ? elements.html() : elements.text();
                content = repairValue(gatherRule, rule, content, baseUrl);
                // One empty required field clears everything gathered so far, and null is returned
                // as "no record".
                if (ObjectUtils.isEmpty(content) && rule.isNotNull()) {
                    fieldMap.clear();
                    return null;
                } else {
                    content = getValue(rule, content, baseUrl, isDownloadImage, isAbsoluteURL);
                    fieldMap.put(rule.getField(), content);
                }
            }
        }
        // The multi-value key list travels inside the same map; getDataParser removes it again
        // before building rows.
        fieldMap.put(CrawlFeild.CRAWL_MULTI_VALUE_KEYS, multiValueKeys.toString());
        return fieldMap;
    }

    public static String getValue(Rule rule, String content, String baseUrl, boolean isDownloadImage, boolean isAbsoluteURL) {
        Regulation regulation = rule.getRegulation();
        // Only HTML rules that name an attribute are reduced to attribute values. All other
        // content passes through unchanged.
        if (!rule.isHtml() || ObjectUtils.isEmpty(content) || ObjectUtils.isEmpty(regulation) || ObjectUtils.isEmpty(regulation.getAttr())) {
            return content;
        }
        String attr = regulation.getAttr();
        Document doc = parse(content, baseUrl);
        StringBuffer sbf = new StringBuffer();
        String separate = regulation.getSeparate();
        // Collects the attribute from every element that carries it, each followed by the
        // separator. Example: attr "src", separator "," and two images give "a.jpg,b.jpg,".
        Elements links = doc.select("[" + attr + "]");
        String attrKey = attr;
        // The "abs:" prefix makes Jsoup resolve the value against the base URL. href is resolved
        // only when absolute URLs are on. Other attributes are resolved unless images are
        // downloaded, in which case the local paths written by repairValue are kept.
        if (attr.equalsIgnoreCase("href")) {
            if (isAbsoluteURL) {
                attrKey = "abs:" + attr;
            }
        } else {
            if (!isDownloadImage) {
                attrKey = "abs:" + attr;
            }
        }
        for (Element link : links) {
            String linkUrl = link.attr(attrKey);
            sbf.append(linkUrl);
            sbf.append(separate);
        }
        return sbf.toString();
    }

    public static TreeMap<String, String> parserTest(Rule rule, String url, boolean isDownloadImage) throws IOException {
        TreeMap<String, String> fieldMap = new TreeMap<String, String>();
        Document doc = HttpProxyHelper.get(url);
        String baseUrl = URLHelper.getBaseUrlByHTML(doc.html());
        baseUrl = ObjectUtils.isEmpty(baseUrl) ? url : baseUrl;
        List<Rule> ruleList = new ArrayList<Rule>();
        ruleList.add(rule);
        // A single rule with no gather rule: defaults apply, no sub info runs, and an empty
        // required field yields a null parent map.
        TreeMap<String, String> parentMap = getFields(null, doc, baseUrl, ruleList);
        String parentJson = JsonUtil.object2Json(parentMap);
        fieldMap.put(CrawlFeild.CRAWL_PARENT_JSON, parentJson);
        fieldMap.put(CrawlerConstants.CRAWL_PAGE_HTML, doc.html());
        return fieldMap;
    }

    public static String repairToAbsolute(String html, String baseUrl, String query, String absAttr, String attr) throws IOException {
        // Empty input returns null.
        if (ObjectUtils.isEmpty(html)) {
            return null;
        }
        Document doc = parse(html, baseUrl);
        Elements links = doc.select(query);
        // Copies the resolved value read through absAttr, such as "abs:src", into the plain
        // attribute. The body's inner HTML is returned, so the html and head wrappers added by
        // parsing are dropped.
        for (Element link : links) {
            String linkUrl = link.attr(absAttr);
            link.attr(attr, linkUrl);
        }
        return doc.getElementsByTag("body").html();
    }


    /**
     * 图片处理，换成绝对路径
     *
     * @param html
     * @param baseUrl
     * @return
     * @throws java.io.IOException
     */
    public static String repairImageToAbsolute(String html, String baseUrl) throws IOException {
        return repairToAbsolute(html, baseUrl, CrawlerConstants.Image.QUERY, CrawlerConstants.Image.ABS_ATTR, CrawlerConstants.Image.ATTR);
    }

    /**
     * 当A的URL不是http:开通时，转换为绝对路径
     *
     * @param html
     * @param baseUrl
     * @return
     * @throws java.io.IOException
     */
    public static String repairAToAbsolute(String html, String baseUrl) throws IOException {
        return repairToAbsolute(html, baseUrl, CrawlerConstants.A.QUERY, CrawlerConstants.A.ABS_ATTR, CrawlerConstants.A.ATTR);
    }

    public static String repairLinkToAbsolute(String html, String baseUrl) throws IOException {
        return repairToAbsolute(html, baseUrl, CrawlerConstants.Link.QUERY, CrawlerConstants.Link.ABS_ATTR, CrawlerConstants.Link.ATTR);
    }

    /**
     * Returns the first selection whose HTML is non-empty. If none matches, the last selector's
     * selection is returned, possibly empty. An empty array returns null.
     */
    public static Elements parserByRegulation(Document doc, String[] regulations) {
        Elements elements = null;
        for (int i = 0, j = regulations.length; i < j; i++) {
            elements = doc.select(regulations[i]);
            if (ObjectUtils.isNotEmpty(elements.html())) {
                break;
            }
        }
        return elements;
    }

    public static String repairValue(GatherRule gatherRule, Rule rule, String content, String baseURI) {
        // Empty content returns null at once, without falling back to the rule's default value.
        if (ObjectUtils.isEmpty(content)) {
            return null;
        }
        boolean isDownloadImage = gatherRule != null ? gatherRule.IsDownloadImage() : false;
        boolean isAbsoluteURL = gatherRule != null ? gatherRule.IsAbsoluteURL() : true;
        // The order matters: tags are stripped first, then links are made absolute, and then
        // images are either absolutized or rewritten to local paths. Rewriting needs a gather rule
        // for its directories, so with none the images are left as they are.
        if (rule.isHtml()) {
            //保留标签
            if (ObjectUtils.isNotEmpty(rule.getKeepTag())) {
                content = StringHelper.stripTags(rule.getKeepTag(), content);
            }
            //A的URL当其不是http:开头时，转换为绝对路径
            if (isAbsoluteURL) {
                try {
                    content = ParseHelper.repairAToAbsolute(content, baseURI);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //图片处理
            if (!isDownloadImage) {
                try {
                    content = ParseHelper.repairImageToAbsolute(content, baseURI);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (gatherRule != null) {
                    content = ImageHelper.editImageUrl(rule.getImgAttr(), gatherRule.getDiskImageDir(), gatherRule.getImageDir(), content, baseURI, gatherRule.IsCoveredImage(), true);
                }
            }
        }

        // Cut-out and replace apply to HTML and text rules alike.
        content = StringHelper.substring(content, rule.getCutOut());
        content = StringHelper.replace(content, rule.getReplace());
        if (ObjectUtils.isNotEmpty(content)) {
            // Removes whitespace between tags, e.g. "<p>a</p>\n  <p>b</p>" becomes
            // "<p>a</p><p>b</p>".
            content = content.replaceAll(">\\s*<", "><").trim();
            // Example: length 5 turns "abcdefg" into "abcde". Content no longer than the limit is
            // left unchanged.
            if (rule.getLength() != null && rule.getLength() > 0 && content.length() >= rule.getLength()) {
                content = content.substring(0, rule.getLength());
            }
            // Re-parsing closes any tags cut open by the truncation. Plain text also comes back
            // with characters such as & written as entities.
            content = Jsoup.parse(content).getElementsByTag("body").html();
        }
        // The default value applies when the steps above left nothing.
        content = ObjectUtils.isEmpty(content) ? rule.getDefaultValue() : content;

        return content;
    }

    public static String repairValue(Rule rule, String content, String baseURI) {
        return repairValue(null, rule, content, baseURI);
    }


    //Jsoup.parse方法

    public static Document parse(File in, String charsetName, String baseUri) throws IOException {
        Document doc = null;
        // Without a base URI, Jsoup's own default base for files is used.
        if (baseUri == null) {
            doc = Jsoup.parse(in, charsetName);
        } else {
            doc = Jsoup.parse(in, charsetName, baseUri);
        }
        return doc;
    }


    public static Document parse(String html, String baseUri) {
        // Empty HTML returns null rather than an empty document.
        if (ObjectUtils.isEmpty(html)) {
            return null;
        }
        if (baseUri != null) {
            return Jsoup.parse(html, baseUri);
        }
        return Jsoup.parse(html);
    }

    public static Document parse(String html) throws IOException {
        return Jsoup.parse(html);
    }

    /**
     * 获取指定页面元素
     *
     * @param query
     * @param baseUri
     * @param html
     * @return
     * @throws IOException
     */
    public static String getHtml(String query, String baseUri, String html) throws IOException {
        // Empty HTML returns null. Otherwise the inner HTML of all elements matching the query is
        // returned.
        if (ObjectUtils.isEmpty(html)) {
            return null;
        }
        return parse(html, baseUri).select(query).html();
    }

    public static DataParser getParentData(Map<String, String> map, String majorKeyStr, String url, boolean isStoreUrl) throws IOException {
        String parentJson = map.get(CrawlFeild.CRAWL_PARENT_JSON);
        String majorkey = null;
        // The major-key string holds the parent key first and the sub key second. For example,
        // "id|subId" gives the parent "id".
        if (ObjectUtils.isNotEmpty(majorKeyStr)) {
            String[] majorKeys = StringUtils.split(majorKeyStr, "\\|");
            majorkey = majorKeys.length > 0 ? majorKeys[0] : null;
        }
        return getDataParser(parentJson, majorkey, url, isStoreUrl);
    }

    public static DataParser getSubClassData(Map<String, String> map, String majorKeyStr, String url, boolean isStoreUrl) throws IOException {
        String subClassJson = map.get(CrawlFeild.CRAWL_SUBCLASS_JSON);
        String majorkey = null;
        if (ObjectUtils.isNotEmpty(majorKeyStr)) {
            String[] majorKeys = StringUtils.split(majorKeyStr, "\\|");
            // "id|subId" gives the sub record "subId"; with a single key the sub record has no
            // major key and gets at most one row.
            majorkey = majorKeys.length > 1 ? majorKeys[1] : null;
        }
        return getDataParser(subClassJson, majorkey, url, isStoreUrl);

    }

    private static DataParser getDataParser(String json, String majorKey, String url, boolean isStoreUrl) throws IOException {
        DataParser dataParser = null;
        // A null map from the JSON means no record, so null is returned.
        Map<String, String> parentMap = JsonUtil.json2Object(json, Map.class);
        if (parentMap != null) {
            if (isStoreUrl) {
                // The source URL becomes a plain, non-indexed field, so it repeats on every row.
                parentMap.put(CrawlerConstants.SOURCE_URL, url);
            }
            String multiValueKeys = parentMap.get(CrawlFeild.CRAWL_MULTI_VALUE_KEYS);
            // Removed so the key list is not turned into a row column; it is passed to DataParser
            // separately.
            parentMap.remove(CrawlFeild.CRAWL_MULTI_VALUE_KEYS);
            dataParser = new DataParser(parentMap, majorKey, multiValueKeys);
        }
        return dataParser;
    }

}
