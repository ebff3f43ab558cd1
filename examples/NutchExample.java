// Plays Nutch 1.4's part around the crawler plug-in, for one page: what the fetcher and
// parse-html hand to CrawlerParser, then what the indexer hands to CrawlerIndexingFilter.
// Run from the project's root after `mvn -B -q -DskipTests package dependency:copy-dependencies`:
//   java -cp "conf:target/classes:target/dependency/*" examples/NutchExample.java URL FILE
import com.up72.crawler.nutch.indexer.CrawlerIndexingFilter;
import com.up72.crawler.nutch.parse.CrawlerParser;

import java.nio.file.Files;
import java.nio.file.Paths;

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
import org.apache.nutch.util.EncodingDetector;
import org.apache.nutch.util.NutchConfiguration;
import org.jsoup.Jsoup;

public class NutchExample {
    public static void main(String[] args) throws Exception {
        String url = args[0];
        Configuration conf = NutchConfiguration.create();

        // The fetcher: the page's bytes as fetched for url.
        Content content = new Content(url, url, Files.readAllBytes(Paths.get(args[1])), "text/html", new Metadata(), conf);

        // parse-html: the encoding, the title and the parse metadata, then the ParseResult.
        EncodingDetector detector = new EncodingDetector(conf);
        detector.autoDetectClues(content, true);
        String encoding = detector.guessEncoding(content, "UTF-8");
        org.jsoup.nodes.Document page = Jsoup.parse(new String(content.getContent(), encoding), url);
        Metadata parseMeta = new Metadata();
        parseMeta.set(Metadata.CHAR_ENCODING_FOR_CONVERSION, encoding);
        ParseData parseData = new ParseData(ParseStatus.STATUS_SUCCESS, page.title(), new Outlink[0], content.getMetadata(), parseMeta);
        ParseResult parseResult = ParseResult.createParseResult(url, new ParseImpl(page.text(), parseData));

        // The HtmlParseFilter extension.
        CrawlerParser parser = new CrawlerParser();
        parser.setConf(conf);
        parseResult = parser.filter(content, parseResult, new HTMLMetaTags(), null);
        Parse parse = parseResult.get(url);
        for (String name : parse.getData().getParseMeta().names()) {
            if (name.startsWith("CRAWL_")) {
                System.out.println(name + " = " + parse.getData().getParseMeta().get(name));
            }
        }

        // The IndexingFilter extension.
        CrawlerIndexingFilter indexer = new CrawlerIndexingFilter();
        indexer.setConf(conf);
        NutchDocument doc = indexer.filter(new NutchDocument(), parse, new Text(url), new CrawlDatum(), new Inlinks());
        System.out.println(doc != null ? "indexed: yes" : "indexed: no");
    }
}
