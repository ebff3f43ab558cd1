/*
 * StoreTest covers storing extracted data. It crawls a locally served page by the zhidao rule file
 * and inserts the parent and sub-page rows into their tables. It then reads the rows back, and
 * also maps them onto beans. It also checks that a null value is stored as SQL NULL and that
 * failed URLs, including those from an insert into a missing table, are recorded in
 * crawler_error_url.
 */
package com.up72.crawler.db;

import static com.up72.crawler.TestPages.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.TestPages;
import com.up72.crawler.bean.ErrorURL;
import com.up72.crawler.parser.Crawler;
import com.up72.crawler.parser.DataParser;
import com.up72.crawler.parser.ParseHelper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StoreTest {

    @BeforeAll
    static void conf() {
        // Rules and database settings are read from the project's conf directory.
        CrawlerConstants.CONF_DIR = "conf/";
    }

    @Test
    void storesExtractedRowsInTheRuleTables() throws Exception {
        // A nanoTime path gives each run its own URL, so the SOURCE_URL queries below match only
        // this run's rows.
        String url = TestPages.serve("/question/" + System.nanoTime() + ".html", TestPages.ZHIDAO_PAGE);
        Crawler crawler = new Crawler();
        Map<String, String> map = crawler.parser(url, "conf/rule/zhidao.xml", null);
        String majorKey = crawler.getGatherRule().getMajorKey();

        DataParser parent = ParseHelper.getParentData(map, majorKey, url, true);
        DataParser sub = ParseHelper.getSubClassData(map, majorKey, url, true);
        assertEquals(1, JdbcHelper.insert(parent.getList(), url, "zhidao_question"));
        // The page has two answer-content divs, hence two answer rows against one question row.
        assertEquals(2, JdbcHelper.insert(sub.getList(), url, "zhidao_answer"));

        List<Map<String, Object>> questions = rows("SELECT * FROM zhidao_question WHERE SOURCE_URL = ?", url);
        assertEquals(1, questions.size());
        assertEquals("How to crawl a page?", questions.get(0).get("TITLE"));
        assertTrue(((Number) questions.get(0).get("ADD_TIME")).longValue() > 0);
        // Descending order puts "Use a parser" before "Read the rules", since "U" sorts after "R".
        List<Map<String, Object>> answers = rows("SELECT * FROM zhidao_answer WHERE SOURCE_URL = ? ORDER BY ANSWER DESC", url);
        assertEquals(2, answers.size());
        assertEquals("Use a parser", answers.get(0).get("ANSWER"));
        assertEquals("Read the rules", answers.get(1).get("ANSWER"));
        assertTrue(((Number) answers.get(1).get("ADD_TIME")).longValue() > 0);

        // Answer's setters are named after the stored column keys ANSWER and SOURCE_URL, and the
        // test expects both to be filled for each row.
        List<Answer> beans = sub.getList(Answer.class);
        assertEquals(2, beans.size());
        assertEquals("Read the rules", beans.get(1).answer);
        assertEquals(url, beans.get(1).sourceUrl);
    }

    @Test
    void aMissingValueIsStoredAsSqlNull() throws Exception {
        // This URL is never fetched; it is only a unique key for the row.
        String url = "http://zhidao.baidu.com/question/" + System.nanoTime() + ".html";
        Map<String, String> row = new TreeMap<String, String>();
        row.put("TITLE", "no content");
        // The null entry is expected to come back as SQL NULL rather than an empty string or the
        // text "null".
        row.put("CONTENT", null);
        row.put("SOURCE_URL", url);
        assertEquals(1, JdbcHelper.insert(row, url, "zhidao_question"));
        assertNull(rows("SELECT * FROM zhidao_question WHERE SOURCE_URL = ?", url).get(0).get("CONTENT"));
    }

    public static class Answer {
        String answer;
        String sourceUrl;

        public void setANSWER(String answer) {
            this.answer = answer;
        }

        public void setSOURCE_URL(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }
    }

    @Test
    void recordsFailedUrls() throws Exception {
        // The reserved .invalid name never resolves, and nanoTime keeps the URL unique.
        String url = "http://example.invalid/" + System.nanoTime();
        ErrorURL.error("解析错误", url, "no data");
        List<Map<String, Object>> errors = rows("SELECT * FROM crawler_error_url WHERE URL = ?", url);
        assertEquals(1, errors.size());
        // The error row is expected to get site code "0" and a positive ADD_TIME.
        assertEquals("0", errors.get(0).get("SITE_CODE"));
        assertEquals("no data", errors.get(0).get("ERROR_INFO"));
        assertTrue(((Number) errors.get(0).get("ADD_TIME")).longValue() > 0);

        String failed = url + "/missing-table";
        Map<String, String> row = new TreeMap<String, String>();
        row.put("A", "1");
        row.put("B", "2");
        // The insert into a missing table returns 0 rather than throwing, and the test expects one
        // error row for that URL.
        assertEquals(0, JdbcHelper.insert(row, failed, "no_such_table"));
        assertEquals(1, rows("SELECT * FROM crawler_error_url WHERE URL = ?", failed).size());
    }
}
