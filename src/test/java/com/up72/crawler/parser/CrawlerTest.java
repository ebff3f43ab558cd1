/*
 * Checks that Crawler turns a page into JSON strings stored under CRAWL_PARENT_JSON and
 * CRAWL_SUBCLASS_JSON. It tests three routes: a rule picked by the page URL for given HTML, a
 * named rule file applied to a page fetched from the local test server, and a single inline XML
 * rule tried on a live page. One more test checks that HttpProxyHelper.post sends the configured
 * user agent. CONF_DIR is set once before any test so that every lookup resolves under conf/.
 */
package com.up72.crawler.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.TestPages;
import com.up72.crawler.json.JsonUtil;
import com.up72.crawler.util.HttpProxyHelper;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CrawlerTest {

    @BeforeAll
    static void conf() {
        // This is a static field, so the value must be in place before any Crawler or helper reads
        // configuration, and it then holds for all tests in the run.
        CrawlerConstants.CONF_DIR = "conf/";
    }

    /**
     * Decodes the JSON string stored under the key into a Map, so that single fields can be
     * asserted.
     */
    static Map<?, ?> json(Map<String, String> map, String key) throws Exception {
        return JsonUtil.json2Object(map.get(key), Map.class);
    }

    /**
     * These are shared checks for the sample question page. Links in CONTENT must come out
     * absolute against base. A field with several values is split into ANSWER__0, ANSWER__1 and so
     * on, and its name is listed in CRAWL_MULTI_VALUE_KEYS with a trailing bar.
     */
    static void assertZhidaoFields(Map<String, String> map, String base) throws Exception {
        Map<?, ?> parent = json(map, "CRAWL_PARENT_JSON");
        assertEquals("How to crawl a page?", parent.get("TITLE"));
        // The message argument prints the whole CONTENT when the link check fails.
        assertTrue(((String) parent.get("CONTENT")).contains("href=\"" + base + "/doc/x.html\""), (String) parent.get("CONTENT"));
        Map<?, ?> sub = json(map, "CRAWL_SUBCLASS_JSON");
        assertEquals("Use a parser", sub.get("ANSWER__0"));
        assertEquals("Read the rules", sub.get("ANSWER__1"));
        assertEquals("ANSWER|", sub.get("CRAWL_MULTI_VALUE_KEYS"));
    }

    @Test
    void extractsPageByTheRuleOfItsUrl() throws Exception {
        // The HTML is passed in, so nothing is fetched. The URL picks the rule and is the base for
        // links, which is why the expected base is this host.
        String url = "http://zhidao.baidu.com/question/1.html";
        assertZhidaoFields(new Crawler().parserByHTML(url, TestPages.ZHIDAO_PAGE), "http://zhidao.baidu.com");

        // When the title is missing, neither JSON entry is produced.
        Map<String, String> missingTitle = new Crawler().parserByHTML(url, TestPages.NO_TITLE_PAGE);
        assertNull(missingTitle.get("CRAWL_PARENT_JSON"));
        assertNull(missingTitle.get("CRAWL_SUBCLASS_JSON"));
    }

    @Test
    void fetchesAndExtractsByRuleFile() throws Exception {
        // serve registers the page on the local server and returns its URL. parser fetches it and
        // applies the named rule file, so links resolve against the local base.
        String url = TestPages.serve("/question/2.html", TestPages.ZHIDAO_PAGE);
        assertZhidaoFields(new Crawler().parser(url, "conf/rule/zhidao.xml", null), TestPages.baseUrl());
    }

    /**
     * Runs one inline rule against the page and returns the value of field F from the parent JSON.
     */
    static Object tryRule(String url, String rule) throws Exception {
        return json(new Crawler().parserTest(url, rule, false), "CRAWL_PARENT_JSON").get("F");
    }

    @Test
    void triesOneRuleOnALivePage() throws Exception {
        // Each div feeds one rule option: intro for markup and cutting, links for attributes, and
        // long for length.
        String url = TestPages.serve("/try.html", "<html><body>"
                + "<div id=\"intro\"><p>Keep <b>bold</b> <span>text</span></p><p>[start]middle part[end] tail</p></div>"
                + "<div id=\"links\"><a href=\"/a1.html\">1</a><a href=\"a2.html\">2</a></div>"
                + "<div id=\"long\">abcdefghij</div></body></html>");
        String base = TestPages.baseUrl();

        // With html true and keepTag p, the p tags stay while b and span are stripped. The
        // paragraphs are joined by a newline.
        assertEquals("<p>Keep bold text</p>\n<p>[start]middle part[end] tail</p>", tryRule(url,
                "<rule><field>F</field><regulation><reg>#intro</reg></regulation><html>true</html><keepTag>p</keepTag></rule>"));
        // Two markers keep only the text between them, "middle part". The replace then turns it
        // into "center part".
        assertEquals("center part", tryRule(url, "<rule><field>F</field><regulation><reg>#intro</reg></regulation>"
                + "<cutOut>[start]|[end]</cutOut><replace>middle|center</replace></rule>"));
        // With a single marker, everything after it is kept, including the closing marker and the
        // tail.
        assertEquals("middle part[end] tail", tryRule(url,
                "<rule><field>F</field><regulation><reg>#intro</reg></regulation><cutOut>[start]</cutOut></rule>"));
        // length 5 cuts "abcdefghij" to "abcde".
        assertEquals("abcde", tryRule(url,
                "<rule><field>F</field><regulation><reg>#long</reg></regulation><length>5</length></rule>"));
        // With no regulation, the field takes defaultValue.
        assertEquals("fallback", tryRule(url, "<rule><field>F</field><defaultValue>fallback</defaultValue></rule>"));
        // Selectors separated by a bar are tried in turn. #missing finds nothing, so #links is
        // used. Both the rooted and the relative href resolve to base, and each value is followed
        // by the separator, including the last.
        assertEquals(base + "/a1.html," + base + "/a2.html,", tryRule(url, "<rule><field>F</field>"
                + "<regulation><reg>#missing|#links</reg><attr>href</attr><separate>,</separate></regulation><html>true</html></rule>"));
    }

    @Test
    void postReturnsThePageWithTheConfiguredUserAgent() throws Exception {
        // The /echo page writes the request method and user agent into #echo.
        String text = HttpProxyHelper.post(TestPages.baseUrl() + "/echo").select("#echo").text();
        assertEquals("POST up72-test-agent", text);
    }
}
