/*
 * Wraps commons-cli parsing of the four single-letter options c, i, o and s, each of which takes
 * one value. The constructor parses the arguments once and keeps the CommandLine. Each has/get
 * pair then queries that stored result.
 */
package com.cybozu.garoon3.coop.cabinet.util;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * オプション入力パーサ
 */
public class OptionsParser {
	
	/** プロパティファイル名指定するコマンド値 */
	private static final String OPTION_KEY_INI_FILE = "c";
    /** 入力ファイル名指定するコマンド値 */
	private static final String OPTION_KEY_INPUT_FILE = "i";
	/** 出力ファイル名指定するコマンド値 */
	private static final String OPTION_KEY_OUTPUT_FILE = "o";
	/** 出力文字コードを指定するコマンド値 */
	private static final String OPTION_KEY_CHARA_SET = "s";
	
	/** コマンドライン解析結果格納用 */
	private CommandLine commandLine = null;
	
	/** オプションパーサ */
	public OptionsParser(String[] args) throws ParseException {
	    /* 基本的なコマンドラインパーサ */
		BasicParser parser = new BasicParser();
		/* コマンドラインオプション */
		Options options = new Options();
		
        // 設定の読み込む外部ファイルの設定 
        options.addOption(OPTION_KEY_INI_FILE, true, "setting file");
        // 入力ファイルのファイル名とパス
        options.addOption(OPTION_KEY_INPUT_FILE, true, "input file");
        // 出力するファイル名
		options.addOption(OPTION_KEY_OUTPUT_FILE, true, "output file name");
		// 出力文字コード(UTF-8,Shift-JIS,EUC-JP)
        options.addOption(OPTION_KEY_CHARA_SET, true, "output character set(UTF-8,Shift-JIS,EUC-JP)");
        
		// Parsing happens here, so an unknown option or an option missing its value throws
		// ParseException before any getter can be called.
		this.commandLine = parser.parse(options, args);
	}
	
	/** プロパティファイル名存在確認 */
	public boolean hasPropertiesFileName() {
		return this.commandLine.hasOption(OPTION_KEY_INI_FILE);
	}
	
	/** プロパティファイル名の値を取得 */
	public String getPropertiesFileName() {
		return getValue(OPTION_KEY_INI_FILE);
	}
	
	/** 入力ファイル名の存在確認 */
	public boolean hasInputFileName() {
	    return this.commandLine.hasOption(OPTION_KEY_INPUT_FILE);
	}
	
	/** 入力のファイル名値取得 */
	public String getInputFileName() {
	    return getValue(OPTION_KEY_INPUT_FILE);
	}
	
	/** 出力ファイル名存在確認 */
	public boolean hasOutputFileName() {
		return this.commandLine.hasOption(OPTION_KEY_OUTPUT_FILE);
	}
	
	/** 出力ファイル名の値を取得 */
	public String getOutputFileName() {
		return getValue(OPTION_KEY_OUTPUT_FILE);
	}
	
	/** 文字コード指定の存在確認 */
	public boolean hasCharactorSet() {
	    return this.commandLine.hasOption(OPTION_KEY_CHARA_SET);
	}
	
	/** 文字コードの値取得 */
	public String getCharactorSet() {
	    return getValue(OPTION_KEY_CHARA_SET);
	}
	
	/** オプションコマンドの入力値取得 */
	private String getValue(String key) {
		String ret = null;
		if (this.commandLine.hasOption(key)) {
			// If an option is given more than once, getOptionValue returns its first value; an
			// absent option leaves ret as null.
			ret = this.commandLine.getOptionValue(key);
		}
		return ret;
	}
	
}
