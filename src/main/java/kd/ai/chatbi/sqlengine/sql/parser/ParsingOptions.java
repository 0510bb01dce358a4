package kd.ai.chatbi.sqlengine.sql.parser;

/**
 * 解析选项（目前没有可配置项）。
 */
public class ParsingOptions {
}
