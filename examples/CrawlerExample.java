// The library's example: crawls one URL by the rule its address matches, prints the extracted
// JSON and stores the rows in the rule's tables.
// Run from the project's root after `mvn -B -q -DskipTests package dependency:copy-dependencies`:
//   java -cp "conf:target/classes:target/dependency/*" examples/CrawlerExample.java CONF_DIR URL
import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.db.JdbcHelper;
import com.up72.crawler.parser.Crawler;
import com.up72.crawler.parser.DataParser;
import com.up72.crawler.parser.ParseHelper;

import java.util.Map;

public class CrawlerExample {
    public static void main(String[] args) throws Exception {
        CrawlerConstants.CONF_DIR = args[0];
        String url = args[1];

        Crawler crawler = new Crawler();
        Map<String, String> map = crawler.parser(url);
        System.out.println("parent: " + map.get("CRAWL_PARENT_JSON"));
        System.out.println("sub: " + map.get("CRAWL_SUBCLASS_JSON"));

        GatherRule rule = crawler.getGatherRule();
        DataParser parent = ParseHelper.getParentData(map, rule.getMajorKey(), url, true);
        if (parent != null) {
            System.out.println(rule.getTableName() + ": " + JdbcHelper.insert(parent.getList(), url, rule.getTableName()) + " rows");
        }
        DataParser sub = ParseHelper.getSubClassData(map, rule.getMajorKey(), url, true);
        if (sub != null) {
            String table = rule.getSubInfo().getTableName();
            System.out.println(table + ": " + JdbcHelper.insert(sub.getList(), url, table) + " rows");
        }
    }
}
