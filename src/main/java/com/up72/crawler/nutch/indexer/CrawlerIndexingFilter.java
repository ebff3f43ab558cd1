/*
 * Works as a Nutch indexing filter that reads the crawl outcome a parser stored in the parse
 * metadata and turns the parsed JSON into database rows. A success flag of "0" drops the document,
 * and "-1" records the URL as an error and drops it. Any other value stores the parent and
 * sub-record JSON on the document and inserts each one through DataParser and JdbcHelper into the
 * table named for it. When a representative URL is present, it replaces the fetched URL
 * everywhere, including the SOURCE_URL value put into each map.
 */
package com.up72.crawler.nutch.indexer;

import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.CrawlerConstants.CrawlFeild;
import com.up72.crawler.bean.ErrorURL;
import com.up72.crawler.db.JdbcHelper;
import com.up72.crawler.json.JsonUtil;
import com.up72.crawler.parser.DataParser;
import com.up72.crawler.util.ObjectUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.nutch.crawl.CrawlDatum;
import org.apache.nutch.crawl.Inlinks;
import org.apache.nutch.indexer.IndexingException;
import org.apache.nutch.indexer.IndexingFilter;
import org.apache.nutch.indexer.NutchDocument;
import org.apache.nutch.metadata.Metadata;
import org.apache.nutch.metadata.Nutch;
import org.apache.nutch.parse.Parse;
import org.apache.nutch.parse.ParseData;
import org.apache.nutch.util.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerIndexingFilter implements IndexingFilter {

	private Configuration conf;

	public static final Logger LOG = LoggerFactory
			.getLogger(CrawlerIndexingFilter.class);

	public NutchDocument filter(NutchDocument doc, Parse parse, Text url,
			CrawlDatum datum, Inlinks inlinks) throws IndexingException {
		// Nutch may store a representative URL for redirected pages under this key. When it is
		// set, it replaces the fetched URL for logging, error records and SOURCE_URL.
		Text reprUrl = (Text) datum.getMetaData().get(Nutch.WRITABLE_REPR_URL_KEY);
		String reprUrlString = reprUrl != null ? reprUrl.toString() : null;
		String urlString = url.toString();
		urlString = (reprUrlString == null) ? urlString : reprUrlString;
		ParseData parseData = parse.getData();
		Metadata parseMeta = parseData.getParseMeta();

		// All six values come from parse metadata written earlier in the crawl, and any of them
		// may be null.
		String success = parseMeta.get(CrawlFeild.CRAWL_SUCCESS);
		String parentJson = parseMeta.get(CrawlFeild.CRAWL_PARENT_JSON);
		String subclassJson = parseMeta.get(CrawlFeild.CRAWL_SUBCLASS_JSON);
		String parentTableName = parseMeta.get(CrawlFeild.CRAWL_PARENT_TABLE_NAME);
		String subclassTableName = parseMeta.get(CrawlFeild.CRAWL_SUBCLASS_TABLE_NAME);
		String majorKeyStr = parseMeta.get(CrawlFeild.CRAWL_MAJOR_KEY);

		LOG.info("CrawlerIndexingFilter: " + urlString
				+ ", COLLECTION_SUCCESS: " + success + ", majorKeyStr: "
				+ majorKeyStr + ", parentTableName: " + parentTableName
				+ ", subclassTableName: " + subclassTableName);
		LOG.debug("CrawlerIndexingFilter: " + urlString
				+ ", COLLECTION_PARENT_JSON: " + parentJson);
		LOG.debug("CrawlerIndexingFilter: " + urlString
				+ ", COLLECTION_SUBCLASS_JSON: " + subclassJson);

		// Returning null from an indexing filter makes Nutch leave this page out of the index.
		if ("0".equals(success)) {
			return null;
		} else if ("-1".equals(success)) {
			// Records the URL as a parse error with no data collected before dropping the
			// document.
			ErrorURL.error("解析错误", urlString, "未采集到数据！");
			return null;
		} else {
			// Any other value, including a missing flag, reaches here; a missing CRAWL_MAJOR_KEY
			// leaves both keys null. The pipe is escaped because split takes a regex. "id|sid" gives
			// parent key "id" and sub key "sid"; "id" alone leaves the sub key null.
			String[] majorKeys = (majorKeyStr == null) ? new String[0] : majorKeyStr.split("\\|");
			if (ObjectUtils.isNotEmpty(parentJson)) {
				doc.add(CrawlFeild.CRAWL_PARENT_JSON, "<![CDATA[" + parentJson + "]]>");
				try {
					// An IOException from parsing or inserting is logged and skips only the parent
					// insert. The CDATA field added above stays on the document, and the
					// sub-record is still processed.
					Map parentMap = JsonUtil.json2Object(parentJson, Map.class);
					parentMap.put(CrawlerConstants.SOURCE_URL, urlString);
					String parentKey = (majorKeys.length >= 1) ? majorKeys[0]
							: null;

					// The multi-value keys leave the map as a row value and reach DataParser as
					// its third argument, so it reads the "FIELD__i" values.
					String multiValueKeys = (String) parentMap.remove(CrawlFeild.CRAWL_MULTI_VALUE_KEYS);

					DataParser dataParser = new DataParser(parentMap, parentKey, multiValueKeys);
					// The table name is passed exactly as read from metadata, even when it is
					// null.
					JdbcHelper.insert(dataParser.getList(), urlString,
							parentTableName);
				} catch (IOException e) {
					e.printStackTrace(LogUtil.getWarnStream(LOG));
					e.printStackTrace(LogUtil.getWarnStream(LOG));
				}
			}
			if (ObjectUtils.isNotEmpty(subclassJson)) {
				try {
					// Here the field is added inside the try, but before parsing, so it stays on
					// the document even when parsing or the insert fails.
					doc.add(CrawlFeild.CRAWL_SUBCLASS_JSON, "<![CDATA[" + subclassJson
							+ "]]>");
					Map subInfoMap = JsonUtil.json2Object(subclassJson,
							Map.class);
					subInfoMap.put(CrawlerConstants.SOURCE_URL, urlString);
					// The second key segment. It is null when CRAWL_MAJOR_KEY holds fewer than two
					// segments.
					String subInfoKey = (majorKeys.length >= 2) ? majorKeys[1]
							: null;

					// Removing the entry keeps it out of the row values while DataParser still
					// receives it, the same as in the parent branch.
					String multiValueKeys = (String) subInfoMap.remove(CrawlFeild.CRAWL_MULTI_VALUE_KEYS);

					DataParser dataParser = new DataParser(subInfoMap,
							subInfoKey, multiValueKeys);
					JdbcHelper.insert(dataParser.getList(), urlString,
							subclassTableName);
				} catch (IOException e) {
					e.printStackTrace();
					e.printStackTrace(LogUtil.getWarnStream(LOG));
					e.printStackTrace(LogUtil.getWarnStream(LOG));
				}
			}
		}
		// Reached for any flag other than "0" and "-1", carrying whichever JSON fields were added.
		return doc;
	}

	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	public Configuration getConf() {
		return this.conf;
	}
}
