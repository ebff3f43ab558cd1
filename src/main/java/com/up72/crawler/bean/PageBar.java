package com.up72.crawler.bean;

/**
 * @desc 分页选择器
 */
public class PageBar extends Regulation {
}
