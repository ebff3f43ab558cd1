/*
 * This test checks that GatherRuleManager picks a rule by URL from conf/rule and returns null when
 * none matches. It then edits a copy of the rule files in a temporary directory and points
 * CONF_DIR there. After a reload, getInstance must return a new manager that serves the edited
 * rule. CONF_DIR and the singleton are shared by every test, so the finally block restores both.
 */
package com.up72.crawler.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.up72.crawler.CrawlerConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatherRuleManagerTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    File confDir;

    @Test
    void findsRulesByUrlAndReloadsChangedFiles() throws Exception {
        CrawlerConstants.CONF_DIR = "conf/";
        GatherRuleManager manager = GatherRuleManager.getInstance();
        assertEquals("zhidao_question", manager.getGatherRule("http://zhidao.baidu.com/question/343108398.html").getTableName());
        assertEquals("android_app", manager.getGatherRule("https://market.android.com/details?id=com.tencent.mm").getTableName());
        assertNull(manager.getGatherRule("http://example.com/other"));

        // Rules are copied so that the edit below never touches the project's own conf files.
        FileUtils.copyDirectory(new File("conf/rule"), new File(confDir, "rule"));
        File zhidao = new File(confDir, "rule/zhidao.xml");
        String xml = new String(Files.readAllBytes(zhidao.toPath()), StandardCharsets.UTF_8);
        // Renaming the table gives the reload a visible change to detect.
        Files.write(zhidao.toPath(), xml.replace("zhidao_question", "changed_question").getBytes(StandardCharsets.UTF_8));
        try {
            CrawlerConstants.CONF_DIR = confDir.getPath() + "/";
            // After reload, getInstance is expected to hand out a new manager built from the
            // current CONF_DIR.
            manager.reload();
            GatherRuleManager reloaded = GatherRuleManager.getInstance();
            assertNotSame(manager, reloaded);
            assertEquals("changed_question", reloaded.getGatherRule("http://zhidao.baidu.com/question/1.html").getTableName());
        } finally {
            // Restoring the directory and reloading leaves the shared singleton with the project's
            // rules for other tests.
            CrawlerConstants.CONF_DIR = "conf/";
            GatherRuleManager.getInstance().reload();
        }
    }
}
