/*
 * Checks that ImageHelper downloads images found in HTML under a disk root and rewrites their src
 * to the saved paths. It covers direct calls, the asynchronous save with a responder, and Crawler
 * runs whose rule carries image directories. A small byte array is served under two image paths,
 * and each test writes into its own temporary directory. Writes may finish after the call returns,
 * so saved files are polled before their bytes are compared.
 */
package com.up72.crawler.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.TestPages;
import com.up72.crawler.async.IResponder;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.json.JsonUtil;
import com.up72.crawler.manager.GatherRuleManager;
import com.up72.crawler.parser.Crawler;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageHelperTest {

    /**
     * These bytes are served as the image body and compared byte for byte after saving.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * JUnit gives each test method a fresh directory here.
     */
    @TempDir
    File diskDir;

    @BeforeAll
    static void serveImages() throws Exception {
        CrawlerConstants.CONF_DIR = "conf/";
        // The paths are registered before any test so that the local server answers them.
        TestPages.pages.put("/img/a.png", PNG);
        TestPages.pages.put("/img/b.png", PNG);
    }

    /**
     * diskDir is the disk root. "site" becomes both the subfolder on disk and the leading part of
     * each rewritten src.
     */
    static GatherRule zhidaoRuleWithImages(File diskDir) throws Exception {
        GatherRule rule = GatherRuleManager.getInstance().getGatherRuleByRuleFilePath("conf/rule/zhidao.xml");
        rule.setDiskImageDir(diskDir.getPath());
        rule.setImageDir("site");
        return rule;
    }

    /**
     * The loop polls up to 100 times at 100 ms, about 10 s. It stops once the file has reached the
     * full length; a file that does not exist yet has length 0 and keeps the wait going.
     */
    static void assertSaved(File file) throws Exception {
        for (int i = 0; i < 100 && file.length() < PNG.length; i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
    }

    @Test
    void savesImagesAndPointsSrcAtTheSavedFiles() throws Exception {
        // The base ends in a slash, so the relative "img/b.png" resolves to /img/b.png.
        String html = ImageHelper.editImageUrl("src", diskDir.getPath(), "site",
                "<p><img src=\"/img/a.png?v=1\"><img src=\"/img/a.png\"><img src=\"img/b.png\"></p>", TestPages.baseUrl() + "/", true, false);
        // The query is hashed and appended to the path, so a.png?v=1 is saved apart from the plain
        // a.png.
        String withQuery = "/site/img/a.png" + Md5Utils.md5("v=1");
        assertEquals("<p><img src=\"" + withQuery + "\"><img src=\"/site/img/a.png\"><img src=\"/site/img/b.png\"></p>", html);
        assertSaved(new File(diskDir, withQuery));
        assertSaved(new File(diskDir, "site/img/a.png"));
        assertSaved(new File(diskDir, "site/img/b.png"));

        // The server has no such path, so no file may be written.
        ImageHelper.dowloadFile(diskDir.getPath(), "site", TestPages.baseUrl() + "/img/missing.png", true, false);
        assertFalse(new File(diskDir, "site/img/missing.png").exists(), "a not-found answer is no image");
    }

    @Test
    void asyncSaveTellsTheTokenWhenTheDownloadHasEnded() throws Exception {
        File file = new File(diskDir, "a.png");
        CountDownLatch ended = new CountDownLatch(1);
        // save returns a token, and the responder counts the latch down in onResult.
        ImageHelper.save(TestPages.baseUrl() + "/img/a.png", file.getPath()).addResponder(new IResponder<Object>() {
            public void onResult(Object result) {
                ended.countDown();
            }

            public void onFault(Exception exception) {
            }
        });
        // Once onResult has run, the file is complete, so it is read without polling.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
    }

    @Test
    void ruleWithImageDirDownloadsTheImagesOfHtmlFields() throws Exception {
        Crawler crawler = new Crawler();
        crawler.setGatherRule(zhidaoRuleWithImages(diskDir));
        // This adds an image to the CONTENT paragraph of the sample page.
        String page = TestPages.ZHIDAO_PAGE.replace("<p>See", "<p><img src=\"/img/a.png\">See");
        Map<String, String> map = crawler.parserByHTML(TestPages.baseUrl() + "/question/3.html", page);
        String content = (String) JsonUtil.json2Object(map.get("CRAWL_PARENT_JSON"), Map.class).get("CONTENT");
        // The image dirs set on the rule make the crawl rewrite src inside HTML fields.
        assertTrue(content.contains("<img src=\"/site/img/a.png\">"), content);
        assertSaved(new File(diskDir, "site/img/a.png"));
    }

    @Test
    void downloadsTheImagesOfTheNamedFieldsOfAServedPage() throws Exception {
        String url = TestPages.serve("/question/4.html",
                TestPages.ZHIDAO_PAGE.replace("<p>See", "<p><img src=\"/img/b.png\">See"));
        // The page is fetched from url, and the map names CONTENT as the field whose images are
        // saved.
        ImageHelper.dowloadFile(url, zhidaoRuleWithImages(diskDir), Collections.singletonMap("CONTENT", "x"));
        assertSaved(new File(diskDir, "site/img/b.png"));
    }
}
