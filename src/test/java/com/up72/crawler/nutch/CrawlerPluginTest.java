/*
 * CrawlerPluginTest drives CrawlerParser and CrawlerIndexingFilter the way Nutch's parse and index
 * steps would, using HTML given in memory instead of a fetched page. parse builds the Content and
 * a ParseResult like parse-html's and passes them through CrawlerParser. The tests check the
 * CRAWL_* parse metadata it adds. index passes the resulting Parse to CrawlerIndexingFilter. The
 * tests then check the stored rows, the error rows, and whether a document comes back. The last
 * test checks that rule managers are cached per Configuration.
 */
package com.up72.crawler.nutch;

import static com.up72.crawler.TestPages.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.up72.crawler.TestPages;
import com.up72.crawler.nutch.indexer.CrawlerIndexingFilter;
import com.up72.crawler.nutch.manager.GatherRuleManager;
import com.up72.crawler.nutch.parse.CrawlerParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.nutch.crawl.CrawlDatum;
import org.apache.nutch.crawl.Inlinks;
import org.apache.nutch.indexer.NutchDocument;
import org.apache.nutch.metadata.Metadata;
import org.apache.nutch.parse.HTMLMetaTags;
import org.apache.nutch.parse.Outlink;
import org.apache.nutch.parse.Parse;
import org.apache.nutch.parse.ParseData;
import org.apache.nutch.parse.ParseImpl;
import org.apache.nutch.parse.ParseResult;
import org.apache.nutch.parse.ParseStatus;
import org.apache.nutch.protocol.Content;
import org.apache.nutch.util.NutchConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Calls the two filters as Nutch 1.4 does: parse-html's ParseResult into CrawlerParser, then
 * the Parse into CrawlerIndexingFilter.
 */
class CrawlerPluginTest {

    /**
     * One Configuration is shared so that every filter here uses the same cached rule manager.
     */
    static final Configuration conf = NutchConfiguration.create();

    /**
     * The URL is used only for rule matching and as the result's key; the page is never fetched,
     * since the bytes come from html.
     */
    static Parse parse(String url, String html) {
        Content content = new Content(url, url, html.getBytes(StandardCharsets.UTF_8), "text/html", new Metadata(), conf);
        Metadata parseMeta = new Metadata();
        // Sets the encoding metadata the way parse-html does, for a page in UTF-8.
        parseMeta.set(Metadata.CHAR_ENCODING_FOR_CONVERSION, "UTF-8");
        ParseData data = new ParseData(ParseStatus.STATUS_SUCCESS, "question", new Outlink[0], new Metadata(), parseMeta);
        CrawlerParser parser = new CrawlerParser();
        parser.setConf(conf);
        // The filter returns the whole ParseResult; this takes the entry for url.
        return parser.filter(content, ParseResult.createParseResult(url, new ParseImpl("", data)), new HTMLMetaTags(), null).get(url);
    }

    static NutchDocument index(Parse parse, String url) throws Exception {
        CrawlerIndexingFilter filter = new CrawlerIndexingFilter();
        filter.setConf(conf);
        return filter.filter(new NutchDocument(), parse, new Text(url), new CrawlDatum(), new Inlinks());
    }

    @Test
    void parseFilterMarksPagesByTheirRule() {
        String url = "http://zhidao.baidu.com/question/1.html";
        Metadata meta = parse(url, TestPages.ZHIDAO_PAGE).getData().getParseMeta();
        // "1" means a rule matched and data was extracted; the checks below expect "0" for a URL
        // with no rule and "-1" for a matched page without its title.
        assertEquals("1", meta.get("CRAWL_SUCCESS"));
        assertTrue(meta.get("CRAWL_PARENT_JSON").contains("\"TITLE\":\"How to crawl a page?\""));
        // The second answer appears under ANSWER__1 in the sub-page JSON.
        assertTrue(meta.get("CRAWL_SUBCLASS_JSON").contains("\"ANSWER__1\":\"Read the rules\""));
        // The rule's major key, the rule's table and its sub-page table are all copied into the
        // metadata.
        assertEquals("TITLE|ANSWER", meta.get("CRAWL_MAJOR_KEY"));
        assertEquals("zhidao_question", meta.get("CRAWL_PARENT"));
        assertEquals("zhidao_answer", meta.get("CRAWL_SUBCLASS"));

        assertEquals("0", parse("http://example.com/page.html", TestPages.ZHIDAO_PAGE).getData().getParseMeta().get("CRAWL_SUCCESS"));
        assertEquals("-1", parse(url, TestPages.NO_TITLE_PAGE).getData().getParseMeta().get("CRAWL_SUCCESS"));
    }

    @Test
    void indexingFilterStoresRowsOrRecordsTheFailure() throws Exception {
        String url = "http://zhidao.baidu.com/question/" + System.nanoTime() + ".html";
        // A non-null document means the page is indexed; its question and answers are expected in
        // their tables.
        assertTrue(index(parse(url, TestPages.ZHIDAO_PAGE), url) != null);
        assertEquals(1, rows("SELECT * FROM zhidao_question WHERE SOURCE_URL = ?", url).size());
        // In ascending order "Read the rules" comes before "Use a parser".
        List<Map<String, Object>> answers = rows("SELECT * FROM zhidao_answer WHERE SOURCE_URL = ? ORDER BY ANSWER", url);
        assertEquals(2, answers.size());
        assertEquals("Read the rules", answers.get(0).get("ANSWER"));
        assertEquals("Use a parser", answers.get(1).get("ANSWER"));

        String failed = url + "?empty";
        // A matched page whose extraction failed is dropped from the index, and its URL is
        // recorded as an error.
        assertNull(index(parse(failed, TestPages.NO_TITLE_PAGE), failed));
        assertEquals(1, rows("SELECT * FROM crawler_error_url WHERE URL = ?", failed).size());

        String unmatched = "http://example.com/" + System.nanoTime() + ".html";
        // A URL with no rule is dropped as well, but it is not recorded as an error.
        assertNull(index(parse(unmatched, TestPages.ZHIDAO_PAGE), unmatched));
        assertEquals(0, rows("SELECT * FROM crawler_error_url WHERE URL = ?", unmatched).size());

        // A page that never went through CrawlerParser carries no CRAWL_* metadata and is indexed as it is.
        Parse plain = new ParseImpl("", new ParseData(ParseStatus.STATUS_SUCCESS, "pdf", new Outlink[0], new Metadata(), new Metadata()));
        // The document comes back even though the URL matches no rule, because without CRAWL_*
        // metadata the filter passes the page through.
        assertTrue(index(plain, unmatched) != null);
    }

    @Test
    void oneCachedRuleManagerPerConfiguration() throws Exception {
        GatherRuleManager manager = GatherRuleManager.getCollectionManager(conf);
        // The same Configuration yields the same cached manager.
        assertSame(manager, GatherRuleManager.getCollectionManager(conf));
        assertEquals("zhidao_question", manager.getGatherRule("http://zhidao.baidu.com/question/343108398.html").getTableName());
        assertNull(manager.getGatherRule("http://example.com/other"));

        manager.reload();
        // reload drops the cached manager, so the next call builds a new one with the same rules.
        GatherRuleManager fresh = GatherRuleManager.getCollectionManager(conf);
        assertNotSame(manager, fresh);
        assertEquals("zhidao_question", fresh.getGatherRule("http://zhidao.baidu.com/question/1.html").getTableName());
    }
}
