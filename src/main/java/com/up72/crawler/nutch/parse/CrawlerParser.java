/*
 * Runs as a Nutch HTML parse filter over each fetched page. It decodes the raw bytes with the
 * charset found in the parse metadata, writes a copy of the page under a local "file" directory,
 * and looks up the gather rule for the URL. When a rule exists, a Crawler extracts parent and
 * sub-record JSON from the same HTML, and the JSON, table names, major key and a success flag are
 * written into the parse metadata. setConf must run before filter, because the rule lookup uses
 * the stored configuration. Any exception inside the main block replaces the result with an empty
 * parse that carries the error status.
 */
package com.up72.crawler.nutch.parse;

import com.up72.crawler.CrawlerConstants.CrawlFeild;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.nutch.manager.GatherRuleManager;
import com.up72.crawler.parser.Crawler;
import com.up72.crawler.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.nutch.metadata.Metadata;
import org.apache.nutch.parse.HTMLMetaTags;
import org.apache.nutch.parse.HtmlParseFilter;
import org.apache.nutch.parse.Parse;
import org.apache.nutch.parse.ParseResult;
import org.apache.nutch.parse.ParseStatus;
import org.apache.nutch.protocol.Content;
import org.apache.nutch.util.LogUtil;
import org.apache.nutch.util.NutchConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DocumentFragment;

public class CrawlerParser implements HtmlParseFilter {
    public static final Logger LOG = LoggerFactory.getLogger(CrawlerParser.class);
    private Configuration conf;

    @Override
    public ParseResult filter(Content content, ParseResult parseResult, HTMLMetaTags metaTags, DocumentFragment doc) {
        String url = content.getUrl();
        String baseUrl = content.getBaseUrl();
        baseUrl = ObjectUtils.isNotEmpty(baseUrl) && !baseUrl.equals(url) ? baseUrl : null;
        // Results are written into the metadata of the parse entry keyed by this page's URL. This
        // lookup and the lines around it sit outside the try block.
        Parse parse = parseResult.get(content.getUrl());
        Metadata parseMeta = parse.getData().getParseMeta();
        // Charset reported for this page, used both to decode the bytes and to write the stored
        // copy. If it is missing, the decode on the next lines throws, and the catch returns an
        // empty parse result.
        String encoding = parseMeta.get("CharEncodingForConversion");
        String html = null;
        try {
            html = new String(content.getContent(), encoding);
            //存储到磁盘
            File storeDir = new File("file");
            // The file name joins the page title and the charset, e.g. title "News" with "UTF-8"
            // gives file/NewsUTF-8.html. Pages with the same title and charset overwrite each
            // other.
            File storeFile = new File(storeDir, parse.getData().getTitle() + encoding + ".html");
            // The title can contain path separators or "..", so the canonical-path check keeps
            // every write inside storeDir; otherwise the page is only logged and skipped.
            if (isInsideDir(storeDir, storeFile)) {
                FileUtils.writeStringToFile(storeFile, html, encoding);
            } else {
                LOG.warn("CrawlerParser: " + url + ", page not stored, file name outside of " + storeDir.getPath());
            }
            GatherRule gatherRule = GatherRuleManager.getCollectionManager(getConf()).getGatherRule(url);
            LOG.info("CrawlerParser: " + url + ", gatherRule is : " + ObjectUtils.isNotEmpty(gatherRule));
            if (gatherRule != null) {
                Crawler crawler = new Crawler();
                crawler.setGatherRule(gatherRule);
                // The rule is preset, so Crawler does not look it up again, and the HTML is passed
                // in, so ParseHelper parses it instead of fetching the URL a second time.
                Map<String, String> map = crawler.parserByHTML(url, html);
                String parentJson = map.get(CrawlFeild.CRAWL_PARENT_JSON);
                String subclassJson = map.get(CrawlFeild.CRAWL_SUBCLASS_JSON);
                parseMeta.set(CrawlFeild.CRAWL_PARENT_JSON, parentJson);
                parseMeta.set(CrawlFeild.CRAWL_SUBCLASS_JSON, subclassJson);
                parseMeta.set(CrawlFeild.CRAWL_MAJOR_KEY, gatherRule.getMajorKey());
                parseMeta.set(CrawlFeild.CRAWL_PARENT_TABLE_NAME, gatherRule.getTableName());
                // A rule without sub info stores a null sub-table name.
                String subclassTableName = gatherRule.getSubInfo() != null ? gatherRule.getSubInfo().getTableName() : null;
                parseMeta.set(CrawlFeild.CRAWL_SUBCLASS_TABLE_NAME, subclassTableName);
                // Success flag: "1" when either JSON has content, "-1" when a rule matched but
                // nothing was extracted, and "0" (below) when no rule matched the URL.
                if (ObjectUtils.isEmpty(parentJson) && ObjectUtils.isEmpty(subclassJson)) {
                    parseMeta.set(CrawlFeild.CRAWL_SUCCESS, "-1");
                } else {
                    parseMeta.set(CrawlFeild.CRAWL_SUCCESS, "1");
                }
            } else {
                parseMeta.set(CrawlFeild.CRAWL_SUCCESS, "0");
            }
            return parseResult;
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getWarnStream(LOG));
            // The error status builds a fresh empty result for this URL, so the incoming
            // parseResult is dropped.
            return new ParseStatus(e).getEmptyParseResult(url, getConf());
        }
    }

    /**
     * Adding the separator keeps a sibling such as /a/fileX/p.html from matching dir /a/file, and
     * it also rejects the directory itself. getCanonicalPath can throw IOException, which filter
     * catches.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return this.conf;
    }


    /**
     * Manual check that a gather rule resolves for a sample URL with a freshly created Nutch
     * configuration.
     */
    public static void main(String[] args) {
        String url = "http://zhidao.baidu.com/question/347392033.html?seed=0";
        GatherRule gatherRule = GatherRuleManager.getCollectionManager(NutchConfiguration.create()).getGatherRule(url);
        if (gatherRule != null) {
            Crawler crawler = new Crawler();
            crawler.setGatherRule(gatherRule);
            LOG.info("colectionParser: " + url + ", gatherRule is : " + ObjectUtils.isNotEmpty(gatherRule));
        }

        String de="|";
        System.out.println(StringUtils.split(de,"\\|"));
    }
}
